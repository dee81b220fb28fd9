/*
 * Drives the home screen against the HomeRig server stub and a simulated band, reached through
 * shadowed Bluetooth adapter and GATT classes. It checks the four rings, sync, the drawer menu,
 * the sleep toggle, the app and firmware update prompts, and exit on back. Each test saves an
 * account in settings, names the services the rig may really run, opens the screen with home(),
 * and then moves time on with rig.until or rig.step until a condition holds. Dialogs are found by
 * their message and answered through answer(). setUp and tearDown give every test a new rig and
 * band, and close the screens, services and server.
 */
package cn.selnorex.pedometer.activity;

import static cn.selnorex.pedometer.activity.HomeRig.alert;
import static cn.selnorex.pedometer.activity.HomeRig.click;
import static cn.selnorex.pedometer.activity.HomeRig.started;
import static cn.selnorex.pedometer.activity.HomeRig.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import band.Band;
import band.ShadowBandAdapter;
import band.ShadowBandGatt;
import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.service.UploadDataService;

/** The home screen's rings, sync, drawer, sleep toggle, update checks and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowBandGatt.class, ShadowBandAdapter.class })
public class HomeScreenTest {
	private HomeRig rig;
	// The simulated band registered at HomeRig.MAC; tests add sport records to it and read back
	// the frames it received and its sleeping flag.
	private Band band;

	@Before
	public void setUp() throws Exception {
		rig = new HomeRig();
		band = Band.put(HomeRig.MAC);
		// A static field, so it is given the current time before every test rather than keeping
		// whatever an earlier test left.
		BluetoothLeService.lastSendCommandTime = System.currentTimeMillis();
	}

	@After
	public void tearDown() {
		rig.close();
	}

	// Registers the controller so rig.close() destroys the screen. It returns only once the screen
	// holds its BluetoothLeService, that is, after the bound service has connected, which the
	// band-facing steps need.
	private MainActivity home() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		rig.screens.add(c);
		MainActivity main = c.get();
		rig.until(() -> main.getmBluetoothLeService() != null);
		return main;
	}

	/** The texts the ring in ll draws. */
	private static List<String> ring(MainActivity main, int ll) {
		// The ring view is the tile's first child. Laying it out at 300x400 gives it a size;
		// drawing it onto a bitmap canvas lets the shadow record each drawText call, and the list
		// holds those texts in drawing order.
		View v = ((LinearLayout) main.findViewById(ll)).getChildAt(0);
		v.layout(0, 0, 300, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		ShadowCanvas c = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < c.getTextHistoryCount(); i++)
			texts.add(c.getDrawnTextEvent(i).text);
		return texts;
	}

	/** Draws a frame of the screen, as the display would, so that animations move on. */
	private static boolean frame(MainActivity main) {
		// Draws the decor view once per call. Returning true lets it lead an && inside an until
		// condition, so a frame is drawn on every poll.
		View decor = main.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		return true;
	}

	private static long todayAt(int hour) {
		// Start of today from TimesrUtils plus the given hours, in seconds; callers multiply by
		// 1000 where milliseconds are stored. For example, todayAt(0) + 60 is one minute past
		// midnight.
		return TimesrUtils.getTimesMorning(Calendar.getInstance()) + hour * 3600L;
	}

	/** The user answers the dialog main shows with this message. */
	private void answer(MainActivity main, int message, int button) {
		// Throws a NullPointerException if no showing alert of main has that message; the short
		// step afterwards runs what the click posted.
		HomeRig.dialog(main, main.getString(message)).getButton(button).performClick();
		rig.step(10);
	}

	@Test
	public void ringsShowTodayFromTheDatabaseAndOpenTheirCharts() {
		rig.account("eve@example.com", "pw-eve", false);
		DBService db = new DBService(rig.app);
		// Kinds 3, 4 and 6 are saved at today's midnight. The checks expect 4321 steps, 250, and
		// 450 shown as "7h 30m" (450 = 7·60 + 30). The third ring's "2.85" has no stored row of
		// its own.
		db.saveDayData(3, todayAt(0) * 1000L, 4321);
		db.saveDayData(4, todayAt(0) * 1000L, 250);
		db.saveDayData(6, todayAt(0) * 1000L, 450);
		MainActivity main = home();

		assertTrue(ring(main, R.id.llview01).contains("4321"));
		assertTrue(ring(main, R.id.llview02).contains("250"));
		assertTrue(ring(main, R.id.llview03).toString(), ring(main, R.id.llview03).contains("2.85"));
		assertTrue(ring(main, R.id.llview04).contains("7h 30m"));

		// Each tile must start DetailDataViewActivity with VIEWTYPE 3 to 6, in tile order;
		// getNextStartedActivity removes the intent, so every loop pass reads its own.
		int[] tiles = { R.id.llview01, R.id.llview02, R.id.llview03, R.id.llview04 };
		int[] kinds = { 3, 4, 5, 6 };
		for (int i = 0; i < tiles.length; i++) {
			click(main, tiles[i]);
			Intent chart = shadowOf(main).getNextStartedActivity();
			assertEquals(DetailDataViewActivity.class.getName(), chart.getComponent().getClassName());
			assertEquals(kinds[i], chart.getIntExtra("VIEWTYPE", 0));
		}
	}

	@Test
	public void syncButtonRunsTheBandSyncAndTheRingsShowTheNewTotals() {
		String uid = rig.account("fay@example.com", "pw-fay", true);
		// Only these two services are really run; other services the app starts wait in rig.asked.
		rig.run(SynBlueToothDataService.class, UploadDataService.class);
		MainActivity main = home();
		// Waits until the band has received a frame and every service run so far has stopped,
		// meaning the sync started by opening the screen is over.
		rig.until(() -> band.frames.size() > 0 && rig.running.isEmpty());
		answer(main, R.string.synPedometer, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ring(main, R.id.llview01).contains("0"));

		// Two records at one and two minutes past midnight: 1200 + 800 = 2000 steps and 40 + 30 =
		// 70 for the second ring, as checked below.
		band.addSport(todayAt(0) + 60, 1200, 40, 600);
		band.addSport(todayAt(0) + 120, 800, 30, 400);
		click(main, R.id.btn_sync);
		rig.until(() -> ring(main, R.id.llview01).contains("2000"));
		// The records were taken off the band and both reached the server under this user.
		assertTrue(band.sport.isEmpty());
		assertEquals(2, rig.server.sport.get(uid).size());
		assertTrue(ring(main, R.id.llview02).contains("70"));
	}

	@Test
	public void afterALogInTheSyncFindsTheBoundBandByItsWatchId() {
		// The account exists on the server only, so no MAC is saved; the band must be found
		// through its watch id.
		String uid = rig.serverAccount("fin@example.com", "pw-fin");
		rig.server.users.get(uid).put("isBind", "1");
		rig.server.users.get(uid).put("watchId", HomeRig.WATCH);
		band.watchId = HomeRig.WATCH;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_email, "fin@example.com");
		type(login, R.id.login_password, "pw-fin");
		click(login, R.id.btn_login);
		rig.until(() -> started(login) != null);
		// Type 1 reads a string: after log-in the MAC is still empty, and only the sync from the
		// home screen stores it, as checked below.
		assertEquals("", rig.get("MAC_KEY", 1));

		rig.run(SynBlueToothDataService.class, UploadDataService.class);
		MainActivity main = home();
		rig.until(() -> band.frames.size() > 0 && rig.running.isEmpty());
		assertEquals(HomeRig.MAC, rig.get("MAC_KEY", 1));
		answer(main, R.string.synPedometer, DialogInterface.BUTTON_NEGATIVE);
		band.addSport(todayAt(0) + 60, 1500, 50, 600);
		click(main, R.id.btn_sync);
		rig.until(() -> ring(main, R.id.llview01).contains("1500"));
		assertTrue(band.sport.isEmpty());
	}

	@Test
	public void drawerOpensEachOfItsSevenScreens() {
		rig.account("gus@example.com", "pw-gus", false);
		MainActivity main = home();
		click(main, R.id.btn_menu);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawlayout1);
		// The drawer opens only as animation frames are drawn, so each poll draws one.
		rig.until(() -> frame(main) && drawer.isDrawerOpen(Gravity.LEFT));
		ListView menu = (ListView) main.findViewById(R.id.menulist);
		assertEquals(7, menu.getAdapter().getCount());
		Class<?>[] screens = { SetUpDeviceActivity1.class, RemindsActivity1.class, GoalsActivity.class, AdvancedActivity.class,
				BaseSettingActivity.class, CityCardActivity.class, BankCardActivity.class };
		// Clears the queue so the next intent read is the one the menu item started.
		rig.forgetStarted();
		for (int i = 0; i < 7; i++) {
			shadowOf(menu).performItemClick(i);
			Intent screen = shadowOf(rig.app).getNextStartedActivity();
			assertEquals(screens[i].getName(), screen.getComponent().getClassName());
			// Each target screen is also set up with the intent it was given, which fails the test
			// if that screen cannot start with it.
			Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), screen).setup();
		}
	}

	@Test
	public void sleepToggleStartsAndStopsSleepOnTheBandAndCountsTheTime() throws Exception {
		rig.account("hal@example.com", "pw-hal", false);
		// Bound in settings only, with the band's MAC, so the screen links to the band directly.
		rig.set(PublicData.CURRENT_BIND_ID_ITEM, HomeRig.WATCH);
		rig.set("MAC_KEY", HomeRig.MAC);
		rig.run(MyPushMsgService.class);
		MainActivity main = home();
		rig.until(() -> BluetoothLeService.isConnected && alert(main) != null);
		answer(main, R.string.synPedometer, DialogInterface.BUTTON_NEGATIVE);

		// Each press of the toggle asks through a synPedometer dialog, and answering positive goes
		// ahead.
		click(main, R.id.sleep_tgbutton);
		answer(main, R.string.synPedometer, DialogInterface.BUTTON_POSITIVE);
		rig.until(() -> main.tv_sleeptime.getVisibility() == View.VISIBLE && main.tv_sleeptime.getText().length() > 0);
		assertTrue(band.sleeping);
		assertTrue(main.tgbt_sleep.isChecked());
		String first = main.tv_sleeptime.getText().toString();
		// Waits over a second of real time so the shown elapsed time changes; the check afterwards
		// fixes only the zero hours and minutes.
		Thread.sleep(1100);
		rig.until(() -> !first.equals(main.tv_sleeptime.getText().toString()));
		assertTrue(main.tv_sleeptime.getText().toString(), main.tv_sleeptime.getText().toString().startsWith("0hr 0min 0"));

		click(main, R.id.sleep_tgbutton);
		answer(main, R.string.synPedometer, DialogInterface.BUTTON_POSITIVE);
		rig.until(() -> !band.sleeping && main.tv_sleeptime.getVisibility() == View.GONE);
		assertFalse(main.tgbt_sleep.isChecked());
		// Keeps the frames whose third byte is 0x20 and expects exactly two, start then stop,
		// differing only in their fourth byte.
		List<String> sent = new ArrayList<>();
		for (byte[] f : band.frames)
			if (f[2] == 0x20)
				sent.add(Arrays.toString(f));
		assertEquals(Arrays.asList(Arrays.toString(new byte[] { 0x6E, 1, 0x20, 0x20, 0, 0, 0, (byte) 0x8F }),
				Arrays.toString(new byte[] { 0x6E, 1, 0x20, 0x40, 0, 0, 0, (byte) 0x8F })), sent);
	}

	@Test
	public void newerAppIsAnnouncedAndForcedFirmwareIsDownloadedFlashedAndStored() throws Exception {
		rig.account("ida@example.com", "pw-ida", false);
		// An app release without firmware data, announced with the app_update alert.
		rig.server.addRelease("L50A", "2.1.9", "0", "new app", null);
		MainActivity first = home();
		rig.until(() -> alert(first) != null);
		assertEquals(first.getString(R.string.app_update), alert(first));
		HomeRig.closeDialogs();

		// Second part: the releases are replaced by a forced firmware release 2.20 with a short
		// zip body, and the band's stored version is set to 2.16.
		rig.server.releases.clear();
		byte[] zip = { 'P', 'K', 3, 4, 1, 2, 3 };
		rig.server.addRelease("L50A", "2.20", "1", "must", zip);
		rig.set(PublicData.CURRENT_BIND_ID_ITEM, HomeRig.WATCH);
		rig.set("MAC_KEY", HomeRig.MAC);
		rig.set("CURRENT_VER_MAJOR_ITEM", 2);
		rig.set("CURRENT_VER_MINOR_ITEM", 16);
		// Emptied so the wait below can tell when the new screen has read the server version
		// again.
		rig.set("SERVER_APP_VERSION", "");
		MainActivity main = home();
		rig.until(() -> !"".equals(rig.get("SERVER_APP_VERSION", 1)));
		// MyPushMsgService is allowed to run only from this point on.
		rig.run(MyPushMsgService.class);
		rig.until(() -> HomeRig.dialog(main, main.getString(R.string.must_update_frimware)) != null);
		answer(main, R.string.must_update_frimware, DialogInterface.BUTTON_POSITIVE);
		// started() only peeks, so the next line can still take the for-result intent whose result
		// is delivered below.
		rig.until(() -> started(main) == DfuUpdateFirmware.class);
		Intent dfu = shadowOf(main).getNextStartedActivityForResult().intent;
		// The release's bytes are written to application.zip in the app's files directory, and
		// that name is kept in PublicData.
		assertArrayEquals(zip, java.nio.file.Files.readAllBytes(new File(main.getFilesDir(), "application.zip").toPath()));
		assertEquals("application.zip", PublicData.nordicZipName);

		// A RESULT_OK from the firmware screen makes the home screen store 2 and 20 as the new
		// version and show the dfu_success toast.
		shadowOf(main).receiveResult(dfu, android.app.Activity.RESULT_OK, null);
		assertEquals(2, rig.get("CURRENT_VER_MAJOR_ITEM", 2));
		assertEquals(20, rig.get("CURRENT_VER_MINOR_ITEM", 2));
		assertEquals(main.getString(R.string.dfu_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedFirmwareWithATwoDigitMinorIsOfferedOverAOneDigitMinor() {
		rig.account("kit@example.com", "pw-kit", false);
		rig.server.addRelease("L50A", "2.10", "1", "must", new byte[] { 'P', 'K', 3, 4 });
		rig.set(PublicData.CURRENT_BIND_ID_ITEM, HomeRig.WATCH);
		rig.set("MAC_KEY", HomeRig.MAC);
		rig.set("CURRENT_VER_MAJOR_ITEM", 2);
		rig.set("CURRENT_VER_MINOR_ITEM", 9);
		rig.run(MyPushMsgService.class);
		MainActivity main = home();
		rig.until(() -> HomeRig.dialog(main, main.getString(R.string.must_update_frimware)) != null);
	}

	@Test
	public void backAsksThenClosesTheAppAndItsBandLink() throws Exception {
		rig.account("jon@example.com", "pw-jon", false);
		rig.set(PublicData.CURRENT_BIND_ID_ITEM, HomeRig.WATCH);
		rig.set("MAC_KEY", HomeRig.MAC);
		rig.run(MyPushMsgService.class);
		MainActivity main = home();
		rig.until(() -> BluetoothLeService.isConnected && alert(main) != null);
		answer(main, R.string.synPedometer, DialogInterface.BUTTON_NEGATIVE);

		click(main, R.id.btn_menu);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawlayout1);
		rig.until(() -> frame(main) && drawer.isDrawerOpen(Gravity.LEFT));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		rig.until(() -> frame(main) && !drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals(null, alert(main));
		assertFalse(main.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.ExitApp), alert(main));
		answer(main, R.string.ExitApp, DialogInterface.BUTTON_POSITIVE);
		rig.step(100);
		assertTrue(main.isFinishing());
		assertFalse(BluetoothLeService.isConnected);

		// Destroys the screen and clears pending messages with that what code, then waits over
		// five seconds to check none is posted again after destruction.
		rig.screens.remove(0).destroy();
		main.mHandler.removeMessages(0x9992);
		Thread.sleep(5200);
		assertFalse(main.mHandler.hasMessages(0x9992));
	}
}
