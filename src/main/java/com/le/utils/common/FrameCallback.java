package com.le.utils.common;

/**
 * 视频帧数据监听的回调接口
 * <p>
 * 通过 {@link RawFrameNotifier#setCallback(FrameCallback)} 注册，
 * 所有回调在 {@link RawFrameNotifier} 的回调线程中执行。
 */
public interface FrameCallback {
	
	/**
	 * 未编码的视频帧数据的回调。
	 * @param pixels 视频帧数据区域
	 * @param size 数据的大小
	 */
	public void onFrame(byte[] pixels, int size);
	
	/**
	 * 带时间戳的未编码视频帧数据的回调
	 * <p>
	 * 本方法和 无时间戳的帧数据回调 {@link #onFrame(byte[], int)} 完全相同，
	 * 只是增加了一个与此帧数据相对应的时间戳。
	 * @param pixels 视频帧数据区域
	 * @param size 帧数据的大小
	 * @param timestamp 帧数据所对应的时间戳
	 */
	public void onTimedFrame(byte[] pixels, int size, long timestamp);
	
	/**
	 * 转播过程中事件的回调。
	 * @param what 事件类型
	 * @param error 错误码
	 */
	public void onEvent(int what, int error);

	/**
	 * 视频编码后的数据的回调
	 * @param pixels 编码的数据
	 * @param size 数据大小
	 * @param timestamp 时间戳
	 */
	public void onEncodedFrame(byte[] pixels, int size, long timestamp);
	
}
