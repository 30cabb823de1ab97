/*
 * Keeps one android.hardware.Camera for the package and drives its life cycle. open() opens the
 * camera by id, sets the display orientation and picks a preview size; setPreviewTexture() and
 * then startPreview() start frames and one autofocus pass; stopPreview() or releaseCamera() free
 * the device. Flash, zoom and tap-to-focus each read the live Parameters, change them and write
 * them back with setParameters, so they act only while a camera is held. The requested settings,
 * including the current flash mode, live in the CameraParams stored by open(). Tap-to-focus maps a
 * touch on the preview view into the camera's -1000..1000 area space and can animate a focus
 * marker, which FocusAnimationListener places and hides.
 */
package com.letv.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.letv.stats.report.CameraHelper;
import com.letv.recorder.exception.CameraException;
import com.letv.recorder.exception.CameraPermissionException;
import com.letv.recorder.exception.CameraStartException;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.util.LeLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 相机控制器类
 */
final class CameraController {
    /**
     * Handler bound to the looper of the dedicated camera thread built in the constructor.
     */
    private Handler cameraHandler;
    private HandlerThread cameraThread;
    private CameraParams cameraParams;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Lazily created on the first getInstance() call; afterwards every caller shares this
     * controller and its camera.
     */
    private static CameraController instance;
    private Context context;
    /**
     * When true, setCameraDisplayOrientation turns the preview by an extra 90 degrees.
     */
    private boolean rotatePreview = false;
    /**
     * Stays null until setPreviewTexture is called, so that call must come before startPreview.
     */
    private SurfaceTexture previewTexture;
    /**
     * Set only once startPreview succeeds; stopPreview releases the camera only while this is
     * true.
     */
    private boolean previewing = false;
    /**
     * One listener object is reused for every autoFocus call, both on preview start and on a tap.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new CameraAutoFocusListener(this);

    static CameraController getInstance() {
        if (instance == null)
            instance = new CameraController();
        return instance;
    }

    /**
     * Starts a looper thread named camera_thread and binds cameraHandler to it, so the thread
     * lives as long as the singleton.
     */
    private CameraController() {
        if (cameraThread != null)
            cameraThread.quit();
        cameraThread = new HandlerThread("camera_thread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * 根据传入的摄像头参数，开启摄像头
     */
    public void open(Context context, CameraParams cameraParams, boolean rotatePreview)
            throws CameraException, CameraPermissionException, CameraStartException {
        // These fields are stored before openCamera runs, because its error path reads context,
        // and the orientation and size steps below read rotatePreview and cameraParams.
        this.rotatePreview = rotatePreview;
        this.cameraParams = cameraParams;
        this.context = context;
        camera = openCamera(cameraParams.getCameraId());
        if (camera != null) {
            // A camera that opens but returns no Parameters is reported as a missing camera
            // permission.
            Parameters parameters = getCameraParameters();
            if (parameters == null) {
                LeLog.e("相机没有打开", null);
                throw new CameraPermissionException("请打开您的摄像头权限");
            }
            // Orientation and preview size must both be set before setParameters, because the size
            // is written into the same parameters object that is applied here.
            this.setCameraDisplayOrientation();
            // 设置预览的尺寸
            this.configurePreviewSize(parameters);
            try {
                this.camera.setParameters(parameters);
            } catch (RuntimeException e) {
                LeLog.e("相机参数异常", e);
                throw new CameraStartException("打开摄像头失败");
            }
        } else {
            // When no camera object exists, the error is only reported through CameraHelper and
            // open returns without throwing.
            CameraHelper.notifyCameraError();
        }
    }

    /**
     * 设置预览View
     */
    public void setPreviewTexture(SurfaceTexture previewTexture) {
        if (previewTexture == null) {
            throw new RuntimeException("传给Camera的View为空");
        } else {
            this.previewTexture = previewTexture;
        }
    }

    /**
     * 相机停止
     */
    public void stopPreview() {
        // A camera that was opened but never previewed is not freed here; releaseCamera must be
        // called directly for that case.
        if (this.previewing) {
            this.previewing = false;
            this.releaseCamera();
        }
    }

    /**
     * 开启相机预览
     */
    public boolean startPreview() throws CameraPermissionException {
        if (this.camera != null) {
            try {
                // Any failure to attach the texture, including a texture that was never set, is
                // reported and thrown as a permission error.
                this.camera.setPreviewTexture(this.previewTexture);
            } catch (Exception e) {
                LeLog.e("设置摄像头预览View失败,传入的surfaceTexture不可用", e);
                CameraHelper.notifyCameraError();
                throw new CameraPermissionException("请打开您的摄像头权限");
            }
            this.camera.startPreview();
            // One autofocus pass runs right after the preview starts, and its result goes to
            // CameraAutoFocusListener.
            this.camera.autoFocus(this.autoFocusCallback);
            this.previewing = true;
        } else {
            LeLog.d("没有获取到摄像头");
            this.previewing = false;
        }
        return this.previewing;
    }

    /**
     * 释放相机
     */
    public void releaseCamera() {
        // Does nothing when no camera is held, so repeated calls are harmless.
        if (camera != null) {
            try {
                // 停止预览和回调
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                LeLog.e("mCamera.setPreviewCallback exception.", e);
            }
            // State is reset even when release threw, so the next openCamera opens the device
            // fresh instead of calling reconnect on it.
            this.cameraId = -1;
            previewing = false;
            camera = null;
            LeLog.d("Camera stop success");
        }
    }

    /**
     * 开启或关闭闪光灯
     */
    public void setFlashEnabled(boolean flash) throws CameraException, CameraStartException {
        if (camera != null) {
            Parameters parameters = this.getCameraParameters();
            if (this.cameraParams != null && parameters != null) {
                // The camera is asked which flash modes it supports on every call, because the
                // result can differ between front and back cameras.
                List supportedFlashModes = parameters.getSupportedFlashModes();
                // A null list means the camera reports no flash control; this throws
                // CameraException.
                if (supportedFlashModes == null) {
                    throw new CameraException("打开闪光灯失败");
                }

                if (flash) {
                    Log.d("xyq", "supportedFlashModes判断包含");
                    // When the requested mode is not supported, cameraParams keeps its earlier
                    // flash mode, and that earlier mode is the one written to the camera below.
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {// 支持开启闪光灯
                        Log.d("xyq", "supportedFlashModes设置模式FLASH_MODE_TORCH");
                        this.cameraParams
                                .setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                } else {
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
                        this.cameraParams
                                .setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                // The stored mode in cameraParams is what gets applied, so it acts as the record
                // of the current flash state.
                try {
                    parameters.setFlashMode(this.cameraParams.getFlashMode());
                    this.camera.setParameters(parameters);
                } catch (Exception exception) {
                    LeLog.w("flash open faile:闪光灯开启失败" + exception.getLocalizedMessage());
                    throw new CameraStartException("打开闪光灯失败");
                }
            } else {
                throw new CameraStartException("打开闪光灯失败");
            }
        } else if (camera == null && flash) {
            LeLog.w("flash open faile:闪光灯开启失败,Camera open faile");
            throw new CameraStartException("打开闪光灯失败");
        }
    }

    /**
     * Holds -1 while no camera is open, otherwise the id of the open camera; openCamera compares
     * it with the requested id to choose between reopening and reconnecting.
     */
    private int cameraId = -1;

    /**
     * 打开Camera
     */
    private synchronized Camera openCamera(int cameraId)
            throws CameraException, CameraPermissionException, CameraStartException {
        // A camera held under a different id is released first, so switching between front and
        // back always opens a new device.
        if (camera != null && this.cameraId != cameraId) {
            camera.release();
            camera = null;
            this.cameraId = -1;
        }
        if (camera == null) {
            try {
                LeLog.d("open Camera:" + cameraId);
                // The id is stored before Camera.open, so the catch block checks the requested id
                // against the device's camera range.
                this.cameraId = cameraId;
                camera = Camera.open(this.cameraId);
            } catch (RuntimeException e) {
                LeLog.e("open Camera fail!", e);
                // 打开Camera失败
                if (this.cameraId >= 0
                        && this.cameraId < Camera.getNumberOfCameras()) {
                    // With the camera feature present, the failure is read as missing permission;
                    // without it, a CameraException is thrown.
                    boolean hasCamera = this.context.getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_CAMERA);
                    if (hasCamera) {
                        LeLog.w("用户没有允许摄像头权限");
                        throw new CameraPermissionException("请打开您的摄像头权限");
                    } else {
                        LeLog.w("摄像头被占用，打开失败");
                        // 因为摄像头被占用抛出的异常
                        throw new CameraException("打开摄像头失败");
                    }
                }
                // Example: on a device with 2 cameras, a request for id 3 logs the valid range 0~1
                // and throws CameraStartException.
                LeLog.w("希望打开的CameraID:" + this.cameraId
                        + ",但是当前设备拥有的CameraID范围是：0~"
                        + (Camera.getNumberOfCameras() - 1));
                throw new CameraStartException("打开摄像头失败");
            }
        } else {
            try {
                LeLog.d("reconnetc camera");
                // The same id is already held, so the existing object is reconnected instead of
                // being opened again; if that fails, the camera is freed and its id reset.
                camera.reconnect();
            } catch (IOException e) {
                LeLog.e("Camera reconnect fail!(eg:相机被占用)", e);
                camera.release();
                camera = null;
                this.cameraId = -1;
                throw new CameraException("打开摄像头失败");
            }
        }
        return camera;
    }

    /**
     * 设置Camera的预览方向
     */
    private void setCameraDisplayOrientation() {
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(this.cameraParams.getCameraId(), cameraInfo);
        // The sensor's mounting angle is combined with an optional extra 90 degrees, and front
        // cameras get the mirrored result.
        int rotation = 0;
        if (rotatePreview) {
            rotation = 90;
        }
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: orientation 270 with rotatePreview gives (270+90)%360=0, so 0 is set;
            // without the extra rotation, 270 gives (360-270)%360=90.
            int displayOrientation = (cameraInfo.orientation + rotation) % 360;
            this.camera.setDisplayOrientation((360 - displayOrientation) % 360);
        } else {
            // Back example: orientation 90 with rotatePreview gives (90-90+360)%360=0; without it,
            // 90 is set. Adding 360 keeps the value from going negative.
            int displayOrientation = (cameraInfo.orientation - rotation + 360) % 360;
            this.camera.setDisplayOrientation(displayOrientation);
        }
    }


    /**
     * Returns null both when no camera is held and when getParameters throws, so every caller must
     * check for null.
     */
    private Camera.Parameters getCameraParameters() {
        if (this.camera == null) {
            return null;
        } else {
            Camera.Parameters parameters = null;
            try {
                parameters = camera.getParameters();
            } catch (Exception exception) {
                LeLog.e("mCamera.getParameters exception.", exception);
            }
            return parameters;
        }
    }


    /**
     * 设置相机的ZOOM
     */
    public boolean setZoom(int previewAreaZoom) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = this.getCameraParameters();
        if (parameters != null && parameters.isZoomSupported()) {
            // Valid zoom values run from 0 to getMaxZoom() inclusive; values outside that range
            // return false and change nothing.
            if (previewAreaZoom > parameters.getMaxZoom()) {
                LeLog.w("failed setZoom:set zoom > camera max zoom");
                return false;
            }
            if (previewAreaZoom < 0) {
                LeLog.w("failed setZoom:set zoom > 0");
                return false;
            }
            LeLog.d("success 设置ZOOM，"
                    + "setZoom:" + previewAreaZoom
                    + ",MAX zoom:" + parameters.getMaxZoom());
            parameters.setZoom(previewAreaZoom);
            this.camera.setParameters(parameters);
            return true;
        }
        LeLog.w("failed setZoom:Camera 不支持zoom功能");
        return false;
    }

    /**
     * getZoom
     */
    public int getZoom() {
        // Returns 0 when no camera is held or zoom is not supported, which looks the same as a
        // real zoom of 0.
        if (camera == null) {
            return 0;
        }
        Camera.Parameters parameters = this.getCameraParameters();
        if (parameters != null && parameters.isZoomSupported()) {
            return parameters.getZoom();
        }
        return 0;
    }

    /**
     * getMaxZoom
     */
    public int getMaxZoom() {
        if (camera == null) {
            return 0;
        }
        Camera.Parameters camParams = getCameraParameters();
        if (camParams != null && camParams.isZoomSupported()) {
            return camParams.getMaxZoom();
        }
        return 0;

    }

    /**
     * The focus marker view that FocusAnimationListener moves to the touch point; it stays hidden
     * until an animation starts.
     */
    View focusView = null;// 控件区域

    public void setFocusView(View focusView) {
        this.focusView = focusView;
        this.focusView.setVisibility(View.GONE);
    }

    /**
     * Touch coordinates are scaled against this view's size and the marker is kept inside it, so
     * it must be set before onTouchFocus runs.
     */
    View previewView = null;// 直播容器区域

    public void setPreviewView(View previewView) {
        this.previewView = previewView;
    }

    /**
     * It is rebuilt as a new, identity Matrix on each tap, so mapRect in calculateFocusArea leaves
     * the rectangle coordinates unchanged.
     */
    private Matrix matrix;

    /**
     * onTouchFocus
     */
    public boolean onTouchFocus(MotionEvent event) {
        // Reads cameraParams, so open must have run first. Returns true whenever focus-on-touch is
        // enabled, even when the camera gives no Parameters.
        if (this.cameraParams.isFocusOnTouch()) {
            matrix = new Matrix();// 初始化matrix
            Parameters parameters = this.getCameraParameters();
            if (parameters != null) {
                LeLog.d("focusOnTouch 点击对焦");
                final float x = event.getX();
                final float y = event.getY();
                // Maps view pixels into the camera's -1000..1000 area space. Example: x=540 on a
                // 1080-pixel-wide view gives 540/1080*2000-1000=0, the center.
                float tmpX = ((x / previewView.getWidth()) * 2000f) - 1000f;
                float tmpY = ((y / previewView.getHeight()) * 2000f) - 1000f;
                Rect focusRect = this.calculateFocusArea(tmpX, tmpY);
                Rect meteringRect = this.calculateFocusArea(tmpX, tmpY);
                // Focus and metering areas are set only when the camera supports at least one of
                // each; focusing uses weight 600 and metering uses weight 400, each on the same
                // 200-unit square.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    List<Camera.Area> focusRectList = new ArrayList<Camera.Area>();
                    focusRectList.add(new Camera.Area(focusRect, 600));
                    parameters.setFocusAreas(focusRectList);
                }
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringRectList = new ArrayList<Camera.Area>();
                    meteringRectList.add(new Camera.Area(meteringRect, 400));
                    parameters.setMeteringAreas(meteringRectList);
                }
                // The new areas must be applied before autoFocus, so that the pass triggered here
                // uses them.
                this.camera.setParameters(parameters);
                this.camera.autoFocus(autoFocusCallback);
                if (focusView != null) {
                    // A running marker animation is cancelled before a new one is built, so a
                    // quick second tap restarts the marker at the new point.
                    if (focusAnimator != null && focusAnimator.isRunning()) {
                        focusAnimator.cancel();
                    }
                    focusAnimator = new AnimatorSet();
                    if (this.cameraParams.isFocusOnAnimation()) {
                        ObjectAnimator oa1 = ObjectAnimator.ofFloat(focusView,
                                "scaleX", 1.5f, 1f).setDuration(500);
                        ObjectAnimator oa2 = ObjectAnimator.ofFloat(focusView,
                                "scaleY", 1.5f, 1f).setDuration(500);

                        ObjectAnimator oa3 = ObjectAnimator.ofFloat(focusView,
                                "alpha", 0f, 1f).setDuration(500);

                        ObjectAnimator oa4 = ObjectAnimator.ofFloat(focusView,
                                "alpha", 1f, 1f).setDuration(1000);
                        ObjectAnimator oa5 = ObjectAnimator.ofFloat(focusView,
                                "alpha", 1f, 0f).setDuration(100);
                        // Scale and fade-in run together for 500 ms, the marker then holds for
                        // 1000 ms and fades out over 100 ms, about 1.6 seconds in all.
                        focusAnimator.play(oa1).with(oa2);
                        focusAnimator.play(oa2).with(oa3);
                        focusAnimator.play(oa4).after(oa3);
                        focusAnimator.play(oa5).after(oa4);
                    } else {
                        // Without the scale and fade animation, a single 1000 ms animator still
                        // runs, so the listener shows the marker at the start and hides it at the
                        // end.
                        ObjectAnimator oa = ObjectAnimator.ofFloat(focusView,
                                "tag", 1f, 0f).setDuration(1000);
                        focusAnimator.play(oa);
                    }
                    focusAnimator
                            .addListener(new FocusAnimationListener(this,
                                    x, y));
                    focusAnimator.setInterpolator(new LinearInterpolator());
                    focusAnimator.start();
                }
            }
            return true;
        }
        return false;
    }

    private AnimatorSet focusAnimator;
    /**
     * Side of the square focus area in the -1000..1000 space, a tenth of each axis.
     */
    private int focusAreaSize = 200;

    /**
     * Builds a square of side focusAreaSize centered on the point. Example: center (0,0) gives
     * -100..100. A point at the edge is clipped: x=-1000 gives left clamp(-1100)=-1000 and right
     * clamp(-900)=-900, so the square shrinks to 100 units wide.
     */
    private Rect calculateFocusArea(float x, float y) {
        int left = clampFocusPosition((int) x - focusAreaSize / 2);
        int top = clampFocusPosition((int) y - focusAreaSize / 2);
        RectF rectF = new RectF(left, top, clampFocusValue(left + focusAreaSize),
                clampFocusValue(top + focusAreaSize));
        matrix.mapRect(rectF);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top),
                Math.round(rectF.right), Math.round(rectF.bottom));

    }

    /**
     * clampFocusValue
     */
    private static int clampFocusValue(int focus) {
        // Limits a coordinate to -1000..1000, the range that Camera.Area rectangles accept.
        int tmpFocus = focus;
        if (tmpFocus > 1000) {
            tmpFocus = 1000;
        } else {
            if (tmpFocus < -1000) {
                tmpFocus = -1000;
            }
        }
        return tmpFocus;
    }

    /**
     * clampFocusPosition
     */
    private static int clampFocusPosition(int focusPosition) {
        int tmpFocusPos = focusPosition;
        if (tmpFocusPos > 1000) {
            tmpFocusPos = 1000;
        } else if (tmpFocusPos < -1000) {
            tmpFocusPos = -1000;
        }
        return tmpFocusPos;
    }


    public boolean isPreviewing() {
        return this.previewing;
    }

    /**
     * Takes the larger requested dimension as width and the smaller as height, so a portrait
     * request is matched against landscape sizes. If either is 0, 640x368 is used instead.
     */
    private void configurePreviewSize(Parameters parameters) {
        List<Size> preSupportSize = parameters.getSupportedPreviewSizes();
        previewWidth = 0;
        previewHeight = 0;
        // 获取一个比较合适的预览尺寸
        // 优先使用横屏的宽高来寻找合适的尺寸
        int width = 0;
        int height = 0;
        if(cameraParams.getWidth()>cameraParams.getHeight()){
            width = cameraParams.getWidth();
        }else{
            width = cameraParams.getHeight();
        }
        if(cameraParams.getWidth()<cameraParams.getHeight()){
            height = cameraParams.getWidth();
        }else{
            height = cameraParams.getHeight();
        }
        if (width == 0 || height == 0) {
            width = 640;
            height = 368;
        }
        List<Size> tmpList = new ArrayList<Size>();
        // Keeps only the supported sizes that are at least as large as the request in both
        // dimensions.
        for (Size size : preSupportSize) {
            if (size.width >= width && size.height >= height) {
                tmpList.add(size);
            }
        }
        if (tmpList.size() > 0) {// 能够满足属性
            previewWidth = tmpList.get(0).width;
            previewHeight = tmpList.get(0).height;
            // Switches to any candidate that is narrower or shorter than the current pick.
            // Example: for a 1280x720 request with 1920x1080, 1280x720 and 1440x1080 supported, it
            // starts at 1920x1080, switches to 1280x720, and keeps it because 1440x1080 is smaller
            // in neither dimension.
            for (Size size : tmpList) {
                if (previewWidth > size.width || previewHeight > size.height) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                }
            }
        } else {
            LeLog.e("请注意，你选择的视频分辨率高于摄像头所支持的最大分辨率。对于有些手机会导致崩溃现象发生,"
            		+ "视频分辨率："
                    + cameraParams.getWidth() + "*"
                    + cameraParams.getHeight(), null);
            LeLog.e("请注意，你选择的视频分辨率高于摄像头所支持的最大分辨率。对于有些手机会导致崩溃现象发生,"
            		+ "视频分辨率："
                    + cameraParams.getWidth() + "*"
                    + cameraParams.getHeight(), null);
            // When no size is large enough, the same walk runs in reverse and switches to any size
            // wider or taller than the current pick. This path reads element 0, so the supported
            // list must not be empty.
            previewWidth = preSupportSize.get(0).width;
            previewHeight = preSupportSize.get(0).height;
            for (Size size : preSupportSize) {
                if (size.width > previewWidth || size.height > previewHeight) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                }
            }
        }
        LeLog.d("设置给Camera的尺寸" + ",width:" + previewWidth + ",height:"
                + previewHeight);
        parameters.setPreviewSize(previewWidth, previewHeight);
    }

    /**
     * Returns 0 until open has configured a preview size.
     */
    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }
}
