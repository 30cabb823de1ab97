/*
 * Connects the screen recorder service to a ScreenRecordDevice. On connection it configures the
 * service with the capture size and screen density, then marks the device recording. On
 * disconnection it clears that flag.
 */
package com.letv.recorder.controller;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 服务和活动之间的绑定器
 *
 */
final class ScreenServiceConnection implements ServiceConnection {
    /**
     * The Screen record device.
     */
    final ScreenRecordDevice device;

    /**
     * Instantiates a new Screen service connection.
     *
     * @param device The Screen record device.
     */
    ScreenServiceConnection(ScreenRecordDevice device) {
        this.device = device;
    }

    /**
     * Activity和 Binder建立连接时回调onServiceConnected.
     * 在这个方法中，获取服务的实例，
     * 这样就可以在activity中随心所欲的调用服务的方法了.
     * 这里完成服务的初始化工作
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        device.recorderService = ((ScreenRecorderBinder) service).getService();
        int width = device.cameraParams.getWidth();
        int height = device.cameraParams.getHeight();
        // Either dimension at zero replaces both, so 720x0 becomes 368x640 rather than keeping the
        // width.
        if (width == 0 || height == 0) {
            width = 368;
            height = 640;
        }
        device.recorderService.config(width, height, device.displayMetrics.densityDpi);
        device.recording = true;
    }

    /**
     * 当前的连接异常断开时回调onServiceDisconnected.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; recorderService still points at the old service.
        device.recording = false;

    }
}
