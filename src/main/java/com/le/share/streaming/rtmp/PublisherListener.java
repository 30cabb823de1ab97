package com.le.share.streaming.rtmp;

// callbacks for publisher events
public interface PublisherListener {
    void onConnectResult(final boolean success);

    void onClosed();

    void onStartResult(final boolean success);

    void onStopped();

    /**
     * Called when sending audio or video keeps failing.
     */
    void onError();

    void onAudioFramesDropped(int count, long bytes, long time);

    void onVideoFramesDropped(int count, long bytes, long time);

    void onFirstAudioFramePushed();

    void onFirstVideoFramePushed();
}
