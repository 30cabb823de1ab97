package com.le.share.streaming.rtmp;

final class AudioFrame extends MediaMessage {
    byte[] data;
    int size;
    long timestamp;
}
