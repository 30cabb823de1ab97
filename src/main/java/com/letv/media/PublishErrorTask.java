/*
 * Runs one second after LivePublisher.onError to announce the stop. If the network is unavailable,
 * the stored code and message are replaced with SDK_E140 and a fixed message. The code and message
 * then go to CameraHelper and to publishListener with code 102. The publisher is read through a
 * weak reference, so the task does nothing once the publisher has been collected.
 */
package com.letv.media;

import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.NetworkUtils;
import com.letv.stats.report.CameraHelper;

import java.lang.ref.WeakReference;

final class PublishErrorTask implements Runnable
{

    public PublishErrorTask(LivePublisher owner, LivePublisher target)
    {
        publisher = owner;
        publisherRef = new WeakReference<LivePublisher>(target);
    }

    @Override
    public final void run()
    {
        LivePublisher livePublisher = publisherRef.get();
        LeLog.e("RTMP Error.发送通知", null);
        if(livePublisher != null)
        {
            if(!NetworkUtils.isNetAvailable(livePublisher.context))
            {
                livePublisher.errorCode = "SDK_E140";
                livePublisher.errorMessage = "\u672C\u5730\u7F51\u7EDC\u5F02\u5E38";
            }
            LeLog.d("通知停止推流并且发送停止心跳");
            CameraHelper.getInstance().onStopPublish(false, livePublisher.errorCode, livePublisher.errorMessage);
            livePublisher.publishListener.onPublish(102, livePublisher.errorMessage, livePublisher.errorCode);
        }
    }

    final LivePublisher publisher;
    private WeakReference<LivePublisher> publisherRef;
}
