/*
 * Receives RTMP publishing callbacks and forwards each one to a weakly held publisher, doing
 * nothing once that publisher is collected. Connection, close and first-frame events go to
 * publisher methods. Dropped frames are logged as warnings and published with code 107 for video
 * or 108 for audio, together with the count, bytes and time. A failed start publishes code 102
 * with SDK_E142, reports that event to the stats helper and disconnects. A normal stop also
 * disconnects, so a stop and a failed start both end in a disconnect.
 */
package com.letv.media.callback;

import com.le.share.streaming.rtmp.PublisherListener;
import com.letv.media.LivePublisher;
import com.letv.recorder.util.LeLog;
import com.letv.stats.report.CameraHelper;

import java.lang.ref.WeakReference;

public final class RtmpStateListener
  implements PublisherListener
{
  private WeakReference<LivePublisher> publisherRef;
  
  public RtmpStateListener(LivePublisher publisher)
  {
    this.publisherRef = new WeakReference<>(publisher);
  }
  
  @Override
  public final void onFirstVideoFramePushed()
  {
    LeLog.d("state: onFirstVideoFramePushed");
    if (this.publisherRef.get() != null) {
      this.publisherRef.get().onFirstFramePushed();
    }
  }
  
  @Override
  public final void onVideoFramesDropped(int count, long bytes, long time)
  {
    LeLog.w("视频出现丢帧现象,请检查网络,丢帧数:" + count + ",丢帧字节:" + bytes + ",丢帧时间:" + time);
    if (this.publisherRef.get() != null) {
      this.publisherRef.get().publishListener.onPublish(107, "视频出现丢帧现象", count, bytes, time);
    }
  }
  
  @Override
  public final void onClosed()
  {
    LeLog.d("断开RTMP连接");
    if (this.publisherRef.get() != null) {
      this.publisherRef.get().onPublishStopped();
    }
  }
  
  @Override
  public final void onConnectResult(boolean connected)
  {
    if (this.publisherRef.get() != null) {
      this.publisherRef.get().onConnectResult(connected);
    }
  }
  
  @Override
  public final void onError()
  {
    if (this.publisherRef.get() != null) {
      // A null error code is passed here, with only a generic message.
      this.publisherRef.get().onError(null, "推流出错，请检查后重试");
    }
  }
  
  @Override
  public final void onStartResult(boolean success)
  {
    if (this.publisherRef.get() != null)
    {
      // On success the publisher moves on to its started handling; the failure path below runs
      // only when the start fails.
      if (success) {
        this.publisherRef.get().onRtmpStarted();
        return;
      }
      LeLog.w("数据发送失败,断开RTMP连接");
      this.publisherRef.get().publishListener.onPublish(102, "系统异常", "SDK_E142");
      CameraHelper.getInstance().reportEvent(false, "SDK_E142", "数据发送失败:onRtmpStarted,但状态不可用");
      this.publisherRef.get().disconnect();
    }
  }
  
  @Override
  public final void onStopped()
  {
    LeLog.d("成功停止发送数据。等待断开连接");
    if (this.publisherRef.get() != null) {
      this.publisherRef.get().disconnect();
    }
  }
  
  @Override
  public final void onFirstAudioFramePushed()
  {
    LeLog.d("state: onFirstAudioFramePushed");
    if (this.publisherRef.get() != null)
    {
      // The first audio frame also publishes code 115 before the first-frame handling it shares
      // with video.
      this.publisherRef.get().publishListener.onPublish(115, "成功打开麦克风");
      this.publisherRef.get().onFirstFramePushed();
    }
  }
  
  @Override
  public final void onAudioFramesDropped(int count, long bytes, long time)
  {
    LeLog.w("音频出现丢帧现象,请检查网络,丢帧数:" + count + ",丢帧字节:" + bytes + ",丢帧时间:" + time);
    if (this.publisherRef.get() != null) {
      this.publisherRef.get().publishListener.onPublish(108, "音频出现丢帧现象", count, bytes, time);
    }
  }
}
