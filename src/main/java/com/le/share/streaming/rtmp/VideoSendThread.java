/*
 * Drains the publisher's video queue on its own thread and sends each frame with its frame type
 * through the native RTMP video call, sleeping 50 ms while the queue is empty. It mirrors the
 * audio send thread and shares with it the consecutive failure count, the send statistics and
 * monitor, and the errorReported flag under errorLock, so both streams together raise onError at
 * most once per start.
 */
package com.le.share.streaming.rtmp;

import android.util.Log;

import com.le.utils.common.FrameTimestampTracker;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;
import com.le.utils.common.LeLogUtils;

final class VideoSendThread extends Thread {
    /**
     * Volatile so stopSending() from the handler thread stops the loop; interrupts during sleep
     * are only logged.
     */
    private volatile boolean running = true;
    final RtmpPublisher publisher;

    public VideoSendThread(RtmpPublisher publisher) {
        this.publisher = publisher;
        LeLog.w("RtmpPublisher", "SendH264Packet - java, VideoSendThread created!");
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            int size = 0;
            synchronized (publisher.videoQueue) {
                size = publisher.videoQueue.size();
            }
            if (size <= 0) {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            VideoFrame data = null;
            synchronized (publisher.videoQueue) {
                // The size read above may be stale once the lock is retaken.
                if (publisher.videoQueue.isEmpty()) {
                    // java.util.NoSuchElementException: No such element
                    continue;
                }
                data = (VideoFrame) publisher.videoQueue.remove();
            }
            // Frames dequeued while not streaming are logged and dropped.
            if (publisher.status != RtmpStatus.RTMP_STATUS_STREAMING) {
                LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "VideoThread: Invalid status " + publisher.status);
            } else {
                Log.i("rtmp-send", "video timestamp = " + data.timestamp);
                int sendResult = RtmpPublisher.sendvideo(data.data, data.size, data.frameType,
                        data.timestamp);
                // Tracked after every send attempt, whether or not it succeeded.
                FrameTimestampTracker.track(data.timestamp);
                if (sendResult != 1) {
                    publisher.sendFailCount++;
                } else {
                    // Unlike audio, a successful video send also counts the frame and reports its
                    // timestamp to the monitor.
                    publisher.countVideoBytes(data.size);
                    publisher.sendStats.addFrames(1);
                    publisher.sendStats.addBytes(data.size);
                    publisher.sendMonitor.onFrameSent(data.size, data.timestamp);
                    publisher.sendMonitor.onVideoTimestamp(data.timestamp);
                    publisher.sendFailCount = 0;
                    if (0 == publisher.videoSentFlag) {
                        if (publisher.listener != null) {
                            publisher.listener.onFirstVideoFramePushed();
                            publisher.videoSentFlag = 1;
                        }
                    }
                }

                // More than 50 consecutive failures across both send threads raise onError once.
                if (publisher.sendFailCount > 50) {
                    synchronized (publisher.errorLock) {
                        if (publisher.listener != null && !publisher.errorReported) {
                            publisher.listener.onError();
                            publisher.errorReported = true;
                            LeLogUtils.log(com.le.utils.common.LogLevel.ERROR,
                                    LeLogUtils.formatTag("RtmpPublisher",
                                            "VideoSendThread: rtmp send video error!"));

                        }
                    }
                }
            }
        }
    }

    public void stopSending() {
        running = false;
        publisher.sendMonitor.stop();
        try {
            // Returns after at most one second even if the loop has not finished.
            this.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
