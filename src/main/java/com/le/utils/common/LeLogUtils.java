/*
 * Forwards log lines to one registered LogCallback. Typed levels go to onLog and string labels go
 * to onReport. The native-prefixed entry points feed these same two paths. The callback is held
 * weakly, so once the caller drops it, messages are discarded. Before any callback is set, every
 * log call returns at once.
 */
package com.le.utils.common;

import java.lang.ref.WeakReference;

/**
 * 日志工具，将日志转发给通过 setLogCallback() 设置的回调，回调以弱引用持有。
 */
public class LeLogUtils {
	
    public static void log(LogLevel level, String message) {
        if(callbackRef == null) {
            return;
        }
        LogCallback callback = callbackRef.get();
        if(callback != null) {
            callback.onLog(level, message);
        }
    }

    public static void log(String levelLabel, String message) {
        if(callbackRef == null) {
            return;
        }
        LogCallback callback = callbackRef.get();
        if(callback != null) {
            callback.onReport(levelLabel, message);
        }
    }

    public static String formatTag(String tag, String message) {
        StringBuilder stringBuilder = new StringBuilder();
        // For example, ("RtmpPublisher", "ok") gives "<RtmpPublisher> - ok".
        stringBuilder.append("<").append(tag).append("> - ").append(message);
        return stringBuilder.toString();
    }

    public static void nativeLog(int level, String message) {
        LogLevel logLevel;

        // Maps 0 to ERROR through 3 to DEBUG, so lower numbers are more severe. Any other value,
        // such as -1 or 7, falls back to DEBUG.
        switch (level) {
            case 0:
                logLevel = LogLevel.ERROR;
                break;
            case 1:
                logLevel = LogLevel.WARNING;
                break;
            case 2:
                logLevel = LogLevel.INFO;
                break;
            case 3:
                logLevel = LogLevel.DEBUG;
                break;
            default:
                logLevel = LogLevel.DEBUG;
        }

        LeLogUtils.log(logLevel, message);
    }

    public static void nativeLog2(String levelLabel, String message) {
        LeLogUtils.log(levelLabel, message);
    }
    
    private static WeakReference<LogCallback> callbackRef = null;

    /**
     * 设置日志回调，此回调必须实现 LogCallback 中的接口方法
     * @param callback 日志回调
     */
    public static void setLogCallback(LogCallback callback) {
        // Replaces any earlier callback. Passing null makes get() return null, which stops
        // delivery.
        LeLogUtils.callbackRef = new WeakReference<LogCallback>(callback);
    }
}
