package com.le.encoder.gl;

import android.view.Surface;

import com.le.capture.EncoderContext;
import com.le.encoder.BaseMovieEncoder;

import java.io.File;
import java.io.FileOutputStream;

public final class Muxer {
    public Muxer(int width, int height, int bitRate, EncoderContext encoderContext, File file,
                 FileOutputStream fileOutput, FileOutputStream secondaryOutput, BaseMovieEncoder encoder) { }

    public Surface getInputSurface() { return null; }

    public long getNativeHandle() { return 0; }

    public void setBaseTimestamp(long timestamp) { }

    public void writeData(byte[] data, int size, long timestamp) { }

    public void setOption(int option) { }

    public void release() { }
}
