package com.le.capture;

import java.io.FileOutputStream;

/**
 * A video source that encodes H.264 into the given stream while recording.
 */
public interface RecorderControl {
    void startRecording(FileOutputStream videoOutput);

    void stopRecording();

    void setMuxerOption(int option);

    void onFrameSkipped(int count);

    void onEncoderReady();
}
