/*
 * Publisher variant that looks up a list of push endpoints for an activity before streaming. init
 * stores the activity ID, user ID and key in static fields. handleMachine validates them, reports
 * the attempt through CameraHelper and starts a MachineListRequest whose results go to
 * PublishCallback. selectMachine then sets the push URL from the chosen entry in recorderInfo, and
 * the stop and release paths cancel any pending request and drop the endpoint list.
 */
package com.letv.recorder.controller;

import android.text.TextUtils;

import com.letv.core.api.live.MachineListRequest;
import com.letv.stats.report.CameraHelper;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.bean.LivesInfo;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.util.LeLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class LetvPublisher extends Publisher
{
    /**
     * Pending list request, kept so that stop and release can cancel it.
     */
    private MachineListRequest machineListRequest;

    /**
     * Endpoint list for the current activity; it is package-visible and read by selectMachine.
     */
    RecorderInfo recorderInfo;
    private static String activityId;
    private static String userId;
    private static String secretKey;

    public static LetvPublisher getInstance()
    {
        // This class shares the static instance with Publisher, so an existing base Publisher is
        // discarded and replaced. Creating the object here also sets isMobileLive to false, which
        // initPublisher logs and publish passes to the streamer.
        if (instance != null && !(instance instanceof LetvPublisher))
        {
            LeLog.w("程序错误....，这里不合理的逻辑需要优化它");
            instance = null;
        }
        if (instance == null)
        {
            synchronized (LetvPublisher.class)
            {
                if (instance == null)
                {
                    instance = new LetvPublisher();
                    isMobileLive = false;
                }
            }
        }
        return (LetvPublisher) instance;
    }

    public static void init(String activityId, String uid, String key)
    {
        userId = uid;
        secretKey = key;
        LetvPublisher.activityId = activityId;
    }

    public void handleMachine(final LetvRecorderCallback<ArrayList<LivesInfo>> callback)
    {
        LeLog.d("handleMachine,活动ID:" + LetvPublisher.activityId);
        LeLog.d("handleMachine,用户ID:" + LetvPublisher.userId);
        // Only whether the key is empty shows in the log; its value is masked.
        LeLog.d("handleMachine,secretKey:" + (TextUtils.isEmpty(secretKey) ? "" : "******"));
        LeLog.d("handleMachine,时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        // Accepts a non-empty, all-digit user ID and an activity ID of exactly 16 characters that
        // starts with A. For example, user 12345 with a 16-character ID beginning with A passes,
        // while 12a45 or a 15-character ID fails.
        if (TextUtils.isEmpty(userId) ? false : Pattern.compile("[0-9]*").matcher(userId).matches()
                && (TextUtils.isEmpty(activityId) ? false : activityId.startsWith("A") && activityId.length() == 16))
        {
            CameraHelper cameraHelper = CameraHelper.getInstance();
            CameraParams cameraParam = getCameraParams();

            getRecorderContext().isUseLanscape();
            cameraHelper.onStartPublish("", cameraParam, false, LetvPublisher.activityId, null, null);

            this.machineListRequest = new MachineListRequest();
            this.machineListRequest.request(LetvPublisher.userId, secretKey, LetvPublisher.activityId, new PublishCallback(this, callback));
            return;
        }
        else
        {
            // On invalid parameters no request is made. The publish listener gets code 102 with
            // this error code, and the same code and message are reported through CameraHelper.
            String errorCode = "SDK_E135";
            String errorMsg = "直播参数有误";
            if (publishListener != null)
                publishListener.onPublish(102, errorMsg, errorCode);
            CameraHelper cameraHelper = CameraHelper.getInstance();
            CameraParams cameraParam = getCameraParams();
            getRecorderContext().isUseLanscape();
            cameraHelper.onStartPublish("", cameraParam, false, LetvPublisher.activityId, errorCode, errorMsg);
        }
    }

    /**
     * Requires recorderInfo to be set and position to be a valid index into livesInfos. Only an
     * entry with status 0 has its push URL applied, and the log shows the position counted from 1.
     */
    public boolean selectMachine(int position)
    {
        boolean ret = false;
        LivesInfo lvsInfo = recorderInfo.livesInfos.get(position);
        if (lvsInfo.status == 0)
        {
            setUrl(lvsInfo.pushUrl);
            ret = true;
        }
        LeLog.d("选择机位，当前选择机位：" + (position + 1) + ";选择机位" + (ret ? "成功" : "失败"));
        return ret;
    }

    public void stopPublish(String errorCode, String errorMsg)
    {
        // Stops without notifying the listener and passes the error code and message to the
        // streamer, then cancels any pending request.
        super.stopStreaming(false, errorCode, errorMsg);
        if (machineListRequest != null)
        {
            machineListRequest.cancel();
            machineListRequest = null;
        }
        if (recorderInfo != null)
        {
            recorderInfo = null;
        }
    }

    @Override
    public void stopPublish()
    {
        super.stopPublish();
        if (machineListRequest != null)
        {
            machineListRequest.cancel();
            machineListRequest = null;
        }
        if (recorderInfo != null)
        {
            recorderInfo = null;
        }
    }

    @Override
    public void release()
    {
        // On top of the base release, clears the static credentials, so init must be called again.
        // It also clears instance, so the next getInstance creates a fresh object.
        super.release();
        if (machineListRequest != null)
        {
            machineListRequest.cancel();
            machineListRequest = null;
        }
        if (recorderInfo != null)
        {
            recorderInfo = null;
        }
        activityId = null;
        userId = null;
        secretKey = null;
        instance = null;
    }
}
