package com.le.utils.bitrate;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Timer;

/*
 * <pre>
 * 用于根据掉包情况动态调整码率。
 * - 调用 start() 开始本类的工作。
 * - 调用 stop() 停止本类的工作，并清空统计数据。
 * - 调用 setListener()，用于接收码率调整的通知。
 * - 调用 addDroppedFrames() 或 addSentFrames()方法，来提交掉包或发送了的包数量。
 * - 调用 setCurrentBitrate()、setMaxBitrate() 来设置码率参数，参数保存在 BitrateConfig 中，每次检测时实时读取。
 * </pre>
 */
public final class AdaptiveBitrateHelper {
	
	Handler handler;
	
	BitrateListener listener;
	
	BitrateConfig config = new BitrateConfig(this);
	
	private HandlerThread thread;
	
	private Timer timer = null;
	
	static boolean debug = false;
	
	/* 当前检测周期内的掉包数，每次检测后清零 */
	int droppedFrames = 0;
	/* 当前检测周期内已发送出去的包数，每次检测后清零 */
	int sentFrames = 0;
	/* 连续检测结果计数：大于0为连续无掉包的次数，小于0为连续拥堵的次数 */
	int statusCounter = 0;
	
	/**
	 * 设置接收码率改变的通知的接收者。
	 * <p>
	 * 每次调整码率，都要通过这个 Listener 进行通知。如果不设置这个接收者，则任何
	 * 码率调整无法生效。
	 * @param listener 码率调整通知的接收者
	 */
	public final void setListener(BitrateListener listener){
		this.listener = listener;
	}
	
	/**
	 * 开始启动自动调整码率的机制。
	 */
	public final void start(){
		// Frame counts and checks are all handled on this one thread, so the counters are never
		// updated concurrently while it runs.
		thread = new HandlerThread("AdaptiveBitrateHelper");
		thread.start();
		handler = new BitrateHandler(this, thread.getLooper());
		
		timer = new Timer();
		// The first check fires after one full interval. checkIntervalSeconds is read only here,
		// so a change takes effect at the next start().
		timer.scheduleAtFixedRate(new BitrateTimerTask(this), 
				config.checkIntervalSeconds * 1000, config.checkIntervalSeconds * 1000);
	}
	
	/**
	 * 停止自动码率调整机制。
	 */
	public final void stop(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(thread != null){
			thread.quit();
			thread = null;
		}
		// With handler null, addDroppedFrames(), addSentFrames() and pending timer ticks do
		// nothing.
		handler = null;
		
		droppedFrames = 0;
		sentFrames = 0;
		statusCounter = 0;
	}
	
	/**
	 * 提交掉包数量，以用于检测掉包率。
	 * @param dropped 丢包的Frame数量。
	 */
	public final void addDroppedFrames(int dropped){
		if(handler != null){
			// arg1 carries the count, and the handler adds it on its own thread.
			handler.sendMessage(handler.obtainMessage(0, dropped, dropped));
		}
	}
	
	/**
	 * 提交已发送的包的数量，以用于检测掉包率。
	 * @param sent 已发送的包数量
	 */
	public final void addSentFrames(int sent){
		if(handler != null){
			handler.sendMessage(handler.obtainMessage(1, sent, sent));
		}
	}
	
	/**
	 * 设置当前的码率。
	 * @param currentBitrate 当前使用的码率
	 */
	public final void setCurrentBitrate(int currentBitrate){
		config.currentBitrate = currentBitrate;
	}
	
	/**
	 * 设置所允许的最大码率，并重新计算码率级差。
	 * @param maxBitrate 允许的最大码率
	 */
	public final void setMaxBitrate(int maxBitrate){
		config.maxBitrate = maxBitrate;
		// Integer division. With max 1,100,000, the default min 100,000 and 10 steps, stepSize is
		// 100,000.
		config.stepSize = (config.maxBitrate - config.minBitrate) / config.stepCount;
	}
	
}
