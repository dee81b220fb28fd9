/*
 * Daily totals with no constructor, filled field by field; any field left unset stays zero.
 */
package cn.selnorex.pedometer.model;

/**
 * 一天的运动总计 (tb_sports_every_date)
 */
public class SportsEveryDate {
	public long date_time_stamp;
	public int date_steps;
	public int date_energy;
	public int date_cal;
	public int date_goal_energy;
}
