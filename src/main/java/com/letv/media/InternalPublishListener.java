/*
 * Default PublishListener for LivePublisher; it only logs the code and the message and drops args.
 * setPublishListener replaces it.
 */
package com.letv.media;

import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.LeLog;

final class InternalPublishListener implements PublishListener {
	
	final LivePublisher publisher;

	InternalPublishListener(LivePublisher livePublisher) {
		publisher = livePublisher;
	}

	@Override
	public final void onPublish(int code, String msg, Object... args) {
		LeLog.d("内置PublishListener，code:" + code + ",msg:" + msg);
	}
}
