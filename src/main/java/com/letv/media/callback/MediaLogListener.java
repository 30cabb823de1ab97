/*
 * Bridges the streaming library's log and report callbacks into the SDK. Each log line is
 * re-logged at the matching level under the MediaPublisher tag. While the publisher is in the
 * started state, an error code found in the message is kept for later reads through getErrorCode
 * and getErrorDetail. Heartbeat reports are parsed from JSON and passed, with the publisher's
 * current filter model, to the stats helper. Publisher and context are held weakly, so either may
 * be gone when a callback arrives.
 */
package com.letv.media.callback;

import android.content.Context;

import com.le.utils.common.LogCallback;
import com.le.utils.common.LogLevel;
import com.letv.media.LivePublisher;
import com.letv.recorder.util.LeLog;
import com.letv.stats.report.CameraHelper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaLogListener
  implements LogCallback
{
  /**
   * Holds the last captured code and detail; both stay null until the first match and are
   * overwritten by each later one.
   */
  private String errorCode;
  private String errorDetail;
  private WeakReference<Context> contextRef;
  private WeakReference<LivePublisher> publisherRef;
  
  public MediaLogListener(LivePublisher publisher, Context context)
  {
    this.publisherRef = new WeakReference<>(publisher);
    this.contextRef = new WeakReference<>(context);
  }
  
  @Override
  public final void onLog(LogLevel level, String message)
  {
    if (level.equals(LogLevel.DEBUG)) {
      LeLog.d(com.letv.recorder.util.LogLevel.KLogConsoleFile, "MediaPublisher", message);
    } else if (level.equals(LogLevel.INFO)) {
      LeLog.i(com.letv.recorder.util.LogLevel.KLogConsoleFile, "MediaPublisher", message);
    } else if (level.equals(LogLevel.WARNING)) {
      LeLog.w(com.letv.recorder.util.LogLevel.KLogConsoleFile, "MediaPublisher", message);
    } else if (level.equals(LogLevel.ERROR)) {
      LeLog.e(com.letv.recorder.util.LogLevel.KLogConsoleFile, "MediaPublisher", message, null);
    }
    // With no publisher the state counts as not started, so no code is captured.
    boolean started = this.publisherRef.get() != null ? this.publisherRef.get().getStateMachine().isStarted() : false;
    // Messages like "...[E12345]detail." carry an error code and its detail
    if ((started) && (message.matches(".+(\\[E(\\d){5}\\])+.+")))
    {
      // For "open failed [E10001]bad device." the first split leaves "10001]bad device." and the
      // second gives "10001" and "bad device.". That yields code E10001 and detail "bad device"
      // once the final character is dropped.
      String[] parts = message.split("\\[E")[1].split("\\]");
      this.errorCode = ("E" + parts[0]);
      this.errorDetail = parts[1].substring(0, parts[1].length() - 1);
    }
  }
  
  @Override
  public final void onReport(String type, String json)
  {
    // Report types other than heartbeat are ignored.
    if (!"heartbeat".equals(type)) {
      return;
    }
    try
    {
      JSONObject object = new JSONObject(json);
      // Missing keys read as zero through optInt and optLong, so a partial heartbeat is still
      // reported.
      int frame = object.optInt("frame");
      int lossFrame = object.optInt("lossFrame");
      int frameInBuf = object.optInt("frameInBuf");
      long videoBytesInBuf = object.optLong("vByteInBuf");
      long audioBytesInBuf = object.optLong("aByteInBuf");
      long uploadBps = object.optLong("uploadbps");
      long uploadBytes = object.optLong("uploadBytes");
      long lossBytes = object.optLong("lossBytes");
      int brakeRate = object.optInt("brakeRate");
      // The filter model falls back to 0 when the publisher has been collected.
      int filterModel = this.publisherRef.get() != null ? this.publisherRef.get().getCameraParams().getFilterModel() : 0;
      CameraHelper.getInstance().reportHeartbeat(this.contextRef.get(), frame, lossFrame, frameInBuf, videoBytesInBuf, audioBytesInBuf, uploadBps, uploadBytes, lossBytes, brakeRate, filterModel);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  public final String getErrorCode()
  {
    return this.errorCode;
  }
  
  public final String getErrorDetail()
  {
    return this.errorDetail;
  }
}
