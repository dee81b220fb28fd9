/*
 * Exercises the account screens against the HomeRig server: the launcher, registration, log-in,
 * automatic log-in from saved settings, and password reset. Outcomes are read in three places: the
 * stub server's users, reminders and mails, the "setting" preferences, and the activity or service
 * each screen started. Background work moves on through rig.until, which runs only the services
 * named with rig.run.
 */
package cn.selnorex.pedometer.activity;

import static cn.selnorex.pedometer.activity.HomeRig.alert;
import static cn.selnorex.pedometer.activity.HomeRig.click;
import static cn.selnorex.pedometer.activity.HomeRig.started;
import static cn.selnorex.pedometer.activity.HomeRig.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.widget.Button;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.LoginService;

/** The launcher, register, log in, automatic log-in and forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	/**
	 * A new rig, with its own server on a free port, for every test; tearDown stops it.
	 */
	private HomeRig rig;

	@Before
	public void setUp() throws Exception {
		rig = new HomeRig();
	}

	@After
	public void tearDown() {
		rig.close();
	}

	private Activity launch() throws Exception {
		// Resolves the launcher activity through the package manager, as a home screen would, and
		// sets it up with that intent; tests launch more than once to see how the settings change
		// the result.
		Intent launch = rig.app.getPackageManager().getLaunchIntentForPackage(rig.app.getPackageName());
		Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, launch).setup().get();
	}

	@Test
	public void launcherShowsWelcomeButtonsAndWarnsWithoutNetwork() throws Exception {
		// With no saved account, the launcher is WelcomeActivity and shows no alert.
		Activity welcome = launch();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertNull(alert(welcome));
		assertTrue(welcome.findViewById(R.id.btn_reg).isShown());
		assertEquals(welcome.getString(R.string.login), ((Button) welcome.findViewById(R.id.btn_login)).getText().toString());
		click(welcome, R.id.btn_reg);
		assertEquals(RegActivity.class, started(welcome));
		click(welcome, R.id.btn_login);
		assertEquals(LoginActivity.class, started(welcome));
		// Opening log-in also finishes the welcome screen.
		assertTrue(welcome.isFinishing());

		// With no active network, a newly launched screen shows the NetWorkError alert.
		shadowOf((ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity offline = launch();
		assertEquals(rig.app.getString(R.string.NetWorkError), alert(offline));
	}

	@Test
	public void registerMakesTheAccountThenLogsIn() {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		// An empty form gets reg_email_null, and a mail without '@' gets reg_email_wrong; neither
		// reaches the server.
		click(reg, R.id.btn_reg);
		assertEquals(reg.getString(R.string.reg_email_null), alert(reg));
		type(reg, R.id.reg_email, "ann.example.com");
		type(reg, R.id.reg_password, "secret1");
		click(reg, R.id.btn_reg);
		assertEquals(reg.getString(R.string.reg_email_wrong), alert(reg));
		assertTrue(rig.server.users.isEmpty());

		type(reg, R.id.reg_email, "ann@example.com");
		click(reg, R.id.btn_reg);
		// A valid form registers on the server, saves the mail as the log-in name and opens
		// LoginActivity. Set up with that intent, the log-in screen logs in by itself and opens
		// MainActivity.
		rig.until(() -> started(reg) != null);
		assertEquals(LoginActivity.class, started(reg));
		assertEquals(1, rig.server.users.size());
		Map<String, String> user = rig.server.users.values().iterator().next();
		assertEquals("ann@example.com", user.get("mail"));
		assertEquals("secret1", user.get("password"));
		assertEquals("ann@example.com", rig.get("login_username_key", 1));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(rig.app).getNextStartedActivity()).setup().get();
		rig.until(() -> started(login) != null);
		assertEquals(MainActivity.class, started(login));
		assertEquals(user.get("userId"), ConfigHelper.getCommonSharePref(rig.app, "setting", "CURRENT_USERID_ITEM", 1));

		// Registering the same mail again gets email_exist back from the server.
		RegActivity again = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(again, R.id.reg_email, "ann@example.com");
		type(again, R.id.reg_password, "other");
		click(again, R.id.btn_reg);
		rig.until(() -> alert(again) != null);
		assertEquals(again.getString(R.string.email_exist), alert(again));
	}

	@Test
	public void passwordWithFormCharactersReachesTheServerWhole() throws Exception {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(reg, R.id.reg_email, "kay@example.com");
		// '&', '+' and '%' all have meanings in a form body, so the password arrives whole only if
		// it is encoded; both registration and LoginService's automatic log-in are checked.
		type(reg, R.id.reg_password, "a&b+c%1");
		click(reg, R.id.btn_reg);
		rig.until(() -> started(reg) != null);
		Map<String, String> user = rig.server.users.values().iterator().next();
		assertEquals("a&b+c%1", user.get("password"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(rig.app).getNextStartedActivity()).setup().get();
		rig.until(() -> started(login) != null);
		assertEquals(MainActivity.class, started(login));
		assertEquals(user.get("token"), rig.get("access_token_key", 1));

		// Cleared so the wait below sees LoginService write the password back after the automatic
		// log-in on launch.
		rig.set("current_password_item_key", "");
		rig.forgetStarted();
		launch();
		rig.run(LoginService.class).until(() -> rig.running.isEmpty() && "a&b+c%1".equals(rig.get("current_password_item_key", 1)));
	}

	@Test
	public void logInFillsSettingsAndDatabaseThenOpensHome() {
		String uid = rig.serverAccount("bob@example.com", "pw-bob");
		Map<String, String> user = rig.server.users.get(uid);
		// The asserts show how these fields land in settings: "22:30" becomes 22 and 30, "2.16"
		// becomes major 2 and minor 16, and "1010000" gives call on, missed call off and SMS on.
		user.put("isBind", "1");
		user.put("watchId", HomeRig.WATCH);
		user.put("steps_target", "9000");
		user.put("sleep.startTime", "22:30");
		user.put("sleep.status", "1");
		user.put("notisw.status", "1010000");
		user.put("stay.status", "1");
		user.put("syncsw.status", "1");
		rig.server.firmwareByWatch.put(HomeRig.WATCH, "2.16");
		Map<String, String> remind = new HashMap<>();
		remind.put("id", "7");
		remind.put("userId", uid);
		remind.put("repeat", "1111100");
		remind.put("time", "7:30");
		remind.put("type", "00000101");
		remind.put("text", "get up");
		remind.put("status", "1");
		// The reminder is expected in the database afterwards; its text is read back first in
		// getRemindNotesList.
		rig.server.reminders.put(7, remind);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_email, "bob@example.com");
		type(login, R.id.login_password, "pw-bob");
		click(login, R.id.btn_login);
		rig.until(() -> started(login) != null);

		assertEquals(MainActivity.class, started(login));
		assertEquals(uid, ConfigHelper.getCommonSharePref(rig.app, "setting", "CURRENT_USERID_ITEM", 1));
		assertEquals(HomeRig.WATCH, rig.get(PublicData.CURRENT_BIND_ID_ITEM, 1));
		assertEquals(user.get("token"), rig.get("access_token_key", 1));
		assertEquals(9000, rig.get("total_target_steps_key", 2));
		assertEquals(22, rig.get("SLEEP_BEDTIMEH_KEY", 2));
		assertEquals(30, rig.get("SLEEP_BEDTIMEM_KEY", 2));
		assertEquals(true, rig.get("AUTOSLEEP_SW_ITEM_KEY", 4));
		assertEquals(true, rig.get("NOTI_CALLSW_ITEM_KEY", 4));
		assertEquals(false, rig.get("NOTI_MISCALLSW_ITEM_KEY", 4));
		assertEquals(true, rig.get("NOTI_SMSSW_ITEM_KEY", 4));
		assertEquals(true, rig.get("INACTIVITY_SW_KEY", 4));
		assertEquals(true, rig.get("ALWAYS_ON_KEY", 4));
		assertEquals(2, rig.get("CURRENT_VER_MAJOR_ITEM", 2));
		assertEquals(16, rig.get("CURRENT_VER_MINOR_ITEM", 2));
		assertEquals("get up", new DBService(rig.app).getRemindNotesList().get(0).remind_text);

		// With logout_key set, a wrong password gets login_username_wrong and starts no screen;
		// the battery broadcast then sets the title to 45%.
		rig.set("logout_key", 1);
		rig.forgetStarted();
		LoginActivity wrong = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(wrong, R.id.login_email, "bob@example.com");
		type(wrong, R.id.login_password, "nope");
		click(wrong, R.id.btn_login);
		rig.until(() -> alert(wrong) != null);
		assertEquals(wrong.getString(R.string.login_username_wrong), alert(wrong));
		assertNull(started(wrong));
		rig.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
		rig.step(10);
		assertEquals("45%", ((TextView) wrong.findViewById(R.id.top_title_battery)).getText().toString());
	}

	@Test
	public void savedAccountLogsInAgainInTheBackgroundUnlessLoggedOut() throws Exception {
		// A bound account saved as a log-in leaves it, so launching goes straight to MainActivity
		// and starts LoginService.
		String uid = rig.account("cid@example.com", "pw-cid", true);
		rig.server.users.get(uid).put("userName", "Cid");
		rig.server.firmwareByWatch.put(HomeRig.WATCH, "2.17");
		Activity welcome = launch();
		assertEquals(MainActivity.class, started(welcome));
		assertTrue(welcome.isFinishing());
		Intent service = shadowOf(rig.app).peekNextStartedService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
		// rig.run returns the rig, so until runs LoginService until it stops and has saved the
		// password; the name and the firmware 2.17 are stored as well.
		rig.run(LoginService.class).until(() -> rig.running.isEmpty() && "pw-cid".equals(rig.get("current_password_item_key", 1)));
		assertEquals("Cid", rig.get("CURRENT_NAME_ITEM", 1));
		assertEquals(2, rig.get("CURRENT_VER_MAJOR_ITEM", 2));
		assertEquals(17, rig.get("CURRENT_VER_MINOR_ITEM", 2));

		// With logout_key at 1, the launcher opens LoginActivity and starts no service.
		rig.set("logout_key", 1);
		rig.forgetStarted();
		Activity again = launch();
		assertEquals(LoginActivity.class, started(again));
		assertNull(shadowOf(rig.app).peekNextStartedService());
	}

	@Test
	public void forgottenPasswordReachesTheServerAndTheResultShows() {
		// A known mail gets operation_success, and the server records a mail to it; an unknown
		// mail gets login_username_exist and adds no mail.
		rig.serverAccount("dee@example.com", "pw-dee");
		ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
		type(forgot, R.id.reset_email, "dee@example.com");
		click(forgot, R.id.btn_reset_pwd);
		rig.until(() -> alert(forgot) != null);
		assertEquals(forgot.getString(R.string.operation_success), alert(forgot));
		assertEquals("dee@example.com", rig.server.mails.get(0)[0]);

		HomeRig.closeDialogs();
		type(forgot, R.id.reset_email, "nobody@example.com");
		click(forgot, R.id.btn_reset_pwd);
		rig.until(() -> alert(forgot) != null);
		assertEquals(forgot.getString(R.string.login_username_exist), alert(forgot));
		assertEquals(1, rig.server.mails.size());
	}
}
