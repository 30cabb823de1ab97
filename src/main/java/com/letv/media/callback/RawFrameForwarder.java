/*
 * Relays frame callbacks from the media library to a raw frame source listener held by a weak
 * reference, and drops each callback once the listener is collected. The callbacks are renamed on
 * the way: encoded frames become audio frames, events become audio parameters, untimed frames
 * become video parameters and timed frames become video frames.
 */
package com.letv.media.callback;

import com.le.utils.common.FrameCallback;
import com.letv.recorder.callback.IRawFrameSourceListener;

import java.lang.ref.WeakReference;

public final class RawFrameForwarder
  implements FrameCallback
{
  private WeakReference<IRawFrameSourceListener> listenerRef;
  
  public RawFrameForwarder(IRawFrameSourceListener listener)
  {
    this.listenerRef = new WeakReference<>(listener);
  }
  
  @Override
  public final void onEncodedFrame(byte[] data, int length, long timestamp)
  {
    if (this.listenerRef.get() != null) {
      this.listenerRef.get().onAudioFrame(data, length, timestamp);
    }
  }
  
  @Override
  public final void onEvent(int first, int second)
  {
    if (this.listenerRef.get() != null) {
      this.listenerRef.get().onAudioParam(first, second);
    }
  }
  
  @Override
  public final void onFrame(byte[] data, int length)
  {
    if (this.listenerRef.get() != null) {
      this.listenerRef.get().onVideoParam(data, length);
    }
  }
  
  @Override
  public final void onTimedFrame(byte[] data, int length, long timestamp)
  {
    if (this.listenerRef.get() != null) {
      this.listenerRef.get().onVideoFrame(data, length, timestamp);
    }
  }
}
