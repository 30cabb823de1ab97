/*
 * Copies the first length bytes into its own array, so later changes to the caller's buffer don't
 * touch the queued frame.
 */
package com.le.utils.common;

final class FrameData {

	/* 数据缓存区 */
	byte[] data;
	/* 缓存的大小 */
	int length;
	/* 此数据所相关的时间戳 */
	long timestamp;
	
	final RawFrameNotifier notifier;
	
	FrameData(RawFrameNotifier notifier, byte[] data, int length, long timestamp){
		this.notifier = notifier;
		this.data = new byte[length];
		System.arraycopy(data, 0, this.data, 0, length);
		this.length = length;
		this.timestamp = timestamp;
	}
	
}
