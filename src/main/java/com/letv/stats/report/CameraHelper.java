package com.letv.stats.report;

import android.content.Context;

import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.LetvRecorderCallback;

import org.json.JSONObject;

public final class CameraHelper {
    private static final CameraHelper instance = new CameraHelper();

    public static CameraHelper getInstance() { return instance; }

    public static void notifyCameraError() { }

    public static void setAutoUpdateLogFile(boolean autoUpdate) { }

    public static String sendLogFile(LetvRecorderCallback callback) { return null; }

    public void onStartPublish(String url, CameraParams params, boolean isMobileLive, String activityId,
                               String code, String msg) { }

    public void onStopPublish(boolean fromUser, String code, String msg) { }

    public void onPublishStopped() { }

    public void reportStatus(Context context, JSONObject globalStats, JSONObject streamStats, String code,
                             String msg) { }

    public void reportEvent(boolean success, String code, String msg) { }

    public void reportHeartbeat(Context context, int frame, int lossFrame, int frameInBuf, long videoBytesInBuf,
                                long audioBytesInBuf, long uploadBps, long uploadBytes, long lossBytes,
                                int brakeRate, int filterModel) { }

    public void report(Context context, int type, String url, String code, String response) { }
}
