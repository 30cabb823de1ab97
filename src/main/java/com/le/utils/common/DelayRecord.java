/*
 * Pairs one frame's delay value with a flag, so it is converted only once.
 */
package com.le.utils.common;

final class DelayRecord {

	/* 测量前保存起始时间（纳秒），测量后保存延迟时间（毫秒） */
	public long delayMs;
	
	/* 是否已经测量过 */
	public boolean measured;

	public DelayRecord(long delayMs){
		this.delayMs = delayMs;
		this.measured = false;
	}
	
}
