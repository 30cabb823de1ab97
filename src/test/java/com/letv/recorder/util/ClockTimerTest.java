/*
 * Checks that a started clock calls its listener with a time no earlier than the start, equal to
 * what getTimestamp() then returns.
 */
package com.letv.recorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClockTimerTest {
    @Test
    public void tickReachesListenerWithTheClocksTime() throws Exception {
        LinkedBlockingQueue<Long> ticks = new LinkedBlockingQueue<>();
        ClockTimer clock = ClockTimer.getInstance();
        long before = System.currentTimeMillis();
        clock.addListener(ticks::add);
        clock.start();
        try {
            Long tick = ticks.poll(5, TimeUnit.SECONDS);
            assertTrue(tick != null && tick >= before);
            assertEquals((long) tick, clock.getTimestamp());
        } finally {
            // The shared instance is stopped even if an assertion fails, so it doesn't keep
            // ticking into other tests.
            clock.stop();
        }
    }
}
