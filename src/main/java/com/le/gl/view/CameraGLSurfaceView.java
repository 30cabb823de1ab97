package com.le.gl.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.le.capture.RecorderControl;
import com.le.encoder.EncoderConfig;
import com.le.encoder.EncoderEventListener;
import com.le.encoder.gl.TextureMovieEncoder;
import com.le.filter.gles.FilterType;
import com.le.render.RenderListener;
import com.le.render.view.OnSurfaceCreatedListener;
import com.le.utils.common.StreamingDelayStats;
import com.le.utils.gles.EglObject;
import com.le.utils.gles.GlUtil;
import com.le.utils.gles.ProgramType;
import com.le.utils.gles.TextureProgram;
import com.letv.recorder.util.LeLog;

import java.io.FileOutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera preview. Its renderer draws the camera's SurfaceTexture through the chosen filter and
 * beauty level, cropped to the video's aspect, mirrored and rotated as set, into a 2D texture of
 * the video size; then that texture to the screen and, while recording, to a TextureMovieEncoder:
 * the view is the RecorderControl of a camera push.
 */
public class CameraGLSurfaceView extends GLSurfaceView
        implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, RecorderControl {
    /** Colour matrices in FilterType order. */
    private static final float[][] FILTERS = {
            colorMatrix(1f, 1f, 1f, 1f),
            colorMatrix(1.1f, 1f, 0.85f, 1f),
            colorMatrix(0.95f, 1f, 1.1f, 0.8f),
            colorMatrix(1.1f, 0.9f, 1f, 1.1f)};

    private final TextureMovieEncoder encoder = new TextureMovieEncoder();
    private final float[] cameraMatrix = new float[16];
    private final float[] frameMatrix = new float[16];
    private final float[] screenMatrix = new float[16];
    private final float[] scratch = new float[16];
    private final float[] inverse = new float[16];
    private final float[] product = new float[16];
    private OnSurfaceCreatedListener surfaceListener;
    private RenderListener renderListener;
    SurfaceTexture surfaceTexture;
    private EglObject sharedContext;
    private TextureProgram cameraProgram;
    private com.le.utils.gles.Renderer cameraRenderer;
    private com.le.utils.gles.Renderer screenRenderer;
    private int cameraTexture;
    private int frameTexture;
    private int framebuffer;
    private int frameWidth;
    private int frameHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    volatile int previewWidth;
    volatile int previewHeight;
    volatile int videoWidth = 368;
    volatile int videoHeight = 640;
    private volatile int bitrate;
    volatile int rotation;
    volatile int beautyLevel = 1;
    volatile FilterType filter = FilterType.DEFAULT;
    volatile boolean mirror;
    private volatile boolean fullCrop;
    volatile boolean rendering;
    private volatile boolean recording;
    private long frameTimestamp;

    public CameraGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Scales R, G and B after mixing each with the grey level by 1 - saturation.
     */
    private static float[] colorMatrix(float red, float green, float blue, float saturation) {
        float[] scale = {red, green, blue};
        float[] luma = {0.299f, 0.587f, 0.114f};
        float[] matrix = new float[16];
        for (int out = 0; out < 3; out++) {
            for (int in = 0; in < 3; in++) {
                matrix[in * 4 + out] = scale[out] * ((in == out ? saturation : 0) + (1 - saturation) * luma[in]);
            }
        }
        matrix[15] = 1;
        return matrix;
    }

    /**
     * The name of the starting filter (a FilterType); empty for DEFAULT.
     */
    public void setConfig(String config) {
        filter = config.isEmpty() ? FilterType.DEFAULT : FilterType.valueOf(config);
    }

    /**
     * The screen shows the video frame cropped to fill the view instead of stretched.
     */
    public void setFullCropMode() {
        fullCrop = true;
    }

    /**
     * GLSurfaceView render mode: 0 draws on each camera frame, 1 continuously.
     */
    public void setSurfaceMode(int mode) {
        setRenderMode(mode);
    }

    public void resumePreview() {
        onResume();
    }

    public void pausePreview() {
        onPause();
    }

    public void setOnSurfaceCreatedListener(OnSurfaceCreatedListener listener) {
        surfaceListener = listener;
    }

    public void setVideoBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setEncoderEventListener(EncoderEventListener listener) {
        encoder.addListener(listener);
    }

    public void setRenderListener(RenderListener listener) {
        renderListener = listener;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * 1 (off) to 100 (strongest smoothing).
     */
    public void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    public void setFilter(FilterType filter) {
        this.filter = filter;
    }

    public void pauseRender() {
        rendering = false;
    }

    public void startRender() {
        rendering = true;
        requestRender();
    }

    public void startPreview() {
        startRender();
    }

    public void stopPreview() {
        rendering = false;
    }

    /**
     * Stops the encoder after its failure; called on the encoder's own thread, which can't wait for
     * itself, so the stop runs on another.
     */
    public void stopEncoder() {
        recording = false;
        new Thread(encoder::stopRecording, "StopEncoder").start();
    }

    /**
     * 0 in portrait, 90 in landscape: the camera image is turned by 90 - rotation degrees.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * The camera's preview size as shown (portrait swaps it).
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * The timestamp (ms since the first encoded frame) of the oldest frame not yet taken.
     */
    public long getPts() {
        return encoder.pollTimestamp();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            sharedContext = new EglObject();
            cameraProgram = new TextureProgram(ProgramType.TEXTURE_EXT);
            cameraRenderer = new com.le.utils.gles.Renderer(cameraProgram);
            screenRenderer = new com.le.utils.gles.Renderer(new TextureProgram(ProgramType.TEXTURE_2D));
            cameraTexture = cameraRenderer.createTextureObject();
        } catch (RuntimeException e) {
            LeLog.e("CameraGLSurfaceView: GL setup failed", e);
            notifyRender(1);
            return;
        }
        // A new context: the old framebuffer went with the old one.
        framebuffer = 0;
        frameWidth = 0;
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(cameraTexture);
        notifyRender(0);
        if (encoder.isRunning()) {
            encoder.updateSharedContext(sharedContext);
        }
        final SurfaceTexture texture = surfaceTexture;
        // The listener hands the texture to the camera, which lives on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (surfaceListener != null) {
                surfaceListener.onSurfaceCreated(texture);
            }
        });
    }

    /**
     * The result goes to the listener on the main thread, where the publisher's events are handled.
     */
    private void notifyRender(int result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (renderListener != null) {
                renderListener.onRenderResult(result);
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) {
            return;
        }
        surfaceTexture.updateTexImage();
        long timestamp = surfaceTexture.getTimestamp();
        boolean newFrame = timestamp != frameTimestamp;
        frameTimestamp = timestamp;
        if (newFrame) {
            StreamingDelayStats.recordSend(timestamp, System.nanoTime());
        }
        if (!rendering) {
            return;
        }
        try {
            if (frameWidth != videoWidth || frameHeight != videoHeight) {
                createFramebuffer();
            }
            surfaceTexture.getTransformMatrix(cameraMatrix);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            cameraProgram.setFilter(FILTERS[filter.ordinal()], (beautyLevel - 1) / 99f);
            cameraRenderer.drawFrame(cameraTexture, updateFrameMatrix(), frameWidth, frameHeight);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            screenRenderer.drawFrame(frameTexture, updateScreenMatrix(), surfaceWidth, surfaceHeight);
        } catch (RuntimeException e) {
            LeLog.e("CameraGLSurfaceView: drawing failed", e);
            rendering = false;
            notifyRender(2);
            return;
        }
        if (recording && newFrame) {
            // The encoder's context reads the texture: finish drawing it first.
            GLES20.glFinish();
            encoder.updateTextureId(frameTexture);
            encoder.frameAvailable(surfaceTexture, timestamp);
        }
    }

    private void createFramebuffer() {
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            GlUtil.deleteTexture(frameTexture);
        }
        frameWidth = videoWidth;
        frameHeight = videoHeight;
        frameTexture = GlUtil.createTexture(frameWidth, frameHeight);
        int[] id = new int[1];
        GLES20.glGenFramebuffers(1, id, 0);
        framebuffer = id[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTexture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /**
     * The video frame at t shows the camera image at R t (R: crop, mirror, rotation, about the
     * centre). The screen and the encoder sample the frame through the camera's transform M, so the
     * frame is drawn through M R M^-1.
     */
    private float[] updateFrameMatrix() {
        Matrix.setIdentityM(scratch, 0);
        Matrix.translateM(scratch, 0, 0.5f, 0.5f, 0);
        Matrix.rotateM(scratch, 0, 90 - rotation, 0, 0, 1);
        if (mirror) {
            Matrix.scaleM(scratch, 0, -1, 1, 1);
        }
        scaleToFill(scratch, frameWidth, frameHeight, previewWidth, previewHeight);
        Matrix.translateM(scratch, 0, -0.5f, -0.5f, 0);
        Matrix.invertM(inverse, 0, cameraMatrix, 0);
        Matrix.multiplyMM(product, 0, scratch, 0, inverse, 0);
        Matrix.multiplyMM(frameMatrix, 0, cameraMatrix, 0, product, 0);
        return frameMatrix;
    }

    private float[] updateScreenMatrix() {
        Matrix.setIdentityM(scratch, 0);
        Matrix.translateM(scratch, 0, 0.5f, 0.5f, 0);
        if (fullCrop) {
            scaleToFill(scratch, surfaceWidth, surfaceHeight, frameWidth, frameHeight);
        }
        Matrix.translateM(scratch, 0, -0.5f, -0.5f, 0);
        Matrix.multiplyMM(screenMatrix, 0, cameraMatrix, 0, scratch, 0);
        return screenMatrix;
    }

    /**
     * Scales texture coordinates so that an image of the input size fills the output size,
     * cropping what overflows.
     */
    private static void scaleToFill(float[] matrix, int outWidth, int outHeight, int inWidth, int inHeight) {
        if (Math.min(Math.min(outWidth, outHeight), Math.min(inWidth, inHeight)) <= 0) {
            return;
        }
        float out = outWidth / (float) outHeight;
        float in = inWidth / (float) inHeight;
        Matrix.scaleM(matrix, 0, Math.min(1, out / in), Math.min(1, in / out), 1);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    /**
     * Encodes the drawn frames as H.264 into videoOutput (see Muxer for the framing).
     */
    @Override
    public void startRecording(FileOutputStream videoOutput) {
        encoder.startRecording(new EncoderConfig(videoOutput, null, videoWidth, videoHeight, bitrate,
                sharedContext));
        recording = true;
    }

    @Override
    public void stopRecording() {
        recording = false;
        encoder.stopRecording();
    }

    @Override
    public void setMuxerOption(int option) {
        encoder.setMuxerOption(option);
    }

    @Override
    public void onFrameSkipped(int count) {
        // The encoder keeps its pace: skipped frames need nothing here.
    }

    @Override
    public void onEncoderReady() {
        // Frames go to the encoder as soon as it runs: nothing to wait for.
    }
}
