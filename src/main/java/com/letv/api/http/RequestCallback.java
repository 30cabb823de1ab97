package com.letv.api.http;

public interface RequestCallback {
    void onFailure(int code, String response);

    void onSuccess(Object result);
}
