package com.le.share.streaming.rtmp;

/**
 * Totals of one push since it started: video frames and bytes sent, frames and bytes dropped.
 */
final class SendStats {
    long frames;
    long bytes;
    long lostFrames;
    long lostBytes;

    synchronized void reset() {
        frames = bytes = lostFrames = lostBytes = 0;
    }

    synchronized void addBytes(int bytes) {
        this.bytes += bytes;
    }

    synchronized void addFrames(int frames) {
        this.frames += frames;
    }

    synchronized void addLoss(long frames, long bytes) {
        lostFrames += frames;
        lostBytes += bytes;
    }
}
