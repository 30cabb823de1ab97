/*
 * When the GL view's surface texture is created, this callback sends the texture's frames to the
 * view, gives the texture to the camera as its preview target, starts rendering and then notifies
 * the optional ISurfaceCreatedListener. glView is assigned in setGLView before this callback is
 * registered on the view, so it is set whenever this runs.
 */
package com.letv.media;

import android.graphics.SurfaceTexture;

import com.le.render.view.OnSurfaceCreatedListener;
import com.letv.recorder.util.LeLog;

final class SurfaceCreatedCallback
    implements OnSurfaceCreatedListener
{

    SurfaceCreatedCallback(CameraController2 cameraController)
    {
        controller = cameraController;
    }

    @Override
    public final void onSurfaceCreated(SurfaceTexture surfaceTexture)
    {
        LeLog.d("GLSurfaceView 成功创建了,打开摄像头");
        surfaceTexture.setOnFrameAvailableListener(controller.glView);
        controller.cameraController.setPreviewTexture(surfaceTexture);
        controller.glView.startRender();
        if(controller.surfaceCreatedListener != null)
            controller.surfaceCreatedListener.onGLSurfaceCreatedListener();
    }

    final CameraController2 controller;
}
