/*
 * One sleep event: a type code and a timestamp. id stays -1 unless the three-argument constructor
 * supplies one, and the empty constructor leaves every field at its default.
 */
package cn.selnorex.pedometer.model;

/**
 * 一条睡眠记录: 类型 (16 开始, 17 结束, 0 深睡, 1 浅睡, 2 清醒 ...) 和时间
 */
public class SleepData {
	public int id = -1;
	public int sleep_type;
	public long sleep_time_stamp;

	public SleepData() {
	}

	public SleepData(int sleep_type, long sleep_time_stamp) {
		this.sleep_type = sleep_type;
		this.sleep_time_stamp = sleep_time_stamp;
	}

	public SleepData(int id, int sleep_type, long sleep_time_stamp) {
		this.id = id;
		this.sleep_type = sleep_type;
		this.sleep_time_stamp = sleep_time_stamp;
	}
}
