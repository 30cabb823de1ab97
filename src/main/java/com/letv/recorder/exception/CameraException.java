/*
 * Checked exception that holds no state beyond an optional message.
 */
package com.letv.recorder.exception;

public final class CameraException
  extends Exception
{
  public CameraException() {}
  
  public CameraException(String message)
  {
    super(message);
  }
}
