package com.letv.recorder.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * ClockTimer's tick: moves the clock to the current time and tells every listener.
 */
final class ClockTask extends TimerTask {
    final ClockTimer timer;

    ClockTask(ClockTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        timer.setTimestamp(now);
        List<ClockListener> listeners;
        // A copy, so listeners may add or remove themselves while being told.
        synchronized (timer.listeners) {
            listeners = new ArrayList<>(timer.listeners);
        }
        for (ClockListener listener : listeners) {
            listener.onClock(now);
        }
    }
}
