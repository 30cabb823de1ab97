package com.letv.recorder.callback;

/**
 * Told when the camera preview's GL surface has been created.
 */
public interface ISurfaceCreatedListener {
    void onGLSurfaceCreatedListener();
}
