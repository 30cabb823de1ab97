package com.le.example;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host of the example under Robolectric, doing only what a phone would: declares the camera,
 * starts CameraActivity with the RTMP URL given on the command line, runs its main loop in real
 * time, and prints each publish event as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    public static void main(String[] args) {
        System.setProperty("example.url", args.length > 0 ? args[0] : "");
        System.exit(JUnitCore.runClasses(ExampleLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        stubs.host.DeviceHost.declareDevices();
        Intent intent = new Intent().putExtra(CameraActivity.EXTRA_URL, System.getProperty("example.url"));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        int printed = 0;
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("LivePush");
            for (; printed < events.size(); printed++) {
                System.out.println("event " + events.get(printed).msg);
            }
        }
    }
}
