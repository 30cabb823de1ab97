/*
 * Holds the settings for one recording session: the output targets, frame size, bit rate and the
 * EGL context to share. Each constructor fills one output style and leaves the other fields null.
 * BaseMovieEncoder.startRecording sets hasOutput from file and secondaryOutput alone.
 */
package com.le.encoder;

import com.le.utils.gles.EglObject;

import java.io.File;
import java.io.FileOutputStream;

@SuppressWarnings("WeakerAccess")
public final class EncoderConfig {
    public final File file;
    public final FileOutputStream secondaryOutput;
    public final FileOutputStream fileOutput;
    public final int width;
    public final int height;
    public final int bitRate;
    public final EglObject sharedContext;

    /**
     * File-based config: secondaryOutput and fileOutput are always null here.
     */
    public EncoderConfig(
            File file,
            int width,
            int height,
            int bitRate,
            EglObject sharedContext) {
        this.file = file;
        this.secondaryOutput = null;
        this.fileOutput = null;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.sharedContext = sharedContext;
    }

    /**
     * Stream-based config: file is always null, so with secondaryOutput also null, startRecording
     * treats the config as having no output.
     */
    public EncoderConfig(
            FileOutputStream output,
            FileOutputStream secondaryOutput,
            int width,
            int height,
            int bitRate,
            EglObject sharedContext) {
        this.file = null;
        this.fileOutput = output;
        this.secondaryOutput = secondaryOutput;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.sharedContext = sharedContext;
    }
}
