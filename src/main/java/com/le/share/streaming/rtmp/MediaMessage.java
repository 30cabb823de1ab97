package com.le.share.streaming.rtmp;

/**
 * One FLV tag body queued for sending: its bytes (size of them used) and timestamp in ms.
 */
class MediaMessage {
    byte[] data;
    int size;
    long timestamp;
}
