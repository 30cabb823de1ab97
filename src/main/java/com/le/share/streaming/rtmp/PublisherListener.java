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

    void onAudioSent(int size, long seq, long timediff);

    void onVideoSent(int size, long seq, long timediff);

    void onAudioFailed();

    void onVideoFailed();
}
