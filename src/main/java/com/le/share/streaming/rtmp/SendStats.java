package com.le.share.streaming.rtmp;

final class SendStats {
    void reset() { }
    void addBytes(int bytes) { }
    void addFrames(int frames) { }
}
