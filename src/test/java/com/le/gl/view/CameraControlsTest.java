/*
 * Drives the camera through the Publisher singleton under Robolectric. setUp declares the stub
 * devices, binds a CameraSurfaceView to the video device, records each publish callback as
 * "code:arg" and starts preview. Each test then acts on the device, the view's touch events or the
 * GL child, and checks the recorded codes, the shadow camera's parameters and the GL view's
 * fields. Delayed work such as a camera switch runs only when idle advances the main looper.
 * tearDown releases the Publisher so that the next test starts fresh.
 */
package com.le.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.le.encoder.gl.Muxer;
import com.le.filter.gles.FilterType;
import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.Publisher;
import com.letv.recorder.controller.VideoRecordDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import stubs.host.DeviceHost;

/** The camera preview and its controls, driven as an app does, and the GL path into the encoder. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    /**
     * Synchronized because the GL test polls this list while codes may be added asynchronously.
     */
    private final List<String> codes = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private CameraSurfaceView view;
    private CameraGLSurfaceView gl;
    private VideoRecordDevice device;

    @Before
    public void setUp() {
        DeviceHost.declareDevices();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Publisher.getInstance().initPublisher(activity);
        view = new CameraSurfaceView(activity);
        device = Publisher.getInstance().getVideoRecordDevice();
        // Bound before onResume. After onResume, the view's first child is cast to the GL view
        // that the tests inspect.
        device.bindingGLView(view);
        // Only a String first argument is kept, so a code with any other argument is recorded as
        // "code:".
        Publisher.getInstance().setPublishListener((code, msg, args) ->
                codes.add(code + ":" + (args[0] instanceof String ? args[0] : "")));
        view.onResume();
        gl = (CameraGLSurfaceView) view.getChildAt(0);
        assertTrue(device.start());
    }

    @After
    public void tearDown() {
        Publisher.getInstance().release();
    }

    /**
     * Advances Robolectric's paused main looper by the given time, running the posted and delayed
     * tasks that fall due. With 0, only what is already due runs.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Opens the shadow camera again and reads its parameters, which show what the device last
     * applied.
     */
    private static Camera.Parameters params(int id) {
        return Camera.open(id).getParameters();
    }

    @Test
    public void startPreviewsInPortrait() {
        assertEquals(List.of("114:"), codes);
        assertTrue(device.isRecording());
        assertEquals(0, gl.rotation);
        assertEquals(480, gl.previewWidth);
        assertEquals(368, gl.videoWidth);
        assertEquals(640, gl.videoHeight);
    }

    @Test
    public void switchCameraReopensAndRefusesOverlap() {
        Bundle front = new Bundle();
        front.putInt("flag", 7);
        device.update(null, front);
        // Refused while the switch requested by the update is still pending. The 1600 ms idle then
        // lets camera 1 open.
        assertFalse(device.switchCamera(0));
        idle(1600);
        assertEquals("111:0", codes.get(codes.size() - 1));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(device.isRecording());
        assertTrue(device.enableFrontCameraMirror(false));
        assertTrue(gl.mirror);
        device.setFlashFlag(true);
        idle(0);
        // Flash on the front camera fails, and the failure comes back as code 116 with SDK_E125
        // instead of being thrown.
        assertEquals("116:SDK_E125", codes.get(codes.size() - 1));
        // Id 5 is accepted here, but the reopen reports SDK_E129 and camera 1 stays selected.
        assertTrue(device.switchCamera(5));
        idle(1600);
        assertTrue(codes.contains("112:SDK_E129"));
        assertEquals(1, Publisher.getInstance().getCameraParams().getCameraId());
        // Flag 6, sent through the same update path, brings camera 0 back.
        front.putInt("flag", 6);
        device.update(null, front);
        idle(1600);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, Publisher.getInstance().getCameraParams().getCameraId());
    }

    @Test
    public void flashFollowsUpdateFlags() {
        Bundle flag = new Bundle();
        flag.putInt("flag", 2);
        // Flag 2 sets the torch and reports 117, and flag 3 turns it off. Each takes effect only
        // after idle(0) runs the main looper.
        device.update(null, flag);
        idle(0);
        assertEquals("117:", codes.get(codes.size() - 1));
        assertEquals("torch", params(0).getFlashMode());
        flag.putInt("flag", 3);
        device.update(null, flag);
        idle(0);
        assertEquals("off", params(0).getFlashMode());
        // A back camera that reports no flash modes fails cleanly.
        Camera camera = Camera.open(0);
        Camera.Parameters noFlash = camera.getParameters();
        // With no flash modes listed, turning flash on reports SDK_E125 while recording and
        // SDK_E126 once stopped, both with the same message.
        noFlash.remove("flash-mode-values");
        camera.setParameters(noFlash);
        List<String> messages = new ArrayList<>();
        Publisher.getInstance().setPublishListener((code, msg, args) -> messages.add(code + ":" + msg + ":" + args[0]));
        device.setFlashFlag(true);
        idle(0);
        device.stop();
        assertFalse(device.isRecording());
        device.setFlashFlag(true);
        idle(0);
        assertEquals(List.of("116:打开闪光灯失败:SDK_E125", "116:打开闪光灯失败:SDK_E126"), messages);
    }

    @Test
    public void zoomAndPinch() {
        assertTrue(device.setZoom(10));
        assertEquals(10, device.getZoom());
        assertEquals(DeviceHost.MAX_ZOOM, device.getMaxZoom());
        assertFalse(device.setZoom(DeviceHost.MAX_ZOOM + 1));
        assertFalse(device.setZoom(-1));
        List<String> states = new ArrayList<>();
        device.setZoomListener((state, zoom, max) -> states.add(state + "/" + zoom));
        // One finger goes down, a second lands at x 200, moves to x 400 and lifts. The spread
        // grows from 100 to 300, zoom goes from 10 to 20, and each step reports its state.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 400));
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
        assertEquals(List.of("2/10", "3/20", "1/20"), states);
        assertEquals(20, params(0).getZoom());
    }

    private static MotionEvent twoFingers(int action, float x2) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 100, 100, 0);
        // The shadow adds a second pointer at x2, level with the first at y 100.
        shadowOf(event).setPointer2(x2, 100);
        return event;
    }

    @Test
    public void tapFocusesThere() {
        View box = new View(activity);
        box.setLayoutParams(new RelativeLayout.LayoutParams(100, 100));
        device.setFocusView(box);
        // On a 1000 by 1000 view, the tap at (250, 500) maps into the camera's -1000..1000 range
        // as (-500, 0), and the 200-wide focus area is centred there.
        view.layout(0, 0, 1000, 1000);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 500, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 500, 0));
        assertEquals(new Rect(-600, -100, -400, 100), params(0).getFocusAreas().get(0).rect);
        assertEquals(View.VISIBLE, box.getVisibility());
        // The 100-wide focus box is centred on the tap, so its left margin is 250 - 50 = 200.
        assertEquals(200, ((RelativeLayout.LayoutParams) box.getLayoutParams()).leftMargin);
    }

    @Test
    public void filtersMirrorAndLandscapeReachTheGlView() {
        // Model 2 selects the warm filter with beauty level 80, and model 0 returns to the default
        // filter.
        device.setFilterModel(2);
        assertEquals(FilterType.WARM, gl.filter);
        assertEquals(80, gl.beautyLevel);
        device.setFilterModel(0);
        assertEquals(FilterType.DEFAULT, gl.filter);
        device.setBeautyfilterlevel(50);
        assertEquals(50, gl.beautyLevel);
        // Landscape takes effect on the next onResume, which turns the GL view 90 degrees and
        // makes the preview width 640.
        Publisher.getInstance().getRecorderContext().setUseLanscape(true);
        view.onResume();
        assertEquals(90, gl.rotation);
        assertEquals(640, gl.previewWidth);
    }

    @Test
    public void releaseCancelsAPendingSwitch() {
        // Release must cancel the delayed reopen: after 1600 ms, camera 0 is still the last one
        // opened and no new code has arrived.
        assertTrue(device.switchCamera(1));
        Publisher.getInstance().release();
        idle(1600);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(List.of("114:"), codes);
    }

    @Test
    public void glPathFeedsTheEncoder() throws Exception {
        // The GL callbacks are called by hand, as a GL thread would call them, and idle(0) runs
        // what surface creation posted to the main looper.
        gl.onSurfaceCreated(null, null);
        idle(0);
        assertTrue(gl.rendering);
        gl.onSurfaceChanged(null, 720, 1280);
        gl.onFrameAvailable(gl.surfaceTexture);
        gl.onDrawFrame(null);
        File out = File.createTempFile("video", ".h264");
        gl.startRecording(new FileOutputStream(out));
        // Waits up to 100 * 50 ms for the asynchronous 111:0 code before drawing another frame.
        for (int i = 0; i < 100 && !codes.contains("111:0"); i++) {
            Thread.sleep(50);
        }
        gl.onFrameAvailable(gl.surfaceTexture);
        gl.onDrawFrame(null);
        gl.stopRecording();
        assertEquals(List.of("114:", "111:0"), codes);
    }

    @Test
    public void muxerFramesNalUnits() throws Exception {
        File file = File.createTempFile("mux", ".h264");
        Muxer muxer = new Muxer(16, 16, 1000, null, null, new FileOutputStream(file), null, null);
        // The input holds a parameter part behind a 4-byte start code, with another 4-byte start
        // code inside it, then a unit behind a 3-byte start code.
        byte[] data = HexFormat.of().parseHex("0000000167aa0000000168bb000001650102");
        muxer.writeData(data, data.length, 33);
        muxer.release();
        // Each output unit is a 4-byte start code, then 33 (0x21, the timestamp given to
        // writeData), then the length as payload + 4 (8 + 4 = 12, 3 + 4 = 7), then four zero
        // bytes, then the payload without its leading start code. The inner 4-byte start code
        // stays inside the first payload.
        assertEquals("00000001" + "00000021" + "0000000c" + "00000000" + "67aa0000000168bb"
                + "00000001" + "00000021" + "00000007" + "00000000" + "650102",
                HexFormat.of().formatHex(Files.readAllBytes(file.toPath())));
    }
}
