package com.letv.media;

final class ResetFlashDelayTask implements Runnable
{

    ResetFlashDelayTask(CameraController2 cameraController)
    {
        controller = cameraController;
    }

    @Override
    public final void run()
    {
        // From now on scheduleFlash posts with no delay, until startPreview runs again.
        controller.flashDelayMs = 0;
    }

    final CameraController2 controller;
}
