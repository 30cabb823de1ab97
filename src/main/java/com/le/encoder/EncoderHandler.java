/*
 * Runs on the encoder thread's Looper and turns each posted message into a call on the
 * BaseMovieEncoder it was built for, so all encoder, GL and muxer work runs on that one thread in
 * posting order. BaseMovieEncoder.run creates it before waking startRecording, and the public
 * methods there post to it. MSG_QUIT ends the loop so run can clear running. Listener events
 * raised here are 1001 when the factory cannot prepare, 1003 when initEncoder throws, 10000 after
 * a successful start, and 2000 plus a value for stats.
 */
package com.le.encoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.le.capture.EncoderFactory;
import com.letv.recorder.util.LeLog;
import com.le.utils.gles.EglObject;

import java.lang.ref.WeakReference;

public final class EncoderHandler extends Handler {
    static final int MSG_ENCODER_START = 0;
    static final int MSG_ENCODER_STOP = 1;
    static final int MSG_FRAME_AVAILABLE = 2;
    static final int MSG_SET_TEXTURE_ID = 3;
    static final int MSG_UPDATE_SHARED_CONTEXT = 4;
    static final int MSG_QUIT = 5;
    static final int MSG_NO_OP = 6;
    static final int MSG_DROP_FRAMES = 7;
    static final int MSG_RESUME_FRAMES = 8;
    static final int MSG_RECORDING_STATS = 10;
    static final int MSG_PAUSE_RECORDING = 11;
    static final int MSG_SEND_FRAME = 12;
    static final int MSG_SET_BITMAP = 13;
    static final int MSG_ENABLE_ADVERT_OVERLAY = 14;

    /**
     * Held weakly, so a queued message does not keep the encoder alive.
     */
    private WeakReference<BaseMovieEncoder> recorderRef;

    public EncoderHandler(BaseMovieEncoder recorder) {
        recorderRef = new WeakReference<>(recorder);
    }

    @Override
    public final void handleMessage(Message msg) {
        int what = msg.what;
        Object obj = msg.obj;

        BaseMovieEncoder recorder = recorderRef.get();

        // Once the encoder has been collected, any message is logged and discarded.
        if (recorder == null) {
            LeLog.w("MovieEncoderBase", "EncoderHandler.handleMessage: encoder is null");
            return;
        }

        switch (what) {
            case MSG_ENCODER_START:
                EncoderConfig config = (EncoderConfig) obj;
                recorder.dropFrames = false;

                // Only with an output does it prepare a factory and take its context. Otherwise
                // encoderContext stays null, as startRecording left it.
                if (recorder.hasOutput) {
                    recorder.encoderFactory = EncoderFactory.getInstance();
                    recorder.encoderReady = recorder.encoderFactory.prepare();

                    // When prepare fails, encoderReady stays false, listeners get 1001 and
                    // initEncoder is never reached, so nothing is created and no ready callback
                    // fires.
                    if (!recorder.encoderReady) {
                        recorder.notifyListeners(1001);
                        return;
                    }

                    recorder.encoderContext = recorder.encoderFactory.getContext();
                }

                // When initEncoder throws, frames are dropped, whatever was already built is
                // released through handleStopRecording, and listeners get 1003 instead of 10000.
                try {
                    recorder.initEncoder(config.sharedContext,
                            config.width, config.height, config.bitRate,
                            recorder.encoderContext, config.file,
                            config.fileOutput, config.secondaryOutput);
                } catch (Exception e) {
                    recorder.dropFrames = true;
                    recorder.handleStopRecording();
                    recorder.notifyListeners(1003);
                    return;
                }

                // readyListener is told only after initEncoder succeeds, so getSurfaceTexture is
                // non-null inside its callback for the surface encoder.
                recorder.notifyListeners(10000);
                if (null != recorder.readyListener) {
                    recorder.readyListener.onSurfaceReady();
                }
                break;
            case MSG_ENCODER_STOP:
                recorder.handleStopRecording();
                break;
            case MSG_FRAME_AVAILABLE:
                // Rebuilds the 64-bit timestamp that frameAvailable split into arg1 (high half)
                // and arg2 (low half). The mask stops a negative low half from sign-extending over
                // the high bits: 0x180000000 arrives as arg1=1, arg2=0x80000000 and is restored to
                // 0x180000000.
                long timestamp = (((long) msg.arg1) << 32) |
                        (((long) msg.arg2) & 0xffffffffL);
                recorder.drawFrame((float[]) obj, timestamp);
                break;
            case MSG_SET_TEXTURE_ID:
                recorder.setTextureId(msg.arg1);
                break;
            case MSG_UPDATE_SHARED_CONTEXT:
                recorder.handleUpdatedSharedContext((EglObject) msg.obj);
                break;
            // Ends Looper.loop in run, which then clears running, started and handler;
            // stopRecording posts this right after MSG_ENCODER_STOP, so the release runs first.
            case MSG_QUIT:
                Looper.myLooper().quit();
                break;
            case MSG_NO_OP:
                break;
            case MSG_DROP_FRAMES:
                recorder.dropFrames = true;
                break;
            case MSG_RESUME_FRAMES:
                recorder.dropFrames = false;
                break;
            case MSG_RECORDING_STATS:
                // obj must be an Integer; requestKeyFrame posts 1, so listeners receive 2001.
                recorder.notifyListeners(2000 + (Integer) msg.obj);
                break;
            case MSG_PAUSE_RECORDING:
                recorder.onPause();
                break;
            case MSG_SEND_FRAME:
                recorder.onFrameUpdate();
                break;
            case MSG_SET_BITMAP:
                recorder.setOverlayBitmap((Bitmap) obj);
                break;
            case MSG_ENABLE_ADVERT_OVERLAY:
                recorder.setOverlayEnabled((Boolean) obj);
                break;
            default:
                // Unknown codes throw on the encoder thread instead of being silently ignored.
                throw new RuntimeException("Unhandled msg what=" + what);
        }
    }
}
