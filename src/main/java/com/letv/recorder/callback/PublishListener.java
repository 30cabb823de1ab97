package com.letv.recorder.callback;

/**
 * Hears the publisher's events: the code, a message and the extras that go with the code.
 */
public interface PublishListener {
    void onPublish(int code, String msg, Object... args);
}
