package com.le.capture;

import com.le.encoder.BaseMovieEncoder;

public final class EncoderFactory {
    public static EncoderFactory getInstance() { return new EncoderFactory(); }

    public boolean prepare() { return false; }

    public EncoderContext getContext() { return null; }

    public void setEncoder(BaseMovieEncoder encoder) { }

    public void release() { }
}
