/*
 * Forwards camera control calls to the shared CameraController instance and passes preview size,
 * video size, mirror, filter and beauty settings to a CameraGLSurfaceView, reporting results
 * through a PublishListener2 with numeric codes. A camera switch is a chain on the main-looper
 * handler: switchCamera releases the camera and posts CameraSwitchTask after 500 ms, which reopens
 * the camera and posts CameraSwitchResetTask after 1000 ms. The switchAllowed and cameraSwitchDone
 * flags are set by that chain and by EncoderResultListener, and they gate further switches.
 * setGLView and setPublishListener are expected before the methods that use glView or
 * publishListener, because those methods dereference the fields directly.
 */
package com.letv.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.le.encoder.EncoderEventListener;
import com.le.filter.gles.FilterType;
import com.le.render.RenderListener;
import com.le.gl.view.CameraGLSurfaceView;
import com.le.render.view.OnSurfaceCreatedListener;
import com.letv.media.device.DeviceBlacklist;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;
import com.letv.recorder.controller.PublishListener2;
import com.letv.recorder.controller.RecorderContext;
import com.letv.recorder.exception.CameraPermissionException;
import com.letv.recorder.exception.CameraStartException;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.SystemUtils;

/**
 * Wraps the shared CameraController instance and a CameraGLSurfaceView. The open, switch and reset tasks
 * run on a main-looper handler.
 */
public final class CameraController2
{

    /**
     * The three listener objects are built here around this instance but are attached to a view
     * only in setGLView. cameraParams is assigned under the CameraParams class lock, the same lock
     * getCameraParams reads under.
     */
    public CameraController2(Context context, CameraParams cameraParams, RecorderContext recorderContext)
    {
        // ResetFlashDelayTask sets flashDelayMs to 0 one second after each startPreview.
        flashDelayMs = 1000;
        // Starts true, so the first switchCamera call goes ahead.
        switchAllowed = true;
        handler = new Handler(Looper.getMainLooper());
        previousCameraId = 0;
        cameraSwitchDone = false;
        textureListener = new SurfaceCreatedCallback(this);
        encoderListener = new EncoderResultListener(this);
        renderListener = new RenderResultListener(this);
        this.context = context;
        synchronized(CameraParams.class)
        {
            this.cameraParams = cameraParams;
        }
        this.recorderContext = recorderContext;
        cameraController = CameraController.getInstance();
    }

    public final void setPublishListener(PublishListener2 publishListener)
    {
        this.publishListener = publishListener;
    }

    public final void setFocusView(View view)
    {
        cameraController.setFocusView(view);
    }

    /**
     * Attaches all three callback objects to the view and passes the bitrate read at this moment,
     * so a later bitrate change in CameraParams does not reach the view through this method.
     */
    public final void setGLView(CameraGLSurfaceView view)
    {
        glView = view;
        glView.setOnSurfaceCreatedListener(textureListener);
        glView.setVideoBitrate(getCameraParams().getVideoBitrate());
        glView.setEncoderEventListener(encoderListener);
        glView.setRenderListener(renderListener);
    }

    public final boolean handleTouch(MotionEvent event)
    {
        return cameraController.onTouchFocus(event);
    }

    public final boolean setZoom(int value)
    {
        return cameraController.setZoom(value);
    }

    public final int getZoom()
    {
        return cameraController.getZoom();
    }

    public final void attachView(View view)
    {
        cameraController.setPreviewView(view);
    }

    /**
     * On the front camera (id 1) the stored flag is the inverse of value, and on any other camera
     * it is forced to false. For example, value true on camera 1 stores false and passes false to
     * setMirror. The method returns false only when no GL view is set, and the flag is still
     * updated in that case.
     */
    public final boolean enableFrontCameraMirror(boolean value)
    {
        boolean isFront = getCameraParams().getCameraId() == 1;
        if(isFront)
            getCameraParams().setFrontCameraMirror(!value);
        else
            getCameraParams().setFrontCameraMirror(false);
        if(glView != null)
        {
            glView.setMirror(getCameraParams().isFrontCameraMirror());
            return true;
        }
        LeLog.d("enableFrontCameraMirror，切换镜像模式失败，error,mGLView != null?" + (glView != null) + ",CameraID = Front?" + isFront);
        return false;
    }

    public final int getMaxZoom()
    {
        return cameraController.getMaxZoom();
    }

    public final void setSurfaceCreatedListener(ISurfaceCreatedListener listener)
    {
        surfaceCreatedListener = listener;
    }

    public final ISurfaceCreatedListener getSurfaceCreatedListener()
    {
        return surfaceCreatedListener;
    }

    /**
     * A CameraPermissionException is reported as code 112 with SDK_E120 and gives false. Other
     * exceptions propagate to the caller, such as the catch in CameraSwitchTask. The 1000 ms
     * flash-delay reset is posted whenever cameraController.startPreview returns, even when it
     * returns false.
     */
    public final boolean startPreview()
    {
        boolean started;
        try
        {
            started = cameraController.startPreview();
            // Reopens the 1000 ms window used by scheduleFlash for one second after a preview
            // start.
            flashDelayMs = 1000;
            handler.postDelayed(new ResetFlashDelayTask(this), 1000L);
        }
        catch(CameraPermissionException e)
        {
            publishListener.onPublish(112, e.getMessage(), "SDK_E120");
            started = false;
        }
        // Code 114 is sent only when the preview actually started.
        if(started)
            publishListener.onPublish(114, "\u6210\u529F\u6253\u5F00\u6444\u50CF\u5934");
        return started;
    }

    public final void releaseCamera()
    {
        cameraController.releaseCamera();
    }

    /**
     * Maps model to a filter and a beauty level. None and unknown models get DEFAULT with level 1,
     * and the beauty model gets DEFAULT with level 80. The warm, calm and romance models get WARM,
     * PEACE and ROMANTIC, each with level 80. The level is stored in cameraParams first and then
     * read back for the view.
     */
    public final void applyFilterModel(int model)
    {
        getCameraParams().setFilterModel(model);
        FilterType filter;
        switch(model)
        {
        case CameraParams.FILTER_VIDEO_NONE:
        default:
            filter = FilterType.DEFAULT;
            LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,无");
            cameraParams.setBeautyFilterLevel(1);
            break;

        case CameraParams.FILTER_VIDEO_DEFAULT:
            filter = FilterType.DEFAULT;
            LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,美颜");
            cameraParams.setBeautyFilterLevel(80);
            break;

        case CameraParams.FILTER_VIDEO_WARM:
            filter = FilterType.WARM;
            LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,温暖");
            cameraParams.setBeautyFilterLevel(80);
            break;

        case CameraParams.FILTER_VIDEO_CALM:
            filter = FilterType.PEACE;
            LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,平静");
            cameraParams.setBeautyFilterLevel(80);
            break;

        case CameraParams.FILTER_VIDEO_ROMANCE:
            filter = FilterType.ROMANTIC;
            LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,浪漫");
            cameraParams.setBeautyFilterLevel(80);
            break;
        }
        glView.setBeautyLevel(cameraParams.getBeautyFilterLevel());
        glView.setFilter(filter);
    }

    /**
     * Does nothing when level equals the stored level, so repeating the same value never touches
     * the view.
     */
    public final void setBeautyLevel(int level)
    {
        if(level != cameraParams.getBeautyFilterLevel())
        {
            Log.d("push_stream", "调整滤镜级别：" + level);
            cameraParams.setBeautyFilterLevel(level);
            glView.setBeautyLevel(cameraParams.getBeautyFilterLevel());
        }
    }

    public final void scheduleFlash(boolean flag)
    {
        // Only the latest request runs. The delay is 0 unless flag is true on a blacklisted model.
        // That case uses 1000 ms within one second of startPreview, otherwise 0. Once set to 0
        // here, flashDelayMs stays 0 until the next startPreview.
        if(flashTask != null)
            handler.removeCallbacks(flashTask);
        // The task is kept in flashTask so that the next call can cancel it before it runs.
        flashTask = new FlashToggleTask(this, flag);
        if(!flag || !DeviceBlacklist.isBlacklistedModel(SystemUtils.getPhoneType()))
            flashDelayMs = 0;
        // For example, a flag-true call on a blacklisted model made 300 ms after startPreview
        // waits 1000 ms, while a flag-false call is posted with no delay.
        handler.postDelayed(flashTask, flashDelayMs);
    }

    /**
     * The lock guards only the read of the reference. Calls made later on the returned object are
     * not covered by it.
     */
    public final CameraParams getCameraParams()
    {
        CameraParams params;
        synchronized(CameraParams.class)
        {
            params = cameraParams;
        }
        return params;
    }

    /**
     * Removing every handler callback also cancels any pending flash, flash-delay reset, camera
     * switch and switch-reset task.
     */
    public final void stopCamera()
    {
        handler.removeCallbacksAndMessages(null);
        if(cameraController != null)
            cameraController.stopPreview();
    }

    public final boolean isCameraOpen()
    {
        return cameraController.isPreviewing();
    }

    /**
     * Returns false until the previous switch has been reset. The old id is saved in
     * previousCameraId so that CameraSwitchTask can restore it if the reopen fails. Rendering and
     * preview are stopped and the camera is released now, and the reopen is deferred 500 ms on the
     * handler.
     */
    public final boolean switchCamera(int cameraId)
    {
        if(!switchAllowed)
        {
            return false;
        } else
        {
            switchAllowed = false;
            cameraSwitchDone = false;
            previousCameraId = getCameraParams().getCameraId();
            getCameraParams().setCameraId(cameraId);
            if(cameraId == 0)
            {
                LeLog.d("VideoRecordDevice,switchCamera:切换后置摄像头,主动开启镜像模式...");
                // Calling enableFrontCameraMirror after the id is set to 0 stores false, because
                // the new camera is not the front one.
                enableFrontCameraMirror(false);
            } else
            {
                LeLog.d("VideoRecordDevice,switchCamera:切换前置摄像头");
            }
            glView.pauseRender();
            glView.stopPreview();
            cameraController.releaseCamera();
            handler.postDelayed(new CameraSwitchTask(this), 500L);
            return true;
        }
    }

    /**
     * An exception is reported as code 112 with SDK_E120 for a permission failure, SDK_E121 for a
     * start failure and SDK_E122 for anything else. updateResolution runs only after a successful
     * open.
     */
    public final void openCamera()
    {
        try
        {
            cameraController.open(context, getCameraParams(), recorderContext.isUseLanscape());
            updateResolution();
            return;
        }
        catch(Exception exception)
        {
            if(exception instanceof CameraPermissionException)
            {
                publishListener.onPublish(112, exception.getMessage(), "SDK_E120");
                return;
            }
            if(exception instanceof CameraStartException)
            {
                publishListener.onPublish(112, exception.getMessage(), "SDK_E121");
                return;
            } else
            {
                publishListener.onPublish(112, exception.getMessage(), "SDK_E122");
                return;
            }
        }
    }

    /**
     * In landscape the view gets rotation 90 and the preview as width by height. In portrait it
     * gets rotation 0 with the two swapped, so a 1280x720 preview is passed as 720x1280. A zero
     * width or height in the params is replaced by 640x368 (landscape) or 368x640 (portrait)
     * before the video size is set.
     */
    public final void updateResolution()
    {
        LeLog.d("Camera resolution ratio,width:" + cameraController.getPreviewWidth() + ",height:" + cameraController.getPreviewHeight());
        if(recorderContext.isUseLanscape())
        {
            glView.setRotation(90);
            glView.setPreviewSize(cameraController.getPreviewWidth(), cameraController.getPreviewHeight());
        } else
        {
            glView.setRotation(0);
            glView.setPreviewSize(cameraController.getPreviewHeight(), cameraController.getPreviewWidth());
        }
        if(getCameraParams().getWidth() == 0 || getCameraParams().getHeight() == 0)
        {
            LeLog.d("用户没有自定义视频分辨率，选择使用默认分辨率640*368");
            if(recorderContext.isUseLanscape())
            {
                getCameraParams().setWidth(640);
                getCameraParams().setHeight(368);
            } else
            {
                getCameraParams().setWidth(368);
                getCameraParams().setHeight(640);
            }
        }
        LeLog.d("video resolution ratio:" + getCameraParams().getWidth() + "*" + getCameraParams().getHeight() + "，orientation:" + recorderContext.isUseLanscape());
        glView.setVideoSize(getCameraParams().getWidth(), getCameraParams().getHeight());
    }

    Context context;
    private CameraParams cameraParams;
    CameraController cameraController;
    PublishListener2 publishListener;
    private FlashToggleTask flashTask;
    CameraGLSurfaceView glView;
    /**
     * Delay in milliseconds for the next flash task. startPreview, scheduleFlash and
     * ResetFlashDelayTask set it to either 1000 or 0.
     */
    int flashDelayMs;
    RecorderContext recorderContext;
    /**
     * Set false by switchCamera and set true again by CameraSwitchResetTask or by a failed reopen
     * in CameraSwitchTask.
     */
    boolean switchAllowed;
    final Handler handler;
    int previousCameraId;
    /**
     * Set by CameraSwitchTask when not recording, or by encoder event 10000. Code 111 is sent only
     * once both this flag and switchAllowed are true.
     */
    boolean cameraSwitchDone;
    private OnSurfaceCreatedListener textureListener;
    private EncoderEventListener encoderListener;
    private RenderListener renderListener;
    ISurfaceCreatedListener surfaceCreatedListener;
}
