/*
 * Runs the app's HTTP client and reply parser against a local CloudServer, started on a free port
 * for each test, and checks what lands in the preferences and the local database. call reads an
 * endpoint address from the raw server properties, posts the parameters with HttpUtil, and hands
 * the status and body to HttpResDataService.commonParse. register creates an account and returns
 * the user id stored afterwards. The two download tests upload data first, then ask DBService for
 * a range it does not hold. They run the download service that the query started and wait for its
 * success broadcast before reading the rows back.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cloudstub.CloudServer;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Replies of the cloud server replacement put into the settings and the database. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CloudServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port. The chosen port is published in the cloud.port
		// system property for the code under test.
		server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so that a later test never sees the port of a server that has been stopped.
		System.clearProperty("cloud.port");
	}

	/** Posts like the app's runnables do and parses the reply with HttpResDataService for busi. */
	private int call(HttpResDataService parser, String key, String params, String busi) {
		PropertiesUtil pu = new PropertiesUtil();
		// The properties file maps keys such as server.login.address to the addresses that are
		// posted to.
		pu.initResRawPropFile(app, R.raw.server);
		HttpUtil http = new HttpUtil(app);
		int status = http.httpReq("post", pu.getPropsObj().getProperty(key), params);
		// The tests show what commonParse returns: 0 on success, 1 on a refusal with its code kept
		// for getResultCode, 7784 for a refused unbind, and -1 when no server answers.
		return parser.commonParse(status, http.httpResponseResult, busi);
	}

	private String setting(String key) {
		// The type argument 1 is the same one register passes when it reads CURRENT_USERID_ITEM as
		// a String.
		return (String) ConfigHelper.getSharePref(app, "setting", key, 1);
	}

	private String register(String mail) {
		assertEquals(0, call(new HttpResDataService(app), "server.register.address", "account=" + mail + "&password=pw-1", "1"));
		return (String) ConfigHelper.getCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", 1);
	}

	@Test
	public void refusalsAndTransportFailuresReachTheCaller() throws Exception {
		register("bob@example.com");
		HttpResDataService parser = new HttpResDataService(app);
		// A wrong password is refused with status 1 and result code "1101", and no email is stored
		// as the current one.
		assertEquals(1, call(parser, "server.login.address", "account=bob@example.com&password=wrong", "2"));
		assertEquals("1101", parser.getResultCode());
		assertEquals("", setting("CURRENT_EMAIL_ITEM"));

		// unbinding a band the account does not hold is refused with 7784
		assertEquals(7784, call(new HttpResDataService(app), "server.bind.unbind", "userId="
				+ setting("CURRENT_USERID_ITEM") + "&watchId=W1", "5"));

		server.stop();
		// With the server stopped, the post fails and commonParse gives -1.
		assertEquals(-1, call(new HttpResDataService(app), "server.login.address", "account=bob@example.com&password=pw-1", "2"));
		// Restarted so that stopServer has a running server to stop.
		server = new CloudServer().start(0);
	}

	private static void waitFor(Application app, String action) throws InterruptedException {
		// Uses wall-clock time rather than the paused looper clock. Each pass runs the main
		// looper, scans every broadcast sent so far, and sleeps 10 ms, and the test fails after 10
		// s.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i : shadowOf(app).getBroadcastIntents())
				if (action.equals(i.getAction())) return;
			if (System.currentTimeMillis() > end) fail("no " + action);
			Thread.sleep(10);
		}
	}

	@Test
	public void sportRangeMissingLocallyIsDownloadedAndStored() throws Exception {
		String uid = register("cat@example.com");
		// Days since the epoch in local time: the zone offset is added before dividing by
		// 86,400,000, so at +8 h a moment at 20:00 UTC already counts toward the next local day.
		long today = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 86400000L;
		long day = today - 3;
		// Three samples, with times in seconds: 08:00 and 08:10 fall in hour 8, 09:00 is alone in
		// hour 9. Busi "200" is used for both uploads.
		call(new HttpResDataService(app), "server.upload.sport.data", "userId=" + uid + "&data=[{\"time\":"
				+ (day * 86400 + 8 * 3600) + ",\"steps\":300,\"cal\":12,\"dist\":210.5},{\"time\":" + (day * 86400 + 8 * 3600 + 600)
				+ ",\"steps\":200,\"cal\":8,\"dist\":140},{\"time\":" + (day * 86400 + 9 * 3600) + ",\"steps\":50,\"cal\":2,\"dist\":35}]", "200");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		// day * 86400000 is midnight UTC of that day number, so it is formatted in GMT. In a zone
		// west of GMT, local formatting would give the previous date.
		String date = f.format(day * 86400000L);

		// Zeroed so that the range held in PublicData does not cover the date; the next lines
		// expect DATA_NOT_IN_LOCAL.
		PublicData.synSport_date_begin = 0;
		DBService db = new DBService(app);
		int[] re = new int[1];
		// The query returns null, reports DATA_NOT_IN_LOCAL through re[0], and starts
		// DownloadSportDataService. The next lines take that start from the queue and run the
		// service by hand.
		assertNull(db.getCacheDataByHours(date, date, re));
		assertEquals(DBService.DATA_NOT_IN_LOCAL, re[0]);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadSportDataService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(DownloadSportDataService.class, started).create().startCommand(0, 1);
		waitFor(app, DownloadSportDataService.ACTION_DOWNLOAD_SPORTDATA_OK);

		List<SportDataCache> rows = db.getCacheDataByHours(date, date, re);
		assertEquals(DBService.DATA_IN_LOCAL, re[0]);
		// One row per hour with samples. Hour 8 sums 300+200 = 500 steps, 12+8 = 20 cal and
		// 210.5+140 = 350.5 distance; hour 9 holds the 50-step sample.
		assertEquals(2, rows.size());
		// The row order is not fixed by the test, so the hour-8 row is picked by its hour.
		SportDataCache eight = rows.get(0).sportDataHour == 8 ? rows.get(0) : rows.get(1);
		assertEquals(day, eight.sportDataDate);
		assertEquals(500, eight.sportDataSteps);
		assertEquals(20, eight.sportDataCal);
		assertEquals(350.5f, eight.sportDataDis, 0.01f);
		// After the download, the stored start of the synced sport range is 31 days before today,
		// not the uploaded day; the type argument 3 reads it as a Long.
		assertEquals(today - 31, (long) (Long) ConfigHelper.getSharePref(app, "setting", "BEGIN_SYNSPORTDATE", 3));
	}

	@Test
	public void sleepRangeMissingLocallyIsDownloadedAndStored() throws Exception {
		String uid = register("dan@example.com");
		Calendar night = Calendar.getInstance();
		night.add(Calendar.DAY_OF_MONTH, -2);
		night.set(Calendar.HOUR_OF_DAY, 0);
		night.set(Calendar.MINUTE, 0);
		night.set(Calendar.SECOND, 0);
		// Local midnight two days ago, in seconds.
		long t = night.getTimeInMillis() / 1000;
		// Four records: status 16 at +1 h, 1 at +1 h 10 min, 0 at +2 h, and 17 at +4 h.
		call(new HttpResDataService(app), "server.upload.sleep.data", "userId=" + uid + "&data=[{\"time\":" + (t + 3600)
				+ ",\"status\":16},{\"time\":" + (t + 4200) + ",\"status\":1},{\"time\":" + (t + 7200) + ",\"status\":0},{\"time\":"
				+ (t + 14400) + ",\"status\":17}]", "200");
		// Unlike the sport test, start and end are formatted in local time, one day apart from
		// that midnight.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String start = f.format(night.getTime());
		night.add(Calendar.DAY_OF_MONTH, 1);
		String end = f.format(night.getTime());

		PublicData.synSleep_date_begin = 0;
		DBService db = new DBService(app);
		int[] re = new int[1];
		assertNull(db.getSleepCacheDataList(start, end, re));
		assertEquals(DBService.DATA_NOT_IN_LOCAL, re[0]);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadSleepDataService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(DownloadSleepDataService.class, started).create().startCommand(0, 1);
		waitFor(app, DownloadSleepDataService.ACTION_DOWNLOAD_SLEEPDATA_OK);

		List<SleepData> rows = db.getSleepCacheDataList(start, end, re);
		assertEquals(DBService.DATA_IN_LOCAL, re[0]);
		// All four records come back in time order, with timestamps in seconds as uploaded.
		assertEquals(4, rows.size());
		assertEquals(16, rows.get(0).sleep_type);
		assertEquals(t + 3600, rows.get(0).sleep_time_stamp);
		assertEquals(17, rows.get(3).sleep_type);
		assertEquals(t + 14400, rows.get(3).sleep_time_stamp);
	}
}
