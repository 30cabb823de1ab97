package com.le.share.streaming.rtmp;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A local FLV copy of what a push sends, written while started (when the publisher's
 * recordEnabled is set): each queued audio/video tag body becomes an FLV tag of recordPath.
 */
final class StreamRecorder {
    private String path;
    private DataOutputStream file;
    private boolean started;

    void setOutput(String path) {
        this.path = path;
    }

    synchronized void open(String path) {
        try {
            file = new DataOutputStream(new FileOutputStream(path != null ? path : this.path));
            file.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        } catch (IOException e) {
            file = null;
        }
    }

    synchronized void start() {
        started = file != null;
    }

    /**
     * Appends one tag (8 audio, 9 video) and its previous-tag-size field.
     */
    synchronized void write(int type, MediaMessage message) {
        if (!started) {
            return;
        }
        try {
            file.writeInt(type << 24 | message.size);
            file.writeInt((int) (message.timestamp << 8 | (message.timestamp >> 24 & 0xFF)));
            file.write(new byte[] {0, 0, 0});
            file.write(message.data, 0, message.size);
            file.writeInt(message.size + 11);
        } catch (IOException e) {
            started = false;
        }
    }

    synchronized void stop() {
        started = false;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // The copy ends here either way.
            }
            file = null;
        }
    }
}
