package com.letv.recorder.controller;

/**
 * [Broadcaster事件通告访问接口]<br/>
 */
public interface PublishListener2 {
	/**
	 * [事件访问接口]<br/>
	 * @param what The int.
	 * @param msg The String.
	 * @param extras 附加参数
	 */
	public void onPublish(final int what,String msg,Object...extras);
}
