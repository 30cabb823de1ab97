package com.le.utils.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface, such as a video encoder's input surface.
 */
public final class WindowSurface extends EglSurfaceBase {
    private final Surface surface;

    public WindowSurface(EglCore core, Surface surface) {
        this.surface = surface;
        recreate(core);
    }

    @Override
    EGLSurface create(EglCore core) {
        return core.createWindowSurface(surface);
    }
}
