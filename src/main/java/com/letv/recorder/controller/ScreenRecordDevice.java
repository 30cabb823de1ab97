package com.letv.recorder.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.le.capture.RecorderControl;
import com.le.recording.MovieRecorder;
import com.le.recording.RecordingSurfaceListener;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.util.LeLog;

/**
 * Screen capture source for streaming, built on MediaProjection and a MovieRecorder encoder. start
 * asks the user for capture permission and builds the encoder. The host must pass its activity
 * result to onActivityResult, which obtains the projection and binds ScreenRecorderService. When
 * the encoder reports its input surface, the service mirrors the screen into it; stop and release
 * unbind the service, stop the encoder and stop the projection.
 */
public class ScreenRecordDevice implements RecordingSurfaceListener, RecordDevice
{
    /**
     * Request code matched in onActivityResult to recognise the capture permission result.
     */
    private static final int REQUEST_CODE = 4097;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private MovieRecorder encoder;
    private Activity activity;
    public ScreenRecordDevice(Activity activity, CameraParams params) {
        super();
        this.activity = activity;
        this.cameraParams = params;
        // Field initializers run before the constructor body, so displayMetrics already exists
        // when it is filled for the default display.
        this.activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int width = this.cameraParams.getWidth();
        // Dimensions are rounded up to the next multiple of 16 and written back to the shared
        // params. A width of 360 becomes (22 + 1) * 16 = 368, while 640 stays unchanged.
        if (width % 16 != 0)
        {
            LeLog.w("宽度不是16的整倍数,自动补全");
            width = (width / 16 + 1) * 16;
            this.cameraParams.setWidth(width);
        }
        int height = this.cameraParams.getHeight();
        if (height % 16 != 0) {

            LeLog.w("高度不是16的整倍数，自动补全");
            height = (height / 16 + 1) * 16;
            this.cameraParams.setHeight(height);
        }
        LeLog.d("录屏设置的宽度是:" + width + ",高度是:" + height);

    }

    DisplayMetrics displayMetrics = new DisplayMetrics();

    public boolean start() {
        // Returns false below Android 5.0, where MediaProjection is not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LeLog.e("录屏功能只能在Android 5.0及以上设备上使用。当前系统："
                    + Build.VERSION.SDK, null);
            return false;
        }

        this.projectionManager = (MediaProjectionManager) this.activity
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = this.projectionManager
                .createScreenCaptureIntent();
        // This only launches the permission screen; the result arrives later through
        // onActivityResult.
        this.activity.startActivityForResult(captureIntent, REQUEST_CODE);

        int width = this.cameraParams.getWidth();
        int height = this.cameraParams.getHeight();
        int bitrate = this.cameraParams.getVideoBitrate();
        // Zero sizes fall back to 368 by 640. The constructor's rounding leaves zero as zero, so
        // this case can still be reached.
        if (width == 0 || height == 0) {
            width = 368;
            height = 640;
        }

        LeLog.d("录屏设置，Video 宽:" + width + ",高度：" + height + ",码率:"
                + bitrate);

        // The encoder calls onRecordingSurfaceCreated when its input surface is ready.
        encoder = new MovieRecorder(width, height, bitrate);
        encoder.setSurfaceListener(this);

        return true;
    }

    private Intent serviceIntent;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        // The projection is obtained and the service bound only on RESULT_OK.
        if (requestCode == REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {

            this.mediaProjection = this.projectionManager.getMediaProjection(
                    resultCode, data);
            result = true;
            this.recording = true;

        }
        if (!result) {
            return false;
        }
        this.serviceIntent = new Intent(this.activity,
                ScreenRecorderService.class);

        // onRecordingSurfaceCreated uses recorderService, so the service must be assigned by the
        // time the encoder surface exists.
        this.activity.bindService(serviceIntent, serviceConnection,
                Activity.BIND_AUTO_CREATE);

        return result;
    }

    private ServiceConnection serviceConnection = new ScreenServiceConnection(this);
    ScreenRecorderService recorderService;
    boolean recording = false;

    public void stop() {
        this.recording = false;
        // Errors from unbinding or stopping the service are logged, so the encoder and projection
        // are still stopped.
        try {
            this.activity.unbindService(this.serviceConnection);
            this.activity.stopService(serviceIntent);
        } catch (Exception e) {
            LeLog.e("录屏Server没有启动", e);
        }
        if (encoder != null)
            encoder.stopRecording();
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
    }

    @Override
    public boolean isRecording() {
        return this.recording;
    }

    CameraParams cameraParams;

    public void reset() {

    }

    @Override
    public void release() {
        // Stops only once a projection was granted, because recording is set only in
        // onActivityResult.
        if (this.recording)
            this.stop();
    }

    @Override
    public long getVideoPts() {
        // Requires start to have created the encoder.
        return this.encoder.getTimestamp();
    }

    @Override
    public RecorderControl getRecordingListener() {
        return this.encoder;
    }

    @Override
    public void onRecordingSurfaceCreated(Surface surface) {
        LeLog.d("onRecordingSurfaceCreated 创建成功");
        // Starts mirroring the projected screen into the encoder surface through the bound
        // service.
        this.recorderService.start(surface, this.mediaProjection);
    }

}
