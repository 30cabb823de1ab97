/*
 * Front end for a single MediaStreamer, which holds the stream URL, camera and audio parameters
 * and listeners, together with the video source device chosen at init. The expected order is
 * getInstance, initPublisher, setUrl and publish, stopPublish, and finally release. release frees
 * the streamer and device and clears the shared instance. After release the streamer field is
 * null, so most methods become no-ops that return null, 0, false or -1. Subclasses replace the
 * static instance to change the publisher type.
 */
package com.letv.recorder.controller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.le.share.streaming.PtsProvider;
import com.letv.core.api.live.LiveEventDispatcher;
import com.letv.stats.report.CameraHelper;
import com.letv.media.MediaStreamer;
import com.letv.recorder.bean.AudioParams;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.IRawFrameSourceListener;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.ClockTimer;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;
import com.letv.recorder.util.SystemUtils;

/**
 * 推流器的抽象类。如果想要加入其它的推流器可以来这加入
 *
 */
public class Publisher {
    /**
     * 该字段表示当前 是乐视云的移动直播
     */
    protected static boolean isMobileLive = true;
    /**
     * 开发者可以修改这个instance字段。 根据不同的推流器类型创建不同的Publisher实例
     */
    protected volatile static Publisher instance;
    protected Publisher() {
        // The streamer is created once per object; nothing here recreates it after release.
        this.streamer = new MediaStreamer();

    }

    protected PublishListener publishListener;
    /**
     * A synchronized method with an inner double check; a new base instance marks the session as
     * mobile live.
     */
    public static synchronized Publisher getInstance() {
        if (instance == null) {
            synchronized (Publisher.class) {
                if (instance == null) {
                    instance = new Publisher();
                    isMobileLive = true;
                }
            }
        }
        return instance;
    }

    protected Context context;
    /**
     * Handler given to a VideoRecordDevice in initPublisher to receive its publish events.
     */
    PublishListener2 deviceCallback = new PublishEventHandler(this);
    private MediaStreamer streamer;

    /**
     * Set only by initPublisher, to a camera or screen device depending on the class passed.
     */
    private RecordDevice videoDevices;

    /**
     * 停止推流
     *
     */
    public void stopPublish() {
        this.stopStreaming(true, null, null);
    }

    protected final void stopStreaming(boolean notify, String errorCode,
                                       String errorMsg) {
        if (!this.isRecording() && this.streamer == null)
            return;
        LeLog.d("stopPublish:停止推流");
        // notify is true for the public stopPublish and false when a subclass stops with its own
        // error code and message.
        this.streamer.stop(notify, errorCode, errorMsg);

    }

    public void release() {
        // instance is cleared first, so later getInstance calls build a new object. Camera params
        // are cleared through the streamer, so that step must stay before the streamer field is
        // nulled. The log is released after its final message.
        instance = null;
        LiveEventDispatcher.getInstance().release();
        ClockTimer.getInstance().stop();
        if (this.streamer != null) {
            this.streamer.release();
        }
        if (getVideoDevices() != null)
            getVideoDevices().release();

        setCameraParams(null);
        this.videoDevices = null;
        LeLog.d("---------------------***********************销毁Publisher,结束一次推流动作***********************-------------------------");
        LeLog.release();
        this.streamer = null;
    }

    final void resumeStreaming() {
        if (this.streamer != null) {
            this.streamer.resume();
        }
    }

    final void pauseStreaming() {
        if (this.streamer != null)
            this.streamer.pause();

    }

    /**
     * Timestamp source handed to the streamer in initPublisher.
     */
    public PtsProvider ptsListener = new VideoPtsProvider(this);

    /**
     * Returns 0 once the streamer has started. It returns -1 when there is no streamer, the URL is
     * not RTMP, or the recorder context forbids publishing.
     */
    public int publish() {
        if (this.streamer == null) return -1;
        String url = this.streamer.getUrl();

        boolean startWithRtmp = TextUtils.isEmpty(url) ? false : url.toLowerCase().startsWith("rtmp://");
        if (!startWithRtmp) {
            LeLog.e("推流地址不正确，当前推流地址：" + this.streamer.getUrl(), null);
            if (publishListener != null)
                this.publishListener.onPublish(102, "RTMP地址错误", "SDK_E132");
            return -1;
        }

        LeLog.d("publish,是否横屏推流:" + getRecorderContext().isUseLanscape());
        LeLog.d("publish,推流使用码率:" + getCameraParams().getVideoBitrate());
        LeLog.d("publish,推流使用分辨率视频分辨率:" + getCameraParams().getWidth() + "*" + getCameraParams().getHeight());
        LeLog.d("publish,最后推流地址:" + this.streamer.getUrl());
        // Audio is always reported as present, so only the modes that require video can block
        // here, and only when the device is not recording. Requires initPublisher to have created
        // a device.
        if (!getRecorderContext().isPublisher(getVideoDevices().isRecording(), true)) {
            LeLog.e("当前无视频流,且模式不允许。所以不允许推流", null);
            if (publishListener != null)
                this.publishListener.onPublish(102, "无视频流时不允许推流", 112);
            return -1;
        }
        // The device's recording control is handed to the streamer together with the live type.
        this.streamer.start(getVideoDevices().getRecordingListener(), isMobileLive);
        return 0;
    }

    public void setPublishListener(PublishListener publishListener) {
        if (this.streamer == null) return;
        LeLog.d("设置推流监听器");
        this.publishListener = publishListener;
        // The same listener is given to both the streamer and the event dispatcher.
        this.streamer.setPublishListener(this.publishListener);
        LiveEventDispatcher.getInstance().setPublishListener(publishListener);
    }

    public void setIRawFrameListener(IRawFrameSourceListener rawFrameListener) {
        if (this.streamer == null) return;
        LeLog.d("设置音视频原始数据回调接口");
        this.streamer.setRawFrameListener(rawFrameListener);
    }

    public void initPublisher(Activity act) {
        // Defaults to the camera device.
        this.initPublisher(act, VideoRecordDevice.class);
    }

    /**
     * 初始化，只需要调用一次
     *
     */
    public void initPublisher(Activity act, Class videoDeviceClass) {
        // Does nothing after release. A second call logs an error and then replaces the camera
        // params anyway.
        if (this.streamer == null) return;
        SystemUtils.setContext(act);
        LeLog.init(act);
        this.context = act;
        LeLog.d("---------------------***********************初始化Publisher,开启一次推流动作***********************-------------------------");
        if (Publisher.isMobileLive)
            LeLog.d("当前业务类型:乐视云移动直播");
        else
            LeLog.d("当前业务类型:乐视云标准直播");
        this.streamer.init(act, this.ptsListener);
        if (this.getCameraParams() != null)
            LeLog.e(LogLevel.KLogConsoleFile, "Publisher",
                    "initPublisher方法被调用了两次。不能重复创建视频");
        this.setCameraParams(new CameraParams());

        // Only the two device classes listed here create a device; any other class leaves
        // videoDevices unset. Only the camera device receives the publish event handler, while the
        // screen device gets the camera params it uses to size its capture.
        if (videoDeviceClass.equals(VideoRecordDevice.class)) {
            this.videoDevices = new VideoRecordDevice(act,
                    this);
            this.getVideoRecordDevice().setPublishListener(deviceCallback);
        } else if (videoDeviceClass.equals(ScreenRecordDevice.class))
            this.videoDevices = new ScreenRecordDevice(act,
                    getCameraParams());

        // 设置默认为对焦模式
        this.setAudioParams(new AudioParams());
        // Tap-to-focus is on by default, and the shared clock starts last.
        this.getCameraParams().setFocusOnTouch(true);
        ClockTimer.getInstance().start();
    }

    public final VideoRecordDevice getVideoRecordDevice() {
        // Returns null when the screen device is in use or init has not run.
        if (this.videoDevices instanceof VideoRecordDevice)
            return (VideoRecordDevice) this.getVideoDevices();
        else
            return null;
    }

    public final RecordDevice getVideoDevices() {
        return videoDevices;
    }

    public Context getContext() {
        return this.context;
    }

    public void setUrl(String url) {
        if (this.streamer == null) return;
        LeLog.d("设置推流地址,当前推流地址是:" + url);
        this.streamer.setUrl(url);
    }

    public CameraParams getCameraParams() {
        // Every parameter getter and setter goes through the streamer; once the streamer is gone,
        // getters return null and setters do nothing.
        if (this.streamer == null) return null;
        return this.streamer.getCameraParams();
    }

    public void setCameraParams(CameraParams cameraParams) {
        if (this.streamer == null) return;
        this.streamer.setCameraParams(cameraParams);
    }

    public AudioParams getAudioParams() {
        if (this.streamer == null) return null;
        return this.streamer.getAudioParams();
    }

    public void setAudioParams(AudioParams audioParams) {
        if (this.streamer == null) return;
        this.streamer.setAudioParams(audioParams);
    }

    /**
     * @param volumeGain 音量
     */
    public void setVolumeGain(float volumeGain) {
        if (this.streamer == null) return;
        LeLog.d("设置音量:" + volumeGain);
        this.streamer.setVolumeGain(volumeGain);
    }

    /**
     * 获取推流延时
     */
    public int getStreamingDelay() {
        // Reports 0 when there is no streamer.
        if (this.streamer == null) return 0;
        return this.streamer.getStreamingDelay();
    }

    public boolean isRecording() {
        if (this.streamer != null)
            return this.streamer.isRecording();
        else
            return false;
    }

    public RecorderContext getRecorderContext() {
        if (this.streamer == null) return null;
        return this.streamer.getRecorderContext();
    }

    /**
     * 发送日志文件
     *
     * @param listener 回调
     */
    public String sendLogFile(LetvRecorderCallback listener) {
        return CameraHelper.sendLogFile(listener);
    }
}
