/*
 * Captures and encodes microphone audio for a push. start launches a thread that runs run; stop
 * clears the flag and joins that thread, so stop only works after start. run sets up AudioRecord
 * and an AAC MediaCodec, then loops. Each pass reads one 1024-sample block, applies gain if
 * enabled, queues it, and drains whatever output is ready. drain turns the format change into the
 * config packet and each output buffer into a frame. post wraps both into tag bodies sent to the
 * publisher's handler. The publisher's volumeGain is read afresh each block, so gain changes apply
 * on the next read.
 */
package com.le.share.streaming.rtmp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.letv.recorder.util.LeLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The microphone of a push, on its own thread: 16-bit mono PCM at 44.1 kHz from AudioRecord,
 * scaled by the publisher's volume gain when volume gain is enabled, encoded to AAC by MediaCodec.
 * The AudioSpecificConfig and each AAC frame go to the publisher as FLV audio tag bodies
 * (message 4), timestamped in ms from the samples read.
 */
final class AudioCapture implements Runnable {
    static final int SAMPLE_RATE = 44100;
    static final int CHANNELS = 1;
    private static final int FRAME_SAMPLES = 1024;

    private final RtmpPublisher publisher;
    private volatile boolean running;
    private Thread thread;

    AudioCapture(RtmpPublisher publisher) {
        this.publisher = publisher;
    }

    void start() {
        running = true;
        thread = new Thread(this, "AudioCapture");
        thread.start();
    }

    void stop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        AudioRecord record = null;
        MediaCodec codec = null;
        try {
            // 4096 bytes hold two 1024-sample 16-bit mono blocks; the platform minimum wins if
            // larger.
            int bufferSize = Math.max(FRAME_SAMPLES * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            record.startRecording();
            short[] pcm = new short[FRAME_SAMPLES * CHANNELS];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long samples = 0;
            while (running) {
                int count = record.read(pcm, 0, pcm.length);
                // A negative count is an AudioRecord error code, not a length; throwing ends
                // capture through the finally below.
                if (count < 0) {
                    throw new IllegalStateException("AudioRecord.read: " + count);
                }
                if (RtmpPublisher.volumeGainEnabled) {
                    float gain = publisher.volumeGain;
                    for (int i = 0; i < count; i++) {
                        // Clamped to 16 bits: a sample of 20000 with gain 2 becomes 32767, not a
                        // wrapped negative value.
                        pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(pcm[i] * gain)));
                    }
                }
                int index = codec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.clear();
                    input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, count);
                    // The timestamp counts samples read, so after 44100 samples the buffer is
                    // stamped 1000000 µs.
                    codec.queueInputBuffer(index, 0, count * 2, samples * 1000000L / SAMPLE_RATE, 0);
                }
                // Samples the codec had no room for still move the clock on.
                samples += count / CHANNELS;
                drain(codec, info);
            }
        } catch (Exception e) {
            LeLog.e("AudioCapture: the microphone stopped", e);
        } finally {
            if (record != null) {
                record.release();
            }
            if (codec != null) {
                codec.release();
            }
        }
    }

    private void drain(MediaCodec codec, MediaCodec.BufferInfo info) {
        int index;
        // A zero timeout never blocks the read loop; it drains until the codec has nothing more.
        // Other negative codes fall through both branches.
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                ByteBuffer csd = codec.getOutputFormat().getByteBuffer("csd-0");
                // Without csd-0: AudioSpecificConfig of AAC LC (2), 44.1 kHz (index 4), CHANNELS.
                byte[] config = csd != null ? new byte[csd.remaining()] : new byte[] {0x12, CHANNELS << 3};
                if (csd != null) {
                    csd.get(config);
                }
                post(0, config, 0);
            } else if (index >= 0) {
                // Config buffers are dropped because the config was already sent from csd-0 on the
                // format change; the buffer is still released.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    output.position(info.offset);
                    byte[] frame = new byte[info.size];
                    output.get(frame);
                    post(1, frame, info.presentationTimeUs / 1000);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    private void post(int packetType, byte[] payload, long timestamp) {
        byte[] body = new byte[payload.length + 2];
        // The FLV AudioTagHeader byte for AAC; the next byte is the AAC packet type, 0 for the
        // sequence header and 1 for a raw frame.
        body[0] = (byte) 0xAF;
        body[1] = (byte) packetType;
        System.arraycopy(payload, 0, body, 2, payload.length);
        // Message 4 is handled on the publisher handler's thread, not on this capture thread.
        publisher.handler.obtainMessage(4, new AudioFrame(body, timestamp)).sendToTarget();
    }
}
