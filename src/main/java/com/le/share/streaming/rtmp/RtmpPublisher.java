package com.le.share.streaming.rtmp;

import android.content.Context;
import android.os.HandlerThread;

import com.le.capture.RecorderControl;
import com.le.share.streaming.PtsProvider;
import com.le.utils.common.FrameCallback;
import com.le.utils.common.RawFrameNotifier;
import com.le.utils.common.RtmpUtils;
import com.le.utils.common.StreamingDelayStats;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;

/**
 * The RTMP push: connect, start, stop and close run in order on its own thread (PublisherHandler,
 * messages 0-3); the stream's AAC and H.264 arrive there as messages 4 and 5 and go to the send
 * threads' queues.
 * <p>
 * Natives (the RTMP library, one connection at a time): {@code rtmpconnect(url)} connects and
 * publishes the URL's stream, 0 when done; {@code rtmpclose()} closes. {@code sendaudio} and
 * {@code sendvideo} send one FLV tag body (built here) as an RTMP audio/video message with the
 * given timestamp (ms), 1 when sent; frameType is 1 for key frames and sequence headers, else 2.
 * Audio bodies are {@code AF 00 AudioSpecificConfig} or {@code AF 01 AAC-frame}; video bodies are
 * {@code 17 00 000000 AVCDecoderConfigurationRecord} or {@code 17|27 01 000000 length NAL}.
 * A failing native logs {@code [Ennnnn]detail.} through LeLogUtils.nativeLog and sets
 * RtmpUtils' last error.
 */
public final class RtmpPublisher {
    static int statsPeriod = 5000;
    static volatile boolean volumeGainEnabled = false;
    private static volatile int statusCode = RtmpStatus.RTMP_STATUS_CLOSED;
    /** RawFrameNotifier holds its callback weakly; this keeps it alive. */
    private static FrameCallback frameCallback;
    private static final int MAX_AUDIO_QUEUE = 128;

    static native int rtmpconnect(String url);
    static native void rtmpclose();
    static native int sendvideo(byte[] data, int size, int frameType, long timestamp);
    static native int sendaudio(byte[] data, int size, long timestamp);

    volatile int status = RtmpStatus.RTMP_STATUS_CLOSED;
    final Object errorLock = new Object();
    boolean errorReported = false;
    volatile boolean stopRequested = false;
    MediaStream stream;
    final SendMonitor sendMonitor = new SendMonitor();
    final SendStats sendStats = new SendStats();
    Timer statsTimer;
    volatile int videoSentFlag = 0;
    volatile int audioSentFlag = 0;
    volatile int sendFailCount = 0;
    boolean recordEnabled = false;
    String recordPath;
    final StreamRecorder recorder = new StreamRecorder();
    PublisherListener listener;
    VideoSendThread videoSendThread;
    AudioSendThread audioSendThread;
    final LinkedList<MediaMessage> videoQueue = new LinkedList<>();
    final LinkedList<MediaMessage> audioQueue = new LinkedList<>();
    PublisherHandler handler;
    volatile float volumeGain = 1.0f;
    private PtsProvider ptsProvider;
    private long maxQueuedVideoBytes;
    private boolean awaitKeyFrame = false;
    private volatile long videoBytes;
    private long lastPts;

    /**
     * Raw frames (audio parameters, H.264 parameter sets, each frame sent) go to this callback on
     * RawFrameNotifier's thread; null stops that thread.
     */
    public static void setFrameCallback(FrameCallback callback) {
        frameCallback = callback;
        RawFrameNotifier.getInstance().setCallback(callback);
        if (callback != null) {
            RawFrameNotifier.getInstance().startThread();
        } else {
            RawFrameNotifier.getInstance().stopThread();
        }
    }

    public static void setVolumeGainEnabled(boolean enabled) {
        volumeGainEnabled = enabled;
    }

    public static void enableFrameTiming() {
        StreamingDelayStats.enable();
    }

    public static JSONObject getGlobalStats() {
        return new JSONObject(Map.of("status", statusCode));
    }

    /** The RtmpStatus of the last publisher that changed state. */
    public static int getStatusCode() {
        return statusCode;
    }

    public static int getErrorCode() {
        return RtmpUtils.getLastError();
    }

    public void init() {
        HandlerThread thread = new HandlerThread("RtmpPublisher");
        thread.start();
        handler = new PublisherHandler(this, thread.getLooper());
    }

    public void setStateListener(PublisherListener listener) {
        this.listener = listener;
    }

    /** The video PTS source that timestamps the H.264 frames. */
    public void setPtsProvider(PtsProvider provider) {
        ptsProvider = provider;
    }

    /**
     * Builds the stream of the next push from the video source and the microphone; bitrate (bit/s)
     * bounds the video queue to two seconds of it.
     */
    public void configure(Context context, RecorderControl control, int bitrate) {
        stream = new MediaStream(this, control);
        maxQueuedVideoBytes = bitrate / 4;
    }

    public void connect(String url) {
        handler.obtainMessage(0, url).sendToTarget();
    }

    public void disconnect() {
        handler.sendEmptyMessage(1);
    }

    public void startPush() {
        stopRequested = false;
        handler.sendEmptyMessage(2);
    }

    public void stop() {
        stopRequested = true;
        handler.sendEmptyMessage(3);
    }

    public void setVolumeGain(float gain) {
        volumeGain = gain;
    }

    public JSONObject getStreamStats() {
        synchronized (sendStats) {
            return new JSONObject(Map.of("frames", sendStats.frames, "bytes", sendStats.bytes,
                    "videoBytes", videoBytes, "lossFrames", sendStats.lostFrames, "lossBytes", sendStats.lostBytes,
                    "lastTimestamp", sendMonitor.lastTimestamp, "lastVideoTimestamp", sendMonitor.lastVideoTimestamp));
        }
    }

    /**
     * The PTS of the unit the packetizer just read. The parameter sets and the further NAL units of
     * a frame have no timestamp queued of their own: they keep the last one.
     */
    long currentTimestamp() {
        PtsProvider provider = ptsProvider;
        try {
            lastPts = provider != null ? provider.getPts() : 0;
        } catch (NoSuchElementException e) {
            // nothing queued: same time as the last unit
        }
        return lastPts;
    }

    /**
     * Ends its thread once the messages already queued (a pending close) have run.
     */
    public void release() {
        handler.getLooper().quitSafely();
    }

    /** Queues the AVC sequence header built from the parameter sets (packetizer thread). */
    void sendSpsPps(byte[] sps, int spsLength, byte[] pps, int ppsLength) {
        byte[] body = new byte[16 + spsLength + ppsLength];
        body[0] = 0x17;
        body[5] = 1;
        System.arraycopy(sps, 1, body, 6, 3);
        body[9] = (byte) 0xFF;
        body[10] = (byte) 0xE1;
        body[11] = (byte) (spsLength >> 8);
        body[12] = (byte) spsLength;
        System.arraycopy(sps, 0, body, 13, spsLength);
        body[13 + spsLength] = 1;
        body[14 + spsLength] = (byte) (ppsLength >> 8);
        body[15 + spsLength] = (byte) ppsLength;
        System.arraycopy(pps, 0, body, 16 + spsLength, ppsLength);
        handler.obtainMessage(5, new VideoFrame(body, 1, 0)).sendToTarget();
    }

    /** Queues one NAL unit as a video tag body (packetizer thread). */
    void sendVideoFrame(byte[] data, int size, boolean isKeyFrame, long timestamp) {
        byte[] body = new byte[9 + size];
        body[0] = (byte) (isKeyFrame ? 0x17 : 0x27);
        body[1] = 1;
        for (int i = 0; i < 4; i++) {
            body[5 + i] = (byte) (size >> (24 - 8 * i));
        }
        System.arraycopy(data, 0, body, 9, size);
        handler.obtainMessage(5, new VideoFrame(body, isKeyFrame ? 1 : 2, timestamp)).sendToTarget();
    }

    /**
     * Message 4: reports the frame to the raw-frame callback and queues it; when the queue is full
     * its frames are dropped.
     */
    void sendAudioMessage(MediaMessage message) {
        if (status != RtmpStatus.RTMP_STATUS_STREAMING) {
            return;
        }
        RawFrameNotifier notifier = RawFrameNotifier.getInstance();
        if (message.data[1] == 0) {
            notifier.postEvent(AudioCapture.SAMPLE_RATE, AudioCapture.CHANNELS);
        } else {
            notifier.postEncodedFrame(Arrays.copyOfRange(message.data, 2, message.size), message.size - 2,
                    message.timestamp);
        }
        if (queuedCount(audioQueue) >= MAX_AUDIO_QUEUE) {
            long[] dropped = drop(audioQueue);
            if (listener != null) {
                listener.onAudioFramesDropped((int) dropped[0], dropped[1], dropped[2]);
            }
        }
        queue(audioQueue, 8, message);
        if (audioSendThread == null) {
            audioSendThread = new AudioSendThread(this);
            audioSendThread.start();
        }
    }

    /**
     * Message 5: reports the parameter sets or frame to the raw-frame callback and queues it; when
     * more than maxQueuedVideoBytes wait, the queued frames are dropped and so is every frame up
     * to the next key frame.
     */
    void sendVideoMessage(MediaMessage message) {
        if (status != RtmpStatus.RTMP_STATUS_STREAMING) {
            return;
        }
        RawFrameNotifier notifier = RawFrameNotifier.getInstance();
        if (message.data[1] == 0) {
            int spsLength = (message.data[11] & 0xFF) << 8 | message.data[12] & 0xFF;
            notifier.postFrame(Arrays.copyOfRange(message.data, 13, 13 + spsLength), spsLength);
            notifier.postFrame(Arrays.copyOfRange(message.data, 16 + spsLength, message.size),
                    message.size - 16 - spsLength);
        } else {
            notifier.postTimedFrame(Arrays.copyOfRange(message.data, 9, message.size), message.size - 9,
                    message.timestamp);
        }
        if (queuedBytes(videoQueue) > maxQueuedVideoBytes) {
            long[] dropped = drop(videoQueue);
            awaitKeyFrame = true;
            if (listener != null) {
                listener.onVideoFramesDropped((int) dropped[0], dropped[1], dropped[2]);
            }
        }
        if (awaitKeyFrame && ((VideoFrame) message).frameType != 1) {
            sendStats.addLoss(1, message.size);
            return;
        }
        awaitKeyFrame = false;
        queue(videoQueue, 9, message);
        if (videoSendThread == null) {
            videoSendThread = new VideoSendThread(this);
            videoSendThread.start();
        }
    }

    private void queue(LinkedList<MediaMessage> queue, int tagType, MediaMessage message) {
        recorder.write(tagType, message);
        synchronized (queue) {
            queue.add(message);
        }
    }

    private static int queuedCount(LinkedList<MediaMessage> queue) {
        synchronized (queue) {
            return queue.size();
        }
    }

    static long queuedBytes(LinkedList<MediaMessage> queue) {
        long bytes = 0;
        synchronized (queue) {
            for (MediaMessage message : queue) {
                bytes += message.size;
            }
        }
        return bytes;
    }

    /**
     * Removes the queued frames but the sequence headers; gives their count, bytes and duration.
     */
    private long[] drop(LinkedList<MediaMessage> queue) {
        long count = 0;
        long bytes = 0;
        long first = -1;
        long last = 0;
        synchronized (queue) {
            for (Iterator<MediaMessage> it = queue.iterator(); it.hasNext();) {
                MediaMessage message = it.next();
                if (message.data[1] != 0) {
                    first = first < 0 ? message.timestamp : first;
                    last = message.timestamp;
                    count++;
                    bytes += message.size;
                    it.remove();
                }
            }
        }
        sendStats.addLoss(count, bytes);
        return new long[] {count, bytes, count > 0 ? last - first : 0};
    }

    /** Messages 6 and 7: the microphone is opened at the stream's own rate, so nothing resamples. */
    void createResampler(int id) {
    }

    void freeResampler(int id) {
    }

    /** A stop that came while starting has been carried out. */
    void processStopRequest() {
        stopRequested = false;
    }

    /** Video bytes sent (video send thread). */
    void countVideoBytes(int bytes) {
        videoBytes += bytes;
    }

    void setStatus(int status) {
        this.status = status;
        statusCode = status;
    }
}
