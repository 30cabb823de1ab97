/*
 * Sets up EGL on the default display, picks one RGBA 8-8-8-8 config that can render GLES 2 (and,
 * with FLAG_RECORDABLE, feed a MediaCodec input surface), and creates a GLES 2 context sharing the
 * EglObject's context. Window and pbuffer surfaces are then made from the same display and config,
 * bound and swapped through this core, so they stay compatible with the context. Any setup failure
 * throws a RuntimeException from the constructor; release destroys only the context.
 */
package com.le.utils.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL display, config and GLES 2 context, sharing the given context (none when it is null).
 * FLAG_RECORDABLE asks for a config that a MediaCodec input surface accepts.
 */
public final class EglCore {
    public static final int FLAG_RECORDABLE = 1;
    /**
     * Attribute key of the Android recordable EGL extension, which EGL14 has no constant for.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private final EGLConfig config;
    private EGLContext context;

    public EglCore(EglObject sharedContext, int flags) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL");
        }
        // Without FLAG_RECORDABLE this slot is EGL_NONE, which ends the list there, so the
        // trailing 1 and EGL_NONE are never read.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config; a true return with count 0 means nothing matched.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config for GLES 2");
        }
        config = configs[0];
        // The shared context is the one EglObject captured on its own thread, so textures made
        // there can be drawn here.
        context = EGL14.eglCreateContext(display, config,
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext.context,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    EGLSurface createWindowSurface(Object surface) {
        return check(EGL14.eglCreateWindowSurface(display, config, surface,
                new int[]{EGL14.EGL_NONE}, 0));
    }

    EGLSurface createOffscreenSurface(int width, int height) {
        return check(EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0));
    }

    /**
     * eglGetError is read right after the failed call, before another EGL call overwrites it.
     */
    private static EGLSurface check(EGLSurface surface) {
        if (surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("EGL surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return surface;
    }

    void makeCurrent(EGLSurface surface) {
        // Binds the same surface for drawing and reading.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    /**
     * Destroys the context. The display stays initialized: the camera view uses it too.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds first so the context is destroyed now, not when it stops being current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
        // Resetting both fields makes a second release skip the EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
