/*
 * Switches the camera flash on or off when run, reaching the controller through a weak reference
 * so that a queued task does not keep it alive. The outcome goes out through the controller's
 * publish listener. Turning the flash on reports code 117 on success and code 116 on failure,
 * tagged SDK_E126 for a camera start failure and SDK_E125 for any other exception.
 */
package com.letv.media;

import com.letv.recorder.exception.CameraStartException;

import java.lang.ref.WeakReference;

final class FlashToggleTask
  implements Runnable
{
  private boolean enable;
  private WeakReference<CameraController2> owner;
  
  public FlashToggleTask(CameraController2 cameraController, boolean enable)
  {
    this.owner = new WeakReference<>(cameraController);
    this.enable = enable;
  }
  
  @Override
  public final void run()
  {
    CameraController2 cameraController = this.owner.get();
    // Once the controller has been collected the task does nothing at all.
    if (cameraController != null) {
      try
      {
        cameraController.cameraController.setFlashEnabled(this.enable);
        if (this.enable) {
          cameraController.publishListener.onPublish(117, "成功打开闪关灯");
        }
        return;
      }
      catch (Exception e)
      {
        // Failures are only reported when the flash was being switched on
        if (!this.enable) {
          return;
        }
        if (e instanceof CameraStartException) {
          cameraController.publishListener.onPublish(116, e.getMessage(), "SDK_E126");
          return;
        }
        cameraController.publishListener.onPublish(116, e.getMessage(), "SDK_E125");
        return;
      }
    }
  }
}
