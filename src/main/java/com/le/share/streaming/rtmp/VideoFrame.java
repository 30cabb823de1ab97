package com.le.share.streaming.rtmp;

/**
 * An FLV video tag body (AVC sequence header or one NAL unit); frameType is 1 for key frames and
 * sequence headers, 2 for inter frames.
 */
final class VideoFrame extends MediaMessage {
    int frameType;

    VideoFrame(byte[] data, int frameType, long timestamp) {
        this.data = data;
        this.size = data.length;
        this.frameType = frameType;
        this.timestamp = timestamp;
    }
}
