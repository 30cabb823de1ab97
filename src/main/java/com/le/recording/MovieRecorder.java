/*
 * Connects a SurfaceMovieEncoder to a frame producer: once the encoder reports its surface ready,
 * it listens on the encoder's SurfaceTexture and wraps it in a Surface for a
 * RecordingSurfaceListener. Each new frame posts a frame update to the encoder thread, and
 * getTimestamp hands back the millisecond timestamps the encoder queues.
 */
package com.le.recording;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.le.capture.RecorderControl;
import com.le.encoder.BaseMovieEncoder;
import com.le.encoder.EncoderConfig;
import com.le.encoder.SurfaceReadyListener;
import com.le.encoder.gl.SurfaceMovieEncoder;

import java.io.FileOutputStream;

public final class MovieRecorder implements SurfaceTexture.OnFrameAvailableListener
                                          , RecorderControl, SurfaceReadyListener {

    private BaseMovieEncoder encoder = new SurfaceMovieEncoder();
    private RecordingSurfaceListener surfaceListener = null;
    private int width;
    private int height;
    private int bitRate;

    public MovieRecorder(int vw, int vh, int br) {
        // round width and height to the nearest multiple of 16
        width = ((vw + 8) >> 4) << 4;
        height = ((vh + 8) >> 4) << 4;
        bitRate = br;
        encoder.setReadyListener(this);
    }

    //Starts recording video.
    @Override
    public final void startRecording(
            FileOutputStream videoOutput) {
        // Passes only a primary stream, leaving secondaryOutput and sharedContext null.
        encoder.startRecording(new EncoderConfig(videoOutput,
                null, width, height, bitRate, null));
    }

    //Stops recording video.
    @Override
    public final void stopRecording() {
        encoder.stopRecording();
    }

    @Override
    public final void setMuxerOption(int option) {
        encoder.setMuxerOption(option);
    }

    @Override
    public final void onFrameSkipped(int count) {

    }

    @Override
    public final void onEncoderReady() {

    }

    @Override
    public final void onSurfaceReady() {
        //when surface ready, set the listener to start receiving onFrameAvailable events
        encoder.getSurfaceTexture().setOnFrameAvailableListener(this);

        if(null != surfaceListener) {
            // Each call wraps the SurfaceTexture in a new Surface that the listener can hand to
            // whatever produces frames.
            surfaceListener.onRecordingSurfaceCreated(
                    new Surface(encoder.getSurfaceTexture()));
        }
    }

    //onFrameAvailable callback handler
    @Override
    public final void onFrameAvailable(final SurfaceTexture st) {
        encoder.requestFrameUpdate();
    }

    public final long getTimestamp() {
        // Removes the oldest queued timestamp; on an empty queue LinkedList.remove throws
        // NoSuchElementException.
        return encoder.pollTimestamp();
    }
    public final void setSurfaceListener(RecordingSurfaceListener newListener) {
        surfaceListener = newListener;
    }
}
