package com.letv.recorder.controller;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.IBinder;
import android.view.Surface;

/**
 * Bound service that owns the virtual display used for screen capture. Clients bind to get a
 * binder, call config with the size and density, then call start with a target surface and
 * projection. onDestroy releases the display.
 */
public class ScreenRecorderService extends Service {

    private VirtualDisplay virtualDisplay;

    public IBinder onBind(Intent intent) {
        return new ScreenRecorderBinder(this);
    }

    /**
     * These stay 0 until config is called, so config should come before start.
     */
    private int width;
    private int height;
    private int densityDpi;

    public void config(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.densityDpi = dpi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void start(Surface surface, MediaProjection mediaProjection) {
        // The virtual display auto-mirrors the screen into the given surface at the configured
        // size and density.
        this.virtualDisplay = mediaProjection.createVirtualDisplay(
                "MainScreen", this.width, this.height, this.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface,
                null, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the display stops it drawing into the encoder surface once the service ends.
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
    }
}
