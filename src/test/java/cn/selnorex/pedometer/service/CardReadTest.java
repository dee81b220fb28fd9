/*
 * Checks that the city-card and bank-card reading services, run against a band registered at the
 * stored MAC, broadcast one outcome and write the card number, balance and records into the
 * "setting" preferences. setUp stores the MAC and registers a receiver that keeps only the suffix
 * of each CITYCARD_ broadcast in results. run drives a service on the paused main looper until it
 * stops itself, and each test then compares results and the stored settings.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apps.utils.ConfigHelper;
import band.Band;
import band.ShadowBandGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class CardReadTest {
	private static final String MAC = "C0:FF:EE:00:00:01";
	private Application app;
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() {
		System.setProperty("robolectric.bindRealServices", "true");
		app = RuntimeEnvironment.getApplication();
		// Each test passes this same MAC to Band.put, so the stored address and the band the test
		// sets up match.
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		IntentFilter filter = new IntentFilter();
		// The receiver listens on all four outcomes, so a failure or timeout also shows up in
		// results instead of going unseen.
		for (String s : new String[] { "SUCCESS", "FAILD", "TIMEOUT", "DISCONNECTED" })
			filter.addAction("cn.selnorex.pedometer.service.CITYCARD_" + s);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// Keeps only the text after the last underscore, for example "SUCCESS" from an
				// action ending in "CITYCARD_SUCCESS", so one successful read makes results print
				// as "[SUCCESS]".
				results.add(i.getAction().substring(i.getAction().lastIndexOf('_') + 1));
			}
		}, filter);
	}

	private String setting(String key) {
		return (String) ConfigHelper.getSharePref(app, "setting", key, ConfigHelper.DATA_STRING);
	}

	/** Starts the service as startService does, runs the clock until it stops itself, then destroys it as Android does. */
	private void run(Class<? extends android.app.Service> service, int seconds) {
		// Creates the service, then delivers one start command with flags 0 and start id 1, as a
		// single startService call would.
		ServiceController<? extends android.app.Service> c = Robolectric.buildService(service).create().startCommand(0, 1);
		// Each pass moves the clock 100 ms, so seconds * 10 passes cover that many seconds (70
		// gives 700 passes). The loop ends early once the service calls stopSelf; if it never
		// does, the assertions that follow report the failure.
		for (int i = 0; i < seconds * 10 && !shadowOf(c.get()).isStoppedBySelf(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		c.destroy();
		// Runs work that onDestroy posted to the main looper, which includes delivering pending
		// broadcasts to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cityCardIsReadIntoSettings() {
		Band band = Band.put(MAC);
		// The expected values show amounts in hundredths (12345 gives "123.45", 250 gives "2.50"),
		// and a '+' only on the record whose last argument is 2.
		band.card(2, "31040000123456789", 12345)
				.record(1, "2015-11-26 16:16:16", 5000, 2)
				.record(1, "2015-11-27 08:00:01", 250, 6)
				.record(2, "2015-11-28 09:30:00", 120, 9);
		run(SynCityCardInfoService.class, 70);
		assertEquals("[SUCCESS]", results.toString());
		assertEquals("31040000123456789", setting("citycard_cardnumber"));
		assertEquals("123.45", setting("citycard_money"));
		// The records from both sets are stored newest first, each as "date,time;sign;amount", so
		// records1 is the 2015-11-28 record even though it is the only one in set 2.
		assertEquals("2015-11-28,09:30:00;-;1.20", setting("citycard_records1"));
		assertEquals("2015-11-27,08:00:01;-;2.50", setting("citycard_records2"));
		assertEquals("2015-11-26,16:16:16;+;50.00", setting("citycard_records3"));
	}

	/** A record set that is empty must neither end the read early nor drop the other set's records. */
	@Test
	public void bankCardKeepsRecordsWhenOneSetIsEmpty() {
		// First run: set 1 holds one record and set 2 is empty.
		Band.put(MAC).card(1, "6222020000000001", 100).record(1, "2016-01-02 10:00:00", 1500, 6);
		run(SynBankCardInfoService.class, 30);
		assertEquals("2016-01-02,10:00:00;-;15.00", setting("bankcard_records1"));

		// Cleared so that the assertion after the second run sees only that run's broadcast.
		results.clear();
		// The second band holds its only record in set 2, so set 1 is now the empty one.
		// bankcard_records1 must then hold the new record rather than the one kept from the first
		// run.
		Band.put(MAC).card(1, "6222020000000001", 100).record(2, "2016-01-01 09:00:00", 2000, 2);
		run(SynBankCardInfoService.class, 30);
		assertEquals("[SUCCESS]", results.toString());
		assertEquals("2016-01-01,09:00:00;+;20.00", setting("bankcard_records1"));
	}
}
