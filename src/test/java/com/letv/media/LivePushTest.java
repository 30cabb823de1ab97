/*
 * Drives the publisher the way the app does, against a local RTMP server: a Robolectric activity,
 * a camera view bound to the video device, and a listener that stores every event as {code, msg,
 * args}. Each case starts a push, waits for event codes while advancing the main looper's clock,
 * and then checks the event order, the error arguments, or the bytes that the server wrote to its
 * recording of the stream. Stream names carry System.nanoTime() so that recordings from different
 * runs don't mix. Relayed and plain sockets stand in for a refused, silent, slow or lost server.
 */
package com.letv.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.letv.recorder.callback.IRawFrameSourceListener;
import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.Publisher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.host.DeviceHost;

/** The live push through the app's calls, against the local RTMP server (stubs/rtmp/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class LivePushTest {
    /**
     * Stream names are appended to this base. The server records each stream as RECORD/<name>.flv.
     */
    public static final String SERVER = "rtmp://127.0.0.1:1935/live/";
    static final Path RECORD = Path.of("/tmp/rtmp-record");
    /**
     * Listener calls and the test's reads can overlap, so a copy-on-write list lets await iterate
     * while events are being added.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private Publisher publisher;
    private CameraSurfaceView view;

    @Before
    public void setUp() {
        DeviceHost.declareDevices();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        publisher = Publisher.getInstance();
        publisher.initPublisher(activity);
        view = new CameraSurfaceView(activity);
        // Binding the view to the video device comes before any start, so publish() has a GL view
        // to draw from.
        publisher.getVideoRecordDevice().bindingGLView(view);
        publisher.setPublishListener((code, msg, args) -> events.add(new Object[] {code, msg, args}));
    }

    @After
    public void tearDown() {
        // release() runs after each case, so the next setUp's initPublisher starts from a released
        // publisher.
        publisher.release();
    }

    /**
     * Resumes the view and starts the video device before setting the URL and publishing. It
     * returns publish()'s result, which the tests expect to be 0 when accepted and -1 when
     * refused.
     */
    private int publish(String url) {
        view.onResume();
        publisher.getVideoRecordDevice().start();
        publisher.setUrl(url);
        return publisher.publish();
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        events.forEach(event -> codes.add((Integer) event[0]));
        // The cast makes this remove(Object), which drops only the first 114, not the element at
        // index 114.
        codes.remove((Integer) 114);
        codes.remove((Integer) 111); // the video encoder started: switching the camera is allowed again
        return codes;
    }

    /** Waits for the event, running the main looper 50 ms of its clock every 20 ms. */
    private Object[] await(int code) throws InterruptedException {
        // Each pass advances the looper by 50 ms and then sleeps 20 ms, for up to 500 passes:
        // about 10 s of wall time and 25 s of looper time. The first pass runs before any sleep.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Object[] event : events) {
                // The whole list is scanned, so an event that arrived before the wait also counts.
                if ((Integer) event[0] == code) {
                    return event;
                }
            }
        }
        throw new AssertionError("no " + code + " in " + codes());
    }

    /**
     * The pattern is taken as ints so bytes like 0xAF can be written without casts; each one is
     * narrowed to a byte before comparing. The labeled continue moves on to the next start offset,
     * and a match only counts when it fits entirely within data.
     */
    static boolean contains(byte[] data, int... part) {
        search:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != (byte) part[j]) {
                    continue search;
                }
            }
            return true;
        }
        return false;
    }

    /** Waits until the server's recording of the stream holds the bytes. */
    public static void awaitRecorded(String name, int... part) throws Exception {
        // Polls up to 100 times, 50 ms apart, about 5 s in all. The final read throws
        // NoSuchFileException instead of failing the assertion if the recording never appeared.
        Path file = RECORD.resolve(name + ".flv");
        for (int i = 0; i < 100 && !(Files.exists(file) && contains(Files.readAllBytes(file), part)); i++) {
            Thread.sleep(50);
        }
        assertTrue(name + " lacks the bytes", contains(Files.readAllBytes(file), part));
    }

    /** Relays an accepted connection to the server. */
    private static Socket[] relay(Socket client) throws IOException {
        // The second socket connects to the real server; one thread copies each direction until
        // its source ends or fails.
        Socket[] ends = {client, new Socket("127.0.0.1", 1935)};
        for (int i = 0; i < 2; i++) {
            Socket from = ends[i];
            Socket to = ends[1 - i];
            new Thread(() -> {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException e) {
                    // The relay ends with either side.
                }
            }).start();
        }
        // Both sockets are returned so that a test can close them and cut the stream in the middle
        // of a push.
        return ends;
    }

    @Test
    public void pushesMicrophoneToServerWithGainAndRawFrames() throws Exception {
        // The first entry is the "rate/channels" string from onAudioParam; later entries are raw
        // audio frames.
        List<Object> raw = new CopyOnWriteArrayList<>();
        IRawFrameSourceListener rawListener = new IRawFrameSourceListener() {
            public void onAudioParam(int sampleRate, int channels) {
                raw.add(sampleRate + "/" + channels);
            }

            public void onVideoParam(byte[] data, int length) { }

            public void onVideoFrame(byte[] data, int length, long ts) { }

            public void onAudioFrame(byte[] data, int length, long ts) {
                raw.add(data);
            }
        };
        publisher.setIRawFrameListener(rawListener);
        publisher.getAudioParams().setEnableVolumeGain(true);
        publisher.setVolumeGain(3);
        String name = "push" + System.nanoTime();
        assertEquals(0, publish(SERVER + name));
        await(104);
        // The microphone plays 1000, 20000: times 3 gives 3000 and 20000 clipped to 32767.
        awaitRecorded(name, 0xAF, 0, 0x12, 0x08);
        // 3000 is 0x0BB8 and 32767 is 0x7FFF, written low byte first, so two gained sample pairs
        // read B8 0B FF 7F B8 0B FF 7F.
        awaitRecorded(name, 0xAF, 1, 0xB8, 0x0B, 0xFF, 0x7F, 0xB8, 0x0B, 0xFF, 0x7F);
        publisher.stopPublish();
        await(110);
        // 114 and 111 have been filtered out, so a full push reads started, 115, 104 and stopped,
        // in that order.
        assertEquals(List.of(101, 115, 104, 110), codes());
        assertEquals("44100/1", raw.get(0));
        // The raw audio frame already holds the gained samples, so raw frames are taken after the
        // gain is applied.
        assertTrue(contains((byte[]) raw.get(1), 0xB8, 0x0B, 0xFF, 0x7F, 0xB8, 0x0B, 0xFF, 0x7F));
    }

    @Test
    public void refusesUrlAndModesWithoutVideo() throws Exception {
        publisher.setUrl("http://127.0.0.1/live/x");
        // Only rtmp URLs are accepted; the http URL is refused at once.
        assertEquals(-1, publisher.publish());
        publisher.setUrl(SERVER + "novideo");
        // Modes 0 and 2 are refused with a valid URL, each giving -1.
        publisher.getRecorderContext().setPublisherMode(0);
        assertEquals(-1, publisher.publish());
        publisher.getRecorderContext().setPublisherMode(2);
        assertEquals(-1, publisher.publish());
        // Runs the looper 31 s ahead so that every event posted by the three refusals, delayed
        // ones included, is delivered before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(List.of(102, 102, 102), codes());
        // The URL refusal carries SDK_E132, and the third refusal carries 112.
        assertArrayEquals(new Object[] {"SDK_E132"}, (Object[]) events.get(0)[2]);
        assertArrayEquals(new Object[] {112}, (Object[]) events.get(2)[2]);
    }

    @Test
    public void reportsRefusedConnectionWithLibraryCode() throws Exception {
        int port;
        // Binding a free port and closing it at once leaves a port where nothing listens, so the
        // connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        publish("rtmp://127.0.0.1:" + port + "/live/refused");
        Object[] event = await(100);
        assertEquals("Connection refused", event[1]);
        assertArrayEquals(new Object[] {"E10002"}, (Object[]) event[2]);
    }

    @Test
    public void timesOutWhenServerNeverAnswers() throws Exception {
        // The socket accepts connections through its backlog but never answers, so the RTMP
        // handshake stalls.
        try (ServerSocket silent = new ServerSocket(0)) {
            publish("rtmp://127.0.0.1:" + silent.getLocalPort() + "/live/silent");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // After 30 s of looper time there is still no error; the 102 with SDK_E131 comes only
            // during the further 50 ms steps in await.
            assertFalse(codes().contains(102));
            assertArrayEquals(new Object[] {"SDK_E131"}, (Object[]) await(102)[2]);
        }
        // Closing the server ends the connect; then the publisher is idle.
        await(100);
    }

    @Test
    public void carriesOutStopRequestedWhileConnecting() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            publish("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/early" + System.nanoTime());
            // This plain socket takes the connection, so the push is still connecting when the
            // stop is requested.
            Socket client = server.accept();
            publisher.stopPublish();
            // A start while the stopped push is still busy leaves the stop pending.
            assertEquals(0, publisher.publish());
            // Relaying to the real server lets the stalled connect finish, after which the pending
            // stop runs.
            relay(client);
        }
        await(110);
        // Only the stop event appears: the publish() made during the stop neither restarted nor
        // reported a start.
        assertEquals(List.of(110), codes());
    }

    @Test
    public void reportsSendFailuresAsNetworkLoss() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            publish("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/lost" + System.nanoTime());
            Socket[] ends = relay(server.accept());
            await(104);
            // With no active network, the send failure that follows is reported as a network loss.
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            // Closing both relay ends breaks the push mid-stream.
            ends[0].close();
            ends[1].close();
        }
        Object[] event = await(102);
        assertArrayEquals(new Object[] {"SDK_E140"}, (Object[]) event[2]);
        // The push had fully started (101, 115, 104) before the loss ended it with 102.
        assertEquals(List.of(101, 115, 104, 102), codes());
    }

    @Test
    public void backgroundStopsAndForegroundRestartsThePush() throws Exception {
        publish(SERVER + "resume" + System.nanoTime());
        await(104);
        // Pausing the view stops the push (110) and resuming it starts a new one (104), with no
        // explicit stop or publish.
        view.onPause();
        await(110);
        // Clearing the list leaves codes() showing only the restarted push and the final stop.
        events.clear();
        view.onResume();
        await(104);
        publisher.stopPublish();
        await(110);
        assertEquals(List.of(101, 115, 104, 110), codes());
    }
}
