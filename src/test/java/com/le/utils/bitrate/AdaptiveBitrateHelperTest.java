package com.le.utils.bitrate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveBitrateHelperTest {
    private final AdaptiveBitrateHelper helper = new AdaptiveBitrateHelper();
    private final List<Integer> rates = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        helper.stop();
    }

    /** One check interval with these counts: the timer's task, then the check on its thread. */
    private void interval(int times, int dropped, int sent) {
        for (int i = 0; i < times; i++) {
            helper.addDroppedFrames(dropped);
            helper.addSentFrames(sent);
            new BitrateTimerTask(helper).run();
            shadowOf(helper.handler.getLooper()).idle();
        }
    }

    @Test
    public void risesAfterCleanIntervalsDropsOnHeavyLossWithinBounds() {
        // The real timer waits an hour; the checks below keep the 5 s interval's rules.
        helper.config.checkIntervalSeconds = 3600;
        helper.start();
        helper.config.checkIntervalSeconds = 5;
        helper.setListener(rates::add);
        helper.setMaxBitrate(1_100_000);
        helper.setCurrentBitrate(500_000);

        interval(3, 0, 1000);
        interval(1, 100, 1000); // minor loss (under 31,250) ends the streak
        interval(3, 0, 1000);
        assertEquals(List.of(), rates);
        interval(1, 0, 1000); // fourth clean one: a tenth of the headroom
        assertEquals(List.of(560_000), rates);

        // Heavy loss (35,000 or more at 560,000) four times: the rate sent, 250,000 * 8 / 5 s.
        interval(3, 40_000, 250_000);
        assertEquals(1, rates.size());
        interval(1, 40_000, 250_000);
        interval(4, 40_000, 0); // nothing sent: the floor
        interval(4, 40_000, 1_000_000); // 1,600,000: the ceiling
        assertEquals(List.of(560_000, 400_000, 100_000, 1_100_000), rates);
    }
}
