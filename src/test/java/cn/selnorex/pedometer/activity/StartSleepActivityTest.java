package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import apps.utils.ConfigHelper;
import band.ShadowBandGatt;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l11.selnorex.pedometer.activity.R;

/** The start-sleep screen puts the band to sleep, shows the time asleep and wakes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class StartSleepActivityTest extends BandScreenTestBase {

	/** Waits (in real time: the screen's timer ticks every 2 s) until the screen shows h and min. */
	private static void waitForShown(StartSleepActivity activity, String h, String min) throws InterruptedException {
		TextView hour = activity.findViewById(R.id.sleep_hour), mins = activity.findViewById(R.id.sleep_min);
		// At most 50 rounds, each sleeping 100 ms of real time and advancing the looper by 100 ms,
		// about 5 s in all. That is enough for the screen's 2 s timer to fire.
		for (int i = 0; i < 50 && !(h.equals(hour.getText().toString()) && min.equals(mins.getText().toString())); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Asserts on the values shown last, so a timeout fails with what the screen actually
		// showed.
		assertEquals(h + ":" + min, hour.getText() + ":" + mins.getText());
	}

	@Test
	public void startsSleepShowsElapsedTimeAndWakes() throws Exception {
		ActivityController<StartSleepActivity> screen = Robolectric.buildActivity(StartSleepActivity.class).setup();
		StartSleepActivity activity = screen.get();
		waitUntil(() -> band.sleeping);
		assertTrue(bandGot("6E012020000000" + "8F"));
		// The stored start must be a real time, not 0.
		assertTrue((Long) setting("LAST_SLEEP_TIME_KEY", 3) > 0);
		waitForShown(activity, "0", "0");

		click(activity.findViewById(R.id.adv_awake_btn));
		waitUntil(() -> !band.sleeping);
		assertTrue(bandGot("6E012040000000" + "8F"));
		// Runs 4 s of looper time, within which the screen finishes after waking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(activity.isFinishing());
		screen.destroy();
	}

	@Test
	public void bandAlreadyAsleepCountsFromTheStoredStart() throws Exception {
		band.sleeping = true;
		// A start 65 minutes ago must show as 1 hour and 5 minutes.
		ConfigHelper.setSharePref(app, "setting", "LAST_SLEEP_TIME_KEY", System.currentTimeMillis() - 65 * 60 * 1000L);
		ActivityController<StartSleepActivity> screen = Robolectric.buildActivity(StartSleepActivity.class).setup();
		waitForShown(screen.get(), "1", "5");
		screen.destroy();
	}

	@Test
	public void awakeTappedWhileTheLinkServiceIsNotBoundEndsInTheFailureNotice() {
		// Makes any bind to BluetoothLeService fail, so the screen has no link to send through.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
		ActivityController<StartSleepActivity> screen = Robolectric.buildActivity(StartSleepActivity.class).setup();
		click(screen.get().findViewById(R.id.adv_awake_btn));
		// Runs 16 s of looper time so the screen gives up and shows its failure notice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals("Setting failed", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		screen.destroy();
	}
}
