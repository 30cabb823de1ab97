package com.le.render.view;

import android.graphics.SurfaceTexture;

/**
 * Told when the GL view has created the SurfaceTexture that the camera previews into.
 */
public interface OnSurfaceCreatedListener {
    void onSurfaceCreated(SurfaceTexture surfaceTexture);
}
