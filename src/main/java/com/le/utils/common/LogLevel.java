package com.le.utils.common;

/**
 * 定义打印的不同等级的日志
 */
public enum LogLevel {
	
	/**
	 * 日志等级：调试
	 */
	DEBUG,
	
	/**
	 * 日志等级：信息
	 */
	INFO,

	/**
	 * 日志等级：警告
	 */
	WARNING,
	
	/**
	 * 日志等级：错误，最高
	 */
	ERROR,
	
}
