/*
 * register keeps the context and publisher and subscribes to connectivity broadcasts. unregister
 * removes the subscription once, and onReceive reports only while a push is running and no network
 * is left.
 */
package com.letv.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.letv.recorder.ui.logic.RecorderErrorCodec;
import com.letv.recorder.ui.logic.RecorderErrorMessage;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.NetworkUtils;

/**
 * Listens for network changes while registered; a network lost during a push is reported to the
 * LivePublisher as an error.
 */
final class BroadcastReceiverManager extends BroadcastReceiver {
    private Context context;
    private LivePublisher publisher;

    final void register(Context context, LivePublisher publisher) {
        this.context = context;
        this.publisher = publisher;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    final void unregister() {
        if (context != null) {
            // Clearing context makes a second unregister do nothing, since unregistering a
            // receiver twice throws.
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch from one network to another during a push reports nothing, because a network is
        // still available.
        if (publisher != null && publisher.isBusy() && !NetworkUtils.isNetAvailable(context)) {
            LeLog.w("network lost while pushing");
            publisher.onError(RecorderErrorCodec.NETWORK_DISCONNECTION, RecorderErrorMessage.NETWORK_DISCONNECTION);
        }
    }
}
