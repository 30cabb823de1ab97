package com.letv.core.api.live;

import com.letv.recorder.callback.PublishListener;

public final class LiveEventDispatcher {
    private static final LiveEventDispatcher instance = new LiveEventDispatcher();

    public static LiveEventDispatcher getInstance() { return instance; }

    public void setPublishListener(PublishListener listener) { }

    public void release() { }
}
