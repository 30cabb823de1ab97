/*
 * Receives the Surface that MovieRecorder builds around the encoder's SurfaceTexture, so frames
 * drawn into it are recorded.
 */
package com.le.recording;

import android.view.Surface;

public interface RecordingSurfaceListener {
    void onRecordingSurfaceCreated(Surface surface);
}
