package com.letv.recorder.controller;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.letv.media.CameraController2;
import com.le.capture.RecorderControl;
import com.le.gl.view.CameraGLSurfaceView;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;
import com.letv.recorder.callback.ZoomListener;
import com.letv.recorder.util.LeLog;

import java.util.Observable;
import java.util.Observer;

/**
 * [视频录制控制器]<br/>
 */
public class VideoRecordDevice implements RecordDevice,Observer{
	/**
	 * 视频录制器
	 */
	private CameraController2 cameraController;
	/**
	 * GLES2 视频绘制渲染器
	 */
	private CameraGLSurfaceView glView;
	/**
	 * 推流器
	 */
	private Publisher					publisher;

	/**
	 * 设置推流事件监听器
	 *
	 * @param listener The PublishListener2.
	 */
	final void setPublishListener(PublishListener2 listener) {
		cameraController.setPublishListener(listener);
	}

	/**
	 * 构造
	 *
	 * @param context The Application Context.
	 */
	public VideoRecordDevice(Context context, Publisher publisher) {
		this.publisher=publisher;
		// The publisher must already be set; the camera controller is built from its camera params
		// and recorder context.
		cameraController = new CameraController2(context, this.publisher.getCameraParams(),this.publisher.getRecorderContext());
	}
	/**
	 * 设置预览视图创建监听器
	 * @param listener
	 */
	public void setSurfaceCreatedListener(ISurfaceCreatedListener listener) {
		LeLog.d("VideoRecordDevice,setFocusView:设置预览视图创建监听器");
		cameraController.setSurfaceCreatedListener(listener);
	}

	/**
	 * 获取预览视图创建监听器
	 *
	 * @return 预览视图创建监听器
	 */
	final ISurfaceCreatedListener getSurfaceCreatedListener() {
		return cameraController.getSurfaceCreatedListener();
	}

	/**
	 * 获取视频录制参数
	 *
	 * @return 相机录制参数
	 */
	final synchronized CameraParams getCameraParams() {
		CameraParams params;
		// Holding the CameraParams class lock makes this read wait for any other code that locks
		// on that class.
		synchronized (CameraParams.class) {
			params = cameraController.getCameraParams();
		}
		return params;
	}

	/**
	 * 设置焦点视图
	 *
	 * @param view A View that indicates the Focus.
	 */
	public void setFocusView(View view) {
		LeLog.d("VideoRecordDevice,setFocusView:设置对焦视图");
		cameraController.setFocusView(view);
	}
	
	/**
	 * Pinch zoom on the bound view reaches this listener; without one set, the steps are logged.
	 */
	private ZoomListener zoomListener = (state, zoom, maxZoom) -> LeLog.d("zoomOnTouch,state:" + state + ",zoom:" + zoom + ",max:" + maxZoom);

	public void setZoomListener(ZoomListener listener) {
		zoomListener = listener;
	}

	final ZoomListener getZoomListener() {
		return zoomListener;
	}

	public boolean setZoom(int zoom) {
		return cameraController.setZoom(zoom);
	}
	
	public int getZoom() {
		return cameraController.getZoom();
	}
	
	public int getMaxZoom() {
		return cameraController.getMaxZoom();
	}
	/**
	 * 绑定视频预览视图
	 *
	 * @param window The Surface for Adding.
	 */
	public void bindingGLView(CameraSurfaceView window) {
		LeLog.d("VideoRecordDevice,bindingGLView:绑定预览视图");
		// This is the only place glView is set. Until this runs, getVideoPts throws
		// NullPointerException and getRecordingListener returns null.
		glView = window.getGlSurfaceView();
		cameraController.setGLView(glView);
		cameraController.attachView(window);
		//关联预览视口提供的生命周期行为
		window.setRecordDevice(this);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// 生命周期方法行为定义
	//
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * 开启摄像头
	 */
	public boolean start() {
		LeLog.d("VideoRecordDevice,start:开启摄像头");
		return cameraController.startPreview();
	}

	/**
	 * 打开摄像头并恢复推流
	 */
	final void restartRecorder() {
		// The camera is reopened before streaming resumes, so frames are available when the
		// publisher continues.
		cameraController.openCamera();
		publisher.resumeStreaming();
	}
	
	/**
	 * 暂停推流
	 */
	final void endPublishing() {
		publisher.pauseStreaming();
	}
	
	
	/**
	 * 停止摄像头
	 */
	public void stop() {
		LeLog.d("VideoRecordDevice,stop:停止摄像头");
		cameraController.releaseCamera();
	}

	/**
	 * @return boolean true:is Recording. false: is not Recording.
	 */
	@Override
	public boolean isRecording() {
		return cameraController.isCameraOpen();
	}
	
	/**
	 * 重置摄像头，此处只输出日志
	 */
	public void reset() {
		LeLog.d("VideoRecordDevice,reset:重置摄像头");
	}

	public void setFlashFlag(boolean flag) {
		if(flag){
			LeLog.d("VideoRecordDevice,setFlashFlag:开启闪关灯");
		}else{
			LeLog.d("VideoRecordDevice,setFlashFlag:关闭闪关灯");
		}
		cameraController.scheduleFlash(flag);
	}

	public void setFilterModel(int model) {
		cameraController.applyFilterModel(model);
	}

	public void setBeautyfilterlevel(int level) {
		cameraController.setBeautyLevel(level);
	}
	public boolean enableFrontCameraMirror(boolean enable){
		return cameraController.enableFrontCameraMirror(enable);
	}
	
	public boolean switchCamera(int camera){
		return cameraController.switchCamera(camera);
	}

	/**
	 * 对ViewFinder的触摸事件进行重定向传递需求
	 *
	 * @param event
	 *            A MotionEvent that occurred.
	 * @return true: intercepted; false: not.
	 */
	 final boolean handleTouchEvent(MotionEvent event) {
		return cameraController.handleTouch(event);
	}
	 
	 @Override
	public void release() {
		 LeLog.d("VideoRecordDevice,release:释放摄像头资源");
		 // After this, cameraController is null, so any later call on this device throws
		 // NullPointerException. Release must be the last call.
		 cameraController.stopCamera();
		 cameraController = null;
	}
	 /**
	 * Pts时间戳
	 * @return
	 */
	@Override
	public long getVideoPts(){
		// This requires bindingGLView to have run first.
		return glView.getPts();
	}

	@Override
	public RecorderControl getRecordingListener() {
		return glView;
	}

	/**
	 * This method is called whenever the observed object is changed. An
	 * application calls an <code>Observable</code> object's
	 * <code>notifyObservers</code> method to have all the object's
	 * observers notified of the change.
	 *
	 * @param observable
	 *            the observable object.
	 * @param data
	 *            an argument passed to the <code>notifyObservers</code>
	 */
	@Override
	public void update(Observable observable, Object data) {
		// data must be a Bundle, or the cast throws ClassCastException. A missing "flag" key reads
		// as 0, which matches no branch and does nothing.
		int flag=((Bundle)data).getInt("flag");
		// 3: 关闭闪光灯，2: 开启闪光灯
		if(3==flag){
			setFlashFlag(false);
		}else if(2==flag){
			setFlashFlag(true);
		}
		// 6: 后置摄像头，7: 前置摄像头
		if(6==flag){
			switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		}else if(7==flag){
			switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
	}
}
