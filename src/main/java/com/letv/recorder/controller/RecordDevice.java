package com.letv.recorder.controller;

import com.le.capture.RecorderControl;

/**
 * [录制设备控制器接口]<br/>
 */
public interface RecordDevice {
	/**
	 * Checks if is recording.
	 *
	 * @return true, if is recording
	 */
	public boolean isRecording();
	/**
	 * Pts时间戳
	 * @return
	 */
	public long getVideoPts();
	/**
	 * Gets the recording listener.
	 *
	 * @return the recording listener
	 */
	public RecorderControl getRecordingListener();
	/**
	 * [释放设备]<br/>
	 */
	public void release();
}
