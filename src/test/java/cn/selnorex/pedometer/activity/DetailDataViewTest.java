/*
 * Drives DetailDataViewActivity under Robolectric. Each test opens it with VIEWTYPE and TIMETYPE
 * extras, then reads the title, the date label, and the visible ViewPager page: its value plus
 * every text its chart draws on a canvas. The first test seeds DBService with day values and sleep
 * records and checks week, month and day totals. The other two start a CloudServer on a free port,
 * pass that port through the cloud.port property, and poll the main looper until replies from
 * worker threads land. tearDown puts back the static values and default zone the tests change, so
 * no test's state carries into the next.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import cloudstub.CloudServer;
import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.DownloadSleepDataService;

/** The detail charts: stored values per period, and periods fetched from the cloud. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DetailDataViewTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is built, so tearDown can restore it after the test that
	 * switches to Asia/Kolkata.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private CloudServer server;

	@After
	public void tearDown() {
		// Only serveLastNight sets the server, so the first test leaves it null and nothing is
		// stopped.
		if (server != null) {
			server.stop();
			System.clearProperty("cloud.port");
		}
		// Both are statics that outlive the activity; leaving them changed would alter what the
		// next opened screen loads.
		PublicData.synSleep_date_begin = 0;
		DetailDataViewActivity.viewDateType = 1;
		TimeZone.setDefault(zone);
	}

	/**
	 * Midnight of d moved by addDays, in the default zone, as epoch milliseconds; Calendar.add
	 * rolls across month ends, so dayStart(monday, -6) is the Tuesday of the week before even when
	 * that falls in the previous month.
	 */
	private static long dayStart(Date d, int addDays) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, addDays);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * setup() runs create, start and resume; the idle then runs tasks the screen posted, so its
	 * views are filled before any assertion reads them.
	 */
	private static Activity open(int viewType, int timeType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailDataViewActivity.class)
				.putExtra("VIEWTYPE", viewType).putExtra("TIMETYPE", timeType);
		Activity a = Robolectric.buildActivity(DetailDataViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The visible page: its current value, then every text its chart draws. */
	private static List<String> page(Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pageView1);
		// Asks the adapter for the fragment at the current position; child 0 of its view holds the
		// value text and child 2 the chart.
		ViewGroup v = (ViewGroup) ((DataViewFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
		List<String> shown = new ArrayList<String>();
		shown.add(((TextView) v.getChildAt(0)).getText().toString());
		View chart = v.getChildAt(2);
		// The chart has no size until laid out; 700 by 400 matches the bitmap it is drawn into.
		chart.layout(0, 0, 700, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		// LEGACY graphics mode makes ShadowCanvas record each drawText call in order, so the list
		// gets axis labels and bar values as strings.
		ShadowCanvas c = shadowOf(canvas);
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			shown.add(c.getDrawnTextEvent(i).text);
		}
		return shown;
	}

	/** Runs the main looper until the page's current value is the expected one (cloud replies come from a thread). */
	private static List<String> waitFor(Activity a, String value) throws InterruptedException {
		// At most 200 rounds of 20 ms (about 4 s); the page is returned even if the value never
		// matched, so the caller's assertion shows what was drawn.
		for (int i = 0; i < 200 && !page(a).get(0).equals(value); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return page(a);
	}

	private static void swipeTo(Activity a, int page) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pageView1);
		// setCurrentItem starts a smooth scroll; 50 steps of 20 ms advance the looper clock by 1
		// s, and computeScroll moves the scroller on each step until the new page settles.
		pager.setCurrentItem(page);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.computeScroll();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chartsShowStoredValuesOfEachPeriod() {
		Date now = new Date();
		Date monday = CommonUtil.getFirstDayOfWeek(now);
		DBService db = new DBService(ctx);
		// Type 3 feeds the steps screen: Monday 1000 plus Wednesday 3000 make this week's 4000,
		// and six days before Monday lands in the week before, which alone holds 5000.
		db.saveDayData(3, dayStart(monday, 0), 1000);
		db.saveDayData(3, dayStart(monday, 2), 3000);
		db.saveDayData(3, dayStart(monday, -6), 5000);
		// The 1st and 2nd of this month hold 200 and 300 under type 4, giving the month total of
		// 500.
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		db.saveDayData(4, dayStart(first.getTime(), 0), 200);
		db.saveDayData(4, dayStart(first.getTime(), 1), 300);
		// In seconds, the unit the SleepData times below and the cloud records use.
		long today = dayStart(now, 0) / 1000;
		PublicData.synSleep_date_begin = dayStart(now, -30); // sleep downloaded from a month ago on
		db.saveDayData(6, today * 1000, 300);
		// Records at 01:00 (two of them), 03:00, 05:00 and 06:00; the screen is expected to show
		// the span from 01:00 to 06:00 and 5h 0m in total.
		db.saveSleepCacheDataList(Arrays.asList(new SleepData(0, 16, today + 3600), new SleepData(0, 1, today + 3600),
				new SleepData(0, 0, today + 3 * 3600), new SleepData(0, 2, today + 5 * 3600),
				new SleepData(0, 17, today + 6 * 3600)));
		SimpleDateFormat md = new SimpleDateFormat("MM/dd");

		// steps, this week; then the week before
		Activity a = open(3, 1);
		assertEquals("Steps", text(a, R.id.tv_title1));
		// The label is Monday to the last day of the same week, both as MM/dd.
		assertEquals(md.format(monday) + "-" + md.format(CommonUtil.getLastDayOfWeek(monday)), text(a, R.id.tv_dateTime));
		List<String> shown = page(a);
		assertEquals("4000", shown.get(0));
		// The list is passed as the message, so a failure prints every text the chart drew.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("1000", "3000", md.format(monday))));
		// One step back: the label becomes Monday-7 to Monday-1 and the total comes only from the
		// 5000 entry.
		a.findViewById(R.id.iv_datePre).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(md.format(new Date(dayStart(monday, -7))) + "-" + md.format(new Date(dayStart(monday, -1))),
				text(a, R.id.tv_dateTime));
		assertEquals("5000", page(a).get(0));

		// swipe to the distance page: the same week, steps turned into metres
		swipeTo(a, 1);
		assertEquals("Distance", text(a, R.id.tv_title1));
		// Compared with CommonUtil.StepToM itself, so the test follows whatever conversion that
		// method uses.
		assertEquals(String.valueOf(CommonUtil.StepToM(5000)), page(a).get(0));

		// calories, this month
		a = open(4, 2);
		assertEquals("Calories", text(a, R.id.tv_title1));
		assertEquals(new SimpleDateFormat("yyyy/MM").format(now), text(a, R.id.tv_dateTime));
		shown = page(a);
		assertEquals("500", shown.get(0));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("200", "300")));

		// sleep, today: the night's span and total
		a = open(6, 0);
		assertEquals("Sleep", text(a, R.id.tv_title1));
		assertEquals(md.format(now), text(a, R.id.tv_dateTime));
		assertEquals("01:00", text(a, R.id.tv_beginSleep));
		assertEquals("06:00", text(a, R.id.tv_endSleep));
		assertEquals("5h 0m", page(a).get(0));
	}

	/**
	 * Starts the cloud server replacement with user 10001 logged in, and gives it last night's
	 * sleep (01:00 to 04:00), before the first day the phone holds sleep for.
	 */
	private void serveLastNight() throws Exception {
		// Port 0 lets the server pick a free one; the property is cleared again in tearDown.
		server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
		Map<String, String> user = new HashMap<String, String>();
		user.put("userId", "10001");
		server.users.put("10001", user);
		// The logged-in user whose data the server holds.
		ConfigHelper.setCommonSharePref(ctx, "setting", "CURRENT_USERID_ITEM", "10001");
		long night = dayStart(new Date(), 0) / 1000;
		TreeMap<Long, long[]> sleep = new TreeMap<Long, long[]>();
		// Rows are {id, time in seconds, code}; the first and last times give the 01:00 to 04:00
		// night, 3 h long.
		long[][] recs = { { 1, night + 3600, 16 }, { 2, night + 3600, 1 }, { 3, night + 2 * 3600, 0 }, { 4, night + 4 * 3600, 17 } };
		for (long[] r : recs) {
			// Key time*32+code orders records by time, then by code, and keeps the two 01:00
			// records apart: their keys differ by 16-1=15, since every code here is below 32.
			sleep.put(r[1] * 32 + r[2], r);
		}
		server.sleep.put("10001", sleep);
		// Local sleep is made to start tomorrow at midnight, so today lies before it and has to
		// come from the server.
		PublicData.synSleep_date_begin = dayStart(new Date(), 1);
	}

	@Test
	public void periodsMissingLocallyComeFromTheCloud() throws Exception {
		serveLastNight();
		Date monday = CommonUtil.getFirstDayOfWeek(new Date());
		TreeMap<Long, double[]> sport = new TreeMap<Long, double[]>();
		// Tuesday 09:00 in seconds; the 4200 in the first slot is the steps value the page should
		// show.
		sport.put(dayStart(monday, 1) / 1000 + 9 * 3600, new double[] { 4200, 150, 3, 40 });
		server.sport.put("10001", sport);

		// steps of this week: the cache is empty, the cloud has Tuesday
		Activity a = open(3, 1);
		List<String> shown = waitFor(a, "4200");
		assertTrue(shown.toString(), shown.contains("4200"));
		// The week's range is Monday 00:00:00 to Sunday 23:59:59, and the value at index 1 must be
		// 4200, so the cloud reply was also written to the database.
		assertEquals(4200f, new DBService(ctx).getDayData(3,
				new SimpleDateFormat("yyyy-MM-dd").format(monday) + " 00:00:00",
				new SimpleDateFormat("yyyy-MM-dd").format(new Date(dayStart(monday, 6))) + " 23:59:59")[1], 0.01f);

		// sleep, today: the download service is asked for the day and the night is shown
		a = open(6, 0);
		assertEquals("3h 0m", waitFor(a, "3h 0m").get(0));
		Intent started;
		// Pops started services until DownloadSleepDataService turns up or the list runs out.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (started != null && !started.getComponent().getClassName().equals(DownloadSleepDataService.class.getName()));
		assertTrue(started != null);
	}

	@Test
	public void cloudSleepIsMovedByTheWholeZoneOffsetFromUtc8() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30, 2 h 30 min behind the server's UTC+8
		serveLastNight();

		Activity a = open(6, 0);
		waitFor(a, "3h 0m");
		// The night served as 01:00 to 04:00 is expected as 03:30 to 06:30, moved by the full 2 h
		// 30 min between the two zones.
		assertEquals("03:30-06:30", text(a, R.id.tv_beginSleep) + "-" + text(a, R.id.tv_endSleep));
	}
}
