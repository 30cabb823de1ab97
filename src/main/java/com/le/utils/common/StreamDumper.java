package com.le.utils.common;

public final class StreamDumper {
    private static final StreamDumper instance = new StreamDumper();

    public static StreamDumper getInstance() { return instance; }

    public void start() { }

    public void stop() { }

    public void writeConfig(byte[] data, int length) { }

    public void writeFrame(byte[] data, int length, long timestamp) { }
}
