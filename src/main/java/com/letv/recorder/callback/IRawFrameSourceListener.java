package com.letv.recorder.callback;

/**
 * 监听接口，实时把数据回调出来
 */
public interface IRawFrameSourceListener {

    /**
     * 设置一些音频参数给上层
     *
     * @param sampleRate 音频采样率
     * @param channels   声道
     */
    void onAudioParam(int sampleRate, int channels);

    /**
     * 设置一些视频参数给上层
     */
    void onVideoParam(byte[] profileIop, int profileIdc);

    /**
     * 回调当前视频帧
     *
     * @param frameData          要回调的数据
     * @param frameLen           数据长度
     * @param dtsMilliseconds 时间戳
     */
    void onVideoFrame(byte[] frameData, int frameLen, long dtsMilliseconds);

    /**
     * 回调当前音频帧
     *
     * @param frameData          要回调的数据
     * @param frameLen           数据长度
     * @param dtsMilliseconds 时间戳
     */
    void onAudioFrame(byte[] frameData, int frameLen, long dtsMilliseconds);

}
