package com.le.share.streaming.rtmp;

final class StreamRecorder {
    void setOutput(String path) { }
    void open(String path) { }
    void start() { }
    void stop() { }
}
