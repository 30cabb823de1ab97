/*
 * Records frames that arrive in its own SurfaceTexture. initEncoder builds the muxer, an EGL
 * window surface on the muxer's input surface, an external texture with its SurfaceTexture, and a
 * watermark overlay, all on the encoder thread. Each MSG_SEND_FRAME calls onFrameUpdate, which
 * latches the newest image; every second call draws it, or the overlay in its place, into the
 * muxer surface and queues a millisecond timestamp for pollTimestamp. drawFrame, setTextureId,
 * onPause and handleUpdatedSharedContext do nothing here.
 */
package com.le.encoder.gl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.le.capture.EncoderContext;
import com.le.encoder.BaseMovieEncoder;
import com.le.utils.gles.EglCore;
import com.le.utils.gles.EglObject;
import com.le.utils.gles.EglSurfaceBase;
import com.le.utils.gles.GlUtil;
import com.le.utils.gles.ProgramType;
import com.le.utils.gles.Renderer;
import com.le.utils.gles.TextureProgram;
import com.le.utils.gles.WindowSurface;

import java.io.File;
import java.io.FileOutputStream;

public final class SurfaceMovieEncoder extends BaseMovieEncoder {

    private SurfaceTexture surfaceTexture;

    private Renderer oesRenderer;
    private int oesTextureId = -1;
    /**
     * Reused for every drawn frame to receive the SurfaceTexture's transform, so no array is
     * allocated per frame.
     */
    float[] transformMatrix = new float[16];

    private EglCore eglCore;
    private EglSurfaceBase windowSurface;

    private WatermarkOverlay overlay;

    /**
     * Flipped on every onFrameUpdate; a frame is drawn only when it turns true, that is on calls
     * 1, 3, 5 and so on.
     */
    private boolean frameToggle = false;
    private int frameCounter = 0;

    public SurfaceMovieEncoder() {

    }

    @Override
    protected final void drawFrame(float[] transform, long timestamp) { }

    @Override
    protected final void onPause() { }

    @Override
    protected final void setTextureId(int id) { }

    @Override
    protected final void onFrameUpdate() {
        // Called before the toggle check, so every queued image is consumed, including the ones
        // that are not drawn.
        surfaceTexture.updateTexImage();

        // only every second frame is timestamped and drawn
        frameToggle = !frameToggle;
        if (frameToggle) {
            long ts = surfaceTexture.getTimestamp();
            long passedTimestamp = 0;

            if (lastTimestamp < 0) {
                lastTimestamp = ts;
            } else {
                // Measured from the first drawn frame, not the previous one, because lastTimestamp
                // is set only once: a first ts of 5000000000 ns queues 0, and a later ts of
                // 5066000000 queues 66. lastTimestamp also carries over a restart when
                // setRecordingRequested(true) preceded startRecording.
                passedTimestamp = (ts - lastTimestamp) / 1000000;
            }

            addTimestamp(passedTimestamp);

            // An enabled overlay replaces the camera image for that frame instead of being drawn
            // over it.
            if (overlay.isEnabled()) {
                overlay.draw(config.width, config.height);
            } else {
                surfaceTexture.getTransformMatrix(transformMatrix);
                oesRenderer.drawFrame(oesTextureId, transformMatrix,
                        config.width, config.height);
            }
            
            // Presenting the window surface hands the drawn frame to the muxer's input surface.
            windowSurface.swapBuffers();
        }
    }

    @Override
    protected final void setOverlayBitmap(Bitmap bitmap) {
        overlay.setBitmap(bitmap);
    }

    //Sets whether overlay should be enabled for drawing.
    @Override
    protected final void setOverlayEnabled(boolean enableOverlay) {
        overlay.setEnabled(enableOverlay);
    }

    @Override
    protected final void handleUpdatedSharedContext(EglObject egl) { }

    @Override
    public final void setMuxerOption(int type) {
        if (null != muxer) {
            muxer.setOption(type);
        }
    }

    @Override
    protected final void initEncoder(EglObject egl, int width, int height, int bitRate,
                               EncoderContext encoderContext, File file,
                               FileOutputStream fileOutput,
                               FileOutputStream secondaryOutput) {
        // The muxer comes first because its input surface is the window surface's target; making
        // that surface current lets the texture and renderers below be created in this context.
        muxer = new Muxer(width, height, bitRate, encoderContext, file,
                fileOutput, secondaryOutput, this);
        eglCore = new EglCore(egl, EglCore.FLAG_RECORDABLE);
        windowSurface = new WindowSurface(eglCore, muxer.getInputSurface());
        windowSurface.makeCurrent();

        // external texture that receives the frames, sized to the encode dimensions
        oesRenderer = new Renderer(new TextureProgram(ProgramType.TEXTURE_EXT));
        oesTextureId = oesRenderer.createTextureObject();
        surfaceTexture = new SurfaceTexture(oesTextureId);
        // Uses config, which startRecording set before posting the start message, so incoming
        // frames match the encode size.
        surfaceTexture.setDefaultBufferSize(config.width, config.height);
        
        overlay = new WatermarkOverlay();
        overlay.initRenderer();
    }

    @Override
    protected final void releaseEncoder() {
        // The EGL surface goes first, and its core last, after the GL objects that need it
        // current.
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }

        if (oesTextureId != -1) {
            GlUtil.deleteTexture(oesTextureId);
            oesTextureId = -1;
        }

        if (null != surfaceTexture) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (null  != oesRenderer) {
            oesRenderer.release(false);
            oesRenderer = null;
        }

        if (null != overlay) {
            overlay.release();
        }

        if (null != eglCore) {
            eglCore.release();
            eglCore = null;
        }
    }

    @Override
    public final SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }
}
