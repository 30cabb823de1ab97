/*
 * Last step of a camera switch, posted by CameraSwitchTask 1000 ms after the reopen. It re-enables
 * switching and sends code 111 if cameraSwitchDone is already set. The controller is held through
 * a weak reference, so the task does nothing once the controller has been collected.
 */
package com.letv.media;

import com.letv.recorder.util.LeLog;

import java.lang.ref.WeakReference;

final class CameraSwitchResetTask implements Runnable
{
    private WeakReference<CameraController2> controllerRef;

    public CameraSwitchResetTask(CameraController2 cameraController)
    {
        controllerRef = new WeakReference<CameraController2>(cameraController);
    }

    @Override
    public final void run()
    {
        CameraController2 cameraController = controllerRef.get();
        if(cameraController != null)
        {
            cameraController.switchAllowed = true;
            if(cameraController.switchAllowed && cameraController.cameraSwitchDone)
            {
                LeLog.d("可以再次切换摄像头了");
                cameraController.publishListener.onPublish(111, "\u53EF\u4EE5\u518D\u6B21\u5207\u6362\u6444\u50CF\u5934\u4E86", "0");
            }
        }
    }
}
