package com.le.share.streaming.rtmp;

/**
 * An FLV audio tag body: 0xAF, then 0 and the AudioSpecificConfig, or 1 and one AAC frame.
 */
final class AudioFrame extends MediaMessage {
    AudioFrame(byte[] data, long timestamp) {
        this.data = data;
        this.size = data.length;
        this.timestamp = timestamp;
    }
}
