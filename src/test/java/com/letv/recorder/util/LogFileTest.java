/*
 * Checks that LeLog writes HTML lines to its file at each level, with a header naming the package,
 * escaping markup in messages but keeping <br>, colouring error, warning and info differently and
 * debug like info, and dropping lines while writing is banned. Writes happen in the background, so
 * the test reads the file until an expected line appears.
 */
package com.letv.recorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.letv.recorder.controller.Publisher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import stubs.host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {
    @After
    public void release() {
        // The ban is cleared even if the test fails, so later tests can still log.
        LeLog.setBanWrite(false);
        Publisher.getInstance().release();
    }

    @Test
    public void linesOfEachLevelLandEscapedAndColouredUntilBanned() throws Exception {
        DeviceHost.declareDevices();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Publisher.getInstance().initPublisher(activity);
        LeLog.e(LogLevel.KLogConsoleFile, "T", "ERR<b>x</b>");
        LeLog.w(LogLevel.KLogConsoleFile, "T", "WARN");
        LeLog.i(LogLevel.KLogConsoleFile, "T", "INFO1<br>INFO2");
        LeLog.d(LogLevel.KLogConsoleFile, "T", "DEBUG");
        // DEBUG is written last, so once it is in the file the earlier lines are too.
        String html = waitFor("DEBUG");
        assertTrue(html.startsWith("<header>") && html.contains(activity.getPackageName()));
        assertTrue(html.contains("ERR&lt;b&gt;x&lt;/b&gt;") && html.contains("INFO1<br>INFO2"));
        Set<String> colours = new HashSet<>();
        for (String level : new String[] {"ERR", "WARN", "INFO1"}) {
            colours.add(colourOf(html, level));
        }
        assertEquals(3, colours.size());
        assertEquals(colourOf(html, "INFO1"), colourOf(html, "DEBUG"));

        LeLog.setBanWrite(true);
        LeLog.e(LogLevel.KLogConsoleFile, "T", "BANNED");
        LeLog.setBanWrite(false);
        LeLog.w(LogLevel.KLogConsoleFile, "T", "AFTER");
        // BANNED came before AFTER, so once AFTER is in the file, BANNED would show if it had been
        // written.
        assertFalse(waitFor("AFTER").contains("BANNED"));
    }

    private static String colourOf(String html, String text) {
        // Cuts the html at the <p> that opens the line containing the text, then keeps up to the
        // first '>' after "color". The result is that paragraph's opening tag, used as its colour.
        String line = html.substring(html.lastIndexOf("<p>", html.indexOf(text)));
        return line.substring(0, line.indexOf('>', line.indexOf("color")));
    }

    private static String waitFor(String text) throws Exception {
        // Polls up to 200 times, 25 ms apart, about 5 s; a null path reads as empty until the log
        // file exists.
        for (int i = 0; i < 200; i++) {
            String path = LeLog.getPath();
            String html = path == null ? "" : new String(Files.readAllBytes(Paths.get(path)));
            if (html.contains(text)) {
                return html;
            }
            Thread.sleep(25);
        }
        throw new AssertionError(text + " never written");
    }
}
