/*
 * Logs a connection timeout when run and, if the publisher is still reachable through its weak
 * reference, reports error SDK_E131 to it with a timeout message.
 */
package com.letv.media.callback;

import com.letv.media.LivePublisher;
import com.letv.recorder.util.LeLog;

import java.lang.ref.WeakReference;

public final class ConnectTimeoutTask
  implements Runnable
{
  private WeakReference<LivePublisher> publisherRef;
  
  public ConnectTimeoutTask(LivePublisher publisher)
  {
    this.publisherRef = new WeakReference<>(publisher);
  }
  
  @Override
  public final void run()
  {
    LeLog.e("建立连接超时", null);
    if (this.publisherRef.get() != null) {
      this.publisherRef.get().onError("SDK_E131", "网络连接超时");
    }
  }
}
