package com.letv.recorder.controller;

import android.os.Binder;

/**
 * 录屏服务提供的通信Binder
 */
public final class ScreenRecorderBinder extends Binder {
    /**
     * The Service.
     */
    final ScreenRecorderService service;
    /**
     * Instantiates a new Screen record service.
     *
     * @param service The IBinder Object.
     */
    public ScreenRecorderBinder(ScreenRecorderService service) {
        // Holding the service lets a client that gets this binder directly, as
        // ScreenServiceConnection does, call the service without IPC.
        this.service = service;
    }

    /**
     * Gets service.
     *
     * @return the service
     */
    public final ScreenRecorderService getService() {
        return service;
    }

}
