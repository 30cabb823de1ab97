package com.letv.core.api.live;

import com.letv.recorder.callback.PublishListener;

/**
 * Keeps the app's publish listener for the cloud side of a push, until the publisher is released.
 */
public final class LiveEventDispatcher {
    private static final LiveEventDispatcher instance = new LiveEventDispatcher();

    private PublishListener listener;

    public static LiveEventDispatcher getInstance() { return instance; }

    public void setPublishListener(PublishListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }
}
