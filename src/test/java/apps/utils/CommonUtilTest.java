/*
 * Checks CommonUtil.isSleepTimeInPreSet against a bedtime window of 22:00 to 07:00 stored in
 * settings. Times are given in minutes after midnight, so 60 and 390 mean 01:00 and 06:30.
 */
package apps.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: the start (WelcomeActivity) checks a sleep against the preset sleep window. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void sleepInsideThePresetWindowCounts() {
		// Automatic sleep is switched on, and the window crosses midnight because its end hour, 7,
		// is earlier than its start hour, 22.
		ConfigHelper.setSharePref(ctx, "setting", "AUTOSLEEP_SW_ITEM_KEY", true);
		ConfigHelper.setSharePref(ctx, "setting", "SLEEP_BEDTIMEH_KEY", 22);
		ConfigHelper.setSharePref(ctx, "setting", "SLEEP_BEDTIMEM_KEY", 0);
		ConfigHelper.setSharePref(ctx, "setting", "SLEEP_AWAKETIMEH_KEY", 7);
		ConfigHelper.setSharePref(ctx, "setting", "SLEEP_AWAKETIMEM_KEY", 0);
		// 01:00 to 06:30 lies inside 22:00 to 07:00; 08:00 to 20:00 lies outside
		assertTrue(CommonUtil.isSleepTimeInPreSet(ctx, 60, 390));
		assertFalse(CommonUtil.isSleepTimeInPreSet(ctx, 480, 1200));
	}
}
