package com.letv.api.http;

/**
 * Answer of a cloud API request, given on the main thread: the parsed result, or the HTTP code
 * (-1 when no answer came) and the body or the reason.
 */
public interface RequestCallback {
    void onFailure(int code, String response);

    void onSuccess(Object result);
}
