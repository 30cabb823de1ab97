package com.le.capture;

import com.le.encoder.BaseMovieEncoder;

/**
 * Prepares the encoder context of a recording with a file or second output. This build has no
 * native software encoder, so the context has no handle and the recording uses MediaCodec.
 */
public final class EncoderFactory {
    private EncoderContext context;

    public static EncoderFactory getInstance() {
        return new EncoderFactory();
    }

    public boolean prepare() {
        context = new EncoderContext(0);
        return true;
    }

    public EncoderContext getContext() {
        return context;
    }

    /**
     * A native encoder would hand its frames to this encoder's writeEncodedData; without one there
     * is nothing to bind.
     */
    public void setEncoder(BaseMovieEncoder encoder) {
    }

    public void release() {
        context = null;
    }
}
