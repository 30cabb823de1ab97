package com.letv.api.http.live;

import android.os.Bundle;

import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.controller.Publisher;
import com.letv.recorder.ui.logic.RecorderErrorMessage;

/**
 * Holds the cloud API's answer for the current activity and tells whether that activity can be pushed now.
 */
public final class LiveInfoManager {
    private static final LiveInfoManager instance = new LiveInfoManager();

    private RecorderInfo recorderInfo;

    public static LiveInfoManager getInstance() { return instance; }

    public void setRecorderInfo(RecorderInfo info, Publisher publisher) {
        this.recorderInfo = info;
    }

    /**
     * False, with the reason under "errormessage", when the activity has not started or has
     * ended.
     */
    public boolean validate(Bundle meta) {
        if (recorderInfo == null)
            return false;
        if (recorderInfo.liveStatus == RecorderInfo.LIVE_NOT_STARTED) {
            meta.putString("errormessage", RecorderErrorMessage.LIVE_NOT_STARTED);
            return false;
        }
        if (recorderInfo.liveStatus == RecorderInfo.LIVE_END) {
            meta.putString("errormessage", RecorderErrorMessage.LIVE_END);
            return false;
        }
        return true;
    }
}
