/*
 * Measures frame delay in three hand-offs keyed by timestamps. recordSend stores a start time
 * under the frame timestamp. recordReceive moves that start time into a second map under a new
 * timestamp. recordArrival turns it into elapsed milliseconds, and averageDelay then reports and
 * resets. Every method except clear and enable does nothing until enable is called, and each map
 * is guarded by locking on the map itself.
 */
package com.le.utils.common;

import java.util.Map;
import java.util.TreeMap;

public final class StreamingDelayStats {
	
	private static String TAG = "StreamingDelayTest";
	
	private static boolean enabled = false;
	
	private static TreeMap<Long, DelayRecord> sendTimes = new TreeMap<Long, DelayRecord>();
	
	private static TreeMap<Long, DelayRecord> receiveTimes = new TreeMap<Long, DelayRecord>();

	public final static void recordSend(long frameTimestamp, long sentTimestamp){
		if(!enabled){
			return;
		}
		synchronized (sendTimes) {
			// Removes the smallest keys while the size is over 128, so after the put the map holds
			// at most 129 entries.
			while(sendTimes.size() > 128){
				Long first = sendTimes.firstKey();
				sendTimes.remove(first);
			}
			sendTimes.put(frameTimestamp, new DelayRecord(sentTimestamp));
		}
	}
	
	public final static void recordReceive(long frameTimestamp, long filterTimestamp){
		if(!enabled){
			return;
		}
		
		long sentTimestamp = 0;
		boolean bExists = false;
		synchronized (sendTimes) {
			for(Map.Entry<Long, DelayRecord> entry : sendTimes.entrySet()){
				if(entry.getKey() == frameTimestamp){
					bExists = true;
					DelayRecord dr = entry.getValue();
					sentTimestamp = dr.delayMs;
					Long key = entry.getKey();
					sendTimes.remove(key);
					break;
				}
			}
		}
		
		if(!bExists){
			return;
		}
		
		synchronized (receiveTimes) {
			while(receiveTimes.size() > 128){
				Long first = receiveTimes.firstKey();
				receiveTimes.remove(first);
			}
			receiveTimes.put(filterTimestamp, new DelayRecord(sentTimestamp));
		}
	}
	
	public final static void recordArrival(long receivedTimestamp){
		if(!enabled){
			return;
		}
		
		synchronized (receiveTimes) {
			DelayRecord dr = receiveTimes.get(receivedTimestamp);
			if(dr != null && !dr.measured){
				// A start of 2,000,000,000 ns and a current time of 2,150,000,000 ns gives 150 ms;
				// the measured flag stops a second conversion.
				dr.delayMs = (int)((System.nanoTime() - dr.delayMs) * 1e-6);
				dr.measured = true;
			}
		}
	}
	
	public final static int averageDelay(){
		if(!enabled){
			return 0;
		}
		
		int total = 0;
		int count = 0;
		synchronized (receiveTimes) {
			for(Map.Entry<Long, DelayRecord> entry : receiveTimes.entrySet()){
				DelayRecord dr = entry.getValue();
				if(dr.measured){
					count++;
					total += entry.getValue().delayMs;
				}
				// Stops after 21 measured entries. For example, delays of 100, 120 and 140 give
				// 360 / 3 = 120 ms by integer division.
				if(count > 20){
					break;
				}
			}
			// Clears every record, including unmeasured ones, but only when at least one delay was
			// averaged.
			if(count > 0){
				receiveTimes.clear();
			}
		}
		
		if(count == 0){
			return 0;
		}else{
			return total / count;
		}
	}
	
	public final static void clear(){
		synchronized (sendTimes) {
			sendTimes.clear();
		}
		
		synchronized (receiveTimes) {
			receiveTimes.clear();
		}
	}
	
	public final static void enable(){
		StreamingDelayStats.enabled = true;
	}

}
