package com.le.utils.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A debugging dump of the pushed H.264 as an Annex-B file. Off unless the system property
 * {@value #PROPERTY} names the file, which each start() rewrites.
 */
public final class StreamDumper {
    public static final String PROPERTY = "sdk.stream.dump";
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final StreamDumper instance = new StreamDumper();

    private OutputStream out;

    public static StreamDumper getInstance() { return instance; }

    public synchronized void start() {
        String path = System.getProperty(PROPERTY);
        if (out != null || path == null) {
            return;
        }
        try {
            out = new FileOutputStream(path);
        } catch (IOException e) {
            LeLogUtils.log(LogLevel.ERROR, LeLogUtils.formatTag("StreamDumper", "can't open " + path));
        }
    }

    public synchronized void stop() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
        out = null;
    }

    /** An SPS or a PPS, without start code. */
    public void writeConfig(byte[] data, int length) {
        write(data, length);
    }

    /** One NAL unit without start code. */
    public void writeFrame(byte[] data, int length, long timestamp) {
        write(data, length);
    }

    private synchronized void write(byte[] data, int length) {
        if (out == null) {
            return;
        }
        try {
            out.write(START_CODE);
            out.write(data, 0, length);
        } catch (IOException e) {
            stop();
        }
    }
}
