package com.le.encoder.sw;

public final class X264Encoder {
    public static native int h264_encoder_set_yuv(long handle, byte[] yuv, int width, int height);
}
