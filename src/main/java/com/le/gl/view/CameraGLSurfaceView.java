package com.le.gl.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.le.capture.RecorderControl;
import com.le.encoder.EncoderEventListener;
import com.le.filter.gles.FilterType;
import com.le.render.RenderListener;
import com.le.render.view.OnSurfaceCreatedListener;

import java.io.FileOutputStream;

public class CameraGLSurfaceView extends GLSurfaceView
        implements SurfaceTexture.OnFrameAvailableListener, RecorderControl {
    public CameraGLSurfaceView(Context context) { super(context); }

    public void setConfig(String config) { }
    public void setFullCropMode() { }
    public void setSurfaceMode(int mode) { }
    public void resumePreview() { }
    public void pausePreview() { }
    public void setOnSurfaceCreatedListener(OnSurfaceCreatedListener listener) { }
    public void setVideoBitrate(int bitrate) { }
    public void setEncoderEventListener(EncoderEventListener listener) { }
    public void setRenderListener(RenderListener listener) { }
    public void setMirror(boolean mirror) { }
    public void setBeautyLevel(int level) { }
    public void setFilter(FilterType filter) { }
    public void pauseRender() { }
    public void startRender() { }
    public void startPreview() { }
    public void stopPreview() { }
    public void stopEncoder() { }
    public void setRotation(int rotation) { }
    public void setPreviewSize(int width, int height) { }
    public void setVideoSize(int width, int height) { }
    public long getPts() { return 0; }

    @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) { }
    @Override public void startRecording(FileOutputStream videoOutput) { }
    @Override public void stopRecording() { }
    @Override public void setMuxerOption(int option) { }
    @Override public void onFrameSkipped(int count) { }
    @Override public void onEncoderReady() { }
}
