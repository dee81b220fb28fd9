package apps.utils;

import java.util.Calendar;

/**
 * 时间换算
 */
public class TimesrUtils {
	/** 当天 00:00 的 Unix 秒 */
	public static int getTimesMorning(Calendar cal) {
		Calendar c = (Calendar) cal.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return (int) (c.getTimeInMillis() / 1000);
	}

	/** 当天 24:00 的 Unix 秒 */
	public static int getTimesNight(Calendar cal) {
		Calendar c = (Calendar) cal.clone();
		c.setTimeInMillis(getTimesMorning(cal) * 1000L);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return (int) (c.getTimeInMillis() / 1000);
	}

	/** Unix 秒 -> 自 1970-01-01 起的天数 */
	public static long getUnixDate(long seconds) {
		return seconds / 86400;
	}

	/** Unix 秒 -> 当天的小时 */
	public static int getUnixHours(long seconds) {
		return (int) ((seconds % 86400) / 3600);
	}

	/** Unix 秒 -> 当天的分钟数 */
	public static int getUnixMins(long seconds) {
		return (int) ((seconds % 86400) / 60);
	}
}
