/*
 * Encodes a recording's video and fans each framed unit out to up to three outputs: a file the
 * Muxer opens itself, then fileOutput, then secondaryOutput. When the encoder context has no
 * native handle, the constructor builds a surface-fed MediaCodec and starts a drain thread. That
 * thread copies each output buffer and passes it to writeData, the same entry a native encoder
 * would call. writeData splits the Annex-B data into NAL units, groups SPS and PPS, and frames
 * them. release must come last; it stops that thread before it tears down the codec.
 */
package com.le.encoder.gl;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.le.capture.EncoderContext;
import com.le.encoder.BaseMovieEncoder;
import com.letv.recorder.util.LeLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The H.264 encoder of a recording: a MediaCodec fed through its input surface (unless a native
 * encoder context delivers frames through writeData), whose output a drain thread writes to every
 * output as units of {@code 00 00 00 01}, timestamp (ms), length L, 4 free bytes, then the L-4
 * bytes of one NAL unit without start code; SPS and PPS go as one unit {@code SPS 00 00 00 01 PPS}.
 * All numbers are 4-byte big-endian. H264Packetizer (mode 1) reads this.
 */
public final class Muxer implements Runnable {
    private static final int OPTION_KEY_FRAME = 1;
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final List<FileOutputStream> outputs = new ArrayList<>();
    private final BaseMovieEncoder encoder;
    private final long nativeHandle;
    private FileOutputStream fileStream;
    private MediaCodec codec;
    private Surface inputSurface;
    private Thread drainThread;
    private volatile boolean running = true;
    private volatile long baseTimestamp;

    public Muxer(int width, int height, int bitRate, EncoderContext encoderContext, File file,
                 FileOutputStream fileOutput, FileOutputStream secondaryOutput, BaseMovieEncoder encoder) {
        this.encoder = encoder;
        // A null context is treated like handle 0, so MediaCodec encodes.
        nativeHandle = encoderContext == null ? 0 : encoderContext.handle;
        try {
            if (file != null) {
                fileStream = new FileOutputStream(file);
                outputs.add(fileStream);
            }
            // With a native handle there is no codec, input surface or drain thread, and frames
            // arrive only through writeData.
            if (nativeHandle == 0) {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (fileOutput != null) {
            outputs.add(fileOutput);
        }
        if (secondaryOutput != null) {
            outputs.add(secondaryOutput);
        }
        if (codec == null) {
            return;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface colour format means the codec's input is the surface below, not byte buffers; 25
        // fps with a 1 s key-frame interval gives a sync frame about every 25 frames.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec only allows createInputSurface between configure and start.
        inputSurface = codec.createInputSurface();
        codec.start();
        drainThread = new Thread(this, "Muxer");
        drainThread.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /**
     * Milliseconds added to the codec's presentation times.
     */
    public void setBaseTimestamp(long timestamp) {
        baseTimestamp = timestamp;
    }

    /**
     * Writes Annex-B data (one or more NAL units with start codes) stamped with timestamp.
     */
    public synchronized void writeData(byte[] data, int size, long timestamp) {
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        int start = 0;
        // Running i up to size lets the final NAL unit end at the buffer's end.
        for (int i = 0; i <= size; i++) {
            boolean startCode = i + 2 < size && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
            if (!startCode && i < size) {
                continue;
            }
            int end = i;
            // Trailing zeros belong to the next 4-byte start code, not to this unit.
            while (end > start && data[end - 1] == 0) {
                end--;
            }
            if (end > start) {
                int type = data[start] & 0x1f;
                if (type == 7 || type == 8) {
                    if (config.size() > 0) {
                        config.write(START_CODE, 0, 4);
                    }
                    config.write(data, start, end - start);
                } else {
                    writeUnit(config.toByteArray(), config.size(), timestamp);
                    config.reset();
                    writeUnit(data, start, end - start, timestamp);
                }
            }
            // Skip the 00 00 01 just matched; the loop's i++ lands on the NAL header byte.
            start = i + 3;
            i += 2;
        }
        // Flushes SPS/PPS that no other unit followed; an empty config writes nothing.
        writeUnit(config.toByteArray(), config.size(), timestamp);
    }

    private void writeUnit(byte[] nal, int length, long timestamp) {
        writeUnit(nal, 0, length, timestamp);
    }

    private void writeUnit(byte[] nal, int offset, int length, long timestamp) {
        if (length == 0) {
            return;
        }
        ByteBuffer unit = ByteBuffer.allocate(16 + length);
        // The length field counts the 4 reserved bytes, so a 10-byte NAL gives a 26-byte unit with
        // length 14; the timestamp is cut to 32 bits.
        unit.putInt(1).putInt((int) timestamp).putInt(length + 4).putInt(0).put(nal, offset, length);
        // Walking backwards lets a failing output be removed without skipping the next one.
        for (int i = outputs.size() - 1; i >= 0; i--) {
            try {
                outputs.get(i).write(unit.array());
            } catch (IOException e) {
                LeLog.w("Muxer", "output closed, no more writes to it: " + e.getMessage());
                outputs.remove(i);
            }
        }
    }

    /**
     * Option 1 (OPTION_KEY_FRAME) asks the codec for a key frame now.
     */
    public void setOption(int option) {
        // Ignored with a native encoder, since there is no codec to ask.
        if (option == OPTION_KEY_FRAME && codec != null) {
            Bundle parameters = new Bundle();
            parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(parameters);
        }
    }

    /**
     * Drains the codec until release; a codec failure is reported to the encoder as finished.
     */
    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                // The 10 ms timeout lets the loop see running turn false; negative codes such as
                // format changes carry no data and are skipped.
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index < 0) {
                    continue;
                }
                byte[] data = new byte[info.size];
                ByteBuffer buffer = codec.getOutputBuffer(index);
                buffer.position(info.offset);
                buffer.get(data);
                codec.releaseOutputBuffer(index, false);
                // For example, base 5000 ms and a presentation time of 40000 µs stamp the unit
                // 5040.
                writeData(data, data.length, baseTimestamp + info.presentationTimeUs / 1000);
            }
        } catch (RuntimeException e) {
            LeLog.e("Muxer: draining the encoder failed", e);
            // A failure after release has begun is not reported.
            if (running && encoder != null) {
                encoder.notifyFinished();
            }
        }
    }

    public void release() {
        running = false;
        if (drainThread != null) {
            try {
                // Waiting for the drain thread keeps it from touching the codec after stop and
                // release below.
                drainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
        // Only the stream opened here is closed; fileOutput and secondaryOutput stay open for
        // their owner.
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException e) {
                LeLog.w("Muxer", "closing the file: " + e.getMessage());
            }
        }
    }
}
