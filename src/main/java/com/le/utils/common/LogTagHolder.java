package com.le.utils.common;

/**
 * 用于记录输出日志的标签信息。
 */
public final class LogTagHolder {
	
	private static String tag;
	
	/**
	 * 设置输出日志的标签。
	 * @param tag 所输出的日志的标签信息
	 */
	public synchronized static final void setTag(String tag){
		// The tag is static, so this replaces it for every caller.
		LogTagHolder.tag = tag;
	}
	
}
