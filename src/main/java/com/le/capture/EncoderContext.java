package com.le.capture;

/**
 * The native software encoder's context for one recording; handle 0 means there is no native
 * encoder, and the Muxer encodes with MediaCodec.
 */
public final class EncoderContext {
    public final long handle;

    EncoderContext(long handle) {
        this.handle = handle;
    }
}
