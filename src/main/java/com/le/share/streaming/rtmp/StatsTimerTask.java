package com.le.share.streaming.rtmp;

import com.le.utils.common.LeLogUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * The heartbeat of a push, run every statsPeriod: video frames sent in the period, frames and
 * bytes dropped, what waits in the send queues, the upload rate and total, and the share of bytes
 * dropped (brakeRate, percent); sent as {@code LeLogUtils.log("heartbeat", json)}.
 */
final class StatsTimerTask extends TimerTask {
    final PublisherHandler handler;
    private long lastFrames;

    StatsTimerTask(PublisherHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        RtmpPublisher publisher = handler.publisher;
        SendStats stats = publisher.sendStats;
        Map<String, Object> beat = new HashMap<>();
        synchronized (stats) {
            beat.put("frame", stats.frames - lastFrames);
            lastFrames = stats.frames;
            beat.put("lossFrame", stats.lostFrames);
            beat.put("lossBytes", stats.lostBytes);
            beat.put("uploadBytes", stats.bytes);
            beat.put("brakeRate", stats.lostBytes * 100 / Math.max(1, stats.bytes + stats.lostBytes));
        }
        synchronized (publisher.videoQueue) {
            beat.put("frameInBuf", publisher.videoQueue.size());
        }
        beat.put("vByteInBuf", RtmpPublisher.queuedBytes(publisher.videoQueue));
        beat.put("aByteInBuf", RtmpPublisher.queuedBytes(publisher.audioQueue));
        beat.put("uploadbps", publisher.sendMonitor.takeBitrate());
        LeLogUtils.log("heartbeat", new JSONObject(beat).toString());
    }
}
