package com.le.utils.gles;

import android.graphics.Bitmap;

public final class GlUtil {
    public static final float[] IDENTITY_MATRIX = new float[16];

    public static void checkGlError(String op) { }

    public static int loadTexture(Bitmap bitmap) { return -1; }

    public static void deleteTexture(int id) { }
}
