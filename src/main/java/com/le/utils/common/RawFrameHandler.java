/*
 * Delivers queued frames and events to the notifier's callback on the notifier's thread. The what
 * code picks the method: 0 is a plain frame, 1 a timed frame, 2 an event with what and error in
 * arg1 and arg2, and 3 an encoded frame. The callback is looked up again for each message, so a
 * newly set or collected callback affects only later messages, and if it is gone the message is
 * dropped.
 */
package com.le.utils.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class RawFrameHandler extends Handler {

	final RawFrameNotifier notifier;
	
	RawFrameHandler(RawFrameNotifier notifier, Looper looper) {
		super(looper);
		this.notifier = notifier;
	}

	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0: {
			FrameData frame = (FrameData) msg.obj;
			FrameCallback callback;
			if (this.notifier.callbackRef != null && (callback = this.notifier.callbackRef.get()) != null){
				callback.onFrame(frame.data, frame.length);
			}
			break;
		}
		case 1: {
			FrameData frame = (FrameData) msg.obj;
			FrameCallback callback;
			if (this.notifier.callbackRef != null && (callback = this.notifier.callbackRef.get()) != null){
				callback.onTimedFrame(frame.data, frame.length, frame.timestamp);
			}
			break;
		}
		case 2: {
			int what = msg.arg1, error = msg.arg2;
			FrameCallback callback;
			if (this.notifier.callbackRef != null && (callback = this.notifier.callbackRef.get()) != null){
				callback.onEvent(what, error);
			}
			break;
		}
		case 3: {
			FrameData frame = (FrameData) msg.obj;
			FrameCallback callback;
			if (this.notifier.callbackRef != null && (callback = this.notifier.callbackRef.get()) != null){
				callback.onEncodedFrame(frame.data, frame.length, frame.timestamp);
			}
			break;
		}
		}
		
	}

}
