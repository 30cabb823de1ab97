package com.letv.media;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.le.capture.RecorderControl;
import com.le.share.streaming.PtsProvider;
import com.le.utils.common.StreamingDelayStats;
import com.letv.recorder.bean.AudioParams;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.IRawFrameSourceListener;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.controller.RecorderContext;
import com.letv.recorder.util.LeLog;

/**
 * The Publisher's streamer: holds the LivePublisher that pushes over RTMP and the video source of
 * the running push, so a push stopped when the app goes to the background starts again when it
 * comes back.
 */
public final class MediaStreamer {
    private final LivePublisher livePublisher = new LivePublisher();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecorderControl control;
    private boolean initialized = false;
    private boolean pausedWhilePushing = false;

    public void init(Activity activity, PtsProvider ptsProvider) {
        livePublisher.init(activity, ptsProvider);
        livePublisher.registerReceiver();
        initialized = true;
    }

    public void start(RecorderControl control, boolean isMobileLive) {
        this.control = control;
        livePublisher.startPublish(control, isMobileLive);
    }

    public void stop(boolean notify, String errorCode, String errorMsg) {
        pausedWhilePushing = false;
        livePublisher.stopPublish(notify, errorCode, errorMsg);
    }

    /**
     * The app went to the background: a running push is stopped and remembered.
     */
    public void pause() {
        if (isRecording()) {
            LeLog.d("MediaStreamer,pause:stop the push while in the background");
            livePublisher.stopPublish(true, null, null);
            pausedWhilePushing = true;
        }
    }

    /**
     * The app came back: a push stopped by pause() starts again with the same video source, once
     * that stop has ended; its start is not reported a second time.
     */
    public void resume() {
        if (pausedWhilePushing && control != null) {
            if (livePublisher.isBusy()) {
                handler.postDelayed(this::resume, 100);
                return;
            }
            LeLog.d("MediaStreamer,resume:restart the push");
            pausedWhilePushing = false;
            livePublisher.startPublish(control, false);
        }
    }

    public void release() {
        if (!initialized) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        if (isRecording()) {
            livePublisher.stopPublish(true, null, null);
        }
        livePublisher.unregisterReceiver();
        livePublisher.release();
        initialized = false;
        control = null;
    }

    public String getUrl() {
        return livePublisher.getRtmpUrl();
    }

    public void setUrl(String url) {
        livePublisher.setRtmpUrl(url);
    }

    public CameraParams getCameraParams() {
        return livePublisher.getCameraParams();
    }

    public void setCameraParams(CameraParams params) {
        livePublisher.setCameraParams(params);
    }

    public AudioParams getAudioParams() {
        return livePublisher.getAudioParams();
    }

    public void setAudioParams(AudioParams params) {
        livePublisher.setAudioParams(params);
    }

    public void setPublishListener(PublishListener listener) {
        livePublisher.setPublishListener(listener);
    }

    /**
     * Reaches the RTMP publisher's frame callback whether it comes before or after init.
     */
    public void setRawFrameListener(IRawFrameSourceListener listener) {
        livePublisher.setFrameSourceListener(listener);
    }

    public void setVolumeGain(float gain) {
        livePublisher.setVolumeGain(gain);
    }

    public int getStreamingDelay() {
        return StreamingDelayStats.averageDelay();
    }

    public boolean isRecording() {
        return initialized && livePublisher.isBusy();
    }

    public RecorderContext getRecorderContext() {
        return livePublisher.getRecorderContext();
    }
}
