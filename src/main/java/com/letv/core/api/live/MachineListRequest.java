package com.letv.core.api.live;

import com.letv.api.http.RequestCallback;

public final class MachineListRequest {
    public void request(String userId, String secretKey, String activityId, RequestCallback callback) { }

    public void cancel() { }
}
