package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;
import band.Band;
import band.ShadowBandGatt;
import cloudstub.CloudServer;
import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import kankan.wheel.widget.WheelView;

/** The reminders screen and its editor, with the band stand-in and the cloud server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class RemindsTest {
	private static final String MAC = "C0:FF:EE:00:00:06";
	private final Application app = RuntimeEnvironment.getApplication();
	private CloudServer server;
	private Band band;
	private DBService db;
	/**
	 * Controller of the list screen, set by open(); edit() pauses, restarts and resumes it around
	 * the editor.
	 */
	private ActivityController<RemindsActivity1> list;

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		// Starts the server on port 0 and publishes the port it reports, so the app's HTTP calls
		// go to this instance.
		server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
		// Registers an account through the app's own HTTP and parse path; commonParse must return
		// 0 here.
		assertEquals(0, call("server.register.address", "account=rem@example.com&password=pw-1", "1"));
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, "W0000000000000000006");
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "L28H");
		band = Band.put(MAC);
		db = new DBService(app);
	}

	@After
	public void tearDown() {
		// Stops the server and drops cloud.port so the next test starts a fresh server on its own
		// port.
		server.stop();
		System.clearProperty("cloud.port");
	}

	/**
	 * Looks up the URL for key in the raw server properties, posts params to it and returns
	 * whatever commonParse yields for business code busi.
	 */
	private int call(String key, String params, String busi) {
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(app, R.raw.server);
		HttpUtil http = new HttpUtil(app);
		return new HttpResDataService(app).commonParse(http.httpReq("post", pu.getPropsObj().getProperty(key), params),
				http.httpResponseResult, busi);
	}

	/**
	 * Indexed by the app's reminder type 0 to 6. seed sends it as an 8-digit binary string, so
	 * type 4 maps to 1 and is sent as "00000001".
	 */
	private static final int[] CLOUD_TYPE = { 0, 2, 3, 0, 1, 5, 6 };
	/**
	 * Band type byte for each app reminder type, for example type 1 maps to 3 and type 5 maps to
	 * 6.
	 */
	private static final int[] BAND_TYPE = { 0, 3, 4, 1, 2, 6, 8 };

	/** A reminder as the cloud, the database and (when on) the band hold it after earlier syncs. */
	private RemindNotesData seed(int type, int h, int m, String week, boolean on) {
		String uid = (String) ConfigHelper.getCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", 1);
		// The week string is sent reversed, so "0000011" becomes "1000011". The minute is
		// zero-padded, so 7:05 is sent as "7:05". The add result minus 90000 is taken as the new
		// reminder's id.
		int id = call("server.remind.add", "userId=" + uid + "&watchId=W&repeat=" + new StringBuilder(week).reverse() + "&time=" + h
				+ ":" + String.format("%02d", m) + "&type=" + String.format("%8s", Integer.toBinaryString(CLOUD_TYPE[type])).replace(' ', '0')
				+ "&text=&detail=&status=" + (on ? 1 : 0) + "&doType=1&id=0", "9") - 90000;
		// The database flag is 1 for on and 2 for off.
		RemindNotesData d = new RemindNotesData(id, type, "", h, m, week, on ? 1 : 2);
		db.saveRemindNotesData(d);
		// Only enabled reminders are placed on the band, so the band starts as an earlier sync
		// would have left it.
		if (on) band.reminders.add(onBand(type, h, m, week));
		return d;
	}

	private static byte[] onBand(int type, int h, int m, String week) {
		// The four bytes are band type, hour, minute and the week string read as binary. For
		// example, "0000011" gives 3 and "0010101" gives 21.
		return new byte[] { (byte) BAND_TYPE[type], (byte) h, (byte) m, (byte) Integer.parseInt(week, 2) };
	}

	private List<String> bandReminders() {
		List<String> out = new ArrayList<String>();
		for (byte[] r : band.reminders)
			out.add(r[0] + "/" + r[1] + ":" + r[2] + "/" + r[3]);
		return out;
	}

	private static String b(int type, int h, int m, String week) {
		byte[] r = onBand(type, h, m, week);
		return r[0] + "/" + r[1] + ":" + r[2] + "/" + r[3];
	}

	private RemindNotesData inDb(int id) {
		for (RemindNotesData d : db.getRemindNotesList())
			if (d.remind_id == id) return d;
		// Returns null when no row has that id, which the delete test polls for.
		return null;
	}

	/** Runs the main looper (100 ms steps of its clock, 50 ms of real time each) until done holds; HTTP calls run on real threads. */
	private void until(BooleanSupplier done) throws InterruptedException {
		// At most 150 rounds, which is 15 s of looper time and about 7.5 s of real time. The real
		// sleep lets the HTTP threads finish.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Fails the test if the condition never held within the limit.
		assertTrue(done.getAsBoolean());
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RemindsActivity1 open() {
		list = Robolectric.buildActivity(RemindsActivity1.class).setup();
		idle();
		return list.get();
	}

	private void clickYes() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reset so that saidSuccess only sees dialogs shown after this confirmation.
		ShadowAlertDialog.reset();
		idle();
	}

	/** The list's "setting success" dialog, shown once band and cloud both took the change. */
	private boolean saidSuccess() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns false when no dialog exists yet, instead of failing, so it can be polled by
		// until().
		return d != null && d.isShowing() && "Settings saved".equals(String.valueOf(shadowOf(d).getMessage()));
	}

	private View row(int position) {
		ListView lv = list.get().findViewById(R.id.listview_remind_notes);
		// getChildAt counts from the first visible row, so the adapter position is shifted by that
		// offset.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/** Runs the editor the list started, lets edit fill it in, saves, and hands its result back to the list. */
	private void edit(java.util.function.Consumer<RemindActivity> fill) throws InterruptedException {
		RemindsActivity1 a = list.get();
		// The editor is not launched by Robolectric; the test takes the intent the list asked to
		// start and checks that it targets RemindActivity.
		Intent started = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(RemindActivity.class.getName(), started.getComponent().getClassName());
		// The list is paused and stopped while the editor runs, and restarted before the result is
		// delivered, in the order Android would use.
		list.pause().stop();
		final ActivityController<RemindActivity> ed = Robolectric.buildActivity(RemindActivity.class, started).setup();
		fill.accept(ed.get());
		ed.get().findViewById(R.id.btn_remind_save).performClick();
		// Saving may wait on band and server calls, so the test polls until the editor finishes
		// itself.
		until(() -> ed.get().isFinishing());
		list.restart();
		// Hands the editor's result code and intent back to the list as the answer to the same
		// request.
		shadowOf(a).receiveResult(started, shadowOf(ed.get()).getResultCode(), shadowOf(ed.get()).getResultIntent());
		list.resume();
		idle();
	}

	@Test
	public void listShowsEachStoredReminderWithTimeTypeAndWeekdays() {
		// The sport reminder is seeded first, so it is the older of the two and shows as the
		// second row.
		seed(1, 7, 5, "0000011", true);
		seed(4, 21, 30, "1111111", false);
		open();
		ListView lv = list.get().findViewById(R.id.listview_remind_notes);
		assertEquals(2, lv.getCount());
		// Newest first: the medicine reminder, off, every day; then sport, on, Monday and Tuesday.
		assertEquals("21:30", ((TextView) row(0).findViewById(R.id.textview_remind_time)).getText().toString());
		assertEquals("Every day", ((TextView) row(0).findViewById(R.id.textview_remind_week)).getText().toString());
		assertEquals(R.drawable.remind_item_medicine,
				shadowOf(((ImageView) row(0).findViewById(R.id.imageview_pic)).getDrawable()).getCreatedFromResId());
		assertFalse(((ToggleButton) row(0).findViewById(R.id.togglebutton)).isChecked());
		assertEquals("07:05", ((TextView) row(1).findViewById(R.id.textview_remind_time)).getText().toString());
		assertEquals("Mon Tue", ((TextView) row(1).findViewById(R.id.textview_remind_week)).getText().toString());
		assertEquals(R.drawable.remind_item_sport,
				shadowOf(((ImageView) row(1).findViewById(R.id.imageview_pic)).getDrawable()).getCreatedFromResId());
		assertTrue(((ToggleButton) row(1).findViewById(R.id.togglebutton)).isChecked());
		// A battery broadcast at level 45 must show as "45%" in the title bar.
		list.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
		idle();
		assertEquals("45%", ((TextView) list.get().findViewById(R.id.top_title_battery)).getText().toString());
	}

	@Test
	public void newReminderFromTheEditorGoesToBandDatabaseAndServer() throws Exception {
		seed(1, 7, 5, "0000011", true);
		open().findViewById(R.id.btn_addReminder).performClick();
		edit(e -> {
			e.findViewById(R.id.radio_remind_type4).performClick();
			TimePicker t = e.findViewById(R.id.timepicker_remind);
			t.setCurrentHour(21);
			t.setCurrentMinute(30);
			// Ticks week boxes 2, 4 and 6, which the database stores as week "0010101".
			for (int i = 0; i < 7; i++)
				((CheckBox) e.findViewById(new int[] { R.id.checkbox_remind_week0, R.id.checkbox_remind_week1,
						R.id.checkbox_remind_week2, R.id.checkbox_remind_week3, R.id.checkbox_remind_week4,
						R.id.checkbox_remind_week5, R.id.checkbox_remind_week6 }[i])).setChecked(i == 2 || i == 4 || i == 6);
		});
		clickYes(); // sync to the band?
		until(this::saidSuccess);
		// The newest reminder is first in the list, so index 0 is the one just added.
		RemindNotesData added = db.getRemindNotesList().get(0);
		assertEquals("4 21:30 0010101", added.remind_type + " " + added.remind_time_hours + ":" + added.remind_time_minutes + " " + added.remind_week);
		Map<String, String> cloud = server.reminders.get(added.remind_id);
		// The repeat is the stored week reversed ("0010101" becomes "1010100"), type 4 is sent as
		// "00000001", and status 1 means on.
		assertEquals("21:30 00000001 1010100 1", cloud.get("time") + " " + cloud.get("type") + " " + cloud.get("repeat") + " " + cloud.get("status"));
		// The new reminder is appended after the seeded one on the band.
		assertEquals(List.of(b(1, 7, 5, "0000011"), b(4, 21, 30, "0010101")), bandReminders());
	}

	@Test
	public void editedReminderReplacesTheOldOneOnBandDatabaseAndServer() throws Exception {
		RemindNotesData old = seed(1, 7, 5, "0000011", true);
		seed(3, 12, 0, "1111111", true);
		open().findViewById(R.id.btn_notes_edit).performClick();
		idle();
		ListView lv = list.get().findViewById(R.id.listview_remind_notes);
		// Row 1 is the older 7:05 reminder, because newer reminders come first.
		lv.performItemClick(row(1), 1, lv.getItemIdAtPosition(1));
		edit(e -> {
			TimePicker t = e.findViewById(R.id.timepicker_remind);
			assertEquals(7, (int) t.getCurrentHour());
			t.setCurrentHour(8);
			t.setCurrentMinute(15);
		});
		until(this::saidSuccess);
		// The edited reminder leaves its old place on the band and is appended at the end with its
		// new time.
		assertEquals(List.of(b(3, 12, 0, "1111111"), b(1, 8, 15, "0000011")), bandReminders());
		RemindNotesData now = inDb(old.remind_id);
		assertEquals("8:15 on", now.remind_time_hours + ":" + now.remind_time_minutes + " " + (now.remind_set_ok == 1 ? "on" : "off"));
		assertEquals("1", server.reminders.get(old.remind_id).get("status"));
		// Switched off in the editor: it leaves the band and is off in the database and on the server.
		final RemindNotesData eat = db.getRemindNotesList().get(0);
		ShadowAlertDialog.reset();
		list.get().findViewById(R.id.btn_notes_edit).performClick();
		idle();
		// Row 0 is the type 3 reminder at 12:00, which is the newest.
		lv.performItemClick(row(0), 0, lv.getItemIdAtPosition(0));
		edit(e -> ((ToggleButton) e.findViewById(R.id.togglebutton_remind_on)).setChecked(false));
		until(this::saidSuccess);
		// Switching it off removes it from the band and leaves only the edited one.
		assertEquals(List.of(b(1, 8, 15, "0000011")), bandReminders());
		assertEquals(2, inDb(eat.remind_id).remind_set_ok);
		assertEquals("0", server.reminders.get(eat.remind_id).get("status"));
	}

	@Test
	public void deleteAndSwitchingOffAndOnReachBandDatabaseAndServer() throws Exception {
		final RemindNotesData a = seed(1, 7, 5, "0000011", true);
		final RemindNotesData bb = seed(5, 6, 30, "0011111", true);
		open();
		// Switch the wake-up reminder (row 0) off, then on again.
		row(0).findViewById(R.id.togglebutton).performClick();
		clickYes();
		until(this::saidSuccess);
		assertEquals(2, inDb(bb.remind_id).remind_set_ok);
		assertEquals(List.of(b(1, 7, 5, "0000011")), bandReminders());
		assertEquals("0", server.reminders.get(bb.remind_id).get("status"));
		idle();
		row(0).findViewById(R.id.togglebutton).performClick();
		clickYes();
		until(this::saidSuccess);
		assertEquals(1, inDb(bb.remind_id).remind_set_ok);
		// When switched back on, bb is appended after a on the band rather than restored to its
		// earlier place.
		assertEquals(List.of(b(1, 7, 5, "0000011"), b(5, 6, 30, "0011111")), bandReminders());
		assertEquals("1", server.reminders.get(bb.remind_id).get("status"));
		// Delete the sport reminder (row 1) in edit mode.
		list.get().findViewById(R.id.btn_notes_edit).performClick();
		idle();
		// The delete icon is tapped first, then the row's delete button, and then the confirmation
		// dialog is accepted.
		row(1).findViewById(R.id.imagebutton_del).performClick();
		row(1).findViewById(R.id.btn_del).performClick();
		clickYes();
		// Deletion is awaited through the database, because the band and server are checked
		// afterwards.
		until(() -> inDb(a.remind_id) == null);
		assertEquals(List.of(b(5, 6, 30, "0011111")), bandReminders());
		assertFalse(server.reminders.containsKey(a.remind_id));
		assertEquals(1, db.getRemindNotesCount());
	}

	@Test
	public void sendAllPutsEveryEnabledReminderBackOnTheBand() throws Exception {
		seed(1, 7, 5, "0000011", true);
		seed(2, 22, 0, "1111111", false);
		seed(3, 12, 0, "1111111", true);
		band.reminders.clear();
		// A band entry for type 6 that the database does not hold.
		band.reminders.add(onBand(6, 9, 9, "0000001")); // one the phone does not know
		open().findViewById(R.id.btn_add).performClick();
		until(() -> band.reminders.size() == 2);
		// Only the two enabled reminders remain, newest first. The disabled type 2 reminder and
		// the unknown band entry are gone.
		assertEquals(List.of(b(3, 12, 0, "1111111"), b(1, 7, 5, "0000011")), bandReminders());
	}

	@Test
	public void stepTargetsOnThisScreenGoToTheBand() throws Exception {
		seed(1, 7, 5, "0000011", true);
		RemindsActivity1 a = open();
		a.findViewById(R.id.radiobutton_steps_remind).performClick();
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.linelayout_steps_remind).getVisibility());
		a.findViewById(R.id.togglebutton_time1).performClick();
		a.findViewById(R.id.textview_steps1).performClick();
		PopupWindow wheel = shadowOf(app).getLatestPopupWindow();
		((WheelView) wheel.getContentView().findViewById(R.id.wheelview)).setCurrentItem(4, true); // 5000
		a.findViewById(R.id.togglebutton_time3).performClick();
		a.findViewById(R.id.textview_steps3).performClick();
		((WheelView) wheel.getContentView().findViewById(R.id.wheelview)).setCurrentItem(2, true); // 3000
		// The target total is the sum of the enabled periods: 5000 + 3000 = 8000.
		assertEquals("8000", ((TextView) a.findViewById(R.id.textview_target_steps)).getText().toString());
		a.findViewById(R.id.btn_steps_commit).performClick();
		// Waits for both the band write and the stored wheel index, since they finish at different
		// times.
		until(() -> band.settings.containsKey("17") && Integer.valueOf(4).equals(ConfigHelper.getSharePref(app, "setting", "steps_item1", 2)));
		// Running share of the total per period (62 %, -, 100 %, -), the total 8000, the on flags.
		assertArrayEquals(new byte[] { 62, 0, 0, 0, 100, 0, 0, 0, 0x40, 0x1F, 0, 0, 1, 0, 1, 0 }, band.settings.get("17"));
		// The stored value is the wheel index, not the step count.
		assertEquals(2, ConfigHelper.getSharePref(app, "setting", "steps_item3", 2));
		assertEquals(true, ConfigHelper.getSharePref(app, "setting", "current_togglebutton_time3", 4));
	}
}
