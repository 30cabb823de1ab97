package com.le.utils.common;

/**
 * 本类用于计时，精度为纳秒
 * <p>
 * 调用 {@link #start()} 记录开始时间，调用 {@link #stop()} 记录结束时间。
 */
public final class NanoTimer {
	
	/**
	 * Both values come from System.nanoTime(), so only their difference has meaning.
	 */
	private long startNanos;
	
	private long endNanos;
	
	/**
	 * 记录开始计时的时间
	 */
	public final void start(){
		this.startNanos = System.nanoTime();
	}
	
	/**
	 * 记录结束计时的时间
	 */
	public final void stop(){
		this.endNanos = System.nanoTime();
	}
	
}
