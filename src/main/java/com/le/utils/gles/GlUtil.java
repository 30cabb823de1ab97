/*
 * Error checks and texture helpers for GLES 2; every call needs a GL context current on the
 * calling thread.
 */
package com.le.utils.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

/**
 * GL error checks and 2D textures.
 */
public final class GlUtil {
    /**
     * Shared by all callers, so it must never be written to.
     */
    public static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    public static void checkGlError(String op) {
        // glGetError returns one pending error per call, so only the first is reported.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    static int createTexture(int target) {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        // The texture stays bound, so the caller's upload that follows goes into it.
        GLES20.glBindTexture(target, id[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("createTexture");
        return id[0];
    }

    /**
     * A 2D texture of the given size with no content, e.g. the colour buffer of a framebuffer.
     */
    public static int createTexture(int width, int height) {
        int id = createTexture(GLES20.GL_TEXTURE_2D);
        // Null data reserves storage without content: 4 bytes per pixel, so 1280x720 takes
        // 3,686,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("glTexImage2D");
        return id;
    }

    public static int loadTexture(Bitmap bitmap) {
        int id = createTexture(GLES20.GL_TEXTURE_2D);
        // The format and type come from the bitmap's own config.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("loadTexture");
        return id;
    }

    public static void deleteTexture(int id) {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
    }
}
