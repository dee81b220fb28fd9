/*
 * Holds one day's sleep, in whole hours, together with a display label.
 */
package cn.selnorex.pedometer.model;

/**
 * 某天的睡眠小时数和标签
 */
public class AllSleepRecordData {
	public int sleptHours;
	public String label;

	public AllSleepRecordData(int sleptHours, String label) {
		this.sleptHours = sleptHours;
		this.label = label;
	}
}
