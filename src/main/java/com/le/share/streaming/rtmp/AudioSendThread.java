/*
 * Drains the publisher's audio queue on its own thread, sending each frame through the native RTMP
 * audio call and sleeping 50 ms whenever the queue is empty. Its results update state it shares
 * with the video send thread: the consecutive failure count, the send statistics and monitor, and
 * the single error report guarded by errorLock.
 */
package com.le.share.streaming.rtmp;

import android.util.Log;

import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;
import com.le.utils.common.LeLogUtils;

final class AudioSendThread extends Thread {
    /**
     * Volatile so stopSending() on another thread ends the loop; an interrupt does not, as it is
     * only logged.
     */
    private volatile boolean running = true;
    final RtmpPublisher publisher;

    public AudioSendThread(RtmpPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            int size = 0;
            synchronized (publisher.audioQueue) {
                size = publisher.audioQueue.size();
            }
            if (size <= 0) {

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            AudioFrame data = null;
            synchronized (publisher.audioQueue) {
                // Emptied meanwhile by a drop on congestion.
                if (publisher.audioQueue.isEmpty()) {
                    continue;
                }
                data = (AudioFrame) publisher.audioQueue.remove();
            }
            // A frame dequeued while not streaming is logged and dropped.
            if (publisher.status != RtmpStatus.RTMP_STATUS_STREAMING) {
                LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "AudioThread: Invalid status " + publisher.status);
            } else {
                Log.i("rtmp-send", "audio timestamp = " + data.timestamp);
                int sendResult = RtmpPublisher.sendaudio(data.data, data.size, data.timestamp);
                // Only 1 counts as success; the failure count is shared with the video thread, so
                // a success on either stream resets it.
                if (sendResult != 1) {
                    publisher.sendFailCount++;
                } else {
                    publisher.sendStats.addBytes(data.size);
                    publisher.sendMonitor.onFrameSent(data.size, data.timestamp);
                    publisher.sendFailCount = 0;
                    if (0 == publisher.audioSentFlag) {
                        if (publisher.listener != null) {
                            publisher.listener.onFirstAudioFramePushed();
                            publisher.audioSentFlag = 1;
                        }
                    }
                }
                // Reached on the 51st consecutive failure; errorReported limits onError to one
                // call until the next start clears it.
                if (publisher.sendFailCount > 50) {
                    synchronized (publisher.errorLock) {
                        if (publisher.listener != null && !publisher.errorReported) {
                            publisher.listener.onError();
                            publisher.errorReported = true;
                            LeLogUtils.log(com.le.utils.common.LogLevel.ERROR, LeLogUtils.formatTag("RtmpPublisher",
                                    "AudioSendThread: rtmp send audio error!"));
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
            // Waits at most one second, then returns even if the loop is still running.
            this.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
