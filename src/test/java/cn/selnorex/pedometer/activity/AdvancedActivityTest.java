package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import band.ShadowBandGatt;
import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.BluetoothLeService;
import kankan.wheel.widget.WheelView;

/** The advanced settings: time format, brightness, inactivity alert, sleep window, call push, units and about, driven on the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class AdvancedActivityTest extends BandScreenTestBase {
	private AdvancedActivity activity;

	@Before
	public void openScreen() {
		// These are stored before the activity is built, so the screen finds them when it is
		// created.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 16);
		// Built after the base class setup has run, so the screen sees the bound L50A band and the
		// logged-in user.
		activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
		// Runs the work the screen posted during its setup.
		idle();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		click(view(id));
	}

	/** Picks a time on the wheel popup that is showing: hour and minute moved by dh and dm items. */
	private void pickTime(int dh, int dm) {
		// Takes the most recent popup the application showed, so this must be called right after
		// the click that opens it.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		drag((WheelView) popup.getContentView().findViewById(R.id.hour), dh);
		drag((WheelView) popup.getContentView().findViewById(R.id.minute), dm);
		// The save button lives in the popup's content, not in the activity.
		click(popup.getContentView().findViewById(R.id.timeWheelSave));
	}

	private Map<String, String> user() {
		// The server's map for this user, where the uploads land.
		return server.users.get(UID);
	}

	@Test
	public void timeFormatIsSentAndStored() throws Exception {
		click(R.id.layout_timeformat);
		click(R.id.layout_timeformat_24_date);
		// The first tap makes the page editable and the second one saves it, so both taps are
		// needed.
		click(R.id.tv_save); // edit
		click(R.id.tv_save); // save
		// Confirms the dialog that asks whether to send the change.
		yes();
		// The format is stored only after the band exchange, so the test waits on it before
		// checking the frame.
		waitUntil(() -> "24_d".equals(setting("time_format_key", 1)));
		assertTrue(bandGot("6E0139068F"));
	}

	@Test
	public void dateAndTimeFormatRowsOpenOnePageEach() {
		click(R.id.layout_dateform);
		assertEquals(View.VISIBLE, view(R.id.sv_DateForm).getVisibility());
		// The back button leaves the date format page for the main list and hides the page.
		click(R.id.btn_left2);
		assertEquals(View.VISIBLE, view(R.id.sv_advanced).getVisibility());
		assertEquals(View.GONE, view(R.id.sv_DateForm).getVisibility());

		// a TOUCH band has its own time format page, and only that one shows
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "TOUCH");
		// Both the stored device and the static device name change before a new activity is built,
		// so the fresh screen sees a TOUCH band.
		PublicData.selectDeviceName = "TOUCH";
		activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
		idle();
		click(R.id.layout_timeformat);
		assertEquals(View.VISIBLE, view(R.id.sv_display_format).getVisibility());
		assertEquals(View.GONE, view(R.id.sv_timeformat).getVisibility());
	}

	@Test
	public void brightnessIsStoredWhenTheBandAcks() throws Exception {
		click(R.id.img_bri02);
		waitUntil(() -> Integer.valueOf(2).equals(setting("BRIGHTNESS_ITEM_KEY", 2)));
		assertTrue(bandGot("6E0133028F"));
	}

	@Test
	public void inactivityAlertGoesToBandAndServer() throws Exception {
		click(R.id.layout_inactivity);
		// Saving with the alert on but no weekday picked stops at a toast, and no frame reaches
		// the band.
		click(R.id.cbx_inactivitysw);
		click(R.id.tv_save);
		yes();
		assertEquals(activity.getString(R.string.select_day_no), ShadowToast.getTextOfLatestToast());
		assertTrue(band.frames.isEmpty());

		// Turning on days one and three gives the weeks string "1010000" checked below.
		click(R.id.togglebutton_time1);
		click(R.id.togglebutton_time3);
		((Spinner) view(R.id.intervalSpn)).setSelection(3); // 1 hour
		// Lets the spinner's selection take effect before the times are picked.
		idle();
		click(R.id.layout_inactivity_start); // 10:00 -> 12:00
		// Moves the hour two items later and leaves the minutes unchanged.
		pickTime(2, 0);
		assertEquals("12:00", ((TextView) view(R.id.tv_start)).getText().toString());
		click(R.id.tv_save);
		yes();
		// Waits for the weeks string, which is stored once the band has taken the frame.
		waitUntil(() -> "1010000".equals(setting("INACTIVITY_WEEKS_KEY", 1)));
		assertTrue(bandGot("6E012201853C0C0014006400" + "8F"));
		// The start is stored as minutes since midnight, 12 × 60 = 720, and the one hour interval
		// as 60.
		assertEquals(720, setting("INACTIVITY_START_KEY", 2));
		assertEquals(60, setting("INACTIVITY_INTERVAL_KEY", 2));
		assertEquals("12:00", user().get("stay.startTime"));
		// The end time was never changed, so its 20:00 is uploaded as it was.
		assertEquals("20:00", user().get("stay.endTime"));
		assertEquals("60", user().get("stay.interval"));
		assertEquals("1010000", user().get("stay.repeat"));
		assertEquals("1", user().get("stay.status"));
	}

	@Test
	public void sleepWindowGoesToBandAndServer() throws Exception {
		click(R.id.layout_presetsleep);
		click(R.id.btn_sleepsw); // the checkbox asks to sync at once
		yes();
		// Confirming the dialog syncs the switch on its own, without the save button.
		waitUntil(() -> Boolean.TRUE.equals(setting("AUTOSLEEP_SW_ITEM_KEY", 4)));
		assertTrue(bandGot("6E0120170007008F"));
		assertEquals("1", user().get("sleep.status"));

		click(R.id.layout_sleep_bedtime); // 23:00 -> 22:30
		// Moves the hour one item back and the minutes thirty items forward.
		pickTime(-1, 30);
		click(R.id.layout_sleep_wakeuptime); // 07:00 -> 06:00
		pickTime(-1, 0);
		click(R.id.tv_save); // edit
		click(R.id.tv_save); // save
		yes();
		// Waits for the new bedtime hour before it checks the other fields.
		waitUntil(() -> Integer.valueOf(22).equals(setting("SLEEP_BEDTIMEH_KEY", 2)));
		assertTrue(bandGot("6E0120161E06008F"));
		assertEquals(30, setting("SLEEP_BEDTIMEM_KEY", 2));
		assertEquals(6, setting("SLEEP_AWAKETIMEH_KEY", 2));
		assertEquals("22:30", user().get("sleep.startTime"));
		assertEquals("06:00", user().get("sleep.endTime"));
		assertEquals("1", user().get("sleep.status"));
	}

	@Test
	public void callPushSwitchGoesToBandAndIsStored() throws Exception {
		click(R.id.layout_pushset);
		// The toggle raises its confirm dialog at once; this page has no save step.
		click(R.id.togCall);
		yes();
		waitUntil(() -> Boolean.TRUE.equals(setting("is_call_push", 4)));
		assertTrue(bandGot("6E01B0098F"));
	}

	@Test
	public void unitsAreSavedUploadedAndSentToTheBand() throws Exception {
		// These are the profile values the unit change converts and uploads: weight, name, a
		// height of 182 in unit "0" and the birthday below.
		for (String[] kv : new String[][] { { "info_weight", "77.5" }, { "CURRENT_NAME_ITEM", "adv" } })
			ConfigHelper.setSharePref(app, "setting", kv[0], kv[1]);
		ConfigHelper.setHeightPref(app, "182", "0");
		// Keys starting with Y get 1990 and the others get 5, which gives a 1990-5-5 birthday.
		for (String k : new String[] { "YEAR_ITEM", "MONTH_ITEM", "DAY_ITEM" })
			ConfigHelper.setSharePref(app, "setting", k, k.startsWith("Y") ? 1990 : 5);
		// the band is linked (without a clock sync), as the app's screens leave it
		BluetoothLeService.NeedSynTime = false;
		((BluetoothLeService) ReflectionHelpers.getField(activity, "mBluetoothLeService")).connect(MAC, activity, true);
		// The unit frames need a live link, so the test connects first and waits for it.
		waitUntil(() -> BluetoothLeService.isConnected);

		click(R.id.layout_lengthunits);
		// The miles option is picked by clicking its row, which is the icon's parent.
		click((View) view(R.id.iv_lengthunits2).getParent()); // miles
		click(R.id.tv_save); // edit
		click(R.id.tv_save); // save
		// The server's height unit changes last in the chain, so the test waits on it.
		waitUntil(() -> "1".equals(user().get("heightUnit")));
		assertEquals("1", setting("UNIT_KEY", 1));
		assertTrue(bandGot("6E01230000018F"));
		assertEquals(1, band.settings.get("23")[2]);
		// The height is stored in inches: 182 / 2.54 ≈ 71.65, kept as 71.
		assertEquals("71", setting("info_height", 1));

		click((View) view(R.id.iv_lengthunits1).getParent()); // km
		// The page stayed editable after the first save, so a single tap saves it.
		click(R.id.tv_save); // save: the page is still editable
		waitUntil(() -> "0".equals(user().get("heightUnit")));
		assertEquals(0, band.settings.get("23")[2]);

		// Removing the key lets the wait below see a fresh upload, not the value left by the
		// length change.
		user().remove("weightUnit");
		click(R.id.layout_weightunits);
		click((View) view(R.id.iv_weightunits1).getParent()); // kg
		waitUntil(() -> "0".equals(user().get("weightUnit")));
		// Picking kilograms saves at once, without the save button.
		assertEquals(Boolean.TRUE, setting("is_kilograms_key", 4));
		assertEquals("0", setting("weightunit", 1));
		assertTrue(bandGot("6E011A018F")); // 12 h, metric
		// the profile is back where it began, not converted from imperial a second time
		assertEquals("182", setting("info_height", 1));
		assertEquals("77.50", setting("info_weight", 1));
		assertEquals("77.50", user().get("weight"));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheAboutScreen() {
		assertEquals("KT2.1.7", ((TextView) view(R.id.tv_version)).getText().toString());
		click(R.id.layout_about_app);
		// The about row starts an activity; that activity is built from the started intent and its
		// title and content are checked.
		Intent next = shadowOf(activity).getNextStartedActivity();
		AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, next).setup().get();
		assertEquals(about.getString(R.string.about_app1), ((TextView) about.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, about.findViewById(R.id.ll_about).getVisibility());
	}
}
