/*
 * Runs an RTMP publishing session over an RtmpPublisher and a RecordState machine, reporting
 * progress through publishListener. init must run first, because it creates the publisher, the
 * state machine and the receiver manager. startPublish configures the publisher, connects and
 * starts a 30 s timeout. The RTMP callbacks then move the state forward: onConnectResult starts
 * pushing, onRtmpStarted marks stopping, onFirstFramePushed marks recording and onPublishStopped
 * resets. A stop requested before the link is up is held as a flag and carried out by
 * handleEarlyStop in the next connect or started callback. onError tears the link down and posts
 * PublishErrorTask one second later.
 */
package com.letv.media;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.le.capture.RecorderControl;
import com.le.share.streaming.PtsProvider;
import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.utils.common.LeLogUtils;
import com.le.utils.gles.EglObject;
import com.letv.media.callback.ConnectTimeoutTask;
import com.letv.media.callback.MediaLogListener;
import com.letv.media.callback.RawFrameForwarder;
import com.letv.media.callback.RtmpStateListener;
import com.letv.media.device.RecordState;
import com.letv.recorder.bean.AudioParams;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.IRawFrameSourceListener;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.controller.RecorderContext;
import com.letv.recorder.util.LeLog;
import com.letv.stats.report.CameraHelper;

/**
 * 
 * 推流类，能够实现如下功能：
 * 
 * <h1>推流初始化, 开始推流、停止推流等。</h1>
 * 
 */
public final class LivePublisher {
	 static {
		 // Loads the native libraries and initialises the EGL helpers once, when the class is
		 // first loaded and before any instance exists.
		 System.loadLibrary("filter");
		 System.loadLibrary("rtmp");
		 EglObject.eglUtilInit();
	}
	
	
	/**
	 * Rtmp推流状态机
	 */
	private RecordState publishState; 
	
	String errorMessage;
	
	/**
	 * Passed to every CameraHelper stop report.
	 */
	private boolean stopFromUser = false;
	
	/**
	 * 接受广播的manager
	 */
	private BroadcastReceiverManager receiver;
	
	/**
	 * 真正用于推流的对象
	 */
	private RtmpPublisher publisher;
	
	/**
	 * 发送数据超时定时器，开始推流后30秒触发
	 */
	private final ConnectTimeoutTask timeoutTask = new ConnectTimeoutTask(this);
	
	/**
	 * Main-looper handler that runs the timeout task and the error task; release clears both.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * 错误状态处理任务
	 */
	private final PublishErrorTask errorTask = new PublishErrorTask(this, this);
	
	/**
	 * 日志回调，记录错误码和错误信息
	 */
	private MediaLogListener logCallback;
	
	/**
	 * 错误状态码
	 */
	String errorCode;
	
	/**
	 * 视频相关参数
	 */
	private CameraParams cameraParams;
	
	/**
	 * 音频相关参数
	 */
	private AudioParams audioParams;
	
	/**
	 * Rtmp推流Url
	 */
	private String rtmpUrl = "";
	
	/**
	 * 第三方用户传入的监听器。
	 */
	private IRawFrameSourceListener frameSourceListener;
	
	/**
	 * 第三方用户传入的监听器
	 */
	public PublishListener publishListener = new InternalPublishListener(this);
	
	private RecorderContext recorderContext = new RecorderContext();
	
	Context context;
	
	/**
	 * The stop request is recorded before anything else, so a connect or start callback that
	 * arrives later still sees it through handleEarlyStop. Data sending is stopped here only in
	 * the stopping-or-beyond state. Otherwise teardown waits for that callback. fromUser is kept
	 * in stopFromUser for the stop report.
	 */
	public final void stopPublish(boolean fromUser, String errorCode, String errorDetail){
		publishState.setStopRequested(true);
		stopFromUser = fromUser;
		this.errorCode = errorCode;
		this.errorMessage = errorDetail;
		if(publishState.isStoppingOrBeyond()) {
			LeLog.d("停止发送数据");
			CameraHelper.getInstance().onStopPublish(stopFromUser, this.errorCode, this.errorMessage);
			publishState.markError();
			publisher.stop();
		}
	} 
	
	public final void registerReceiver() {
		// 注册手机状态接受器
		receiver.register(context, this);
	}
	
	public final void unregisterReceiver(){
		// 取消手机状态接收器
		receiver.unregister();
	}
	
	/**
	 * Cancels any pending timeout and error tasks and detaches the global log and frame callbacks
	 * before the publisher is released.
	 */
	public final void release(){
		handler.removeCallbacksAndMessages(null);
		// 日志监听 置空
		LeLogUtils.setLogCallback(null);
		// 帧回调 置空
		RtmpPublisher.setFrameCallback(null);
		publisher.setPtsProvider(null);
		publisher.release();
	}
	
	/**
	 * <p>
	 * 开始推流
	 * </p>
	 */
	public final int startPublish(RecorderControl control, boolean init) {
		// Clears a stop request left over from the previous session after the busy check, so a
		// stop pending on a busy session stays. The method returns 0 both when it is busy and when
		// it starts.
		if (isBusy()) {
			LeLog.w("上次推流还没有停止");
			return 0;
		}
		publishState.setStopRequested(false);
		publishState.markStarted();

		// CameraHelper is told about the start only when init is true.
		if (init) {
			recorderContext.isUseLanscape();
			CameraHelper.getInstance().onStartPublish(rtmpUrl,cameraParams,init,"",null,null);
		}
		LeLog.d("配置推流参数,是否开启音量调节:" + audioParams.isEnableVolumeGain());
		RtmpPublisher.setVolumeGainEnabled(audioParams.isEnableVolumeGain());
		LeLog.d("开启每一帧时间统计方案");
		RtmpPublisher.enableFrameTiming();
		// Reads cameraParams and audioParams, so setCameraParams and setAudioParams must come
		// before startPublish.
		publisher.configure(context,control,cameraParams.getVideoBitrate());
		// The timer starts before connect, so the 30 s window also covers a connect that never
		// answers.
		startTimeoutTimer();
		LeLog.d("开始连接RTMP——Connect");
		publisher.connect(rtmpUrl);			
		return 0;
	}
	
	
	
	/**
	 * <p>
	 * 用于上报状态码等状态。
	 * </p>
	 */
	private void reportStatus(String code , String msg) {
		// Sends the code and message together with the global statistics and the per-stream
		// statistics.
		CameraHelper.getInstance().reportStatus(context, RtmpPublisher.getGlobalStats(), publisher.getStreamStats(), code, msg); 
	}
	
	/**
	 * <p>
	 * 设置监听器，用于提示直播连接异常等信息。
	 * </p>
	 */
	public final void setPublishListener(PublishListener listener){
		publishListener = listener;
	}
	
	
	/**
	 * <p>
	 * 设置帧数据回调接口
	 * </p>
	 * @param listener 回调接口
	 */
	public final void setFrameSourceListener(IRawFrameSourceListener listener){
		this.frameSourceListener = listener;
		// After init the forwarder is replaced, so the frames reach the new listener.
		if (publisher != null) {
			RtmpPublisher.setFrameCallback(new RawFrameForwarder(listener));
		}
	}
	
	/**
	 * <p>
	 * 初始化推流实例
	 * </p>
	 * @param activity 
	 * @param ptsProvider 视频PTS提供者
	 */
	public final void init(Activity activity, PtsProvider ptsProvider){
		LeLog.d("初始化RTMPPublisher");
		// 初始化日志监听器
		logCallback = new MediaLogListener(this,activity);
		LeLogUtils.setLogCallback(logCallback);
		this.context = activity;
		// 初始化RtmpPublisher
		publisher = new RtmpPublisher();
		// 视频推流状态机
		publishState = new RecordState();
		// 设置RTMP状态监听
		publisher.setStateListener(new RtmpStateListener(this)); 
		// 设置帧转发器
		RtmpPublisher.setFrameCallback(new RawFrameForwarder(frameSourceListener));
		// 设置推流监听器
		publisher.setPtsProvider(ptsProvider);
		// 初始化RtmpPublisher
		publisher.init();
		// 创建手机状态接收器
		receiver = new BroadcastReceiverManager();
	}
	
	/**
	 * <p>
	 * 设置推流url
	 * </p>
	 */
	public final void setRtmpUrl(String rtmpUrl){
		this.rtmpUrl = rtmpUrl;
	}
	
	public final String getRtmpUrl(){
		return rtmpUrl;
	}
	
	/**
	 * <p>
	 * 设置Camera参数
	 * </p>
	 */
	public final void setCameraParams(CameraParams camera){
		this.cameraParams = camera;
	}
	
	public final CameraParams getCameraParams() {
		return cameraParams;
	}
	
	/**
	 * <p>
	 * 设置音频参数
	 * </p>
	 */
	public final void setAudioParams(AudioParams audioParams){
		this.audioParams = audioParams;
	}
	
	/**
	 * <p>
	 * 获取音频参数
	 * </p>
	 */
	public final AudioParams getAudioParams(){
		return this.audioParams;
	}
	
	/**
	 * <p>
	 * 设置音量
	 * </p>
	 * 
	 * @param gain 音量调节系数
	 */
	public final void setVolumeGain(float gain){
		// Needs setAudioParams and init to have run. The gain is stored in audioParams first, and
		// the publisher gets the value read back from there.
		audioParams.setVolumeGain(gain);
		LeLog.d("音量调节为:" + gain);
		publisher.setVolumeGain(audioParams.getVolumeGain());
	}
	
	public final int getStatusCode(){
		return RtmpPublisher.getStatusCode();
	}
	
	/**
	 * @return 推流状态机是否处于活动状态
	 */
	public final synchronized boolean isBusy() {
		return publishState.isActive();
	}

	/**
	 * @return the publishState
	 */
	public final synchronized RecordState getStateMachine() {
		return publishState;
	}

	/**
	 * @return the recorderContext
	 */
	public final RecorderContext getRecorderContext() {
		return recorderContext;
	}

	/**
	 * On success, a pending stop is carried out first. Otherwise code 101 is sent and the state
	 * moves to paused before pushing begins. On failure, the code and detail come from the log
	 * listener (null when there is none), the state is aborted, the status is reported, code 100
	 * is sent and the timeout is cancelled.
	 */
	public final void onConnectResult(boolean value){
		if(value){
			if(handleEarlyStop()) {
				LeLog.d("在收到Connected之前已经主动调用stopPublisher方法");
				return;
			}
			LeLog.d("RTMP链接成功,开始推送数据");
			// 更新RTMP连接状态
			publishListener.onPublish(101, "RMTP链接建立成功");
			try {
				publishState.markPaused();
				// 开始推送数据
				publisher.startPush();
			} catch (Exception e) {
				LeLog.e("这里不会出现异常",e);
			}
		} else{
			LeLog.w("RTMP链接失败,请重新链接");
			String errorCode = logCallback != null ? logCallback.getErrorCode() : null;
			String errorDetail = logCallback != null ? logCallback.getErrorDetail() : null;
			publishState.markAborted();
			reportStatus(errorCode, errorDetail);
			// 链接失败
			publishListener.onPublish(100, errorDetail,errorCode);
			cancelTimeoutTimer();
		}
	}
	
	public final void onRtmpStarted() {
		// markStopping comes before the early-stop check, so handleEarlyStop sees the
		// stopping-or-beyond state and calls stop rather than disconnect.
		publishState.markStopping();
		if(handleEarlyStop()) {
			LeLog.d("在收到Started之前已经主动调用stopPublisher方法");
			return;
		}
		LeLog.d("onRtmpStarted,成功,正在等待发送第一帧数据..");
	}
	
	/**
	 * <p>
	 * 主动断开连接
	 * </p>
	 */
	public final void disconnect(){
		// An aborted state is kept rather than overwritten with failed.
		if(!publishState.isAborted()){
			publishState.markFailed();
		}
		publisher.disconnect();
	}
	
	/**
	 * Code 110 and the stop notice go out only when the session was not aborted. A failed connect
	 * and onError both mark aborted and report through their own paths. The state is reset in
	 * every case.
	 */
	public final void onPublishStopped() {
		cancelTimeoutTimer();
		if(!publishState.isAborted()){
			publishListener.onPublish(110, "推流已成功停止");
			CameraHelper.getInstance().onPublishStopped();
		}
		publishState.reset();
	}
	
	/**
	 * Only a call made while not yet recording acts, so code 104 and the status report with code 0
	 * are not repeated for later frames.
	 */
	public final void onFirstFramePushed() {
		if(!publishState.isRecording()){
			publishState.markRecording();
			cancelTimeoutTimer();
			LeLog.d("firstFramePushed,第一帧数据发送成功..");
			reportStatus("0", null);
			publishListener.onPublish(104, "第一帧数据发送成功");
		}
	}
	
	/**
	 * When a stop was requested, it sends the stop report, tears the session down and returns
	 * true. It calls stop for a session that is stopping or beyond, and disconnect with the state
	 * marked failed otherwise.
	 */
	private boolean handleEarlyStop() {
		if(publishState.isStopRequested()) {
			// 恢复stopRequest标志，保证handleEarlyStop只被调用一次
			publishState.setStopRequested(false);
			CameraHelper.getInstance().onStopPublish(stopFromUser,this.errorCode, this.errorMessage);
			if(publishState.isStoppingOrBeyond()) {
				publishState.markError();
				publisher.stop();
			} else {
				publishState.markFailed();
				publisher.disconnect();
			}
			LeLog.d("RTMP connected时，检测到已经调用stopPublish");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A null code falls back to RtmpPublisher's numeric error code as a string. Any pending error
	 * task is removed before the new one is posted, so three errors within one second give a
	 * single notification carrying the last code and message.
	 */
	public final void onError(String code, String message) {
		cancelTimeoutTimer();
		handler.removeCallbacks(errorTask);
		errorCode = code == null ? String.valueOf(RtmpPublisher.getErrorCode()) : code;
		errorMessage = message;
		// Both branches mark the state aborted; the state only decides between stop and
		// disconnect.
		if(publishState.isStoppingOrBeyond()) {
			publishState.markAborted();
			LeLog.w("推流出错:停止发送数据。错误码:" + errorCode);
			publisher.stop();
		} else {
			publishState.markAborted();
			LeLog.w("推流出错:断开连接。错误码:" + errorCode);
			publisher.disconnect();
		}
		// 一秒后通知推流出错
		handler.postDelayed(errorTask, 1000);
	}
	
	/**
	 * 超时处理
	 */
	private synchronized void startTimeoutTimer(){
		LeLog.d("开启超时计时器 handler");
		// 30 * 1000 gives a 30000 ms delay.
		handler.postDelayed(timeoutTask, 30 * 1000);
	}
	
	/**
	 * cancel定时器
	 */
	private synchronized void cancelTimeoutTimer() {
		LeLog.d("停止超时计时器 handler");
		handler.removeCallbacks(timeoutTask);
	}

}
