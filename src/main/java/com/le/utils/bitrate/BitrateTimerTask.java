/*
 * Runs on the Timer thread and only posts a what-2 message, so the check runs on the handler's
 * thread.
 */
package com.le.utils.bitrate;

import java.util.TimerTask;

final class BitrateTimerTask extends TimerTask {

	final AdaptiveBitrateHelper helper;
	
	BitrateTimerTask(AdaptiveBitrateHelper helper){
		this.helper = helper;
	}
	
	public final void run() {
		if(this.helper.handler != null){
			this.helper.handler.sendMessage(this.helper.handler.obtainMessage(2));
		}
	}

}
