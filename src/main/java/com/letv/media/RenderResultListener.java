/*
 * Any nonzero render result reports code 102 with SDK_E136 and stops the GL view's preview; a
 * result of zero is ignored.
 */
package com.letv.media;

import com.le.render.RenderListener;
import com.letv.recorder.util.LeLog;

final class RenderResultListener
    implements RenderListener
{

    RenderResultListener(CameraController2 cameraController)
    {
        controller = cameraController;
    }

    @Override
    public final void onRenderResult(int result)
    {
        if(result != 0)
        {
            LeLog.w("GL渲染出错");
            controller.publishListener.onPublish(102, "\u753B\u9762\u6E32\u67D3\u5F02\u5E38", "SDK_E136");
            controller.glView.stopPreview();
        }
    }

    final CameraController2 controller;
}
