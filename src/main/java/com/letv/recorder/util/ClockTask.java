package com.letv.recorder.util;

import java.util.TimerTask;

final class ClockTask extends TimerTask {
    final ClockTimer timer;

    ClockTask(ClockTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() { }
}
