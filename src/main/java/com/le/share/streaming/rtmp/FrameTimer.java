package com.le.share.streaming.rtmp;

/**
 * Start time (System.nanoTime) of the packetizer's current read loop.
 */
final class FrameTimer {
    long startNanos;

    void reset() {
        startNanos = System.nanoTime();
    }
}
