/*
 * Records an application-owned GL texture, set through setTextureId, in one of two modes picked by
 * the muxer's native handle. With handle 0, frames are drawn into a window surface on the muxer's
 * input surface and presented. Otherwise they are drawn offscreen, read back as RGBA, converted to
 * YUV420p and passed to the native H.264 encoder. drawFrame runs once per MSG_FRAME_AVAILABLE and
 * queues a millisecond timestamp for each accepted frame. handleUpdatedSharedContext rebuilds the
 * core, surface and renderer for a new shared context.
 */
package com.le.encoder.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.le.capture.EncoderContext;
import com.le.encoder.BaseMovieEncoder;
import com.le.encoder.EncoderUtils;
import com.le.encoder.sw.X264Encoder;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;
import com.le.utils.common.TimestampLog;
import com.le.utils.gles.EglCore;
import com.le.utils.gles.EglObject;
import com.le.utils.gles.EglSurfaceBase;
import com.le.utils.gles.GlUtil;
import com.le.utils.gles.OffscreenSurface;
import com.le.utils.gles.ProgramType;
import com.le.utils.gles.Renderer;
import com.le.utils.gles.TextureProgram;
import com.le.utils.gles.WindowSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public final class TextureMovieEncoder extends BaseMovieEncoder {

    private Renderer textureRenderer;

    private EglCore eglCore;
    private EglSurfaceBase windowSurface;

    private int frameCounter = 0;
    /**
     * GL texture name drawn each frame; set through MSG_SET_TEXTURE_ID and 0 until then.
     */
    private int textureId;


    /**
     * Readback and conversion buffers for the native path, sized once in initEncoder from the
     * encode dimensions.
     */
    private ByteBuffer rgbaBuffer;
    private ByteBuffer yuvBuffer;

    public TextureMovieEncoder() {

    }

    @Override
    protected final void onFrameUpdate() {}

    @Override
    protected final void onPause() {}

    @Override
    protected final void setTextureId(int id) {
        textureId = id;
    }

    @Override
    protected final void setOverlayEnabled(boolean enabled) { }

    @Override
    protected final void setOverlayBitmap(Bitmap bmp) { }

    @Override
    protected final void handleUpdatedSharedContext(EglObject egl) {
        LeLog.d("TextureMovieEncoder", "handleUpdatedSharedContext " + egl);

        // Only the EGL surface is dropped: with handle 0 the same object is recreated on the new
        // core, otherwise it is replaced by a new OffscreenSurface.
        windowSurface.releaseEglSurface();

        // have to release the texture renderer
        textureRenderer.release(false);
        eglCore.release();

        eglCore = new EglCore(egl, EglCore.FLAG_RECORDABLE);

        if (encoderHandle == 0) {
            windowSurface.recreate(eglCore);
        } else {
            windowSurface = new OffscreenSurface(eglCore,
                    config.width, config.height);
        }

        windowSurface.makeCurrent();

        // Create a new renderer for the new context.
        if (encoderHandle == 0) {
            textureRenderer = new Renderer(new TextureProgram(ProgramType.TEXTURE_2D));
        } else {
            textureRenderer = new Renderer(new TextureProgram(ProgramType.TEXTURE_2D_UPDOWN_FLIP));
        }

        // Raises 10000, the same event the start message raises after a successful start.
        notifyListeners(10000);
    }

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
        try {
            // RGBA takes 4 bytes a pixel and YUV420p 1.5: 1280x720 needs 3686400 and 1382400
            // bytes.
            int bufferSize = width * height * 4;
            rgbaBuffer = ByteBuffer.allocateDirect(bufferSize);

            bufferSize = width * height * 3 / 2;
            yuvBuffer = ByteBuffer.allocateDirect(bufferSize);
            muxer = new Muxer(width, height, bitRate, encoderContext, file,
                    fileOutput, secondaryOutput, this);
            // A handle of 0 selects the window-surface path below; any other value selects
            // readback into the native encoder.
            encoderHandle = muxer.getNativeHandle();
        } catch (Exception e) {
            // Rethrown unchecked so the start handler catches it, drops frames, releases and
            // reports 1003.
            throw new RuntimeException(e);
        }

        // encoderFactory is non-null only when the config had an output, since the start message
        // creates it only then.
        if (null != encoderFactory) {
            encoderFactory.setEncoder(this);
        }

        eglCore = new EglCore(egl, EglCore.FLAG_RECORDABLE);

        //fallback to muxer window if in Java mode
        if (encoderHandle == 0) {
            windowSurface = new WindowSurface(eglCore, muxer.getInputSurface());
        } else {
            windowSurface = new OffscreenSurface(eglCore,
                    config.width, config.height);
        }

        // Made current here so the renderer created next and every later drawFrame use this core's
        // context.
        windowSurface.makeCurrent();

        if (encoderHandle == 0) {
            textureRenderer = new Renderer(new TextureProgram(ProgramType.TEXTURE_2D));
        } else {
            textureRenderer = new Renderer(new TextureProgram(ProgramType.TEXTURE_2D_UPDOWN_FLIP));
        }
    }

    @Override
    protected final void releaseEncoder() {
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }

        if (textureRenderer != null) {
            textureRenderer.release(false);
            textureRenderer = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    @Override
    protected final void drawFrame(float[] transform, long timestamp) {
        // Frames are skipped while dropping, or when an output was configured but the factory is
        // not ready; with no output at all, drawing still proceeds.
        if (dropFrames || (hasOutput && !encoderReady)) {
            return;
        }

        // Nothing is drawn or timestamped while the debug level is 0, its initial value.
        if (0 == EncoderUtils.getDebugLevel()) {
            return;
        }

        long passedTimestamp = 0;

        if (lastTimestamp < 0) {
            lastTimestamp = timestamp;
        } else {
            // Milliseconds since the first accepted frame, since lastTimestamp is fixed on the
            // first call: a start of 1000000000 ns and a current 1033000000 ns give 33.
            passedTimestamp = (timestamp - lastTimestamp)/1000000;
        }

        LeLog.i(LogLevel.KLogConsoleOnly,
                "TextureMovieEncoder", "video pts " + passedTimestamp);

        TimestampLog.logVideoPts(timestamp, passedTimestamp);

        /////////////////////////////////////////////////////////////
        // draw the input texture
        textureRenderer.drawFrame(textureId, transform,
                config.width, config.height);
        /////////////////////////////////////////////////////////////

        // pass the current base timestamp to the muxer
        muxer.setBaseTimestamp(getBaseTimestamp());

        if (0 != encoderHandle) {
            int retVal = 0;

            // read the pixels back from GL to a Buffer
            GLES20.glReadPixels(
                    0, 0, config.width, config.height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
            GlUtil.checkGlError("glReadPixels");
            rgbaBuffer.rewind();

            EncoderUtils.convertRgbaToYuv420p(rgbaBuffer, yuvBuffer,
                    config.width, config.height);

            LeLog.i(LogLevel.KLogConsoleOnly, "TextureMovieEncoder", "set YUV frame ");
            // A zero return queues the timestamp and any other value drops it, so queued
            // timestamps match only frames the native encoder accepted.
            retVal = X264Encoder.h264_encoder_set_yuv(encoderHandle,
                    yuvBuffer.array(), config.width, config.height);

            if (0 == retVal) {
                addTimestamp(passedTimestamp);
            } else {
                LeLog.i(LogLevel.KLogConsoleOnly,
                        "TextureMovieEncoder", "--skip video pts "+ passedTimestamp);
            }
        } else {
            // In window mode the timestamp is queued before swapBuffers submits the frame to the
            // muxer's surface.
            addTimestamp(passedTimestamp);
            windowSurface.swapBuffers();
        }
    }
}
