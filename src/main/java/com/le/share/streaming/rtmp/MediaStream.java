package com.le.share.streaming.rtmp;

import com.le.capture.RecorderControl;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

/**
 * The media of one push: the video source writes H.264 in the muxer framing into a pipe that an
 * H264Packetizer (mode 1) reads, and the microphone is captured as AAC.
 */
final class MediaStream {
    private final RtmpPublisher publisher;
    private final RecorderControl control;
    private H264Packetizer packetizer;
    private FileOutputStream videoOutput;
    private AudioCapture audio;

    MediaStream(RtmpPublisher publisher, RecorderControl control) {
        this.publisher = publisher;
        this.control = control;
    }

    void start() throws IOException {
        Pipe pipe = Pipe.open();
        packetizer = new H264Packetizer(publisher);
        packetizer.setMode(1);
        packetizer.setInputStream(Channels.newInputStream(pipe.source()));
        packetizer.start();
        videoOutput = new PipeOutput(Channels.newOutputStream(pipe.sink()));
        control.startRecording(videoOutput);
        audio = new AudioCapture(publisher);
        audio.start();
    }

    /**
     * Stops the microphone and the video source, then ends the pipe and the packetizer.
     */
    void stop() {
        audio.stop();
        control.stopRecording();
        try {
            videoOutput.close();
        } catch (IOException e) {
            // The packetizer is stopped below either way.
        }
        packetizer.stop();
    }

    /**
     * The pipe's write end as the FileOutputStream a RecorderControl takes: its write and close
     * calls go to the pipe (it has no file descriptor of its own, so no channel).
     */
    private static final class PipeOutput extends FileOutputStream {
        private final OutputStream sink;

        PipeOutput(OutputStream sink) {
            super(new FileDescriptor());
            this.sink = sink;
        }

        @Override
        public void write(int b) throws IOException {
            sink.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            sink.write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            sink.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            sink.close();
        }
    }
}
