package com.le.encoder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.le.capture.EncoderContext;
import com.le.capture.EncoderFactory;
import com.le.encoder.gl.Muxer;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;
import com.le.utils.gles.EglObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import static com.le.encoder.EncoderHandler.MSG_ENCODER_START;
import static com.le.encoder.EncoderHandler.MSG_ENCODER_STOP;
import static com.le.encoder.EncoderHandler.MSG_FRAME_AVAILABLE;
import static com.le.encoder.EncoderHandler.MSG_QUIT;
import static com.le.encoder.EncoderHandler.MSG_RECORDING_STATS;
import static com.le.encoder.EncoderHandler.MSG_SEND_FRAME;
import static com.le.encoder.EncoderHandler.MSG_SET_TEXTURE_ID;
import static com.le.encoder.EncoderHandler.MSG_UPDATE_SHARED_CONTEXT;

/**
 * One encoder thread serves each recording. Public methods called from other threads only post
 * messages, and the abstract hooks run on the encoder thread.
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseMovieEncoder implements Runnable {

    /**
     * Guards running, started and handler creation between the caller and the encoder thread.
     */
    private final Object lock = new Object();
    private boolean recordingRequested = false;
    private volatile boolean running;
    private boolean started;
    private ArrayList<EncoderEventListener> listeners;

    protected EncoderFactory encoderFactory;
    protected boolean encoderReady = false;
    protected boolean hasOutput;
    protected boolean dropFrames;
    protected long encoderHandle = 0;
    protected long baseTimestamp;
    protected Muxer muxer = null;
    protected long lastTimestamp = -1;

    protected EncoderConfig config;
    protected EncoderContext encoderContext;
    protected LinkedList<Long> timestamps;

    /**
     * Volatile so other threads see the handler that the encoder thread sets and clears.
     */
    private volatile EncoderHandler handler;

    public BaseMovieEncoder() {
        listeners = new ArrayList<>();
    }

    SurfaceReadyListener readyListener = null;

    public final void setReadyListener(SurfaceReadyListener listener) {
        readyListener = listener;
    }

    /**
     * Tells the video recorder to start recording. (Call from non-encoder thread.)
     * <p>
     * Creates a new thread, which will create an encoder using the provided configuration.
     * <p>
     * Returns after the recorder thread has started and is ready to accept Messages.
     */
    public final void startRecording(EncoderConfig config) {
        LeLog.d("MovieEncoderBase", "Encoder: startRecording()");

        synchronized (lock) {
            if (running) {
                LeLog.w("MovieEncoderBase", "Encoder thread already running");
                return;
            }

            this.config = config;
            // Encoded timestamps restart at zero for every recording.
            baseTimestamp = 0;

            // The flag keeps lastTimestamp for a single start only and is cleared here.
            if (isRecordingRequested()) {
                this.setRecordingRequested(false);
            } else {
                lastTimestamp = -1;
            }

            // Timestamps queued by an earlier recording are discarded.
            timestamps = new LinkedList<>();

            encoderFactory = null;
            encoderContext = null;

            // Only file or secondaryOutput count as output. fileOutput alone leaves hasOutput
            // false, so no factory is prepared.
            if (null == config.file &&
                    null == config.secondaryOutput) {
                hasOutput = false;
            } else {
                hasOutput = true;
            }

            // Set before the thread starts, so a second call returns early even before run()
            // executes.
            running = true;
            new Thread(this, "MovieEncoderBase").start();

            // Interrupts are ignored, so this blocks until run() has created the handler and set
            // started.
            while (!started) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // START is posted only after the handler exists, so it cannot be lost.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    MSG_ENCODER_START, config));
        }
    }

    /**
     * Tells the video recorder to stop recording. (Call from non-encoder thread.)
     * <p>
     * Posts the stop and quit messages and blocks until the encoder thread has exited.
     */
    public final void stopRecording() {
        // STOP is queued ahead of QUIT, so the encoder is released before the looper ends.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_ENCODER_STOP));
            handler.sendMessage(handler.obtainMessage(MSG_QUIT));
        }

        // Polls every 100 ms until run() clears running. It must not be called on the encoder
        // thread, which would then wait on itself forever.
        while (running) {
            try {
                Thread.sleep(100);
            } catch (Exception ie) {
                // ignore
            }
        }
    }

    public final boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public final void updateSharedContext(EglObject egl) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    MSG_UPDATE_SHARED_CONTEXT, egl));
        }
    }

    /**
     * Called by external code when SurfaceTexture receives a new frame. (Call from
     * non-encoder thread.)
     * <p>
     * If the encoder thread is running, retrieves the transformation matrix from the
     * SurfaceTexture.
     * <p>
     *
     * @param st The SurfaceTexture.
     */
    public final void frameAvailable(SurfaceTexture st, long timestamp) {
        synchronized (lock) {
            if (!started) {
                return;
            }
        }

        float[] transform = new float[16];
        st.getTransformMatrix(transform);

        // The transform is read first, but frames with a zero timestamp are never queued.
        if (0 == timestamp) {
            LeLog.w("MovieEncoderBase", "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }

        if (handler != null) {
            // A Message carries only int args, so the 64-bit value is split into high and low
            // halves.
            handler.sendMessage(handler.obtainMessage(
                    MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform));
        }
    }

    public final void requestFrameUpdate() {
        synchronized (lock) {
            if (!started) {
                return;
            }
        }

        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_SEND_FRAME));
        }
    }

    public final void updateTextureId(int id) {
        synchronized (lock) {
            if (!started) {
                return;
            }
        }

        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    MSG_SET_TEXTURE_ID, id, 0, null));
        }
    }

    /**
     * Encoder thread entry point.  Establishes Looper/Handler and waits for messages.
     */
    @Override
    public void run() {
        // Establish a Looper for this thread, and define a Handler for it.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            started = true;
            // Wakes the wait loop in startRecording.
            lock.notify();    // signal startRecording()
        }

        Looper.loop();

        LeLog.d("MovieEncoderBase", "Encoder thread exiting");
        // Runs after QUIT, letting stopRecording return and a new startRecording proceed.
        synchronized (lock) {
            running = false;
            started = false;
            handler = null;
        }
    }

    public final void addListener(EncoderEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are called on whatever thread calls this, which is usually the encoder thread.
     */
    protected final void notifyListeners(int what) {
        for (EncoderEventListener it : listeners) {
            it.onEncoderEvent(what);
        }
    }

    protected final long getBaseTimestamp() {
        return baseTimestamp;
    }

    /**
     * The timestamps queue exists only after startRecording. Each call removes the oldest entry.
     */
    public final long pollTimestamp() {
        long timestamp = 0;

        synchronized (timestamps) {
            timestamp = timestamps.remove();
        }

        return timestamp;
    }

    protected final void addTimestamp(long timestamp) {
        synchronized (timestamps) {
            timestamps.add(timestamp);
        }
    }

    /**
     * ptsMs is a delta that accumulates: deltas 33, 33, 34 reach the muxer as 33, 66, 100. Data
     * is ignored while frames are dropped or the encoder is not ready.
     */
    public final void writeEncodedData(
            byte[] data, int size, long ptsMs) {
        if (dropFrames || !encoderReady) {
            return;
        }

        baseTimestamp += ptsMs;
        muxer.writeData(data, size, baseTimestamp);
    }

    /**
     * Releases the factory, then the muxer, then subclass GL state. Each field is nulled so a
     * repeat call is harmless.
     */
    protected final void handleStopRecording() {
        LeLog.i(LogLevel.KLogConsoleOnly, "MovieEncoderBase", "handleStopRecording");

        if (null != encoderFactory) {
            encoderFactory.release();
            encoderFactory = null;
        }

        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        releaseEncoder();
    }

    /**
     * Sent as stats value 1, which reaches listeners as event 2001.
     */
    public final void requestKeyFrame() {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    MSG_RECORDING_STATS, 1));
        }
    }

    /**
     * Passes an option value to the muxer.
     */
    public abstract void setMuxerOption(int dataType);

    public final long getEncoderHandle() {
        return encoderHandle;
    }

    /**
     * Notifies the listeners with event 1002.
     */
    public final void notifyFinished() {
        notifyListeners(1002);
    }

    //Protected Encoder abstract methods
    //Override these to define your specific encoder's behavior;
    protected abstract void setTextureId(int id);

    protected abstract void drawFrame(float[] transformMatrix, long timestamp);

    protected abstract void onPause();

    protected abstract void initEncoder(EglObject egl,
                                        int width, int height, int bitRate,
                                        EncoderContext encoderContext, File file,
                                        FileOutputStream fileOutput,
                                        FileOutputStream secondaryOutput);

    protected abstract void releaseEncoder();

    protected abstract void handleUpdatedSharedContext(EglObject egl);

    protected abstract void setOverlayBitmap(Bitmap bmp);

    protected abstract void setOverlayEnabled(boolean enabled);

    protected abstract void onFrameUpdate();

    //When set, the next startRecording() keeps lastTimestamp instead of resetting it.
    public final synchronized void setRecordingRequested(boolean rr) {
        recordingRequested = rr;
    }

    /**
     * Synchronized on this, not on lock, so it never waits on startRecording's lock.
     */
    private synchronized boolean isRecordingRequested() {
        return recordingRequested;
    }

    /**
     * Returns null unless a subclass owns an input texture.
     */
    public SurfaceTexture getSurfaceTexture() {
        return null;
    }
}
