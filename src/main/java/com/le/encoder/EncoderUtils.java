/*
 * Static helpers for the encoders: a native RGBA-to-YUV420p conversion used before software
 * encoding, plus process-wide debug settings. TextureMovieEncoder.drawFrame reads debugLevel and
 * draws nothing while it is 0, its initial value.
 */
package com.le.encoder;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class EncoderUtils {

    /**
     * Hands the buffers' backing arrays to native code; TextureMovieEncoder sizes them as
     * width*height*4 bytes for RGBA and width*height*3/2 for YUV, e.g. 640x480 gives 1228800 and
     * 460800.
     */
    public static void convertRgbaToYuv420p(
            ByteBuffer rgba, ByteBuffer yuv, int width, int height) {
        byte[] srcBytes = rgba.array();
        byte[] dstBytes = yuv.array();

        convertrgba2yuv420p(srcBytes, dstBytes, width, height);
    }

    private static native void convertrgba2yuv420p(
            byte[] src, byte[] dst, int width, int height);

    private static LinkedList<String> pendingMessages = new LinkedList<>();
    private static int debugLevel = 0;
    private static boolean debugEnabled = false;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void disableDebug() {
        debugEnabled = false;
    }

    public static void clearPendingMessages() {
        pendingMessages.clear();
    }

    public static void setDebugLevel(int val) {
        debugLevel = val;
    }

    public static int getDebugLevel() {
        return debugLevel;
    }
}
