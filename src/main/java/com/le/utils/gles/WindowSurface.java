package com.le.utils.gles;

import android.view.Surface;

public final class WindowSurface extends EglSurfaceBase {
    public WindowSurface(EglCore core, Surface surface) { }
}
