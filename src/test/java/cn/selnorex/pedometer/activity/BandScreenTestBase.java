package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apps.utils.ConfigHelper;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import band.Band;
import cloudstub.CloudServer;
import cn.selnorex.pedometer.service.BluetoothLeService;
import kankan.wheel.widget.WheelView;

/** A logged-in user with a bound L50A band in reach and the cloud server replacement running. */
public abstract class BandScreenTestBase {
	/**
	 * The band address, user id and bound watch id that every subclass shares.
	 */
	static final String MAC = "C0:FF:EE:00:00:04", UID = "10001", WATCH = "W0004";
	Application app;
	CloudServer server;
	Band band;

	@Before
	public void setUpBandAndServer() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		// Port 0 takes any free port; the actual port is published through the cloud.port
		// property.
		server = new CloudServer().start(0);
		System.setProperty("cloud.port", String.valueOf(server.port()));
		Map<String, String> user = new HashMap<String, String>();
		user.put("userId", UID);
		user.put("mail", "adv@example.com");
		server.users.put(UID, user);
		app = RuntimeEnvironment.getApplication();
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", UID);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", "L50A");
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, WATCH);
		// The static device name is set together with the preference.
		PublicData.selectDeviceName = "L50A";
		// This flag is static and outlives a test, so it is cleared each time.
		BluetoothLeService.isConnected = false;
		band = Band.put(MAC);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("cloud.port");
	}

	Object setting(String key, int type) {
		return ConfigHelper.getSharePref(app, "setting", key, type);
	}

	/** Runs the main looper (and lets the app's HTTP threads finish) until done, at most 20 s. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Each round advances the main looper by 50 ms of fake time and sleeps 5 ms of real time
		// so other threads can finish; 400 rounds make the 20 s.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		// Checks the condition once more, so a timeout fails the test.
		assertTrue("timed out", done.getAsBoolean());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(View v) {
		v.performClick();
		// Idling runs whatever the click posted to the main thread.
		idle();
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Whether the band got this frame (hex). */
	boolean bandGot(String hex) {
		// Any frame received since the band was put counts; spaces from the formatter are removed
		// and case is ignored.
		for (byte[] f : band.frames)
			if (NumberUtils.bytes2HexString(f).replace(" ", "").equalsIgnoreCase(hex))
				return true;
		return false;
	}

	/** Drags a wheel showing 6 items by n items (positive: later items) and lets go. */
	static void drag(WheelView wheel, int n) {
		View root = wheel.getRootView();
		// A wheel in a popup that was never drawn has height 0. The root is therefore measured 480
		// px wide with free height and laid out.
		if (wheel.getHeight() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		// One sixth of the height moves one item. For a height of 300 and n = 2, the finger goes
		// from 150 up to 50, which shows later items.
		float y = wheel.getHeight() / 2f, to = y - n * wheel.getHeight() / 6f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up all share one time stamp.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, to, 0));
	}
}
