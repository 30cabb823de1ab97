package com.letv.media;

final class ResetOpenDelayTask implements Runnable
{

    ResetOpenDelayTask(CameraController2 cameraController)
    {
        controller = cameraController;
    }

    @Override
    public final void run()
    {
        // From now on scheduleOpen posts with no delay, until startPreview runs again.
        controller.openDelayMs = 0;
    }

    final CameraController2 controller;
}
