/*
 * Fixed SDK error codes for capture, encoding, RTMP and live-state failures. RecorderErrorMessage
 * holds user text under the same constant names, so a code and its message can be paired by name.
 */
package com.letv.recorder.ui.logic;

public interface RecorderErrorCodec {
	/**
	 * Interface fields are implicitly static and final. Each code string here is distinct, and the
	 * list is not in numeric order.
	 */
	public final static String OPEN_CAMERA_FAILE_NO_PERMISSION = "SDK_E120";//打开摄像头失败：没有对应权限
	public final static String OPEN_CAMERA_FAILE_PARAMS_ERROR = "SDK_E121";//打开摄像头失败：参数异常
	public final static String OPEN_CAMERA_FAILE_DEVICE_EXCEPTION = "SDK_E122";//打开摄像头失败：设备异常
	public final static String OPEN_AUDIO_FAILE_NO_PERMISSION = "SDK_E123";//打开麦克风失败：没有对应权限
	public final static String OPEN_AUDIO_FAILE_DEVICE_EXCEPTION = "SDK_E124";//打开麦克风失败：设备异常
	public final static String OPEN_FLASH_FAILE_NO_DEVICE = "SDK_E125";//打开闪关灯失败：没有对应设备
	public final static String OPEN_FLASH_FAILE_DEVICE_EXCEPTION = "SDK_E126";//打开闪关灯失败：设备异常
	public final static String SWITCH_CAMERA_FAILE_NO_DEVICE = "SDK_E127";//切换摄像头：不允许切换摄像头
	public final static String SWITCH_CAMERA_FAILE_NO_PERMISSION = "SDK_E128";//切换摄像头失败: 没有对应权限
	public final static String SWITCH_CAMERA_FAILE_DEVICE_EXCEPTION = "SDK_E129";//切换摄像头失败: 设备异常
	public final static String OPEN_ENCODER_FAILE = "SDK_E130";//启用编码器失败
	public final static String RTMP_SOCKET_TIMEOUT = "SDK_E131";//（RTMP）网络连接超时
	public final static String URL_NO_RTMP_ADDRESS = "SDK_E132";//RTMP地址错误
	public final static String OPEN_RENDER_ERROR = "SDK_E136";//画面渲染异常
	public final static String NOT_VIDEO_AUDIO_STREAM = "SDK_E137";//没有音视频数据
	public final static String NETWORK_DISCONNECTION = "SDK_E140";//（RTMP）网络连接异常
	public final static String OTHER_ERROR = "SDK_E142";//其他异常
	public final static String LIVE_NOT_STARTED = "SDK_E133";//直播未开始
	public final static String LIVE_END = "SDK_E134";//直播已结束
	public final static String LIVE_PARAMS_ERROR = "SDK_E135";//直播参数有误
	/**
	 * PublishEventHandler sends this same literal when neither camera nor microphone is open, so
	 * the two must change together.
	 */
	public final static String CAMERA_AUDIO_FAILE = "SDK_E143";//摄像头和麦克风请至少打开一个
}
