/*
 * Holds one day's step count together with its date label.
 */
package cn.selnorex.pedometer.model;

/**
 * 某天的步数和日期标签
 */
public class AllRecordData {
	public int steps;
	public String date;

	public AllRecordData(int steps, String date) {
		this.steps = steps;
		this.date = date;
	}
}
