/*
 * Checks RtmpPublisher end to end against the RTMP server that LivePushTest provides. A
 * RecorderControl stub writes hand-built muxer units into the output the publisher opens. The
 * publisher's packetizer parses them, passes parameter sets and frames to the static frame
 * callback and sends them, and the server's recording is checked for the resulting video tags. A
 * second test drives a failed start through a proxy listener. A third drives H264Packetizer
 * directly in both framing modes with no connection. Static settings are reset after use because
 * all tests share them.
 */
package com.le.share.streaming.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.le.capture.RecorderControl;
import com.le.utils.common.FrameCallback;
import com.le.utils.common.LeLogUtils;
import com.le.utils.common.LogCallback;
import com.le.utils.common.LogLevel;
import com.letv.media.LivePushTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.host.DeviceHost;

/** The video path from a video source's muxer framing to the server, and the heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPublisherTest {
    private static final int[] SPS = {0x67, 0x42, 0xC0, 0x1E, 0x95, 0xA0, 0x50, 0x7E};
    private static final int[] PPS = {0x68, 0xCE, 0x3C, 0x80};
    private static final int[] IDR = {0x65, 0x88, 0x84, 0x21};
    private static final int[] SLICE = {0x41, 0x9A, 0x02};

    /** One muxer unit: start code, 4 bytes, length L, 4 bytes, then L - 4 bytes. */
    private static void unit(ByteArrayOutputStream out, int length, int[]... parts) {
        // Writes the 16-byte header: the start code, four zeros, L as big-endian bytes, then four
        // zeros. ByteArrayOutputStream.write keeps only the low byte, so the shifts need no mask.
        // The payload should be L - 4 bytes.
        for (int b : new int[] {0, 0, 0, 1, 0, 0, 0, 0, length >> 24, length >> 16, length >> 8, length, 0, 0, 0, 0}) {
            out.write(b);
        }
        for (int[] part : parts) {
            for (int b : part) {
                out.write(b);
            }
        }
    }

    private static byte[] bytes(int... values) {
        // The cast keeps only the low byte, so 0xFF becomes -1.
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Collects the video parameter sets and the video frames that reach the raw-frame callback. */
    private static FrameCallback videoCallback(List<byte[]> parameterSets, List<byte[]> frames) {
        return new FrameCallback() {
            // Parameter sets arrive through onFrame and frames through onTimedFrame. packetize
            // passes the same list for both to keep their relative order.
            public void onFrame(byte[] data, int size) {
                parameterSets.add(data);
            }

            public void onTimedFrame(byte[] data, int size, long timestamp) {
                frames.add(data);
            }

            public void onEvent(int what, int error) { }

            public void onEncodedFrame(byte[] data, int size, long timestamp) { }
        };
    }

    @Test
    public void packetizesMuxerStreamAndReportsHeartbeat() throws Exception {
        DeviceHost.declareDevices();
        ByteArrayOutputStream muxed = new ByteArrayOutputStream();
        // L is 8 + 4 + 8 = 20, four more than the 16 payload bytes of SPS, start code and PPS.
        unit(muxed, SPS.length + PPS.length + 8, SPS, new int[] {0, 0, 0, 1}, PPS);
        unit(muxed, IDR.length + 4, IDR);
        unit(muxed, 0x7FFFFFFF, new int[] {9, 9, 9, 9, 9});
        unit(muxed, SLICE.length + 4, SLICE);
        List<byte[]> parameterSets = new CopyOnWriteArrayList<>();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        List<String> heartbeats = new CopyOnWriteArrayList<>();
        LogCallback log = new LogCallback() {
            public void onLog(LogLevel level, String message) { }

            // The heartbeat reaches this callback as JSON text.
            public void onReport(String type, String json) {
                heartbeats.add(json);
            }
        };
        RtmpPublisher.setFrameCallback(videoCallback(parameterSets, frames));
        LeLogUtils.setLogCallback(log);
        // A 100 ms stats period makes a heartbeat arrive within the wait below.
        RtmpPublisher.statsPeriod = 100;
        RtmpPublisher publisher = new RtmpPublisher();
        publisher.init();
        publisher.setPtsProvider(() -> 40);
        // startRecording writes the whole prepared stream at once into the output the publisher
        // hands over, acting as the video source.
        publisher.configure(null, new RecorderControl() {
            public void startRecording(FileOutputStream output) {
                try {
                    output.write(muxed.toByteArray());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }

            public void stopRecording() { }

            public void setMuxerOption(int option) { }

            public void onFrameSkipped(int count) { }

            public void onEncoderReady() { }
        }, 800000);
        String name = "video" + System.nanoTime();
        publisher.connect(LivePushTest.SERVER + name);
        publisher.startPush();
        // Waits up to 200 * 20 ms for both frames and at least one heartbeat.
        for (int i = 0; i < 200 && (frames.size() < 2 || heartbeats.isEmpty()); i++) {
            Thread.sleep(20);
        }
        publisher.stop();
        publisher.disconnect();
        // Reset because the field is static and the other tests expect the 5000 default.
        RtmpPublisher.statsPeriod = 5000;
        // The parameter-set unit is split at its start code; the unit of bad length is skipped.
        assertEquals(2, parameterSets.size());
        assertArrayEquals(bytes(SPS), parameterSets.get(0));
        assertArrayEquals(bytes(PPS), parameterSets.get(1));
        assertEquals(2, frames.size());
        assertArrayEquals(bytes(IDR), frames.get(0));
        assertArrayEquals(bytes(SLICE), frames.get(1));
        Set<String> keys = new TreeSet<>();
        // The heartbeat must carry exactly these nine keys and no others.
        new JSONObject(heartbeats.get(0)).keys().forEachRemaining(keys::add);
        assertEquals(Set.of("frame", "lossFrame", "frameInBuf", "vByteInBuf", "aByteInBuf", "uploadbps",
                "uploadBytes", "lossBytes", "brakeRate"), keys);
        // On the server: the AVC sequence header, the IDR as a key frame, the slice as an inter frame.
        LivePushTest.awaitRecorded(name, 0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 8, 0x67);
        // Frames go as type 1 with zero composition time and a 4-byte length before the NAL unit:
        // 4 for the IDR, 3 for the slice.
        LivePushTest.awaitRecorded(name, 0x17, 1, 0, 0, 0, 0, 0, 0, 4, 0x65, 0x88, 0x84, 0x21);
        LivePushTest.awaitRecorded(name, 0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x9A, 0x02);
    }

    @Test
    public void failedStreamStartIsReportedAsFailure() throws Exception {
        DeviceHost.declareDevices();
        List<String> calls = new CopyOnWriteArrayList<>();
        RtmpPublisher publisher = new RtmpPublisher();
        publisher.init();
        // The proxy records every listener call as its method name plus its first argument, so the
        // list keeps the call order.
        publisher.setStateListener((PublisherListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PublisherListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : args[0]));
                    return null;
                }));
        publisher.configure(null, new RecorderControl() {
            public void startRecording(FileOutputStream output) {
                // Starting the video source throws, and the publisher must turn that into a failed
                // start result.
                throw new IllegalStateException("no video source");
            }

            public void stopRecording() { }

            public void setMuxerOption(int option) { }

            public void onFrameSkipped(int count) { }

            public void onEncoderReady() { }
        }, 800000);
        publisher.connect(LivePushTest.SERVER + "failed" + System.nanoTime());
        publisher.startPush();
        for (int i = 0; i < 200 && calls.size() < 2; i++) {
            Thread.sleep(20);
        }
        // Read before disconnect, so it shows the state the failed start left: connected, not
        // streaming.
        int status = publisher.status;
        publisher.disconnect();
        publisher.release();
        assertEquals(List.of("onConnectResulttrue", "onStartResultfalse"), calls.subList(0, 2));
        assertEquals(RtmpStatus.RTMP_STATUS_CONNECTED, status);
    }

    /** Feeds the bytes to a packetizer of the mode; gives the parameter sets and frames it passed on. */
    private static List<byte[]> packetize(int mode, byte[] input, int expected) throws Exception {
        List<byte[]> units = new CopyOnWriteArrayList<>();
        RtmpPublisher.setFrameCallback(videoCallback(units, units));
        RtmpPublisher publisher = new RtmpPublisher();
        publisher.init();
        // Marked as streaming with no connection, so the units checked are the ones handed to the
        // frame callback.
        publisher.setStatus(RtmpStatus.RTMP_STATUS_STREAMING);
        H264Packetizer packetizer = new H264Packetizer(publisher);
        packetizer.setMode(mode);
        packetizer.setInputStream(new ByteArrayInputStream(input));
        Thread thread = new Thread(packetizer);
        thread.start();
        // The packetizer must stop at the end of its input, and a thread still alive after 5 s
        // fails the test.
        thread.join(5000);
        assertFalse("the packetizer ends with its input", thread.isAlive());
        for (int i = 0; i < 100 && units.size() < expected; i++) {
            Thread.sleep(20);
        }
        // The extra 100 ms gives any unexpected unit time to arrive, since the callers check exact
        // counts.
        Thread.sleep(100);
        // The send thread exists only if the publisher started one, and it is stopped before
        // release.
        if (publisher.videoSendThread != null) {
            publisher.videoSendThread.stopSending();
        }
        publisher.release();
        RtmpPublisher.setFrameCallback(null);
        return units;
    }

    @Test
    public void packetizerRecoversFromBadFraming() throws Exception {
        // Length-prefixed: a corrupt length, two units, then garbage up to the end.
        byte[] prefixed = bytes(0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 4, 0x65, 0x88, 0x84, 0x21, 0, 0, 0, 3, 0x41, 0x9A, 0x02,
                0xFF, 0xFF, 0xFF, 0xFF, 0x01, 0x02);
        // Mode 0 reads 4-byte length prefixes and mode 1 reads the muxer framing. The expected
        // count tells the wait when to stop.
        List<byte[]> units = packetize(0, prefixed, 2);
        assertEquals(2, units.size());
        assertArrayEquals(bytes(IDR), units.get(0));
        assertArrayEquals(bytes(SLICE), units.get(1));
        // Muxer framing with the parameter sets in units of their own.
        ByteArrayOutputStream muxed = new ByteArrayOutputStream();
        // Here SPS and PPS come in units of their own, each with L = payload + 4, and must reach
        // the callback in order ahead of the IDR.
        unit(muxed, SPS.length + 4, SPS);
        unit(muxed, PPS.length + 4, PPS);
        unit(muxed, IDR.length + 4, IDR);
        units = packetize(1, muxed.toByteArray(), 3);
        assertEquals(3, units.size());
        assertArrayEquals(bytes(SPS), units.get(0));
        assertArrayEquals(bytes(PPS), units.get(1));
        assertArrayEquals(bytes(IDR), units.get(2));
    }
}
