/*
 * Callback fired on the encoder thread once the start message has completed initEncoder without
 * error.
 */
package com.le.encoder;

public interface SurfaceReadyListener {
    void onSurfaceReady();
}
