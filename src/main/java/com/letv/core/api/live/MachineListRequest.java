/*
 * Runs the network work on a new thread named machine_list and hands its outcome to answer, which
 * posts it to the main looper. A missing address, a non-200 code, an I/O error or a malformed body
 * each end in onFailure; only a parsed 200 answer reaches onSuccess. cancel sets a flag that
 * answer checks when the posted runnable runs. The flag is never cleared, so a cancelled instance
 * also stays silent for later requests.
 */
package com.letv.core.api.live;

import android.os.Handler;
import android.os.Looper;

import com.letv.api.http.CloudApi;
import com.letv.api.http.RequestCallback;
import com.letv.recorder.bean.LivesInfo;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.util.LeLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Asks the cloud API for an activity's push positions on a background thread and answers on the
 * main thread. The request carries a timestamp and the MD5 of its sorted parameters followed by
 * the secret key; the key itself is never sent.
 */
public final class MachineListRequest {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    public void request(final String userId, final String secretKey, final String activityId,
                        final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = CloudApi.address();
                if (address == null) {
                    // Code -1 marks that no HTTP answer came.
                    answer(callback, -1, CloudApi.URL_PROPERTY + " is not set", null);
                    return;
                }
                try {
                    CloudApi result = CloudApi.call(address + "/live/machines?"
                            + signedQuery(userId, secretKey, activityId), null, null);
                    // Any code but 200, other 2xx codes included, fails with that code and the
                    // body.
                    if (result.code != 200)
                        answer(callback, result.code, result.body, null);
                    else
                        answer(callback, 0, null, parse(result.body));
                } catch (IOException | JSONException e) {
                    // JSONException also covers a 200 body that is not JSON or lacks liveStatus,
                    // lives, status or pushUrl.
                    LeLog.e("获取机位失败", e);
                    answer(callback, -1, e.toString(), null);
                }
            }
        }, "machine_list").start();
    }

    /**
     * After this, a running request answers nothing.
     */
    public void cancel() {
        cancelled = true;
    }

    private static String signedQuery(String userId, String secretKey, String activityId)
            throws UnsupportedEncodingException {
        // TreeMap sorts the keys, so both strings list activityId, timestamp, userId in that
        // order, and the sign depends on that order.
        Map<String, String> params = new TreeMap<>();
        params.put("activityId", activityId);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("userId", userId);
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // The signed text uses the raw values and the query the URL-encoded ones: activityId
            // "a b" is signed as activityId=a b but sent as activityId=a+b.
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            query.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        // The key is appended with no separator, e.g. md5("activityId=7&timestamp=T&userId=u" +
        // key); the query's trailing & already separates sign.
        return query.append("sign=").append(CloudApi.md5(plain + secretKey)).toString();
    }

    private static RecorderInfo parse(String body) throws JSONException {
        JSONObject object = new JSONObject(body);
        RecorderInfo info = new RecorderInfo();
        info.liveStatus = object.getInt("liveStatus");
        JSONArray lives = object.getJSONArray("lives");
        for (int i = 0; i < lives.length(); i++) {
            LivesInfo live = new LivesInfo();
            live.status = lives.getJSONObject(i).getInt("status");
            live.pushUrl = lives.getJSONObject(i).getString("pushUrl");
            info.livesInfos.add(live);
        }
        return info;
    }

    private void answer(final RequestCallback callback, final int code, final String response,
                        final RecorderInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread when the runnable runs, so a cancel made after the
                // post still drops the answer.
                if (cancelled)
                    return;
                if (info != null)
                    callback.onSuccess(info);
                else
                    callback.onFailure(code, response);
            }
        });
    }
}
