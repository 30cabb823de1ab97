package com.le.encoder;

/**
 * Hears the encoder's events: 10000 started, 1001 prepare failed, 1002 finished, 1003 init failed,
 * 2000 + n recording stats.
 */
public interface EncoderEventListener {
    void onEncoderEvent(int event);
}
