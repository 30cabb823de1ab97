package com.letv.recorder.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.letv.recorder.bean.LivesInfo;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.ui.logic.RecorderErrorCodec;
import com.letv.recorder.ui.logic.RecorderErrorMessage;
import com.letv.recorder.util.LeLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.cloud.CloudApiServer;
import stubs.host.DeviceHost;

/** The cloud publisher against the cloud API stand-in: positions, selection, errors, reports, log upload. */
@RunWith(RobolectricTestRunner.class)
public class LetvPublisherCloudTest {
    static final String LIVE = "A201612160000001", USER = "800123", KEY = "3f9c2a7d41e8b605";
    CloudApiServer server;
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Either callback sets done last. done is volatile, so once await sees it true, the result,
     * code and message written before it are visible too.
     */
    static class Answer implements LetvRecorderCallback {
        volatile boolean done;
        Object result;
        int code;
        String msg;

        public void onSucess(Object r) { result = r; done = true; }

        public void onFailed(int c, String m) { code = c; msg = m; done = true; }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 gives a free port, and the property points the publisher at it; tearDown clears
        // it again.
        server = CloudApiServer.start(0);
        System.setProperty("cloud.api.url", "http://127.0.0.1:" + server.port());
        DeviceHost.declareDevices();
    }

    @After
    public void tearDown() {
        LetvPublisher.getInstance().release();
        System.clearProperty("cloud.api.url");
        server.stop();
    }

    LetvPublisher open(String activityId, String userId, String key) {
        LetvPublisher.init(activityId, userId, key);
        LetvPublisher p = LetvPublisher.getInstance();
        p.initPublisher(Robolectric.buildActivity(Activity.class).setup().get());
        // Events are joined as "code msg [args]", the exact form the tests compare against.
        p.setPublishListener((code, msg, args) -> events.add(code + " " + msg + " " + Arrays.toString(args)));
        return p;
    }

    Answer machines(String activityId, String key) throws Exception {
        Answer a = new Answer();
        LetvPublisher.init(activityId, USER, key);
        LetvPublisher.getInstance().handleMachine(a);
        await(() -> a.done);
        return a;
    }

    /**
     * Runs the looper and sleeps 10 ms, up to 500 times (about 5 s), then fails unless the
     * condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    boolean reported(String type, String code) {
        return server.reports.stream().anyMatch(r -> type.equals(r.optString("type")) && code.equals(r.optString("code")));
    }

    @Test
    public void listsPositionsAndPushesToTheSelectedOne() throws Exception {
        LetvPublisher p = open(LIVE, USER, KEY);
        // The success result is the list of positions the server answered.
        List<LivesInfo> lives = (List<LivesInfo>) machines(LIVE, KEY).result;
        assertEquals(2, lives.size());
        assertEquals(1, lives.get(1).status);
        String url = lives.get(0).pushUrl;
        assertEquals("rtmp://127.0.0.1:1935/live/" + LIVE + "-1", url);
        // The request is signed, and the secret key never appears in the query itself.
        assertTrue(server.queries.get(0).contains("&sign="));
        assertFalse(server.queries.get(0).contains(KEY));

        // The second position has status 1, so it can't be selected, and publish() still has no
        // URL and refuses.
        assertFalse(p.selectMachine(1));
        assertEquals(-1, p.publish());
        assertTrue(p.selectMachine(0));
        assertEquals(0, p.publish());
        // The publish log line under the push_stream tag ends with the selected position's push
        // URL.
        assertTrue(ShadowLog.getLogsForTag("push_stream").stream()
                .anyMatch(l -> l.msg.contains("publish,") && l.msg.endsWith(url)));
        await(() -> server.reports.stream().anyMatch(r -> "start".equals(r.optString("type"))
                && LIVE.equals(r.optString("activityId"))));
        // The RTMP library holds one connection: the push ends here, not in a later test.
        p.stopPublish();
        await(() -> events.stream().anyMatch(e -> e.startsWith("110 ")));
    }

    @Test
    public void badIdsAreRefusedWithoutRequest() throws Exception {
        // The activity id starts with B instead of A, and the user id given later contains a
        // letter; each is refused before any HTTP request.
        LetvPublisher p = open("B201612160000001", USER, KEY);
        Answer a = new Answer();
        p.handleMachine(a);
        // The new ids apply to the publisher that was already obtained, so the same p sends the
        // second refused call.
        LetvPublisher.init(LIVE, "80012a", KEY);
        p.handleMachine(a);
        String refused = "102 " + RecorderErrorMessage.LIVE_PARAMS_ERROR + " [" + RecorderErrorCodec.LIVE_PARAMS_ERROR + "]";
        assertEquals(List.of(refused, refused), events);
        // Each refusal also sends one report with code SDK_E135, two in all.
        await(() -> server.reports.stream().filter(r -> "SDK_E135".equals(r.optString("code"))).count() == 2);
        assertTrue(server.queries.isEmpty());
        // Refusals only reach the publish listener, never the callback.
        assertFalse(a.done);
    }

    @Test
    public void apiErrorsReachTheCallback() throws Exception {
        open(LIVE, USER, KEY);
        Answer unknown = machines("A999999999999999", KEY);
        assertEquals(404, unknown.code);
        assertTrue(unknown.msg.contains("unknown activity"));
        // An API error is passed on as event 1007, with the server's message and its HTTP status
        // as the argument.
        assertEquals("1007 " + unknown.msg + " [404]", events.get(0));
        await(() -> reported("request", "404"));

        Answer wrongKey = machines(LIVE, "0000000000000000");
        assertEquals(403, wrongKey.code);
        assertTrue(wrongKey.msg.contains("signature mismatch"));

        System.clearProperty("cloud.api.url");
        // Without the property no request is made and the callback gets -1; the query count stays
        // at the two earlier requests.
        assertEquals(-1, machines(LIVE, KEY).code);
        assertEquals(2, server.queries.size());
    }

    @Test
    public void activityNotOnIsRefused() throws Exception {
        open(LIVE, USER, KEY);
        Answer notStarted = machines("A201612160000002", KEY);
        // The two activities have live status 0 and 2; both give -2, with a message that tells
        // them apart.
        assertEquals(-2, notStarted.code);
        assertEquals(RecorderErrorMessage.LIVE_NOT_STARTED, notStarted.msg);
        Answer ended = machines("A201612160000003", KEY);
        assertEquals(-2, ended.code);
        assertEquals(RecorderErrorMessage.LIVE_END, ended.msg);
    }

    @Test
    public void stopCancelsRunningRequest() throws Exception {
        LetvPublisher p = open(LIVE, USER, KEY);
        Answer a = new Answer();
        p.handleMachine(a);
        p.stopPublish();
        // Waits until the machine_list thread has ended, then idles the looper so that any
        // callback it had posted would have run.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("machine_list")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.queries.size());
        // The request reached the server, but its answer never reached the callback.
        assertFalse(a.done);
    }

    @Test
    public void sendLogFileUploadsTheCurrentLog() throws Exception {
        LetvPublisher p = open(LIVE, USER, KEY);
        String mark = "upload-mark-" + System.nanoTime();
        LeLog.d(mark);
        // LeLog writes in the background, so the test waits until the marker is in the current log
        // file before uploading it.
        await(() -> LeLog.getPath() != null && text(LeLog.getPath()).contains(mark));
        Answer a = new Answer();
        String path = p.sendLogFile(a);
        await(() -> a.done);
        assertEquals(path, a.result);
        // The server keeps uploads by file name, and this one holds the marker.
        assertTrue(new String(server.logs.get(new File(path).getName()), UTF_8).contains(mark));
    }

    /**
     * Returns an empty string on any read failure, so a log not yet created keeps await polling
     * instead of throwing.
     */
    static String text(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aPushEndingInErrorUploadsTheLogWhenAsked() throws Exception {
        LetvPublisher p = open(LIVE, USER, KEY);
        p.getRecorderContext().setAutoUpdateLogFile(true);
        try (ServerSocket silent = new ServerSocket(0)) {
            p.setUrl("rtmp://127.0.0.1:" + silent.getLocalPort() + "/live/silent");
            assertEquals(0, p.publish());
            // 31 s of looper time passes the connect timeout against the silent server, so the
            // push ends in error and the log is uploaded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            await(() -> !server.logs.isEmpty());
        } finally {
            // The flag is reset even if the wait fails, so later pushes don't upload logs.
            p.getRecorderContext().setAutoUpdateLogFile(false);
        }
        // Closing the server ends the connect; the publisher then closes at once.
        await(() -> events.stream().anyMatch(e -> e.startsWith("100 ")));
    }
}
