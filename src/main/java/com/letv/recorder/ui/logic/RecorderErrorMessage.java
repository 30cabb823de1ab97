/*
 * User-facing text for recorder failures, keyed by the same constant names as RecorderErrorCodec.
 * RTMP_ERROR and the two NO_PUBLISHER_MODE entries have no code of the same name.
 */
package com.letv.recorder.ui.logic;

public interface RecorderErrorMessage {
	public final static String OPEN_CAMERA_FAILE_NO_PERMISSION = "请打开您的摄像头权限";//打开摄像头失败：没有对应权限
	/**
	 * Several causes share one text, as here, for the flash pair and for two switch-camera
	 * entries, so only the code tells the cause apart.
	 */
	public final static String OPEN_CAMERA_FAILE_PARAMS_ERROR = "打开摄像头失败";//打开摄像头失败：参数异常
	public final static String OPEN_CAMERA_FAILE_DEVICE_EXCEPTION = "打开摄像头失败";//打开摄像头失败：设备异常
	public final static String OPEN_AUDIO_FAILE_NO_PERMISSION = "请打开您的麦克风权限";//打开麦克风失败：没有对应权限
	public final static String OPEN_AUDIO_FAILE_DEVICE_EXCEPTION = "打开麦克风失败";//打开麦克风失败：设备异常
	public final static String OPEN_FLASH_FAILE_NO_DEVICE = "打开闪光灯失败";//打开闪关灯失败：没有对应设备
	public final static String OPEN_FLASH_FAILE_DEVICE_EXCEPTION = "打开闪光灯失败";//打开闪关灯失败：设备异常
	public final static String SWITCH_CAMERA_FAILE_NO_DEVICE = "不允许切换摄像头";//切换摄像头：不允许切换摄像头
	public final static String SWITCH_CAMERA_FAILE_NO_PERMISSION = "切换摄像头失败";//切换摄像头失败: 没有对应权限
	public final static String SWITCH_CAMERA_FAILE_DEVICE_EXCEPTION = "切换摄像头失败";//切换摄像头失败: 设备异常
	public final static String OPEN_ENCODER_FAILE = "启用编码器失败";//启用编码器失败
	public final static String OPEN_RENDER_ERROR = "画面渲染异常";//画面渲染异常
	public final static String RTMP_SOCKET_TIMEOUT = "网络连接超时";//（RTMP）网络连接超时
	public final static String URL_NO_RTMP_ADDRESS = "RTMP地址错误";//RTMP地址错误
	public final static String NETWORK_DISCONNECTION = "本地网络异常";//（RTMP）网络连接异常
	public final static String OTHER_ERROR = "系统异常";//其他异常
	public final static String NOT_VIDEO_AUDIO_STREAM = "没有音视频数据";//没有音视频数据
	/**
	 * PublishEventHandler sends this exact text as a literal with code 113 when there is no audio
	 * and the mode forbids streaming.
	 */
	public final static String NOT_AUDIO_NO_PUBLISHER_MODE = "无音频流时不允许推流";//无音频流,且模式不允许。所以不允许推流
	public final static String NOT_VIDEO_NO_PUBLISHER_MODE = "无视频流时不允许推流";//无视频流,且模式不允许。所以不允许推流
	public final static String LIVE_NOT_STARTED = "直播未开始";//直播未开始
	public final static String LIVE_END = "直播已结束";//直播已结束
	public final static String LIVE_PARAMS_ERROR = "直播参数有误";//直播参数有误
	public final static String RTMP_ERROR = "推流出错，请检查后重试";
	/**
	 * Matches the literal PublishEventHandler sends with SDK_E143.
	 */
	public final static String CAMERA_AUDIO_FAILE = "摄像头和麦克风请至少打开一个";//摄像头和麦克风请至少打开一个
}
