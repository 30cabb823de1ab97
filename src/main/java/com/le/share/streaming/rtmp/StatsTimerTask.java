package com.le.share.streaming.rtmp;

import java.util.TimerTask;

final class StatsTimerTask extends TimerTask {
    final PublisherHandler handler;

    StatsTimerTask(PublisherHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() { }
}
