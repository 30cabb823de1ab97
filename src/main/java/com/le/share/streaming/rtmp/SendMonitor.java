package com.le.share.streaming.rtmp;

final class SendMonitor {
    void start() { }
    void stop() { }
    void onFrameSent(int size, long timestamp) { }
    void onVideoTimestamp(long timestamp) { }
}
