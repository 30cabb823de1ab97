package com.letv.recorder.util;

/**
 * Ticked by ClockTimer with the clock's time.
 */
public interface ClockListener {
    void onClock(long timestamp);
}
