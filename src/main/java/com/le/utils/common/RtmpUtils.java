/*
 * Stores one shared error code; getLastError returns it and resets it to 0, so each error is read
 * once.
 */
package com.le.utils.common;

public class RtmpUtils {

    private static int lastError = 0;

    public static void nativeSetLastError(int lastError) {
        RtmpUtils.lastError = lastError;
    }

    public static int getLastError() {
        int lastError = RtmpUtils.lastError;
        RtmpUtils.lastError = 0;
        return lastError;
    }
}
