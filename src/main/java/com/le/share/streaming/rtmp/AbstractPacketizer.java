package com.le.share.streaming.rtmp;

import java.io.InputStream;

/**
 * Reads an encoded stream from inputStream and hands its units to the publisher. mode 0 reads
 * length-prefixed units, any other mode the encoder's start-code framing.
 */
public abstract class AbstractPacketizer {
    protected InputStream inputStream;
    protected int mode = 0;
    protected long baseTimestamp = 0;

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public abstract void start();

    public abstract void stop();
}
