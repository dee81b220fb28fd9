/*
 * Feeds lists of SleepData records, with type 16 opening and 17 closing each night, to
 * DataService's two session readers. It then checks the stage totals in seconds and the wake
 * counts. Each expected total is a gap between consecutive record times. The first reader's
 * expected totals show the stage that is open at the end marker uncounted up to that marker. The
 * second reader counts that stage in full.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;

/** Sleep sessions and totals from stored sleep records (seconds, as tb_sleep_cache holds them). */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

	@Test
	public void sessionsAndTotalsFromSleepRecords() {
		long t0 = 1700000000L;
		long t1 = t0 + 86400;
		List<SleepData> records = new ArrayList<SleepData>();
		// night 1: start, light, deep, awake, light, end
		records.add(new SleepData(16, t0));
		// Shares the start marker's time, so light sleep begins at t0.
		records.add(new SleepData(1, t0));
		records.add(new SleepData(0, t0 + 5400));
		records.add(new SleepData(2, t0 + 14400));
		records.add(new SleepData(1, t0 + 15000));
		records.add(new SleepData(17, t0 + 28800));
		// night 2: start, deep, light, end
		records.add(new SleepData(16, t1));
		records.add(new SleepData(0, t1 + 600));
		records.add(new SleepData(1, t1 + 3600));
		records.add(new SleepData(17, t1 + 7200));

		List<HashMap<String, List<SleepTime>>> sessions = DataService.getOneDaySleepTimeListByDate(records);
		assertEquals(2, sessions.size());

		HashMap<String, List<SleepTime>> night1 = sessions.get(0);
		// The "datetime" entry's first startTime is the end marker's time, t0 + 28800.
		assertEquals(t0 + 28800, night1.get("datetime").get(0).startTime);
		// each stage list also holds one 60 s tail segment
		assertEquals(5400 + 60, DataService.totalLightSleep(night1));
		// Deep runs from t0+5400 to the awake record at t0+14400, giving 9000.
		assertEquals(9000 + 60, DataService.totalDeepSleep(night1));
		// The single awake record lasts until t0+15000, giving 600 s and one awakening.
		assertEquals(600 + 60, DataService.totalAwakeTime(night1));
		assertEquals(1, DataService.awakeTimes(night1));

		HashMap<String, List<SleepTime>> night2 = sessions.get(1);
		assertEquals(t1 + 7200, night2.get("datetime").get(0).startTime);
		// Deep runs from t1+600 to t1+3600, giving 3000. The light stage that follows it up to the
		// end marker adds nothing beyond the 60 s tail.
		assertEquals(3000 + 60, DataService.totalDeepSleep(night2));
		assertEquals(60, DataService.totalLightSleep(night2));
		assertEquals(0, DataService.awakeTimes(night2));
	}

	/** The second session reader counts the last stage up to the end marker. */
	@Test
	public void secondReaderCountsTheStageBeforeTheEndMarker() {
		long t0 = 1700000000L;
		List<SleepData> records = new ArrayList<SleepData>();
		records.add(new SleepData(16, t0));
		records.add(new SleepData(1, t0 + 600));
		records.add(new SleepData(0, t0 + 3600));
		records.add(new SleepData(17, t0 + 7200));

		HashMap<String, List<SleepTime>> night = DataService.getOneDaySleepTimeListByDate2(records).get(0);
		// 3600 equals the span from the start marker at t0 to the deep record. Deep counts from
		// t0+3600 up to the end marker at t0+7200, with no 60 s tail.
		assertEquals(3600, DataService.totalLightSleep(night));
		assertEquals(3600, DataService.totalDeepSleep(night));
	}
}
