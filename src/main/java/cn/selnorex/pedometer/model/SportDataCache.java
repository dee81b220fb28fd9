/*
 * One hour's sport totals. sportDataDate counts whole days since 1970, so the hours of one day
 * share a date. Distance is a float, while steps and calories are ints.
 */
package cn.selnorex.pedometer.model;

/**
 * 每小时的运动汇总 (tb_sports_cache_data)，日期为自 1970 起的天数
 */
public class SportDataCache {
	public long sportDataDate;
	public int sportDataHour;
	public int sportDataSteps;
	public int sportDataCal;
	public float sportDataDis;

	public SportDataCache(long sportDataDate, int sportDataHour, int sportDataSteps, int sportDataCal,
			float sportDataDis) {
		this.sportDataDate = sportDataDate;
		this.sportDataHour = sportDataHour;
		this.sportDataSteps = sportDataSteps;
		this.sportDataCal = sportDataCal;
		this.sportDataDis = sportDataDis;
	}
}
