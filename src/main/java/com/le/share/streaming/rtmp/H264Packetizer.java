/*
 * Reads an H.264 stream from the inherited input stream on a worker thread, cuts it into NAL units
 * and hands them to the RtmpPublisher. In mode 0 each unit has a 4-byte big-endian length prefix;
 * in other modes it follows a 00 00 00 01 start code and an 8-byte header carrying the length. SPS
 * and PPS go to sendSpsPps once per start, other units to sendVideoFrame with the publisher's
 * current timestamp. resync() scans byte by byte when framing is lost, and stop() closes the
 * stream so a pending read throws and run() ends.
 */
package com.le.share.streaming.rtmp;

import com.le.utils.common.StreamDumper;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;

import java.io.IOException;
import java.util.Arrays;

public final class H264Packetizer extends AbstractPacketizer implements Runnable {

    private Thread thread = null;
    private int nalLength = 0;
    private long startTime = 0;
    private long lastSyncNanos = 0;
    private FrameTimer frameTimer = new FrameTimer();
    private byte[] sps = null;
    private byte[] pps = null;
    private byte[] avcConfigPacket = null;
    private RtmpPublisher publisher;
    /**
     * Shared scratch buffer: the 4-byte length prefix, the 8-byte header in start-code mode, and
     * in resync() a sliding window whose index 4 holds a byte already consumed from the stream.
     */
    private byte[] header = new byte[8];
    private int index = 0;
    /**
     * Reused across units and only grown, so it may be longer than nalLength; nalLength marks the
     * valid bytes.
     */
    private byte[] nalBuffer;
    private final boolean dumpEnabled = false;
    private final String dumpPath = "/sdcard/dump.264";

    /**
     * Set once an SPS/PPS pair has been sent; later config units are skipped until start() clears
     * it.
     */
    private boolean spsPpsSent = false;

    public H264Packetizer(RtmpPublisher publisher) {
        super();
        this.publisher = publisher;
    }

    @Override
    public final void start() {
        spsPpsSent = false;

        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }

        startTime = 0;
        // In mode 0 the parameter sets come from setSpsPps(), which must have been called with
        // non-null arrays first; spsPpsSent stays false, so the first in-band pair is still sent
        // as well.
        if (mode == 0)
            publisher.sendSpsPps(sps, sps.length, pps, pps.length);
    }

    @Override
    public final void stop() {
        if (thread != null) {
            try {
                // Closing the stream makes a pending read in run() fail with IOException, ending
                // the loop; the join below has no timeout.
                inputStream.close();
            } catch (IOException e) {
            }
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }

            thread = null;
        }
    }

    /**
     * Note the argument order, PPS first. The packet is 0x18, a 2-byte big-endian SPS length, the
     * SPS, a 2-byte PPS length, then the PPS: with a 10-byte SPS and 4-byte PPS it is 19 bytes,
     * PPS length at 13-14 and PPS at 15-18.
     */
    public final void setSpsPps(byte[] pps, byte[] sps) {
        this.pps = pps;
        this.sps = sps;
        if (pps != null && sps != null) {
            int length = sps.length + pps.length + 5;
            this.avcConfigPacket = new byte[length];
            this.avcConfigPacket[0] = 0x18;
            this.avcConfigPacket[1] = (byte) (sps.length >> 8);
            this.avcConfigPacket[2] = (byte) (sps.length & 0xFF);
            this.avcConfigPacket[sps.length + 3] = (byte) (pps.length >> 8);
            this.avcConfigPacket[sps.length + 4] = (byte) (pps.length & 0xFF);
            System.arraycopy(sps, 0, this.avcConfigPacket, 3, sps.length);
            System.arraycopy(pps, 0, this.avcConfigPacket, 6 + sps.length - 1, pps.length);
        }

    }

    /**
     * Reads NAL units from the input stream and hands them to the publisher.
     */
    @Override
    public void run() {
        LeLog.i(LogLevel.KLogConsoleFile, "H264Packetizer", "H264 packetizer started !");

        try {
            frameTimer.reset();
            index = 0;
            startTime = 0;
            baseTimestamp = 0;

            // Read nal units from the input stream and send them
            while (!Thread.interrupted()) {
                int timestamp;
                // Set when resync() has already read the unit's first byte (mode 0).
                boolean firstByteRead = false;
                // get NAL unit size
                if (mode == 0) {
                    readFully(header, 4);
                    // Big-endian length; values above 1,000,000 or negative are taken as lost
                    // framing.
                    nalLength = (header[3] & 0xff) | ((header[2] & 0xff) << 8)
                            | ((header[1] & 0xff) << 16)
                            | ((header[0] & 0xff) << 24);
                    if (nalLength > 1000000 || nalLength < 0) {
                        resync();
                        // resync() leaves the unit's first byte in header[4], so one byte fewer is
                        // read below.
                        firstByteRead = true;
                    }
                    timestamp = (int) publisher.currentTimestamp();
                } else {
                    // NAL units are preceded by a start code, then we parse the length
                    readFully(header, 4);
                    if (header[0] != 0x00 || header[1] != 0x00 || header[2] != 0x00
                            || header[3] != 0x01)
                        resync();

                    // The 8-byte header holds the unit length in bytes 4-7; the 4 bytes read next
                    // are skipped but counted in that length, hence nalLength -= 4.
                    readFully(header, 8);

                    timestamp = (int) publisher.currentTimestamp();

                    nalLength = (header[7] & 0xff) | ((header[6] & 0xff) << 8)
                            | ((header[5] & 0xff) << 16) | ((header[4] & 0xff) << 24);
                    // An out-of-range length just moves on; the next iteration's start-code check
                    // resyncs if the stream is not at a boundary.
                    if (nalLength > 1000000 || nalLength < 0)
                        continue;
                    readFully(header, 4);
                    nalLength -= 4;
                }

                // A unit with no body is skipped.
                if (nalLength <= 0)
                    continue;

                if (nalBuffer == null || nalBuffer.length < nalLength) {
                    nalBuffer = new byte[nalLength];
                }
                readFully(nalBuffer, firstByteRead ? nalLength - 1 : nalLength);
                if (firstByteRead) {
                    // Shifts the body right by one byte (arraycopy handles the overlap) and
                    // restores the byte consumed by resync().
                    System.arraycopy(nalBuffer, 0, nalBuffer, 1, nalLength - 1);
                    nalBuffer[0] = header[4];
                }
                // Check if we have sps and pps
                int type = nalBuffer[0] & 0x1f;

                // The low five bits are the NAL type: 7 is SPS, 8 is PPS, 5 is an IDR slice.
                if (type == 7 || type == 8) {
                    // sps & pps

                    if (spsPpsSent) {
                        LeLog.w("H264Packetizer",
                                "SendH264Packet - java, already has sps and pps...");

                        continue;
                    }
                    spsPpsSent = true;

                    // split the buffer at the start code into sps and pps
                    int pos = 0, spsLength = nalLength, ppsLength = 0;
                    // A config unit may carry SPS and PPS joined by a 4-byte start code; without
                    // one, spsLength stays nalLength.
                    for (int i = pos; i + 3 < nalLength; i++) {
                        if (nalBuffer[i] == 0x00 && nalBuffer[i + 1] == 0x00
                                && nalBuffer[i + 2] == 0x00 && nalBuffer[i + 3] == 0x01) {
                            spsLength = i;
                            break;
                        }

                    }

                    // A lone SPS or PPS is kept, and both are sent once each has arrived.
                    if (spsLength == nalLength) {
                        if (type == 7)
                            sps = Arrays.copyOf(nalBuffer, nalLength);
                        else
                            pps = Arrays.copyOf(nalBuffer, nalLength);
                        spsPpsSent = sps != null && pps != null;
                        if (spsPpsSent)
                            publisher.sendSpsPps(sps, sps.length, pps, pps.length);
                        continue;
                    }

                    sps = new byte[spsLength];
                    System.arraycopy(nalBuffer, 0, sps, 0, spsLength);

                    for (int i = spsLength; i < nalLength; i++) {
                        if (nalBuffer[i] == 0x00 && nalBuffer[i + 1] == 0x00
                                && nalBuffer[i + 2] == 0x00 && nalBuffer[i + 3] == 0x01) {
                            pos = i;
                            break;
                        }
                    }
                    // With nalLength 20 and the start code at 10, SPS is bytes 0-9 and PPS the 6
                    // bytes from 14.
                    ppsLength = nalLength - spsLength - 4;

                    pps = new byte[ppsLength];
                    System.arraycopy(nalBuffer, spsLength + 4, pps, 0, ppsLength);

                    publisher.sendSpsPps(sps, sps.length, pps, pps.length);

                    StreamDumper.getInstance().writeConfig(sps, sps.length);
                    StreamDumper.getInstance().writeConfig(pps, pps.length);

                } else {
                    // Every non-config unit is sent as a frame; only type 5 is flagged as a key
                    // frame.
                    boolean isIDR = false;
                    if (type == 5)
                        isIDR = true;

                    publisher.sendVideoFrame(nalBuffer, nalLength, isIDR, timestamp);
                    StreamDumper.getInstance().writeFrame(nalBuffer, nalLength, timestamp);
                }

            }
        } catch (IOException e) {
        }

        // Reached on end of stream or after stop() closes the stream; the IOException is
        // swallowed.
        LeLog.i(LogLevel.KLogConsoleFile, "H264Packetizer", "H264 packetizer stopped !");
    }

    /**
     * Loops because read() may return fewer bytes than asked; end of stream throws, so the
     * returned count always equals byteCount.
     */
    private int readFully(byte[] buffer, int byteCount) throws IOException {
        int bytesRead = 0;
        while (bytesRead < byteCount) {
            int read = inputStream.read(buffer, bytesRead, byteCount - bytesRead);
            if (read < 0) {
                throw new IOException("End of stream");
            }
            bytesRead += read;
        }
        return bytesRead;
    }

    /**
     * One byte for resync(); end of stream becomes IOException, as in readFully.
     */
    private byte readByte() throws IOException {
        int read = inputStream.read();
        if (read < 0) {
            throw new IOException("End of stream");
        }
        return (byte) read;
    }

    /**
     * Scans one byte at a time until a plausible boundary appears, with no limit other than end of
     * stream.
     */
    private void resync() throws IOException {
        LeLog.e(LogLevel.KLogConsoleFile, "H264Packetizer",
                "Packetizer out of sync ! Let's try to fix that...(NAL length: " + nalLength + ")");
        int type;

        while (true) {
            if (mode == 0) {
                // Mode 0 slides a 5-byte window: it accepts when the last byte has NAL type 1 or 5
                // and the four before it give a length from 1 to 99,999.
                header[0] = header[1];
                header[1] = header[2];
                header[2] = header[3];
                header[3] = header[4];
                header[4] = readByte();

                type = header[4] & 0x1F;

                if (type == 5 || type == 1) {
                    nalLength = (header[3] & 0xff) | ((header[2] & 0xff) << 8)
                            | ((header[1] & 0xff) << 16) | ((header[0] & 0xff) << 24);
                    if (nalLength > 0 && nalLength < 100000) {
                        lastSyncNanos = System.nanoTime();

                        LeLog.e(LogLevel.KLogConsoleFile, "H264Packetizer",
                                "A NAL unit may have been found in the bit stream !");
                        break;
                    }
                    if (nalLength == 0) {
                        LeLog.e(LogLevel.KLogConsoleFile, "H264Packetizer",
                                "NAL unit with NULL size found...");
                    } else if (header[3] == (byte) 0xFF && header[2] == (byte) 0xFF
                            && header[1] == (byte) 0xFF && header[0] == (byte) 0xFF) {
                        LeLog.e(LogLevel.KLogConsoleFile, "H264Packetizer",
                                "NAL unit with 0xFFFFFFFF size found...");
                    }
                }
            } else {
                header[0] = header[1];
                header[1] = header[2];
                header[2] = header[3];
                header[3] = readByte();

                // Other modes stop right after a 00 00 00 01 start code, leaving the stream at the
                // header that follows.
                if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 1) {
                    LeLog.e(LogLevel.KLogConsoleFile, "H264Packetizer",
                            "A NAL unit may have been found in the bit stream !");
                    break;
                }

            }
        }

    }
}
