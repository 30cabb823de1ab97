/*
 * Holds a recording state as an int plus a stop-request flag, and every method synchronizes on the
 * instance. Negative values are failure states, zero is idle and positive values are the live
 * stages. Nothing checks transitions, so any mark method may follow any other.
 */
package com.letv.media.device;

public final class RecordState
{
  private final int STATE_ABORTED = -3;
  private final int STATE_ERROR = -1;
  private final int STATE_FAILED = -2;
  private final int STATE_IDLE = 0;
  private final int STATE_PAUSED = 2;
  private final int STATE_RECORDING = 4;
  private final int STATE_STARTED = 1;
  private final int STATE_STOPPING = 3;
  private int state = STATE_IDLE;
  private boolean stopRequested = false;
  
  public RecordState()
  {
    this.state = STATE_IDLE;
    this.stopRequested = false;
  }
  
  public final synchronized boolean isAborted()
  {
    return this.state == STATE_ABORTED;
  }
  
  public final synchronized boolean isActive()
  {
    // Covers every positive state from 1 through 4, and excludes idle and the failure states.
    if ((this.state == STATE_STOPPING) || (this.state == STATE_STARTED) || (this.state == STATE_PAUSED) || (this.state == STATE_RECORDING)) {
      return true;
    }
    return false;
  }
  
  public final synchronized boolean isRecording()
  {
    return this.state == STATE_RECORDING;
  }
  
  public final synchronized boolean isStarted()
  {
    return this.state == STATE_STARTED;
  }
  
  public final synchronized boolean isStopRequested()
  {
    return this.stopRequested;
  }
  
  public final synchronized boolean isStoppingOrBeyond()
  {
    // True for values above 2, which are stopping (3) and recording (4).
    return this.state > STATE_PAUSED;
  }
  
  public final synchronized void markAborted()
  {
    this.state = STATE_ABORTED;
  }
  
  public final synchronized void markError()
  {
    this.state = STATE_ERROR;
  }
  
  public final synchronized void markFailed()
  {
    this.state = STATE_FAILED;
  }
  
  public final synchronized void markPaused()
  {
    this.state = STATE_PAUSED;
  }
  
  public final synchronized void markRecording()
  {
    this.state = STATE_RECORDING;
  }
  
  public final synchronized void markStarted()
  {
    this.state = STATE_STARTED;
  }
  
  public final synchronized void markStopping()
  {
    this.state = STATE_STOPPING;
  }
  
  /**
   * Only the state returns to idle; the stop-request flag keeps its value until it is set
   * explicitly.
   */
  public final synchronized void reset()
  {
    this.state = STATE_IDLE;
  }
  
  public final synchronized void setStopRequested(boolean stopRequested)
  {
    this.stopRequested = stopRequested;
  }
}
