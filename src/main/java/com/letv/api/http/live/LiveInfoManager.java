package com.letv.api.http.live;

import android.os.Bundle;

import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.controller.Publisher;

public final class LiveInfoManager {
    private static final LiveInfoManager instance = new LiveInfoManager();

    public static LiveInfoManager getInstance() { return instance; }

    public void setRecorderInfo(RecorderInfo info, Publisher publisher) { }

    public boolean validate(Bundle meta) { return true; }
}
