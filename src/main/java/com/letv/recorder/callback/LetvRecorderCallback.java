package com.letv.recorder.callback;

/**
 * Answer of an asynchronous request: the result, or a code and a message.
 */
public interface LetvRecorderCallback<T> {
    void onSucess(T result);

    void onFailed(int code, String msg);
}
