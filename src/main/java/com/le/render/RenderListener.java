package com.le.render;

/**
 * Hears the result of setting up the GL renderer: 0 on success.
 */
public interface RenderListener {
    void onRenderResult(int result);
}
