/*
 * Checks screen recording through the publisher: the device asks for projection permission with an
 * activity result, binds the recorder service whose binder Robolectric hands over, and feeds the
 * virtual display that the projection shadow records. The happy path grants permission, publishes
 * to the local RTMP server and checks the display's surface, size and density. The other cases
 * cover refusal, stop before binding, and rounding sizes up to multiples of 16.
 */
package com.letv.recorder.controller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.letv.recorder.bean.CameraParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.host.DeviceHost;
import stubs.screen.ShadowMediaProjection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordDeviceTest {
    private Activity activity;
    private Publisher publisher;
    private ScreenRecordDevice device;
    private final List<Integer> codes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        DeviceHost.declareDevices();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's part: Robolectric hands the bound service's binder to the app.
        ScreenRecorderService service = Robolectric.buildService(ScreenRecorderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecorderService.class), service.onBind(null));
        // The shadow keeps the last display in a static field, so it is reset to keep an earlier
        // test's display from satisfying the check.
        ShadowMediaProjection.lastDisplay = null;
        publisher = Publisher.getInstance();
        publisher.initPublisher(activity, ScreenRecordDevice.class);
        publisher.setPublishListener((code, msg, extras) -> codes.add(code));
        // initPublisher was given ScreenRecordDevice, so the video device is that class.
        device = (ScreenRecordDevice) publisher.getVideoDevices();
    }

    @After
    public void tearDown() {
        publisher.release();
    }

    /**
     * start() must launch the permission request. The result comes back with request code 4097 and
     * an empty Intent, and the looper is idled so posted work runs. It returns 1 or 0 so the
     * result can be compared with assertEquals.
     */
    private int grant(int resultCode) {
        assertTrue(device.start());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(request);
        boolean granted = device.onActivityResult(4097, resultCode, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return granted ? 1 : 0;
    }

    private void await(int code) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about 10 s, idling the looper each time.
        for (int i = 0; i < 200 && !codes.contains(code); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("expected " + code + " in " + codes, codes.contains(code));
    }

    @Test
    public void screenIsPushedThroughTheVirtualDisplay() throws InterruptedException {
        assertEquals(1, grant(Activity.RESULT_OK));
        assertTrue(device.isRecording());
        publisher.setUrl("rtmp://127.0.0.1:1935/live/screen" + System.nanoTime());
        assertEquals(0, publisher.publish());
        await(101);
        // The display is created on another thread, so this polls for it up to 5 s.
        for (int i = 0; i < 100 && ShadowMediaProjection.lastDisplay == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the recorder's surface reached the projection", ShadowMediaProjection.lastDisplay);
        assertNotNull(ShadowMediaProjection.lastDisplay.getSurface());
        // The display uses the encoder's size, already rounded to multiples of 16 as the last test
        // shows.
        assertEquals(368, ShadowMediaProjection.lastWidth);
        assertEquals(640, ShadowMediaProjection.lastHeight);
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, ShadowMediaProjection.lastDensityDpi);
        await(104);
        publisher.stopPublish();
        await(110);
        device.stop();
        assertFalse(device.isRecording());
    }

    @Test
    public void refusedPermissionNeitherBindsNorRecords() {
        assertEquals(0, grant(Activity.RESULT_CANCELED));
        assertFalse(device.isRecording());
    }

    @Test
    public void stopBeforeBindingOnlyLogs() {
        // Nothing has been bound, so stop() must not throw and leaves the device not recording.
        device.stop();
        assertFalse(device.isRecording());
    }

    @Test
    public void sizesAreRoundedUpToSixteen() {
        CameraParams params = new CameraParams();
        params.setWidth(360);
        params.setHeight(1000);
        // The constructor changes the passed params in place: 360 / 16 = 22.5 rounds up to 23 × 16
        // = 368, and 1000 / 16 = 62.5 rounds up to 63 × 16 = 1008.
        new ScreenRecordDevice(activity, params);
        assertEquals(368, params.getWidth());
        assertEquals(1008, params.getHeight());
    }
}
