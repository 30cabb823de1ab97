package com.le.encoder.sw;

/**
 * The native software H.264 encoder: takes one YUV 4:2:0 frame for the encoder of the given
 * handle; 0 means accepted.
 */
public final class X264Encoder {
    public static native int h264_encoder_set_yuv(long handle, byte[] yuv, int width, int height);
}
