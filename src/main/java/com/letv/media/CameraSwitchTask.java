/*
 * Runs on the main looper 500 ms after switchCamera to reopen the camera with the new id and
 * restart both the camera preview and the GL preview. If the open or startPreview fails, it
 * restores previousCameraId, re-enables switching at once and reports code 112 with SDK_E128,
 * SDK_E127 or SDK_E129. A GL preview failure only restores the id and logs. In every case the
 * resolution is updated and CameraSwitchResetTask is posted 1000 ms later. cameraSwitchDone is set
 * here only when Publisher is not recording; while recording, EncoderResultListener sets it on
 * event 10000.
 */
package com.letv.media;

import com.letv.recorder.controller.Publisher;
import com.letv.recorder.exception.CameraPermissionException;
import com.letv.recorder.exception.CameraStartException;
import com.letv.recorder.util.LeLog;

final class CameraSwitchTask implements Runnable
{

    CameraSwitchTask(CameraController2 cameraController)
    {
        controller = cameraController;
    }

    @Override
    public final void run()
    {
        try
        {
            controller.cameraController.open(controller.context, controller.getCameraParams(), controller.recorderContext.isUseLanscape());
            controller.startPreview();
        }
        catch(Exception e)
        {
            controller.switchAllowed = true;
            controller.getCameraParams().setCameraId(controller.previousCameraId);
            if(e instanceof CameraPermissionException)
                controller.publishListener.onPublish(112, "\u5207\u6362\u6444\u50CF\u5934\u5931\u8D25", "SDK_E128");
            else
            if(e instanceof CameraStartException)
                controller.publishListener.onPublish(112, "\u4E0D\u5141\u8BB8\u5207\u6362\u6444\u50CF\u5934", "SDK_E127");
            else
                controller.publishListener.onPublish(112, "\u5207\u6362\u6444\u50CF\u5934\u5931\u8D25", "SDK_E129");
        }
        // The GL preview start runs even after a failed camera open, at which point the id has
        // already been restored.
        try
        {
            controller.glView.startPreview();
        }
        catch(Exception e)
        {
            controller.getCameraParams().setCameraId(controller.previousCameraId);
            LeLog.e("GLView start Preview failed", e);
        }
        controller.updateResolution();
        if(!Publisher.getInstance().isRecording())
            controller.cameraSwitchDone = true;
        controller.handler.postDelayed(new CameraSwitchResetTask(controller), 1000L);
    }

    final CameraController2 controller;
}
