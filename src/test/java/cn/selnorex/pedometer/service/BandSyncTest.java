package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apps.utils.ConfigHelper;
import band.Band;
import band.ShadowBandGatt;
import cloudstub.CloudServer;
import cn.selnorex.pedometer.model.SportDataCache;

/**
 * Each test starts with a fresh server, a registered server user USER and a broadcast recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class BandSyncTest {
	private static final String MAC = "C0:FF:EE:00:00:02";
	private static final String USER = "10001";
	private Application app;
	private CloudServer server;
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		// AsyncTasks run inline on the calling thread, so their work completes inside the looper
		// steps run() drives.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
		Map<String, String> user = new HashMap<String, String>();
		user.put("userId", USER);
		// The user record the server holds for USER; the first test reads the uploaded sport and
		// sleep back under that key.
		server.users.put(USER, user);
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", USER);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		IntentFilter filter = new IntentFilter(UploadDataService.UPLOAD_DATA_OK);
		filter.addAction(UploadDataService.UPLOAD_SERVICE_DESTROY);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// Keeps only the part after the last dot, for example UPLOAD_DATA_OK.
				broadcasts.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("cloud.port");
	}

	/** Runs a started service until it stops itself (HTTP runs on its own thread), then destroys it as Android does. */
	private void run(ServiceController<? extends Service> c) throws InterruptedException {
		c.create().startCommand(0, 1);
		// Up to 900 steps of 100 ms looper time. After step 600, each step also sleeps 10 ms of
		// real time to give the HTTP thread time to finish.
		for (int i = 0; i < 900 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (i > 600)
				Thread.sleep(10);
		}
		c.destroy();
		// Idles after destroy so the destroy broadcast is delivered before the test checks the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncReadsBandIntoDatabaseClearsBandSetsClockAndUploads() throws Exception {
		Calendar morning = Calendar.getInstance();
		morning.set(Calendar.HOUR_OF_DAY, 8);
		// Band timestamps are in seconds. Only the hour is set to 8, so minutes and seconds are
		// those of the current time.
		long t = morning.getTimeInMillis() / 1000;
		Band band = Band.put(MAC);
		band.addSport(t, 1200, 50, 600);
		band.addSport(t + 3600, 800, 30, 400);
		band.addSleep(16, t - 8 * 3600);
		band.addSleep(0, t - 7 * 3600);
		band.addSleep(17, t - 3600);

		run(Robolectric.buildService(SynBlueToothDataService.class));

		DBService db = new DBService(app);
		assertEquals(2, db.getSportsDataCount());
		assertEquals(3, db.getSleepDataCount());
		assertTrue(band.sport.isEmpty() && band.sleep.isEmpty());
		// The band's clock must be within two minutes of the phone's clock after the sync.
		assertTrue(Math.abs(band.clockMillis() - System.currentTimeMillis()) < 120000);

		Intent upload = null;
		// Takes the UploadDataService start the sync issued (the last one if there are several)
		// and runs the service with that intent.
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (UploadDataService.class.getName().equals(i.getComponent().getClassName()))
				upload = i;
		run(Robolectric.buildService(UploadDataService.class, upload));

		// The server keys sport records by their timestamp in seconds, in the order shown.
		assertEquals("[" + t + ", " + (t + 3600) + "]", server.sport.get(USER).keySet().toString());
		assertEquals(3, server.sleep.get(USER).size());
		// Both tables are empty once the server has accepted every row.
		assertEquals(0, db.getSportsDataCount() + db.getSleepDataCount());
		assertEquals("[UPLOAD_DATA_OK, UPLOAD_SERVICE_DESTROY]", broadcasts.toString());
	}

	/** A sport record the band sends twice, a second apart, is kept once, in the rows and in the hourly totals. */
	@Test
	public void repeatedSportRecordIsCountedOnce() throws Exception {
		long t = System.currentTimeMillis() / 1000 - 7200;
		Band band = Band.put(MAC);
		band.addSport(t, 1200, 50, 600);
		// Same values one second later, which the sync treats as the same record.
		band.addSport(t + 1, 1200, 50, 600);
		band.addSport(t + 3600, 800, 30, 400);

		run(Robolectric.buildService(SynBlueToothDataService.class));

		DBService db = new DBService(app);
		assertEquals(2, db.getSportsDataCount());
		int steps = 0;
		for (SportDataCache hour : db.getAllCacheData())
			steps += hour.sportDataSteps;
		// 1200 + 800: the repeated 1200 is not added a second time to the hourly totals.
		assertEquals(2000, steps);
	}

	/** Rows the server did not take stay for the next upload, and only the stop is announced. */
	@Test
	public void failedUploadKeepsRowsForNextTime() throws Exception {
		DBService db = new DBService(app);
		db.saveSleepData(new cn.selnorex.pedometer.model.SleepData(0, 1700000000L));
		// With the server down, every upload call fails.
		server.stop();

		run(Robolectric.buildService(UploadDataService.class));

		assertEquals(1, db.getSleepDataCount());
		assertEquals("[UPLOAD_SERVICE_DESTROY]", broadcasts.toString());
		// A new server, so tearDown has a running one to stop.
		server = new CloudServer().start(0);
	}
}
