package com.le.share.streaming.rtmp;

/**
 * Watches the sending while a push runs: bytes sent since the last look (the upload rate) and the
 * timestamps of the last frame and last video frame sent.
 */
final class SendMonitor {
    private boolean running;
    private long windowBytes;
    private long windowStart;
    long lastTimestamp;
    long lastVideoTimestamp;

    synchronized void start() {
        running = true;
        windowBytes = 0;
        windowStart = System.currentTimeMillis();
    }

    synchronized void stop() {
        running = false;
    }

    synchronized void onFrameSent(int size, long timestamp) {
        if (running) {
            windowBytes += size;
            lastTimestamp = timestamp;
        }
    }

    synchronized void onVideoTimestamp(long timestamp) {
        lastVideoTimestamp = timestamp;
    }

    /**
     * Bits per second sent since the previous call (or start), and starts a new window.
     */
    synchronized long takeBitrate() {
        long now = System.currentTimeMillis();
        long bps = windowBytes * 8000 / Math.max(1, now - windowStart);
        windowBytes = 0;
        windowStart = now;
        return bps;
    }
}
