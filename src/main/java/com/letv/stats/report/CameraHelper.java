/*
 * Turns push lifecycle callbacks into JSON reports and posts them to the address that
 * CloudApi.address() gives, along with the log file upload. Every report method funnels into send.
 * send stamps common fields (time, activity, push URL, device) onto the given name/value pairs and
 * queues the POST on one shared single-thread executor, so requests go out one at a time in the
 * order they were queued. onStartPublish should come first in a push, because it stores the URL
 * and activity ID that later reports and the log upload carry. sendLogFile runs on the same
 * executor and answers its callback on the main thread.
 */
package com.letv.stats.report;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.letv.api.http.CloudApi;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the push's reports (start, stop, status, events, heartbeats, camera errors) as small JSON
 * objects to the cloud API's report endpoint, and uploads the log file, one at a time off the
 * caller's thread. Without cloud.api.url, nothing is sent (CloudApi logs it).
 */
public final class CameraHelper {
    private static final CameraHelper instance = new CameraHelper();
    /**
     * One daemon thread serves both reports and log uploads, so a slow upload delays the reports
     * queued behind it, and the thread does not keep the process alive.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "cloud_report");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because the setter and onStopPublish may run on different threads.
     */
    private static volatile boolean autoUpdateLogFile = false;

    /**
     * Both stay null until onStartPublish. JSONObject.put removes a key whose value is null, so
     * earlier reports simply omit them.
     */
    private String activityId;
    private String url;

    public static CameraHelper getInstance() { return instance; }

    public static void notifyCameraError() {
        instance.send("cameraError");
    }

    /**
     * When on, a push that stops with an error code uploads the log file.
     */
    public static void setAutoUpdateLogFile(boolean autoUpdate) {
        autoUpdateLogFile = autoUpdate;
    }

    /**
     * Uploads LeLog's current file; the callback, if any, hears on the main thread onSucess(path)
     * or onFailed(HTTP code, or -1 when nothing was sent, and the reason). Returns the file's path.
     */
    public static String sendLogFile(final LetvRecorderCallback callback) {
        // Path and address are read on the caller's thread, so the upload uses the file and
        // setting current at the call, not those current when the task runs.
        final String path = LeLog.getPath();
        final String address = CloudApi.address();
        sender.execute(() -> {
            // Stays -1 unless a request actually returned, so the callback gets -1 for an unset
            // address, a missing file or an IOException.
            int code = -1;
            String msg;
            try {
                if (address == null) {
                    msg = CloudApi.URL_PROPERTY + " is not set";
                } else if (path == null) {
                    msg = "no log file";
                } else {
                    // The file name and activity go in the query string. String.valueOf turns an
                    // unset activity into the text "null" instead of failing.
                    CloudApi result = CloudApi.call(address + "/log?name="
                            + URLEncoder.encode(new File(path).getName(), "UTF-8") + "&activityId="
                            + URLEncoder.encode(String.valueOf(instance.activityId), "UTF-8"),
                            "text/html", Files.readAllBytes(new File(path).toPath()));
                    code = result.code;
                    msg = result.body;
                }
            } catch (IOException e) {
                msg = e.toString();
            }
            LeLog.d("上传日志文件:" + path + ",结果:" + code + "," + msg);
            if (callback == null)
                return;
            final int answerCode = code;
            final String answer = msg;
            // Only 200 counts as success. Any other code, including -1, goes to onFailed with the
            // message.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (answerCode == 200)
                    callback.onSucess(path);
                else
                    callback.onFailed(answerCode, answer);
            });
        });
        // Returned at once, before the upload finishes, and null when LeLog has no file.
        return path;
    }

    public void onStartPublish(String url, CameraParams params, boolean isMobileLive, String activityId,
                               String code, String msg) {
        this.url = url;
        this.activityId = activityId;
        // The video field reads width x height @ bitrate: 1280, 720 and 800000 give
        // "1280x720@800000". With no params it is null and dropped from the report.
        send("start", "mobileLive", isMobileLive, "code", code, "msg", msg, "video", params == null ? null
                : params.getWidth() + "x" + params.getHeight() + "@" + params.getVideoBitrate());
    }

    public void onStopPublish(boolean fromUser, String code, String msg) {
        send("stop", "fromUser", fromUser, "code", code, "msg", msg);
        // A null or empty code counts as a clean stop and uploads nothing. Any other code, with
        // the flag on, queues an upload behind the stop report.
        if (autoUpdateLogFile && !TextUtils.isEmpty(code))
            sendLogFile(null);
    }

    public void onPublishStopped() {
        send("stopped");
    }

    public void reportStatus(Context context, JSONObject globalStats, JSONObject streamStats, String code,
                             String msg) {
        send("status", "global", globalStats, "stream", streamStats, "code", code, "msg", msg);
    }

    public void reportEvent(boolean success, String code, String msg) {
        send("event", "success", success, "code", code, "msg", msg);
    }

    public void reportHeartbeat(Context context, int frame, int lossFrame, int frameInBuf, long videoBytesInBuf,
                                long audioBytesInBuf, long uploadBps, long uploadBytes, long lossBytes,
                                int brakeRate, int filterModel) {
        send("heartbeat", "frame", frame, "lossFrame", lossFrame, "frameInBuf", frameInBuf,
                "vByteInBuf", videoBytesInBuf, "aByteInBuf", audioBytesInBuf, "uploadbps", uploadBps,
                "uploadBytes", uploadBytes, "lossBytes", lossBytes, "brakeRate", brakeRate,
                "filterModel", filterModel);
    }

    /**
     * A failed cloud API request: its kind, its URL, the HTTP code and the answer.
     */
    public void report(Context context, int type, String url, String code, String response) {
        send("request", "kind", type, "requestUrl", url, "code", code, "msg", response);
    }

    /**
     * Builds the report (type, time, activity, push URL, device, then the given name/value pairs)
     * and posts it off the caller's thread.
     */
    private void send(String type, Object... pairs) {
        final String address = CloudApi.address();
        // Checked before anything is built, so with no address the report is dropped without
        // touching the executor.
        if (address == null)
            return;
        final JSONObject report = new JSONObject();
        try {
            report.put("type", type).put("time", System.currentTimeMillis()).put("activityId", activityId)
                    .put("url", url).put("model", SystemUtils.getPhoneType())
                    .put("os", SystemUtils.getSystemSDK()).put("sdk", SystemUtils.getSDKVersion())
                    .put("app", SystemUtils.getPackageName()).put("appVersion", SystemUtils.getAPPVersion());
            // Pairs must alternate a String key and its value. A key equal to a common field, such
            // as "url", overwrites that field.
            for (int i = 0; i < pairs.length; i += 2)
                report.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            LeLog.e("report " + type, e);
            return;
        }
        sender.execute(() -> {
            try {
                CloudApi result = CloudApi.call(address + "/report", "application/json",
                        report.toString().getBytes(StandardCharsets.UTF_8));
                // A refused or failed post is only logged and never retried.
                if (result.code != 200)
                    LeLog.w("CameraHelper", "report " + type + " refused: " + result.code + " " + result.body);
            } catch (IOException e) {
                LeLog.w("CameraHelper", "report " + type + " failed: " + e);
            }
        });
    }
}
