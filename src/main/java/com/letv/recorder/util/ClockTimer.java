/*
 * A process-wide clock that owns one named Timer and, once started, runs a ClockTask immediately
 * and then every 5000 ms. The first start records the current time in milliseconds unless a
 * positive timestamp is already set. Listeners are kept without duplicates under a lock on the
 * list, which ClockTask can reach through the instance it is given.
 */
package com.letv.recorder.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClockTimer {
	private Timer timer;
	private TimerTask task;
	final List<ClockListener> listeners = new ArrayList<>();
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a partly built instance.
	 */
	private volatile static ClockTimer instance;
	
	private volatile long timestamp;
	
	private ClockTimer (){
		timer = new Timer("clock");
	}
	
	public static ClockTimer getInstance(){
		if(instance ==  null){
			synchronized (ClockTimer.class) {
				if(instance == null){
					instance = new ClockTimer();
				}
			}
		}
		return instance;
	}
	
	public final void start(){
		// A positive timestamp is kept, so restarting does not reset the recorded start time.
		if(getTimestamp() <= 0){
			setTimestamp(System.currentTimeMillis());
		}
		// Cancelling the old task first keeps a restart from running two schedules on the same
		// timer.
		if(task != null){
			task.cancel();
		}
		task = new ClockTask(this);
		
		if(timer == null){
			timer = new Timer("clock");
		}
		// Ticks every five seconds
		timer.schedule(task, 0, 5000L);
	}
	
	public final void stop(){
		timer.cancel();
		// Clearing the instance makes the next getInstance build a fresh object with a new Timer
		// and a zero timestamp.
		instance = null;
	}
	
	public final void addListener(ClockListener listener){
		synchronized (listeners) {
			if(!listeners.contains(listener)){
				listeners.add(listener);
			}
		}
	}
	
	public final void removeListener(ClockListener listener){
		synchronized (listeners) {
			if(listeners.contains(listener)){
				listeners.remove(listener);
			}
		}
	}
	
	public final synchronized void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	
	public final synchronized long getTimestamp(){
		return timestamp;
	}
	
}
