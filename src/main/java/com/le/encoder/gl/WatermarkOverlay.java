/*
 * Keeps one bitmap as a GL texture and draws it over the whole frame with an identity transform
 * through an up-down flip program. initRenderer must run with a GL context current before draw;
 * setBitmap replaces any earlier texture, and release frees the texture and the renderer.
 */
package com.le.encoder.gl;

import android.graphics.Bitmap;

import com.le.utils.gles.GlUtil;
import com.le.utils.gles.ProgramType;
import com.le.utils.gles.Renderer;
import com.le.utils.gles.TextureProgram;

public final class WatermarkOverlay {
    private Renderer overlay;
    private int textureId = -1;
    private boolean enabled = false;

    public final void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void initRenderer() {
        overlay = new Renderer(new TextureProgram(ProgramType.TEXTURE_2D_UPDOWN_FLIP));
    }

    /**
     * Deletes the previous texture before loading the new one, so at most one overlay texture
     * exists at a time.
     */
    public final void setBitmap(Bitmap bitmap) {
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
        }

        textureId = GlUtil.loadTexture(bitmap);
    }

    public final void release() {
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
            textureId = -1;
        }

        if(null != overlay) {
            overlay.release(false);
            overlay = null;
        }
    }

    public final void draw(int width, int height) {
        overlay.drawFrame(textureId, GlUtil.IDENTITY_MATRIX, width, height);
    }
}
