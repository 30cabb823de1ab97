package com.le.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.Publisher;
import com.letv.recorder.controller.VideoRecordDevice;

import java.util.Arrays;

/**
 * What an app writes to push its camera: a CameraSurfaceView, the publisher started on it, a push
 * to the URL it was given for a few seconds, then stop and release. Each publish event is logged
 * under the tag "LivePush".
 */
public class CameraActivity extends Activity {
    public static final String EXTRA_URL = "url";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraSurfaceView cameraView;
    private Publisher publisher;
    private VideoRecordDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraView = new CameraSurfaceView(this);
        setContentView(cameraView);
        publisher = Publisher.getInstance();
        publisher.initPublisher(this);
        device = publisher.getVideoRecordDevice();
        device.bindingGLView(cameraView);
        publisher.setPublishListener((code, msg, extras) ->
                Log.i("LivePush", code + " " + msg + " " + Arrays.deepToString(extras)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
        device.start();
        publisher.setUrl(getIntent().getStringExtra(EXTRA_URL));
        publisher.publish();
        handler.postDelayed(() -> {
            publisher.stopPublish();
            handler.postDelayed(() -> {
                publisher.release();
                finish();
            }, 2000);
        }, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.onPause();
    }
}
