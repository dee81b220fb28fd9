package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import band.Band;
import band.ShadowBandGatt;
import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.SynBankCardInfoService;
import cn.selnorex.pedometer.service.SynCityCardInfoService;

/** The card screens driven as a user does, with the band stand-in answering the card services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class CardScreensTest {
	private static final String MAC = "C0:FF:EE:00:00:02";
	private Application app;

	@Before
	public void setUp() {
		System.setProperty("robolectric.bindRealServices", "true");
		app = RuntimeEnvironment.getApplication();
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		// Both values are stored before any screen is built.
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, "L50A0000000000000001");
	}

	/** Runs the card service the screen started, as Android would, until it stops itself. */
	private void runStartedService(Class<? extends Service> service) {
		Intent started;
		do {
			// Started services are taken off the queue one by one and those of other classes are
			// skipped; an empty queue fails the test.
			started = shadowOf(app).getNextStartedService();
			assertNotNull(service.getSimpleName() + " not started", started);
		} while (!service.getName().equals(started.getComponent().getClassName()));
		// Creates the service and delivers one start command to it.
		ServiceController<? extends Service> c = Robolectric.buildService(service, started).create().startCommand(0, 1);
		// Allows up to 700 rounds of 100 ms, 70 s of fake time, for the service to stop itself.
		for (int i = 0; i < 700 && !shadowOf(c.get()).isStoppedBySelf(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Destroying the service and idling runs its teardown and whatever it posted to the
		// screen.
		c.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String setting(String key) {
		return (String) ConfigHelper.getSharePref(app, "setting", key, ConfigHelper.DATA_STRING);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opening the screen reads the band's card and shows it; with no band in reach the icon stops and the failure shows. */
	private void cardScreenShowsTheBandsCard_orTheFailure(Class<? extends Activity> screen, Class<? extends Service> service, int app) {
		// The int parameter named app hides the field and is passed to card() as given. A balance
		// of 88800 cents shows as 888.00 yuan.
		Band.put(MAC).card(app, "6222020000000001", 88800);
		Activity a = Robolectric.buildActivity(screen).setup().get();
		View sync = a.findViewById(R.id.btn_sync);
		// The icon already spins because opening the screen starts a sync.
		assertNotNull("sync icon spins", sync.getAnimation());
		runStartedService(service);
		assertEquals("6222020000000001", text(a, R.id.tv_cardnumber));
		assertEquals("888.00 yuan", text(a, R.id.tv_money));
		// The sync time reads as today because the service has just run.
		assertTrue(text(a, R.id.tv_lastsynctime), text(a, R.id.tv_lastsynctime).startsWith("Last sync: today "));
		assertNull(sync.getAnimation());

		// From here on no band is in reach, so the next sync fails.
		Band.none();
		sync.performClick();
		assertNotNull(sync.getAnimation());
		runStartedService(service);
		assertNull("sync icon stops", sync.getAnimation());
		// The failure toast appears, and the card number shown before stays on screen.
		assertEquals("同步超时", ShadowToast.getTextOfLatestToast());
		assertEquals("6222020000000001", text(a, R.id.tv_cardnumber));
	}

	@Test
	public void cityCardShowsTheBandsCard_orTheFailure() {
		cardScreenShowsTheBandsCard_orTheFailure(CityCardActivity.class, SynCityCardInfoService.class, 2);
	}

	@Test
	public void bankCardShowsTheBandsCard_orTheFailure() {
		cardScreenShowsTheBandsCard_orTheFailure(BankCardActivity.class, SynBankCardInfoService.class, 1);
	}

	@Test
	public void recordsOfTheChosenCardAreListed_orNoneIsSaid() {
		// Two records in cents: 1500 with code 6 and 2000 with code 2.
		Band.put(MAC).card(1, "6222020000000001", 100)
				.record(1, "2016-01-02 10:05:09", 1500, 6)
				.record(2, "2016-01-01 09:00:00", 2000, 2);
		Activity card = Robolectric.buildActivity(BankCardActivity.class).setup().get();
		runStartedService(SynBankCardInfoService.class);
		// The records row starts the transaction list with type "bankcard".
		card.findViewById(R.id.layout_records).performClick();
		Intent next = shadowOf(card).getNextStartedActivity();
		assertEquals("bankcard", next.getStringExtra("type"));
		Activity a = Robolectric.buildActivity(TransactionRecordsActivity.class, next).setup().get();
		// The records stored by the sync are listed, so the no-records panel is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.ll_norecords).getVisibility());
		ListView lv = (ListView) a.findViewById(R.id.lv_records);
		assertEquals(2, lv.getAdapter().getCount());
		View spend = lv.getAdapter().getView(0, null, lv), top = lv.getAdapter().getView(1, null, lv);
		assertEquals("2016-01-02", ((TextView) spend.findViewById(R.id.tv_date)).getText().toString());
		assertEquals("10:05", ((TextView) spend.findViewById(R.id.tv_time)).getText().toString());
		// The code 6 record lists as Spending with a minus sign, and the code 2 record as Recharge
		// with a plus sign; 1500 cents shows as 15.00 yuan.
		assertEquals("Spending", ((TextView) spend.findViewById(R.id.tv_type)).getText().toString());
		assertEquals("-15.00 yuan", ((TextView) spend.findViewById(R.id.tv_money)).getText().toString());
		assertEquals("Recharge", ((TextView) top.findViewById(R.id.tv_type)).getText().toString());
		assertEquals("+20.00 yuan", ((TextView) top.findViewById(R.id.tv_money)).getText().toString());
		// Spending and recharge amounts are drawn in different text colours.
		assertTrue(((TextView) spend.findViewById(R.id.tv_money)).getCurrentTextColor()
				!= ((TextView) top.findViewById(R.id.tv_money)).getCurrentTextColor());

		// No city card was synced in this test, so its list is empty and the panel shows.
		Intent city = new Intent(app, TransactionRecordsActivity.class).putExtra("type", "citycard");
		a = Robolectric.buildActivity(TransactionRecordsActivity.class, city).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_norecords).getVisibility());
		assertEquals(0, ((ListView) a.findViewById(R.id.lv_records)).getAdapter().getCount());
	}

	@Test
	public void aCardWhoseOnlyRecordIsDroppedListsNone() {
		// The card's only record has an amount of 0.
		Band.put(MAC).card(1, "6222020000000001", 100).record(1, "2016-01-02 10:05:09", 0, 6);
		Activity card = Robolectric.buildActivity(BankCardActivity.class).setup().get();
		runStartedService(SynBankCardInfoService.class);
		// The sync still writes the records key, holding an empty string.
		assertTrue(app.getSharedPreferences("setting", 0).contains("bankcard_records1"));
		assertEquals("", setting("bankcard_records1"));
		// as preferences read it back from storage after a restart: an empty string of its own
		ConfigHelper.delSharePref(app, "setting", "bankcard_records1");
		ConfigHelper.setSharePref(app, "setting", "bankcard_records1", new String(""));
		// With the empty value read back, the list shows the no-records panel and no rows.
		card.findViewById(R.id.layout_records).performClick();
		Activity a = Robolectric.buildActivity(TransactionRecordsActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_norecords).getVisibility());
		assertEquals(0, ((ListView) a.findViewById(R.id.lv_records)).getAdapter().getCount());
	}

	@Test
	public void airChargeOpensFromTheCardScreen() {
		Band.put(MAC);
		Activity card = Robolectric.buildActivity(BankCardActivity.class).setup().get();
		card.findViewById(R.id.layout_aircharge).performClick();
		Intent next = shadowOf(card).getNextStartedActivity();
		assertEquals(AirChargeActivity.class.getName(), next.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(AirChargeActivity.class, next).setup().get();
		assertEquals("Air recharge", text(a, R.id.title));
	}

	@Test
	public void synCityCardInfoReadsTheCardAndReturnsItsResult() {
		// Balance 12345 cents is stored below as "123.45".
		Band.put(MAC).card(2, "31040000123456789", 12345)
				.record(1, "2015-11-26 16:16:16", 5000, 2)
				.record(2, "2015-11-27 08:00:01", 250, 6);
		Activity a = Robolectric.buildActivity(SynCityCardInfoActivity.class).setup().get();
		// Idles up to 50 rounds of 100 ms until the activity finishes itself.
		for (int i = 0; i < 50 && !a.isFinishing(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(a.isFinishing());
		assertEquals(333, shadowOf(a).getResultCode());
		assertEquals("31040000123456789", setting("citycard_cardnumber"));
		assertEquals("123.45", setting("citycard_money"));
		// Each record is stored as date, time, sign and amount: code 2 gets "+", code 6 gets "-",
		// and 5000 cents becomes 50.00.
		assertEquals("2015-11-26,16:16:16;+;50.00", setting("citycard_records1"));
		assertEquals("2015-11-27,08:00:01;-;2.50", setting("citycard_records2"));
		// The sync time is stored to the minute in yyyy-MM-dd HH:mm form.
		assertTrue(setting("citycard_lastsynctime"), setting("citycard_lastsynctime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}
}
