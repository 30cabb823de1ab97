/*
 * Holds two recording options, landscape use and a publisher mode, and uses the mode to decide
 * whether a stream may start given which of video and audio exist. Setters return this so calls
 * can be chained.
 */
package com.letv.recorder.controller;

import com.letv.stats.report.CameraHelper;

public class RecorderContext {
    private boolean useLandscape;
    private int publisherMode;

    /**
     * 无视频或无音频时不允许推流
     */
    public static final int ALWAYS_NO_PUBLISHER_MODE = 0;
    /**
     * 无音频时不允许推流
     */
    public static final int NOT_AUDIO_NO_PUBLISHER_MODE = 1;
    /**
     * 无视频时不允许推流
     */
    public static final int NOT_VIDEO_NO_PUBLISHER_MODE = 2;
    /**
     * 只要有视频或音频就允许推流
     */
    public static final int ALWAYS_PUBLISHER_MODE = 3;

    public RecorderContext() {
        super();
        this.useLandscape = false;
        // The default mode allows publishing whenever at least one of video or audio exists.
        this.publisherMode = ALWAYS_PUBLISHER_MODE;
    }

    /**
     * 是否横屏
     */
    public boolean isUseLanscape() {
        return useLandscape;
    }

    /**
     * 设置是否横屏
     */
    public RecorderContext setUseLanscape(boolean useLandscape) {
        this.useLandscape = useLandscape;
        return this;
    }

    /**
     * 设置在没有视频或音频时，禁用推流，默认为 一直允许推流
     */
    public RecorderContext setPublisherMode(int publisherMode) {
        this.publisherMode = publisherMode;
        return this;
    }

    /**
     * Each mode adds the missing-track checks its name describes, and having no track at all is
     * always refused. Example: mode 1 with video missing and audio present passes both checks and
     * returns true, while mode 2 with the same input returns false.
     */
    public boolean isPublisher(boolean videoExist, boolean audioExist) {
        if (!videoExist
                && (this.publisherMode == RecorderContext.ALWAYS_NO_PUBLISHER_MODE || this.publisherMode == RecorderContext.NOT_VIDEO_NO_PUBLISHER_MODE))
            return false;

        if (!audioExist
                && (this.publisherMode == RecorderContext.ALWAYS_NO_PUBLISHER_MODE || this.publisherMode == RecorderContext.NOT_AUDIO_NO_PUBLISHER_MODE))
            return false;

        if (!audioExist && !videoExist)
            return false;

        return true;
    }

    /**
     * 设置是否自动上传日志文件
     *
     * @param isSend
     */
    public void setAutoUpdateLogFile(boolean isSend) {
        CameraHelper.setAutoUpdateLogFile(isSend);
    }

}
