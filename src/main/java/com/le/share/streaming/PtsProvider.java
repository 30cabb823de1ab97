package com.le.share.streaming;

/**
 * Source of the presentation timestamp, in milliseconds, of the next video frame to send.
 */
public interface PtsProvider {
    long getPts();
}
