/*
 * Checked exception that holds no state beyond an optional message.
 */
package com.letv.recorder.exception;

public final class CameraPermissionException
  extends Exception
{
  public CameraPermissionException() {}
  
  public CameraPermissionException(String message)
  {
    super(message);
  }
}
