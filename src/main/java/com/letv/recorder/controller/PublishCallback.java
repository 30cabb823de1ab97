/*
 * Turns the result of a live-info request into recorder callbacks. On failure it first notifies
 * the publisher's listener with event 1007, then reports the header result and response, then
 * fails the recorder callback. On success it stores the returned info on the publisher and in the
 * shared LiveInfoManager. Only a passing validate hands the live list on; otherwise the callback
 * fails with code -2.
 */
package com.letv.recorder.controller;

import android.os.Bundle;

import com.letv.api.http.RequestCallback;
import com.letv.api.http.live.LiveInfoManager;
import com.letv.stats.report.CameraHelper;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.LetvRecorderCallback;

/**
 * [Broadcaster发布会话回调处理器]<br/>
 */
final class PublishCallback implements RequestCallback {
	/**
	 * The Publisher.
	 */
	final LetvPublisher publisher;
	/**
	 * The LetvRecorderCallback.
	 */
	final LetvRecorderCallback callback;

	/**
	 * [默认构造]<br/>
	 *
	 * @param publisher
	 *            The LetvPublisher.
	 * @param callback
	 *            The LetvRecorderCallback.
	 */
	PublishCallback(LetvPublisher publisher, LetvRecorderCallback callback) {
		this.publisher = publisher;
		this.callback = callback;
	}

	@Override
	public final void onFailure(int headerResult, String response) {
		if (null != publisher.publishListener) {
			publisher.publishListener.onPublish(1007, response, String.valueOf(headerResult));
		}
		CameraHelper.getInstance().report(
				this.publisher.context,
				0,
				null,
				String.valueOf(headerResult), response);
		callback.onFailed(headerResult,  response);
	}

	@Override
	public final void onSuccess(Object info) {
		// The cast throws ClassCastException if the request yields anything but a RecorderInfo. A
		// null passes the cast, skips validate, and leaves the bundle empty, so the -2 failure
		// carries a null message.
		publisher.recorderInfo = (RecorderInfo) info;
		LiveInfoManager.getInstance().setRecorderInfo(publisher.recorderInfo, this.publisher);

		final Bundle meta = new Bundle();
		if (null != publisher.recorderInfo && LiveInfoManager.getInstance().validate(meta)) {
			callback.onSucess(publisher.recorderInfo.livesInfos);
		} else {
			final String response = meta.getString("errormessage");
			callback.onFailed(-2, response);
		}
	}
}
