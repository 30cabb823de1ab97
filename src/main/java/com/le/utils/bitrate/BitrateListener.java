package com.le.utils.bitrate;

/**
 * 用于接收当前码率的的调整。
 * <p>
 * 可以通过 {@link AdaptiveBitrateHelper} 设置监听此类的接收者
 * 
 */
public interface BitrateListener {
	/**
	 * 当前需要修改的码率。
	 * @param bitrate 新码率。
	 */
	public void onBitrateChanged(int bitrate);
}
