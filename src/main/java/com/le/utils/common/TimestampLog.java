package com.le.utils.common;

/**
 * The encode step of the frame-delay measure: re-keys a camera frame's send time in
 * {@link StreamingDelayStats} by the PTS the encoder gives it, the key the send end reports.
 */
public final class TimestampLog {
    public static void logVideoPts(long frameTimestamp, long ptsMs) {
        StreamingDelayStats.recordReceive(frameTimestamp, ptsMs);
    }
}
