package com.le.utils.common;

public final class FrameTimestampTracker {
    public static void track(long timestamp) { }

    public static void reset() { }
}
