/*
 * Turns encoder event codes into publish callbacks. 1000 is ignored, and 3001 reports code 113
 * with SDK_E123. 10000 marks the camera switch done and sends code 111 if switching is already
 * allowed again. Any other value reports code 102 with SDK_E130 and stops the encoder on the GL
 * view.
 */
package com.letv.media;

import com.le.encoder.EncoderEventListener;
import com.letv.recorder.util.LeLog;

final class EncoderResultListener implements EncoderEventListener
{

    EncoderResultListener(CameraController2 cameraController)
    {
        controller = cameraController;
    }

    @Override
    public final void onEncoderEvent(int result)
    {
        LeLog.w("{resultsListener :" + result + "}");
        switch(result)
        {
        case 1000:
            return;

        case 3001:
            LeLog.d("没有音频权限");
            controller.publishListener.onPublish(113, "\u8BF7\u6253\u5F00\u60A8\u7684\u9EE6\u514B\u98CE\u6743\u9650", "SDK_E123");
            return;

        case 10000:
            LeLog.d("可以再次切换摄像头了");
            // Both this event and CameraSwitchResetTask check both flags, so whichever of them
            // comes second sends code 111.
            controller.cameraSwitchDone = true;
            if(controller.cameraSwitchDone && controller.switchAllowed)
                controller.publishListener.onPublish(111, "\u53EF\u4EE5\u518D\u6B21\u5207\u6362\u6444\u50CF\u5934\u4E86", 0);
            return;

        default:
            LeLog.w("硬编出错,停止编码");
            controller.publishListener.onPublish(102, "\u542F\u7528\u7F16\u7801\u5668\u5931\u8D25", "SDK_E130");
            controller.glView.stopEncoder();
            return;
        }
    }

    final CameraController2 controller;
}
