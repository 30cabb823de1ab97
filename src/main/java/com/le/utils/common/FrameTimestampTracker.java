package com.le.utils.common;

/**
 * The send end of the frame-delay measure: the video send thread reports each frame it sends to
 * {@link StreamingDelayStats}, and a stopped push clears the measure.
 */
public final class FrameTimestampTracker {
    /** A frame with this PTS (milliseconds) has been sent. */
    public static void track(long timestamp) {
        StreamingDelayStats.recordArrival(timestamp);
    }

    public static void reset() {
        StreamingDelayStats.clear();
    }
}
