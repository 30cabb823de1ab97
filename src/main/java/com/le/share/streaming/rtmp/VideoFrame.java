package com.le.share.streaming.rtmp;

final class VideoFrame extends MediaMessage {
    byte[] data;
    int size;
    int frameType;
    long timestamp;
}
