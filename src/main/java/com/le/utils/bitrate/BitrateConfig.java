/*
 * Holds the tuning values that BitrateHandler reads on each check. The helper writes
 * currentBitrate, maxBitrate and stepSize into it, and the check reads them live, so changes take
 * effect at the next tick.
 */
package com.le.utils.bitrate;

/** 配置AdaptiveBitrateHelper所需的参数 */
final class  BitrateConfig{
	
	final AdaptiveBitrateHelper helper;
	
	/**
	 * 所允许的最小码率，默认为100000。
	 */
	int minBitrate = 100*1000;

	/**
	 * 所允许的最大码率。
	 */
	int maxBitrate;

	/**
	 * 从最小码率到最大码率之间分为多少级。默认为 10 级
	 */
	int stepCount = 10;
	
	/**
	 * 每一级的码率差，为（最大码率 - 最小码率）/ stepCount
	 */
	int stepSize;
	
	/**
	 * 用于记载当前使用的码率。
	 */
	int currentBitrate;
	
	/**
	 * 检测网络的时间间隔，单位为秒。默认检测为 5 秒钟。
	 */
	int checkIntervalSeconds = 5;
	
	/**
	 * 降低码率阀值，当前checkIntervalSeconds内的掉包数达到
	 * 当前码率 * 0.125 * checkIntervalSeconds * thresholdRatio 时，视为检测到网络拥堵。
	 */
	float thresholdRatio = .1f;
	
	/**
	 * 连续几次得到相同的检测结果，才调整码率（加减码率）。
	 */
	int consecutiveThreshold = 4;
	
	/**
	 * 增加码率时所增加的值，其为（最大码率 - 当前码率）*increaseFactor
	 */
	float increaseFactor = .1f;

	/**
	 * Reassigns the same defaults as the field initializers, so a default has to be changed in
	 * both places to take effect.
	 */
	BitrateConfig(AdaptiveBitrateHelper helper){
		this.helper = helper;
		this.minBitrate = 100 * 1000;
		this.stepCount = 10;
		this.checkIntervalSeconds = 5;
		this.thresholdRatio = .1f;
		this.consecutiveThreshold = 4;
		this.increaseFactor = .1f;
	}
	
}
