/*
 * Checks that GoalsActivity sends goals to the band, the server's user map and the shared
 * settings. Goals are set either with wheel popups or by typing into edit fields. setUp stores the
 * user, the band's MAC, model L28H and the height unit before any screen is built. pick drives one
 * wheel row and polls the looper until the saved goal matches. le gives the byte list expected for
 * one band setting. The second test checks that an empty field blocks saving, then runs a sync of
 * all goals.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import band.Band;
import band.ShadowBandGatt;

import cloudstub.CloudServer;

import cn.l11.selnorex.pedometer.activity.R;

import kankan.wheel.widget.WheelView;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Goals picked with the wheels go to the band, the server replacement and the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class GoalsActivityTest {
	private static final String MAC = "C0:FF:EE:00:00:05";
	private final Application app = RuntimeEnvironment.getApplication();
	private CloudServer server;
	/**
	 * The same map the server holds, so the targets it saves can be read here.
	 */
	private final Map<String, String> user = new HashMap<String, String>();
	private GoalsActivity goals;

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
		user.put("userId", "10001");
		user.put("mail", "ann@example.com");
		server.users.put("10001", user);
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", "10001");
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "L28H");
		ConfigHelper.setSharePref(app, "setting", "heightunit", "0");
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("cloud.port");
	}

	private int goal(String key) {
		return (Integer) ConfigHelper.getSharePref(app, "setting", key, 2);
	}

	/** Taps a goal row, scrolls its wheel to index, confirms, accepts the sync and waits for the goal in the settings. */
	private void pick(int row, int index, String key, int value) throws Exception {
		goals.findViewById(row).performClick();
		// Tapping a row opens a popup holding its wheel.
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		((WheelView) pop.getContentView().findViewById(R.id.wheelview)).setCurrentItem(index, true);
		// The view with id WheelGender confirms the wheel choice.
		pop.getContentView().findViewById(R.id.WheelGender).performClick();
		// Only the other rows ask whether to sync, so the sleep row has no dialog to accept.
		if (row != R.id.rl_sleep) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Up to 300 rounds of 100 ms looper time plus a 5 ms real sleep for the server reply.
		for (int i = 0; i < 300 && goal(key) != value; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		assertEquals(value, goal(key));
	}

	/**
	 * The sub-index followed by v as four little-endian bytes; le(0, 10000) is [0, 16, 39, 0, 0]
	 * because 10000 is 0x2710.
	 */
	private static String le(int sub, int v) {
		return Arrays.toString(new byte[] { (byte) sub, (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}

	@Test
	public void wheelGoalsReachBandServerAndSettings() throws Exception {
		Band band = Band.put(MAC);
		goals = Robolectric.buildActivity(GoalsActivity.class).setup().get();

		// Wheel indices 9, 9, 7, 5 and 6 are expected to give 10000 steps, 500, 8, 90 and 7.
		pick(R.id.rl_step, 9, "total_target_steps_key", 10000);
		pick(R.id.rl_calories, 9, "total_target_calories_key", 500);
		pick(R.id.rl_distance, 7, "total_target_distance_key", 8);
		pick(R.id.rl_minutes, 5, "total_target_active_minutes_key", 90);
		pick(R.id.rl_sleep, 6, "total_target_sleep_key", 7);

		assertEquals(le(0, 10000), Arrays.toString(band.settings.get("1E00")));
		assertEquals(le(1, 500), Arrays.toString(band.settings.get("1E01")));
		// A distance goal of 8 reaches the band as 8000, while the server and settings keep 8.
		assertEquals(le(2, 8000), Arrays.toString(band.settings.get("1E02")));
		assertEquals(le(3, 90), Arrays.toString(band.settings.get("1E03")));
		assertEquals("10000 500 8 90 7", user.get("steps_target") + " " + user.get("calories_target") + " "
				+ user.get("distance_target") + " " + user.get("active_target") + " " + user.get("sleep_target"));
		assertEquals("10000", ((TextView) goals.findViewById(R.id.goal_bar_step_val)).getText().toString());
		goals.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45%", ((TextView) goals.findViewById(R.id.top_title_battery)).getText().toString());
	}

	@Test
	public void typedGoalsAreSavedWholeAndSyncedWithinTheLists() throws Exception {
		Band band = Band.put(MAC);
		ActivityController<GoalsActivity> screen = Robolectric.buildActivity(GoalsActivity.class).setup();
		goals = screen.get();
		// Both edit fields are visible only after the edit button is tapped.
		EditText steps = goals.findViewById(R.id.et_goal_bar_step_val), sleep = goals.findViewById(R.id.et_goal_bar_sleep_val);
		goals.findViewById(R.id.btn_notes_edit).performClick();
		steps.setText("150000");
		sleep.setText("");
		goals.findViewById(R.id.btn_notes_edit_ok).performClick(); // an empty field: still editing, nothing saved
		assertEquals(View.VISIBLE, sleep.getVisibility());
		// The typed 150000 has not been stored; the key still reads -1.
		assertEquals(-1, goal("total_target_steps_key"));
		sleep.setText("8");
		goals.findViewById(R.id.btn_notes_edit_ok).performClick();
		// Saved whole, although 150000 lies beyond the wheel's list.
		assertEquals(150000, goal("total_target_steps_key"));

		screen.pause().resume(); // the goals are read again, past the end of the steps list
		goals.findViewById(R.id.btn_right_bluetooth).performClick(); // sync all
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The sync is expected to change the steps setting to 100000; the loop waits for that.
		for (int i = 0; i < 300 && goal("total_target_steps_key") != 100000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		// The band gets 99999 steps while the server and settings get 100000, and calories 350 and
		// distance 5 (5000 on the band) go out with them.
		assertEquals(le(0, 99999), Arrays.toString(band.settings.get("1E00")));
		assertEquals(le(1, 350), Arrays.toString(band.settings.get("1E01")));
		assertEquals(le(2, 5000), Arrays.toString(band.settings.get("1E02")));
		assertEquals("100000 350 5 8", user.get("steps_target") + " " + user.get("calories_target") + " "
				+ user.get("distance_target") + " " + user.get("sleep_target"));
		assertEquals(100000, goal("total_target_steps_key"));
	}
}
