package com.le.utils.common;

public final class TimestampLog {
    public static void logVideoPts(long frameTimestamp, long ptsMs) { }
}
