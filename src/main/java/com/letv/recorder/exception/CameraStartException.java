/*
 * Checked exception with an optional message; FlashToggleTask tells it apart so that it can report
 * SDK_E126.
 */
package com.letv.recorder.exception;

public final class CameraStartException
  extends Exception
{
  public CameraStartException() {}
  
  public CameraStartException(String message)
  {
    super(message);
  }
}
