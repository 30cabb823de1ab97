/*
 * A process-wide single instance that copies frames and events from producer threads into messages
 * for a private HandlerThread, where RawFrameHandler passes them to the callback. startThread must
 * be called before posting. Until then, and after stopThread, every post method returns without
 * copying. The message codes 0 to 3 used here must match the cases in RawFrameHandler.
 */
package com.le.utils.common;

import android.os.HandlerThread;

import java.lang.ref.WeakReference;

/**
 * 将视频帧数据及事件通过单独的线程转发给 {@link FrameCallback}。
 * 回调以弱引用持有；线程未启动时提交的数据会被忽略。
 */
public final class RawFrameNotifier {
	
	/**
	 * 本类只有一份实例
	 */
	private static RawFrameNotifier instance = new RawFrameNotifier();

	/**
	 * Read by RawFrameHandler for each message; it is held weakly, so the notifier does not keep
	 * the callback alive.
	 */
	WeakReference<FrameCallback> callbackRef = null;
	
	private HandlerThread thread = null;
	
	private RawFrameHandler handler = null;
	
	private RawFrameNotifier(){}
	
	/**
	 * 本类只有一份实例，此方法用于获取本类实例。
	 * @return 本类的对象
	 */
	public static RawFrameNotifier getInstance() {
		return instance;
	}

	/**
	 * 注册视频帧数据的回调，回调在单独的线程中执行
	 * @param callback 监听视频帧数据的回调方法
	 */
	public final void setCallback(FrameCallback callback) {
		this.callbackRef = new WeakReference<FrameCallback>(callback);
	}
	
	public final void startThread(){
		// Repeated calls while the thread is running are ignored, so only one thread and handler
		// exist at a time.
		if(this.thread == null){
			this.thread = new HandlerThread("RawFrameNotificationHelper");
			this.thread.start();
			this.handler = new RawFrameHandler(this, this.thread.getLooper());
		}
	}
	public final void stopThread(){
		if(this.thread != null){
			this.thread.quit();
			this.thread = null;
		}
		this.handler = null;
	}
	
	public final void postFrame(byte[] pixels, int size) {
		if(this.handler != null){
			// Untimed frames carry -1 as their timestamp.
			this.handler.sendMessage(this.handler.obtainMessage(0, new FrameData(this, pixels, size, -1)));
		}
	}
	
	public final void postTimedFrame(byte[] pixels, int size, long timestamp) {
		if(this.handler != null){
			this.handler.sendMessage(this.handler.obtainMessage(1, new FrameData(this, pixels, size, timestamp)));
		}
	}

	public final void postEvent(int what, int error) {
		if(this.handler != null){
			this.handler.sendMessage(this.handler.obtainMessage(2, what, error));
		}
	}

	public final void postEncodedFrame(byte[] pixels, int size, long timestamp) {
		if(this.handler != null){
			this.handler.sendMessage(this.handler.obtainMessage(3, new FrameData(this, pixels, size, timestamp)));
		}
	}
	
}
