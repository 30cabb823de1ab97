/*
 * Holds one EGL surface and the EglCore it belongs to; subclasses build it in create, and recreate
 * must run before makeCurrent or swapBuffers, since core starts null.
 */
package com.le.utils.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface of an EglCore, made again on another core by recreate.
 */
public abstract class EglSurfaceBase {
    private EglCore core;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    abstract EGLSurface create(EglCore core);

    public void makeCurrent() {
        core.makeCurrent(surface);
    }

    public boolean swapBuffers() {
        return core.swapBuffers(surface);
    }

    public void releaseEglSurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            core.releaseSurface(surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * The previous surface is not destroyed here; release it first while its core is still alive.
     */
    public void recreate(EglCore newCore) {
        core = newCore;
        surface = create(newCore);
    }

    public void release() {
        releaseEglSurface();
    }
}
