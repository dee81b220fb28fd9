/*
 * Start and end times of one stretch of a single sleep state, stored as given.
 */
package cn.selnorex.pedometer.model;

/**
 * 一段睡眠状态的起止时间
 */
public class SleepTime {
	public long startTime;
	public long endTime;

	public SleepTime(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
