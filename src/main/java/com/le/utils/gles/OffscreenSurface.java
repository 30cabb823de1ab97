package com.le.utils.gles;

import android.opengl.EGLSurface;

/**
 * An EGL pbuffer surface of a fixed size, for drawing that is read back.
 */
public final class OffscreenSurface extends EglSurfaceBase {
    private final int width;
    private final int height;

    public OffscreenSurface(EglCore core, int width, int height) {
        this.width = width;
        this.height = height;
        recreate(core);
    }

    @Override
    EGLSurface create(EglCore core) {
        return core.createOffscreenSurface(width, height);
    }
}
