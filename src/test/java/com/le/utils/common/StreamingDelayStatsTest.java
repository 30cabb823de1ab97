/*
 * Checks that delay measuring counts only while enabled, that each sent frame is measured at most
 * once, and that reading the average empties it. The stats live in static state, so the setup
 * forces the private switch off by reflection and clears the collected values before every case.
 * Each frame goes through send, then receive and then arrival, in that order, and the tests
 * compare the average against bounds rather than exact values.
 */
package com.le.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

public class StreamingDelayStatsTest {
    @Before
    public void disable() throws Exception {
        // enable() has no way back: each case starts disabled and empty.
        Field enabled = StreamingDelayStats.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // The field is static, so it is set on the class with a null instance.
        enabled.set(null, false);
        StreamingDelayStats.clear();
    }

    /** A frame sent agoMs before now, encoded with PTS ts + 1000, then pushed. */
    private static void frame(long ts, int agoMs) {
        StreamingDelayStats.recordSend(ts, System.nanoTime() - agoMs * 1_000_000L);
        StreamingDelayStats.recordReceive(ts, ts + 1000);
        StreamingDelayStats.recordArrival(ts + 1000);
    }

    @Test
    public void measuresOnlyWhenEnabledEachFrameOnceAndReadsOnce() {
        frame(1, 40);
        StreamingDelayStats.enable();
        // PTS 1001 belongs to frame 1, whose send and receive came before enable(), so there is
        // nothing to measure.
        StreamingDelayStats.recordArrival(1001); // kept nothing while disabled
        assertEquals(0, StreamingDelayStats.averageDelay());
        frame(2, 40);
        frame(3, 60);
        // Frame 2 was measured when it was pushed, so a second arrival of its PTS adds nothing.
        StreamingDelayStats.recordArrival(1002); // already measured
        // PTS 1004 has a receive but no send, so its arrival gives no delay.
        StreamingDelayStats.recordReceive(4, 1004); // never sent
        StreamingDelayStats.recordArrival(1004);
        int average = StreamingDelayStats.averageDelay();
        // Frames sent 40 ms and 60 ms ago average about 50 ms; the upper bound leaves room for a
        // slow run.
        assertTrue(average + " ms", average >= 50 && average < 500);
        // Reading the average resets it, so a second read with no new frames gives 0.
        assertEquals(0, StreamingDelayStats.averageDelay());
    }

    @Test
    public void keepsTheNewestSendsAndAveragesTheFirst21Measured() {
        StreamingDelayStats.enable();
        // These 200 sends fill the kept sends before frame 0 is pushed.
        for (long ts = 0; ts < 200; ts++) {
            StreamingDelayStats.recordSend(ts, System.nanoTime());
        }
        frame(0, 0); // trimmed away with the oldest
        assertEquals(0, StreamingDelayStats.averageDelay());
        for (int i = 0; i < 30; i++) {
            // Frames 0 to 20 were sent 100 ms ago and frames 21 to 29 were sent 100 s ago.
            // Averaging all 30 would give about (21 × 100 + 9 × 100000) / 30 ≈ 30070 ms, so a
            // result under 1000 shows that only the first 21 count.
            frame(1000 + i, i < 21 ? 100 : 100_000);
        }
        int average = StreamingDelayStats.averageDelay();
        assertTrue(average + " ms", average >= 100 && average < 1000);
    }
}
