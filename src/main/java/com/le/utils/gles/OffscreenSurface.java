package com.le.utils.gles;

public final class OffscreenSurface extends EglSurfaceBase {
    public OffscreenSurface(EglCore core, int width, int height) { }
}
