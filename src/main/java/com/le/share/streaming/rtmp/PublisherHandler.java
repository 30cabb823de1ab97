/*
 * Runs the publisher's control commands on the Looper it is given, so connect, close, start, stop
 * and media hand-off are handled one at a time in posting order. msg.what selects the command: 0
 * connects to the URL in obj, 1 closes, 2 starts streaming, 3 stops it, 4 and 5 pass audio and
 * video MediaMessages on, 6 and 7 create and free a resampler for arg1. Each lifecycle command
 * moves publisher.status between CLOSED, CONNECTED and STREAMING and then reports to the listener
 * if one is set.
 */
package com.le.share.streaming.rtmp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.le.encoder.EncoderUtils;
import com.le.utils.common.FrameTimestampTracker;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;
import com.le.utils.common.LeLogUtils;
import com.le.utils.common.StreamDumper;

import java.util.Timer;

public final class PublisherHandler extends Handler {

    final RtmpPublisher publisher;

    public PublisherHandler(RtmpPublisher publisher, Looper looper) {
        super(looper);
        this.publisher = publisher;
    }

    /**
     * Returns true only after the stream has started and no stop was requested; on success status
     * is STREAMING, the stats timer runs and per-session counters and flags are reset.
     */
    private boolean handleStartStreaming() {
        LeLog.d("RtmpPublisher", "handleStartStreaming");
        // connect first
        if (publisher.status != RtmpStatus.RTMP_STATUS_CONNECTED) {
            LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "Connect first!");
            LeLogUtils.log(com.le.utils.common.LogLevel.ERROR,
                    LeLogUtils.formatTag("RtmpPublisher", "Connect first!"));
            return false;
        }

        // Cleared so the send threads can report one error again in this session.
        synchronized (publisher.errorLock) {
            publisher.errorReported = false;
        }

        EncoderUtils.setDebugLevel(0);

        // config stream first
        if (publisher.stream == null) {
            LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "Config stream first!");
            LeLogUtils.log(com.le.utils.common.LogLevel.ERROR,
                    LeLogUtils.formatTag("RtmpPublisher", "Config stream first!"));
            return false;
        }

        LeLog.d("RtmpPublisher", "handleStartStreaming0 mStopRequest "
                + publisher.stopRequested);
        // A stop requested before start is honoured instead of starting.
        if (publisher.stopRequested) {
            LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "mStopRequest==true 0 ");
            publisher.processStopRequest();
            return false;
        }

        // A failure in stream.start() fails the start: status stays CONNECTED.
        StreamDumper.getInstance().start();
        // start the stream

        try {
            publisher.stream.start();
        } catch (Exception e) {
            LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "Sth error on starting the stream");
            LeLogUtils.log(com.le.utils.common.LogLevel.ERROR,
                    LeLogUtils.formatTag("RtmpPublisher", "Something error on starting the stream."));
            return false;
        }

        publisher.setStatus(RtmpStatus.RTMP_STATUS_STREAMING);

        publisher.sendMonitor.start();
        LeLog.d("RtmpPublisher", "handleStartStreaming1 mStopRequest "
                + publisher.stopRequested);

        // Checked again after start because a stop may be requested while stream.start() runs; the
        // stream is stopped and status returned to CONNECTED before the stop is processed.
        if (publisher.stopRequested) {
            LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "mStopRequest==true 1");
            publisher.stream.stop();// stop;
            publisher.setStatus(RtmpStatus.RTMP_STATUS_CONNECTED);
            publisher.processStopRequest();
            return false;
        }

        EncoderUtils.setDebugLevel(1);

        publisher.statsTimer = new Timer();
        // The stats task runs every statsPeriod, first after one period; stopping cancels it.
        publisher.statsTimer.scheduleAtFixedRate(new StatsTimerTask(this), RtmpPublisher.statsPeriod,
                RtmpPublisher.statsPeriod);

        publisher.sendStats.reset();

        // Zeroed so onFirstVideoFramePushed and onFirstAudioFramePushed fire again for this
        // session.
        publisher.videoSentFlag = 0;
        publisher.audioSentFlag = 0;

        // Recording to recordPath starts only when enabled, after the publish side is up.
        if (publisher.recordEnabled) {
            publisher.recorder.setOutput(publisher.recordPath);
            publisher.recorder.open(publisher.recordPath);
            publisher.recorder.start();
        }
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 0: {
                String publishUrl = (String) msg.obj;
                boolean success;
                // The native connect returns 0 on success; any other value leaves the publisher
                // CLOSED.
                if (RtmpPublisher.rtmpconnect(publishUrl) == 0) {
                    success = true;
                    publisher.setStatus(RtmpStatus.RTMP_STATUS_CONNECTED);
                } else {
                    LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "connecting to " + publishUrl + " failed!");
                    LeLogUtils.log(com.le.utils.common.LogLevel.ERROR,
                            LeLogUtils.formatTag("RtmpPublisher", "connecting to " + publishUrl
                                    + " failed!"));
                    success = false;

                    publisher.setStatus(RtmpStatus.RTMP_STATUS_CLOSED);
                }
                LeLog.d("RtmpPublisher", "RTMP Connect finished");
                if (publisher.listener != null) {
                    publisher.listener.onConnectResult(success);
                }
            }
                break;
            case 1:
                RtmpPublisher.rtmpclose();
                publisher.setStatus(RtmpStatus.RTMP_STATUS_CLOSED);

                if (publisher.listener != null) {
                    publisher.listener.onClosed();
                }
                break;
            case 2: {
                boolean success = handleStartStreaming();
                if (publisher.listener != null) {
                    publisher.listener.onStartResult(success);
                }
            }
                break;
            case 3:
                LeLog.d("RtmpPublisher", "handleStopStreaming");
                // Stopping when not STREAMING is only logged, yet onStopped is still delivered
                // below.
                if (publisher.status != RtmpStatus.RTMP_STATUS_STREAMING) {
                    LeLog.e(LogLevel.KLogConsoleFile, "RtmpPublisher", "Error stop! Not started yet!");
                    LeLogUtils.log(com.le.utils.common.LogLevel.ERROR,
                            LeLogUtils.formatTag("RtmpPublisher", "Error stop! Not started yet!"));
                } else {
                    EncoderUtils.setDebugLevel(0);

                    publisher.recorder.stop();
                    publisher.stream.stop();// stop;

                    // Each send thread is stopped and joined for up to one second before its queue
                    // is cleared under the queue lock, so frames still queued are discarded.
                    if (publisher.videoSendThread != null) {
                        publisher.videoSendThread.stopSending();
                        publisher.videoSendThread = null;
                    }
                    synchronized (publisher.videoQueue) {
                        publisher.videoQueue.clear();
                    }
                    if (publisher.audioSendThread != null) {
                        publisher.audioSendThread.stopSending();
                        publisher.audioSendThread = null;
                    }
                    synchronized (publisher.audioQueue) {
                        publisher.audioQueue.clear();
                    }
                    StreamDumper.getInstance().stop();
                    // Status returns to CONNECTED, so a new start message can stream again without
                    // reconnecting.
                    publisher.setStatus(RtmpStatus.RTMP_STATUS_CONNECTED);

                    if (publisher.statsTimer != null) {
                        publisher.statsTimer.cancel();
                        publisher.statsTimer = null;
                    }

                    FrameTimestampTracker.reset();
                }
                if (publisher.listener != null) {
                    publisher.listener.onStopped();
                }
                break;
            case 4:
                // obj must be a MediaMessage; any other type fails with ClassCastException on this
                // looper.
                publisher.sendAudioMessage((MediaMessage) msg.obj);
                break;
            case 5:
                publisher.sendVideoMessage((MediaMessage) msg.obj);
                break;
            case 6:
                publisher.createResampler(msg.arg1);
                break;
            case 7:
                publisher.freeResampler(msg.arg1);
                break;
            default:
                break;

        }

    }
}
