/*
 * Hosts a camera preview GL view and turns touch gestures into camera actions on the attached
 * VideoRecordDevice. A single finger that lifts within 15 pixels of where it went down asks the
 * device to focus at that point. With gesture zoom enabled, two fingers drive the zoom from the
 * change in finger distance and report progress to the device's zoom listener. onResume and
 * onPause tie the preview and the recorder to the host's lifecycle, so setRecordDevice must be
 * called before either of them.
 */
package com.letv.recorder.controller;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.le.gl.view.CameraGLSurfaceView;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.SystemUtils;

/**
 * GLSurfaceView控件
 *
 */
public class CameraSurfaceView extends FrameLayout {

    /**
     * Null until setRecordDevice is called. While it is null, touches fall through to the default
     * handling; onResume and onPause need it set.
     */
    private VideoRecordDevice recordDevice;
    private Context context;

    public CameraSurfaceView(Context context) {
        super(context);
        this.context = context;
        this.initView();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initView();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.initView();
    }

    final CameraGLSurfaceView getGlSurfaceView() {
        return this.glSurfaceView;
    }

    final void setRecordDevice(VideoRecordDevice device) {
        this.recordDevice = device;
    }

    private CameraGLSurfaceView glSurfaceView;

    /**
     * Set on the first finger down and cleared whenever another finger touches; ACTION_UP tries to
     * focus only while it is still set.
     */
    private boolean tapPending = false;
    /**
     * Zoom level and maximum read from the device when an extra finger lands; a pinch is measured
     * relative to startZoom.
     */
    private int startZoom = 1;
    private int maxZoom = 0;
    /**
     * Last level applied by a pinch, used to skip repeated setZoom calls for the same integer
     * level.
     */
    private int lastZoom = 0;
    private float downX;
    private float downY;

    /**
     * Fingers currently down, counted from the down and up events; reset to 0 when the last finger
     * lifts.
     */
    private int pointerCount = 0;
    /**
     * Distance between the first two pointers at the moment the latest extra finger landed.
     */
    private float startDistance;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordDevice == null)
        {
            LeLog.w("onTouchEvent,videoRecordDevice == null。不正确状态");
            return super.onTouchEvent(event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapPending = true;
                pointerCount = 1;
                break;
            case MotionEvent.ACTION_MOVE: {
                // pointerCount > 1 的时候就不可能是一次单击事件
                if (pointerCount > 1)
                    tapPending = false;
                if (pointerCount == 2 && recordDevice.getCameraParams().isOpenGestureZoom()) {
                    float d = getFingerDistance(event);
                    float scale = 0.05f;
                    // ＊0.05 意思是 每缩小1,放大倍数缩小0.05，每扩大1,放大倍数扩大0.05
                    int targetValue = (int) (startZoom + (d - startDistance) * scale);
                    // Example: startZoom 5, startDistance 200 px and a current distance of 260 px
                    // give 5 + 60 * 0.05 = 8; at 210 px the result is 5.5, which the int cast
                    // truncates to 5. Targets below 0 or above maxZoom are ignored, not clamped.
                    if (targetValue < 0 || targetValue > maxZoom)
                        return super.onTouchEvent(event);
                    if (lastZoom == targetValue)
                        return super.onTouchEvent(event);

                    // lastZoom is updated and the listener gets code 3 only when the device
                    // accepts the new level.
                    if (recordDevice.setZoom(targetValue)) {
                        lastZoom = targetValue;
                        recordDevice.getZoomListener().zoomOnTouch(3, targetValue, maxZoom);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // The 15 pixel limit is the straight-line distance between the down and up points,
                // so a small drift still counts as a tap.
                if (tapPending) {
                    float moveX = event.getX();
                    float moveY = event.getY();
                    float dx = moveX - this.downX;
                    float dy = moveY - this.downY;
                    if ((float) Math.abs(Math.sqrt(dx * dx + dy * dy)) < 15f) {
                        // Focus failures are logged and swallowed, so touch handling carries on.
                        try {
                            recordDevice.handleTouchEvent(event);//点那个区域就对焦哪个区域。
                        } catch (Exception e) {
                            LeLog.e("对焦失败....", e);
                        }
                    }
                }
                pointerCount = 0;
                break;
            // Zoom state and finger distance are captured here so that later moves measure from
            // this moment. With two fingers down and gesture zoom on, the listener receives code 2
            // with the current zoom.
            case MotionEvent.ACTION_POINTER_DOWN:
                tapPending = false;
                startZoom = recordDevice.getZoom();
                maxZoom = recordDevice.getMaxZoom();

                pointerCount++;
                startDistance = getFingerDistance(event);
                if (pointerCount == 2 && recordDevice.getCameraParams().isOpenGestureZoom()) {
                    recordDevice.getZoomListener().zoomOnTouch(2, recordDevice.getZoom(),
                            maxZoom);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                tapPending = false;
                // Code 1 is sent when leaving the two-finger state, before the count drops.
                if (pointerCount == 2 && recordDevice.getCameraParams().isOpenGestureZoom()) {
                    recordDevice.getZoomListener().zoomOnTouch(1, recordDevice.getZoom(),
                            maxZoom);
                }
                pointerCount--;
                break;
            default:
        }

        return super.onTouchEvent(event);
    }

    /**
     * 计算两指之间的距离
     *
     */
    private static float getFingerDistance(MotionEvent event) {
        // Reads pointer indexes 0 and 1, so it needs at least two pointers down; both call sites
        // ensure this.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Registers the context with the system and logging utilities before the GL view is created.
     * The view is attached to this layout later, in onResume.
     */
    private void initView() {
        this.setClickable(true);
        SystemUtils.setContext(this.context);
        LeLog.init(this.context);
        this.glSurfaceView = new CameraGLSurfaceView(this.context);

        this.glSurfaceView.setConfig("");

        this.glSurfaceView.setFullCropMode();

        this.glSurfaceView.setSurfaceMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

    }

    /**
     * 在resume()中调用
     */
    public void onResume() {
        // The parent check stops repeated resumes from adding the same view twice, which Android
        // rejects with an exception.
        if (this.glSurfaceView.getParent() == null) {
            LeLog.d("CameraSurfaceView init,create GLSurfaceView...initView()");
            this.addView(this.glSurfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        LeLog.d("进入到前台,调用onResume方法");
        // The recorder is restarted before the GL preview resumes; a preview failure is only
        // logged.
        recordDevice.restartRecorder();
        try {
            this.glSurfaceView.resumePreview();
        } catch (Exception e) {
            LeLog.e("GLSurfaceView不可以预览", e);
        }
    }

    /**
     * 在onPause()中调用
     */
    public void onPause() {
        LeLog.d("退居后台,调用onPause方法");
        // Publishing ends before the preview pauses; a pause failure is only logged.
        recordDevice.endPublishing();
        try {
            this.glSurfaceView.pausePreview();
        } catch (Exception e) {
            LeLog.e("OnPaushe GLSurfaceView停止错误", e);
        }

    }

    /**
     * 在onDestroy()中调用
     */
    public void onDestroy() {
        LeLog.d("销毁显示,调用onDestroy方法");

    }

}
