/*
 * Receives the result of every autofocus pass that CameraController starts, whether on preview
 * start or on a tap, and only logs whether focusing succeeded.
 */
package com.letv.media;

import android.hardware.Camera;

import com.letv.recorder.util.LeLog;

/**
 * Camera自动对焦回调
 */
final class CameraAutoFocusListener implements Camera.AutoFocusCallback {
    final CameraController controller;

    CameraAutoFocusListener(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        LeLog.d("{method:onAutoFocus,action:" + success + "}");
    }
}
