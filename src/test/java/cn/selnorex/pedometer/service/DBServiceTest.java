package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportsData;
import cn.selnorex.pedometer.model.SportsEveryDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Local data saved and read back through DBService on the schema DBOpenHelper creates. */
@RunWith(RobolectricTestRunner.class)
public class DBServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void sportSleepDailyTotalsAndRemindersRoundTrip() {
		DBService db = new DBService(app);
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 10, 0, 0, 0);
		long morning = day.getTimeInMillis() / 1000;

		// sport records of the band (seconds); one from the day before stays out of the day's list
		db.saveSportsDataList(Arrays.asList(new SportsData(1, morning + 3600, 120, 0, 6, 60),
				new SportsData(1, morning + 7200, 80, 0, 4, 40), new SportsData(1, morning - 60, 5, 0, 1, 1)));
		List<SportsData> sport = db.getSportsDataList(day);
		assertEquals(2, sport.size());
		assertEquals(200, sport.get(0).sport_steps + sport.get(1).sport_steps);

		// sleep records come back in milliseconds, led by the last record before the day
		db.saveSleepDataList(Arrays.asList(new SleepData(16, morning - 600), new SleepData(1, morning + 600),
				new SleepData(17, morning + 3600)));
		List<SleepData> sleep = db.getSleepDataList(day);
		assertEquals(3, sleep.size());
		assertEquals(16, sleep.get(0).sleep_type);
		assertEquals((morning + 3600) * 1000L, sleep.get(2).sleep_time_stamp);

		// daily totals: one slot per day from the start, a second save of a day replaces it
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		db.saveDayData(3, morning * 1000L, 1000f);
		db.saveDayData(3, morning * 1000L, 1500f);
		db.saveDayData(3, (morning + 2 * 86400) * 1000L, 700f);
		float[] days = db.getDayData(3, f.format(day.getTime()), "2024-03-16 23:59:59");
		assertEquals(1500f, days[0], 0f);
		assertEquals(0f, days[1], 0f);
		assertEquals(700f, days[2], 0f);

		// reminders: a new one gets an id, saving it again under that id updates the row
		db.saveRemindNotesData(new RemindNotesData(1, "walk", 7, 5, "1000001", 1));
		RemindNotesData saved = db.getRemindNotesList().get(0);
		saved.remind_set_ok = 0;
		db.saveRemindNotesData(saved);
		List<RemindNotesData> reminds = db.getRemindNotesList();
		assertEquals(1, reminds.size());
		assertEquals("walk", reminds.get(0).remind_text);
		assertEquals("1000001", reminds.get(0).remind_week);
		assertEquals(0, reminds.get(0).remind_set_ok);

		// one total per day in tb_sports_every_date, the newest wins
		SportsEveryDate total = new SportsEveryDate();
		total.date_time_stamp = morning;
		total.date_steps = 200;
		new DBService2(app).saveSportsEveryDate(total);
		total.date_steps = 260;
		new DBService2(app).saveSportsEveryDate(total);
		SQLiteDatabase sql = new DBOpenHelper(app).getReadableDatabase();
		Cursor c = sql.rawQuery("select date_steps from tb_sports_every_date where date_time_stamp = ?",
				new String[] { String.valueOf(morning) });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(260, c.getInt(0));
		c.close();
		sql.close();
	}

	/** getBookmark gives a stored sport record's key back, and 0 for a key not stored. */
	@Test
	public void bookmarkFindsSportRecordByKey() {
		DBService db = new DBService(app);
		db.saveSportsData(new SportsData(1, 1700000000L, 120, 0, 6, 60));
		int key = db.getAllSportsDataList().get(0).id;
		assertEquals(key, db.getBookmark(key));
		assertEquals(0, db.getBookmark(key + 1));
	}
}
