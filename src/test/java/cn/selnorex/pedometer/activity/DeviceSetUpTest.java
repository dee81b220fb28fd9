/*
 * Walks pairing, unbinding, the bind screen's first order, quick sync and two firmware-update
 * paths through the real activities. ShadowBandGatt and ShadowBandAdapter answer for a Band
 * registered under MAC, and a CloudServer holds user 10001, whose map the tests both read and
 * change. setUp turns on robolectric.bindRealServices so bound services such as BluetoothLeService
 * really run, starts the server on a free port and stores the user id; tearDown stops it. Time
 * moves by idling the main looper clock, and waitFor also sleeps for real because HTTP replies
 * come from worker threads. Assertions read shared settings through ConfigHelper, the server's
 * user map and the frames the Band recorded.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import apps.utils.ConfigHelper;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;
import band.Band;
import band.ShadowBandAdapter;
import band.ShadowBandGatt;
import cloudstub.CloudServer;
import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBOpenHelper;

/** Pairing, unbinding, quick sync and firmware update, on the screens with the band stand-in and the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowBandGatt.class, ShadowBandAdapter.class })
public class DeviceSetUpTest {
	// The address Band.put registers and the tests store under MAC_KEY.
	private static final String MAC = "C0:FF:EE:00:00:08";
	private final Application app = RuntimeEnvironment.getApplication();
	private CloudServer server;
	// The same map the server holds, so the server's writes show here and the test's edits change
	// the server's replies.
	private Map<String, String> user;

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
		user = new HashMap<String, String>();
		user.put("userId", "10001");
		// The user starts with no band bound and an empty watch id.
		user.put("isBind", "0");
		user.put("watchId", "");
		server.users.put("10001", user);
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", "10001");
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("cloud.port");
	}

	private String setting(String key) {
		return (String) ConfigHelper.getSharePref(app, "setting", key, ConfigHelper.DATA_STRING);
	}

	private int intSetting(String key) {
		return (Integer) ConfigHelper.getSharePref(app, "setting", key, ConfigHelper.DATA_INT);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper while worker threads (HTTP) finish. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 25 ms real sleep plus 10 ms of looper time, roughly 5 s, before the
		// closing assertion fails the test.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle(10);
		}
		assertTrue(done.getAsBoolean());
	}

	// Skips started intents that name no component until it reaches an explicit one, checks its
	// class, then builds that activity with the same intent so its extras carry over.
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent;
		do
			intent = shadowOf(from).getNextStartedActivity();
		while (intent.getComponent() == null);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void pairingFindsTheBandAndBindsIt() throws Exception {
		Band band = Band.put(MAC);
		// With Bluetooth off, the next screen has to ask for ACTION_REQUEST_ENABLE.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

		SelectDeviceActivity select = Robolectric.setupActivity(SelectDeviceActivity.class);
		select.findViewById(R.id.layout_l28t).performClick();
		TurnOnBluetoothActivity turnOnBt = next(select, TurnOnBluetoothActivity.class);
		turnOnBt.btn_next_clicked(null);
		Intent ask = shadowOf(turnOnBt).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// The adapter is switched on before RESULT_OK is delivered, so the screen finds Bluetooth
		// on when it handles the result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(turnOnBt).receiveResult(ask, Activity.RESULT_OK, null);
		TurnOnZefit turnOnBand = next(turnOnBt, TurnOnZefit.class);
		turnOnBand.btn_next_clicked(null);
		DeviceSearchingActivity search = next(turnOnBand, DeviceSearchingActivity.class);

		// One second of looper time for the scan to find the registered band.
		idle(1000);
		ListView list = (ListView) search.findViewById(R.id.lv_devices);
		assertEquals(1, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().contains(MAC));
		// Choosing the only row starts the bind; the search screen finishes once the server call
		// has completed.
		list.performItemClick(null, 0, 0);
		waitFor(search::isFinishing);

		// The band's address, watch id and model are saved, and the server marks the user as bound
		// to that watch id.
		assertEquals(MAC, setting("MAC_KEY"));
		assertEquals(band.watchId, setting(PublicData.CURRENT_BIND_ID_ITEM));
		assertEquals("L50A", setting("CURRENT_BIND_DEVICE_ITEM"));
		assertEquals("1", user.get("isBind"));
		assertEquals(band.watchId, user.get("watchId"));
	}

	@Test
	public void unbindClearsTheBindAndARefusalShowsFailure() throws Exception {
		Band.put(MAC);
		// The server holds a different watch id from the one saved on the phone, so the first
		// unbind is refused.
		user.put("isBind", "1");
		user.put("watchId", "ZF0000000000OTHER000");
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, "ZFC0FFEE000008000000");
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "L50A");
		SetUpDeviceActivity screen = Robolectric.setupActivity(SetUpDeviceActivity.class);
		View remove = screen.findViewById(R.id.bt_remove);
		assertEquals(View.VISIBLE, remove.getVisibility());
		// A battery broadcast with level 45 is expected to show as "45%" in the title bar.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
		idle(10);
		assertEquals("45%", ((TextView) screen.findViewById(R.id.top_title_battery)).getText().toString());

		// the server has another band bound: it refuses (7784) and the settings stay
		remove.performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a new dialog to replace the confirmation, which is then the result dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
		assertEquals(app.getString(R.string.setting_failed),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(MAC, setting("MAC_KEY"));

		// The server's watch id now matches the phone's, so this unbind is accepted and the saved
		// band settings are emptied.
		user.put("watchId", "ZFC0FFEE000008000000");
		remove.performClick();
		AlertDialog confirm2 = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "".equals(setting("MAC_KEY")));
		assertEquals("0", user.get("isBind"));
		assertEquals("", setting(PublicData.CURRENT_BIND_ID_ITEM));
		assertEquals("", setting("CURRENT_BIND_DEVICE_ITEM"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bt_bind).getVisibility());
	}

	/** The bind screen asks the band for its version (6E 01 03 01 8F) once a link is up. */
	@Test
	public void bindScreenSendsItsOrderWhenTheBandIsLinked() {
		Band band = Band.put(MAC);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		SetUpDeviceActivity screen = Robolectric.setupActivity(SetUpDeviceActivity.class);
		idle(100);
		((BluetoothLeService) ReflectionHelpers.getField(screen, "mBluetoothLeService")).connect(MAC, screen, true);
		idle(1000);
		// Any frame the band received counts, not just the last one.
		assertTrue(band.frames.stream().anyMatch(f -> Arrays.equals(f, new byte[] { 0x6E, 0x01, 0x03, 0x01, (byte) 0x8F })));
	}

	@Test
	public void quickSyncStoresAndShowsTodaysTotals() {
		Band band = Band.put(MAC);
		// 3500 steps against a 7000 target is 50%, the figure the today's-steps text must contain.
		band.steps = 3500;
		band.calories = 120;
		band.energy = 30;
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		ConfigHelper.setSharePref(app, "setting", "total_target_steps_key", 7000);

		SynDataActivity2 sync = Robolectric.setupActivity(SynDataActivity2.class);
		idle(1000);
		assertTrue(((TextView) sync.findViewById(R.id.textview_today_steps)).getText().toString().contains(" 50% "));
		// Today's row is found by TimesrUtils.getTimesMorning, the timestamp it is stored under.
		Cursor c = new DBOpenHelper(app).getReadableDatabase().rawQuery(
				"select date_steps, date_cal, date_energy, date_goal_energy from tb_sports_every_date where date_time_stamp = ?",
				new String[] { String.valueOf(TimesrUtils.getTimesMorning(Calendar.getInstance())) });
		assertTrue(c.moveToFirst());
		// The four columns are joined in select order, so one comparison checks them all.
		assertEquals("3500 120 30 700", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
		c.close();
		// Three more seconds let the screen finish on its own with result code 333.
		idle(3000);
		assertTrue(sync.isFinishing());
		assertEquals(333, shadowOf(sync).getResultCode());
	}

	/** A battery reply (to the background sync's 6E 01 20 80 query) is shown, then today's totals are asked for. */
	@Test
	public void quickSyncGoesOnToTodaysTotalsAfterABatteryReply() {
		Band band = Band.put(MAC);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		SynDataActivity2 sync = Robolectric.setupActivity(SynDataActivity2.class);
		idle(1000);
		((BluetoothLeService) ReflectionHelpers.getField(sync, "mBluetoothLeService"))
				.sendDataToPedometer(new byte[] { 0x6E, 0x01, 0x20, (byte) 0x80, 0x00, 0x00, 0x00, (byte) 0x8F });
		idle(500);
		assertEquals("80%", ((TextView) sync.findViewById(R.id.textview_battery)).getText().toString());
		// The last frame sent must be the request for today's totals.
		assertArrayEquals(new byte[] { 0x6E, 0x01, 0x0F, 0x01, (byte) 0x8F }, band.frames.get(band.frames.size() - 1));
	}

	@Test
	public void firmwareUpdateFromTheHubSendsTheBandToItsBootloaderAndFlashesTheServedZip() throws Exception {
		Band band = Band.put(MAC);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, band.watchId);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "L50A");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 16);
		byte[] bin = new byte[1000];
		// A fixed seed makes the 1000 random bytes the same on every run.
		new Random(8).nextBytes(bin);
		byte[] crc = NumberUtils.crc16(bin);
		// The final two bytes are crc16 of the image, in the order NumberUtils.crc16 returns them.
		byte[] dat = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 17, 2, 0, 0, 1, 0, (byte) 0xFE, (byte) 0xFF, crc[0], crc[1] };
		// The release zip holds application.bin (the image) and application.dat (the bytes above).
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		z.putNextEntry(new ZipEntry("application.bin"));
		z.write(bin);
		z.putNextEntry(new ZipEntry("application.dat"));
		z.write(dat);
		z.close();
		server.addRelease("L50A", "2.17", "1", "fixes", zip.toByteArray());

		SetUpDeviceActivity1 hub = Robolectric.setupActivity(SetUpDeviceActivity1.class);
		waitFor(() -> "2.16".equals(server.firmwareByWatch.get(band.watchId)));
		// Drained so the peek below sees only the update screen's launch.
		while (shadowOf(hub).getNextStartedActivityForResult() != null)
			;
		hub.findViewById(R.id.layout_update).performClick();
		// ProgressDialog extends AlertDialog, so it is excluded to wait for the showing question
		// rather than a progress box.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(hub).peekNextStartedActivityForResult() != null);
		Intent update = shadowOf(hub).getNextStartedActivityForResult().intent;
		DfuUpdateFirmware dfu = Robolectric.buildActivity(DfuUpdateFirmware.class, update).setup().get();
		TextView percent = (TextView) dfu.findViewById(R.id.tv_update_percent);
		Set<String> shown = new LinkedHashSet<String>();
		View success = dfu.findViewById(R.id.ll_update_success);
		// Runs one task at a time so each percent text is seen; up to 5000 tasks, stopping at the
		// success view, with the set keeping distinct values in order.
		for (int i = 0; i < 5000 && success.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			shown.add(percent.getText().toString());
		}
		// More than 20 distinct percentages and a final "100%" show the progress was reported step
		// by step.
		assertTrue(shown.toString(), shown.size() > 20 && shown.contains("100%"));
		// The band must hold exactly the zipped image and report 2.17; the phone saves 2 and 17
		// and later reports 2.17 to the server.
		assertArrayEquals(bin, band.firmware);
		assertEquals("2.17", band.fwMajor + "." + band.fwMinor);
		assertEquals(2, intSetting("CURRENT_VER_MAJOR_ITEM"));
		assertEquals(17, intSetting("CURRENT_VER_MINOR_ITEM"));
		assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
		waitFor(() -> "2.17".equals(server.firmwareByWatch.get(band.watchId)));
	}

	/** A Freescale update (step 2): the band back on its MAC, the success view, the version saved. */
	@Test
	public void freescaleUpdateEndsOnTheSuccessViewWithTheVersionSaved() throws Exception {
		Band band = Band.put(MAC);
		// The band starts in its bootloader, as it would be once step 1 has finished.
		band.bootloader = true;
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, band.watchId);
		// The minor 17 expected in the settings after the update comes from this saved version.
		ConfigHelper.setSharePref(app, "setting", "SERVER_VERSION", "2.17");
		byte[] bin = new byte[1000];
		new Random(9).nextBytes(bin);
		// The image is read from the files directory under PublicData.freescaleBinName.
		Files.write(new File(app.getFilesDir(), PublicData.freescaleBinName).toPath(), bin);
		// These statics choose where the update screen starts; finally restores updateStep to 1 so
		// later tests begin at step 1.
		PublicData.tmpBluetoothLeService = null;
		PublicData.updateStep = 2;
		try {
			DfuUpdateFirmware dfu = Robolectric.setupActivity(DfuUpdateFirmware.class);
			View success = dfu.findViewById(R.id.ll_update_success);
			for (int i = 0; i < 5000 && success.getVisibility() != View.VISIBLE; i++)
				shadowOf(Looper.getMainLooper()).runOneTask();
			assertArrayEquals(bin, band.firmware);
			assertEquals(View.VISIBLE, success.getVisibility());
			assertEquals(17, intSetting("CURRENT_VER_MINOR_ITEM"));
			assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
		} finally {
			PublicData.updateStep = 1;
		}
	}
}
