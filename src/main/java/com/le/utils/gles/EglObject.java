package com.le.utils.gles;

import android.opengl.EGL14;
import android.opengl.EGLContext;

/**
 * The EGL context current on the thread that makes this object (the camera view's GL thread),
 * which the encoder's own context shares so it can draw the view's textures.
 */
public class EglObject {
    final EGLContext context;

    public EglObject() {
        context = EGL14.eglGetCurrentContext();
    }

    public static native void eglUtilInit();
}
