/*
 * Runs the bitrate logic on the helper's HandlerThread. Messages with what 0 and 1 add dropped and
 * sent counts for the current interval, and what 2, posted by the timer task, judges that
 * interval. statusCounter carries a streak across intervals. A check keeps, raises or lowers the
 * bitrate, calls the listener only when the value changes, and zeroes the interval counts.
 */
package com.le.utils.bitrate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class BitrateHandler extends Handler {

	final AdaptiveBitrateHelper helper;
	
	BitrateHandler(AdaptiveBitrateHelper helper, Looper looper) {
		super(looper);
		this.helper = helper;
	}

	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			this.helper.droppedFrames += msg.arg1;
			if(this.helper.debug){
				Log.i("AdaptiveBitrateHelper", "add dropped frame: " + msg.arg1 + ", total: " + this.helper.droppedFrames);
			}
			break;
		case 1:
			this.helper.sentFrames += msg.arg1;
			break;
		case 2:
			if(this.helper.listener != null){
				int lastBitrate = this.helper.config.currentBitrate;
				if(this.helper.debug){
					int total = this.helper.droppedFrames + this.helper.sentFrames;
					int loss = (int)(this.helper.droppedFrames * 100.F / total + .5f);
					int succ = (int)(this.helper.sentFrames * 100.F / total + .5f);
					Log.i("AdaptiveBitrateHelper", "drop : sent =    " + loss + "% : " + succ + "%,      total = " + total);
				}
				int status;
				// A clean interval ends any congestion streak and extends the clean streak; with
				// consecutiveThreshold 4, the fourth clean interval in a row gives status 1.
				if(this.helper.droppedFrames == 0){
					/*
					 * 没有掉包，连续达到次数后增加码率。
					 */
					if(this.helper.statusCounter < 0){
						this.helper.statusCounter = 0;
					}
					this.helper.statusCounter++;
					if(this.helper.statusCounter >= this.helper.config.consecutiveThreshold){
						this.helper.statusCounter = 0;
						status = 1;
					}else{
						status = 0;
					}
				}else{
					// With currentBitrate 1,000,000, a 5 s interval and ratio 0.1, the limit is
					// 62,500, so 40,000 drops counts as mild and resets the streak.
					if(this.helper.droppedFrames < this.helper.config.currentBitrate * 0.125F * this.helper.config.checkIntervalSeconds * this.helper.config.thresholdRatio){
						/*
						 * 检测到轻微拥堵，不进行码率调节。
						 */
						this.helper.statusCounter = 0;
						status = 0;
					}else{
						if(this.helper.statusCounter > 0){
							this.helper.statusCounter = 0;
						}
						
						this.helper.statusCounter--;
						if(this.helper.statusCounter <= -this.helper.config.consecutiveThreshold){
							this.helper.statusCounter = 0;
							status = -1 /* 降低码率 */;
						}else{
							status = 0;
						}
					}
				}
				
	            // For a decrease, sentFrames × 8 / seconds is used: 250,000 sent over 5 s gives
	            // 400,000. For an increase, with max 1,000,000 and current 600,000, the step is
	            // 40,000. Status 0 keeps lastBitrate.
	            int newBitrate = status < 0
	            		? (this.helper.sentFrames << 3) / this.helper.config.checkIntervalSeconds 
	            				: lastBitrate + (int)((this.helper.config.maxBitrate - this.helper.config.currentBitrate) * this.helper.config.increaseFactor) * status;
	            // Clamps the result into the range from minBitrate to maxBitrate.
	            newBitrate = Math.max(this.helper.config.minBitrate, Math.min(this.helper.config.maxBitrate, newBitrate));
	            
	            if(this.helper.debug){
	            	Log.i("AdaptiveBitrateHelper", "status = " + this.helper.statusCounter + ", bitrate = " + newBitrate);
	            }
	            // The listener is called before currentBitrate is stored.
	            if(newBitrate != this.helper.config.currentBitrate){
	            	this.helper.listener.onBitrateChanged(newBitrate);
	            	this.helper.config.currentBitrate = newBitrate;
	            	
	            	if(this.helper.debug){
		            	Log.i("AdaptiveBitrateHelper", "bitrate changes to: " + newBitrate);
		            }
	            }
			}
			
			// Runs on every tick, even with no listener, so each check only sees one interval.
			this.helper.droppedFrames = 0;
			this.helper.sentFrames = 0;
			
			break;
		}
		
	}

}
