package com.le.utils.gles;

public class EglSurfaceBase {
    public void makeCurrent() { }

    public boolean swapBuffers() { return true; }

    public void releaseEglSurface() { }

    public void recreate(EglCore core) { }

    public void release() { }
}
