package com.le.utils.common;

/**
 * 日志回调
 */
public interface LogCallback {
	
	/**
	 * 接收由 {@link LogLevel} 定义等级的日志。
	 * @param level 日志的等级
	 * @param log 日志
	 */
	public void onLog(LogLevel level, String log);

    /**
     * 接收以字符串描述等级的日志。
     * @param levelLabel 日志的等级的描述字符串
     * @param log 日志
     */
    public void onReport(String levelLabel, String log);
	
}
