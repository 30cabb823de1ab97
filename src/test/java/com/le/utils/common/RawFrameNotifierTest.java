/*
 * Checks that RawFrameNotifier delivers frames and events to its callback only after startThread,
 * in posting order, with each frame's bytes copied when posted, and that it holds the callback
 * only weakly. The Recorder's onEvent blocks on a latch, so every call posted after the event
 * waits behind it until the test has changed the buffer.
 */
package com.le.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RawFrameNotifierTest {
    private final RawFrameNotifier notifier = RawFrameNotifier.getInstance();
    /**
     * poll with a timeout gives null when a call never arrives, so a missing call shows up as a
     * mismatch, not a hang.
     */
    private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final CountDownLatch gate = new CountDownLatch(1);

    /** Writes down each call; events wait for the gate, holding the callback thread. */
    private class Recorder implements FrameCallback {
        public void onFrame(byte[] pixels, int size) {
            calls.add("frame " + new String(pixels));
        }

        public void onTimedFrame(byte[] pixels, int size, long timestamp) {
            calls.add("timed " + new String(pixels) + " " + timestamp);
        }

        public void onEvent(int what, int error) {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            calls.add("event " + what + " " + error);
        }

        public void onEncodedFrame(byte[] pixels, int size, long timestamp) {
            calls.add("encoded " + new String(pixels) + " " + timestamp);
        }
    }

    @After
    public void stop() {
        // The notifier is a shared singleton, so each test stops its thread and clears the
        // callback.
        notifier.stopThread();
        notifier.setCallback(null);
    }

    @Test
    public void routesCopiesOfFramesOnlyWhileStarted() throws Exception {
        FrameCallback callback = new Recorder();
        notifier.setCallback(callback);
        byte[] buffer = "abcd".getBytes();
        // Because this frame is dropped, the first call seen must be the event.
        notifier.postFrame(buffer, 4); // not started: dropped
        notifier.startThread();
        notifier.postEvent(1, 2);
        notifier.postFrame(buffer, 2);
        notifier.postTimedFrame(buffer, 3, 7);
        notifier.postEncodedFrame(buffer, 4, 9);
        // Sizes 2, 3 and 4 give "ab", "abc" and "abcd". Had the notifier kept the caller's buffer,
        // these would start with X.
        buffer[0] = 'X'; // after posting: the frames must be copies
        gate.countDown();
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            got.add(calls.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(List.of("event 1 2", "frame ab", "timed abc 7", "encoded abcd 9"), got);
    }

    @Test
    public void holdsTheCallbackWeakly() throws Exception {
        // Nothing else holds this Recorder, so garbage collection must clear the weak reference
        // within 50 tries of 20 ms.
        notifier.setCallback(new Recorder());
        for (int i = 0; i < 50 && notifier.callbackRef.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(notifier.callbackRef.get());
    }
}
