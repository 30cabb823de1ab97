package com.le.share.streaming.rtmp;

import android.content.Context;

import com.le.capture.RecorderControl;
import com.le.share.streaming.PtsProvider;
import com.le.utils.common.FrameCallback;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Timer;

public final class RtmpPublisher {
    static int statsPeriod = 5000;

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

    public static void setFrameCallback(FrameCallback callback) { }
    public static void setVolumeGainEnabled(boolean enabled) { }
    public static void enableFrameTiming() { }
    public static JSONObject getGlobalStats() { return new JSONObject(); }
    public static int getStatusCode() { return 0; }
    public static int getErrorCode() { return 0; }

    public void init() { }
    public void setStateListener(PublisherListener listener) { this.listener = listener; }
    public void setStreamingListener(PtsProvider provider) { }
    public void configure(Context context, RecorderControl control, int bitrate) { }
    public void connect(String url) { }
    public void disconnect() { }
    public void startPush() { }
    public void stop() { }
    public void setVolumeGain(float gain) { }
    public JSONObject getStreamStats() { return new JSONObject(); }

    long currentTimestamp() { return 0; }
    void sendSpsPps(byte[] sps, int spsLength, byte[] pps, int ppsLength) { }
    void sendVideoFrame(byte[] data, int size, boolean isKeyFrame, long timestamp) { }
    void sendAudioMessage(MediaMessage message) { }
    void sendVideoMessage(MediaMessage message) { }
    void createResampler(int id) { }
    void freeResampler(int id) { }
    void processStopRequest() { }
    void countVideoBytes(int bytes) { }
    void setStatus(int status) { this.status = status; }
}
