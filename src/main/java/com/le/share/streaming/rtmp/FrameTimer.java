package com.le.share.streaming.rtmp;

final class FrameTimer {
    void reset() { }
}
