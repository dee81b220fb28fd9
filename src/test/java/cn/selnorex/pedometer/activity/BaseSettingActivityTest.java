package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The profile edited on the user-settings screen goes into the settings and to the server
 * replacement, and SynBaseInfoActivity hands it to the band and reports back to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class BaseSettingActivityTest {
	private static final String MAC = "C0:FF:EE:00:00:06";
	private final Application app = RuntimeEnvironment.getApplication();
	private CloudServer server;
	/**
	 * The same map the server holds, so uploads can be read from here.
	 */
	private final Map<String, String> user = new HashMap<String, String>();
	private BaseSettingActivity screen;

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
		// Sex is preset to true, so choosing female below is a real change.
		ConfigHelper.setSharePref(app, "setting", "SEX_ITEM", true);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("cloud.port");
	}

	private void idle() {
		// Each call advances the main looper by 100 ms of fake time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String setting(String key) {
		// Type 1 reads the value as a string; String.valueOf turns a null into "null".
		return String.valueOf(ConfigHelper.getSharePref(app, "setting", key, 1));
	}

	/** Opens the popup of the row holding view, scrolls the wheels with the given ids, taps button. */
	private void pick(int view, int button, int... wheelAndIndex) {
		((View) screen.findViewById(view).getParent()).performClick();
		// The latest popup the application showed is the one the row click just opened.
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < wheelAndIndex.length; i += 2)
			((WheelView) pop.findViewById(wheelAndIndex[i])).setCurrentItem(wheelAndIndex[i + 1], true);
		pop.findViewById(button).performClick();
		idle();
	}

	/** Save: waits for the upload, runs SynBaseInfoActivity against the band, hands its result back; the dialog text. */
	private String save() throws Exception {
		ShadowActivity shadow = shadowOf(screen);
		ViewGroup root = (ViewGroup) screen.findViewById(R.id.main);
		// The save control is the last child of the screen's root layout.
		root.getChildAt(root.getChildCount() - 1).performClick();
		Intent syn = null;
		// Polls up to 300 rounds until the screen starts SynBaseInfoActivity, which it does after
		// the upload; if it never does, syn stays null.
		for (int i = 0; i < 300 && syn == null; i++) {
			idle();
			Thread.sleep(5);
			syn = shadow.getNextStartedActivity();
		}
		Activity band = Robolectric.buildActivity(SynBaseInfoActivity.class, syn).setup().get();
		// Idles up to 100 rounds until the sync activity finishes itself.
		for (int i = 0; i < 100 && !band.isFinishing(); i++)
			idle();
		// Hands the result code and data back the way the screen would receive them.
		shadow.receiveResult(syn, shadowOf(band).getResultCode(), shadowOf(band).getResultIntent());
		// Returns the message of the latest dialog, or "" when no dialog is showing.
		return ShadowAlertDialog.getLatestAlertDialog().isShowing() ? shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString() : "";
	}

	@Test
	public void profileGoesToSettingsServerAndBand() throws Exception {
		Band band = Band.put(MAC);
		screen = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.et_nickname)).setText("Ann");
		// Choosing female makes the stored sex false and the server gender "1".
		screen.findViewById(R.id.rb_female).performClick();
		// 31st first, then February: the day follows the month (wheels are ids 1 year, 2 month, 3 day)
		pick(R.id.tv_birthday, R.id.birthdayWheelSave, 1, 85, 3, 30, 2, 1);
		pick(R.id.tv_height, R.id.HeightWheelSave, 1, 75, 2, 5);
		((EditText) screen.findViewById(R.id.et_weight)).setText("62.5");
		assertEquals("1985-2-28 165.5 cm", ((TextView) screen.findViewById(R.id.tv_birthday)).getText() + " "
				+ ((TextView) screen.findViewById(R.id.tv_height)).getText());

		// The save runs through the upload, the band sync and the returned result, and the screen
		// reports success.
		assertEquals(app.getString(R.string.success), save());
		// The local settings keep the date as separate numbers, with height unit "0" for
		// centimetres.
		assertEquals("Ann false 1985 2 28 165.5 0 62.5", setting("CURRENT_NAME_ITEM") + " "
				+ ConfigHelper.getSharePref(app, "setting", "SEX_ITEM", 4) + " "
				+ ConfigHelper.getSharePref(app, "setting", "YEAR_ITEM", 2) + " "
				+ ConfigHelper.getSharePref(app, "setting", "MONTH_ITEM", 2) + " "
				+ ConfigHelper.getSharePref(app, "setting", "DAY_ITEM", 2) + " " + setting("info_height") + " "
				+ setting("heightunit") + " " + setting("info_weight"));
		// The server gets the date zero-padded. The band gets the year 1985 as 0x07C1, low byte
		// first, and the weight as 62.5 × 100 = 6250 = 0x186A, also low byte first, after 165
		// whole centimetres.
		assertEquals("Ann 1 1985-02-28 165.5 0 62.5", user.get("nickName") + " " + user.get("gender") + " "
				+ user.get("birthDate") + " " + user.get("height") + " " + user.get("heightUnit") + " " + user.get("weight"));
		// {sex, year, month, day, height cm, weight x100}
		assertEquals(Arrays.toString(new byte[] { 1, (byte) 0xC1, 0x07, 2, 28, (byte) 165, (byte) 0x6A, 0x18 }),
				Arrays.toString(band.person));

		// feet and inches: unit wheel (id 3) to "ft in", then 5' 8"
		pick(R.id.tv_height, R.id.HeightWheelSave, 3, 0, 1, 2, 2, 8);
		// With the unit wheel set first, the following picks read as 5 feet 8 inches.
		assertEquals("5' 8\"", ((TextView) screen.findViewById(R.id.tv_height)).getText().toString());
		assertEquals(app.getString(R.string.success), save());
		// Stored as total inches, 5 × 12 + 8 = 68, with unit 1, both locally and on the server.
		assertEquals("68 1", setting("info_height") + " " + setting("heightunit"));
		assertEquals("68 1", user.get("height") + " " + user.get("heightUnit"));
		// The band still gets centimetres: 68 × 2.54 = 172.72, sent as 172.
		assertEquals(172, band.person[5] & 0xff);
	}
}
