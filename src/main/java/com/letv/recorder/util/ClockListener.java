package com.letv.recorder.util;

/**
 * Ticked by ClockTimer, every five seconds, with the clock's time (milliseconds since the epoch).
 */
public interface ClockListener {
    void onClock(long timestamp);
}
