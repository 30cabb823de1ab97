/*
 * Filters publish events before passing each one to the publisher's listener. Event 102, and event
 * 113 when the mode disallows it, stop streaming first; every event is then forwarded.
 */
package com.letv.recorder.controller;

import com.letv.recorder.util.LeLog;

/**
 * [Broadcaster发布事件处理器]<br/>
 */
final class PublishEventHandler implements PublishListener2 {
	/**
	 * The Publisher.
	 */
	final Publisher publisher;

	/**
	 * [默认构造]<br/>
	 * @param publisher The Publisher.
	 */
	PublishEventHandler(Publisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public final void onPublish(int state, String meta, Object... objects) {
		// Only the first extra becomes the error code. When a code is set, the listener receives
		// it as the sole extra instead of the original array.
		String errorCode=(objects!=null&&objects.length>0)?String.valueOf(objects[0]):null;
		String error=meta;
		if (102 == state) {// 推流出错
			LeLog.e("推流出现错误,错误码:"+ state + ";错误原因:" + meta, null);
			publisher.stopStreaming(false,errorCode,error);
		} else if (113 == state&&!publisher.getRecorderContext().isPublisher(publisher.getVideoDevices().isRecording(),false)) {// 无音频流且当前模式不允许推流
			// For 113 while video records, the listener gets 113, the no-audio message and "113".
			// With neither device open, it gets code SDK_E143 instead.
			if(publisher.getVideoDevices().isRecording()){
				LeLog.e("当前无音频流,且模式不允许。所以不允许推流", null);
				errorCode=String.valueOf(113);
				error="无音频流时不允许推流";
			}else{
				LeLog.e("音频和视频都没有正常打开，停止推流", null);
				errorCode="SDK_E143";
				error="摄像头和麦克风请至少打开一个";
			}
			publisher.stopStreaming(false,errorCode,error);
		}
		if (null != publisher.publishListener) {
			publisher.publishListener.onPublish(state, error, errorCode!=null?errorCode:objects);
		}
	}
}
