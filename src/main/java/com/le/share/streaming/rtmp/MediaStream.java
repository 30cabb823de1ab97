package com.le.share.streaming.rtmp;

final class MediaStream {
    void start() { }
    void stop() { }
}
