/*
 * Exercises ConfigHelper's typed settings store on the "setting" file under Robolectric. Values of
 * each supported type are stored and read back by type code. Height is kept in info_height in the
 * chosen unit and in TMP_INFO_HEIGHT in the other unit. The tests also check that a height saved
 * without its converted copy gets one on first read, and where the settings log file goes.
 */
package apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: settings stored and returned by type; the height kept in both units. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Reads from the same "setting" file that every test here writes to.
	 */
	private Object get(String key, int type) {
		return ConfigHelper.getSharePref(ctx, "setting", key, type);
	}

	@Test
	public void storesEachTypeAndKeepsHeightInBothUnits() {
		assertTrue(ConfigHelper.setSharePref(ctx, "setting", "s", "abc"));
		assertTrue(ConfigHelper.setSharePref(ctx, "setting", "i", 5));
		assertTrue(ConfigHelper.setSharePref(ctx, "setting", "l", 7L));
		assertTrue(ConfigHelper.setSharePref(ctx, "setting", "b", true));
		assertTrue(ConfigHelper.setSharePref(ctx, "setting", "f", 1.5f));
		assertEquals("abc", get("s", ConfigHelper.DATA_STRING));
		assertEquals(5, get("i", ConfigHelper.DATA_INT));
		assertEquals(7L, get("l", ConfigHelper.DATA_LONG));
		assertEquals(true, get("b", ConfigHelper.DATA_BOOLEAN));
		assertEquals(1.5f, get("f", ConfigHelper.DATA_FLOAT));
		// missing keys give the defaults, a stored value of another type gives null
		assertEquals(-1, get("none", ConfigHelper.DATA_INT));
		assertNull(get("s", ConfigHelper.DATA_INT));
		// A double is not one of the stored types, so setSharePref returns false.
		assertFalse(ConfigHelper.setSharePref(ctx, "setting", "d", 2.0));

		// 175 cm is kept with its ft/in value (68 in)
		ConfigHelper.setHeightPref(ctx, "175", "0");
		assertEquals("175", get("info_height", ConfigHelper.DATA_STRING));
		assertEquals("68", get("TMP_INFO_HEIGHT", ConfigHelper.DATA_STRING));
		// switching the unit swaps the two stored values
		ConfigHelper.setHeightPref(ctx, "68", "1");
		assertEquals("68", get("info_height", ConfigHelper.DATA_STRING));
		assertEquals("175", get("TMP_INFO_HEIGHT", ConfigHelper.DATA_STRING));
		// a new height in inches is converted to cm
		ConfigHelper.setHeightPref(ctx, "70", "1");
		assertEquals("70", get("info_height", ConfigHelper.DATA_STRING));
		assertEquals("177", get("TMP_INFO_HEIGHT", ConfigHelper.DATA_STRING));
	}

	@Test
	public void heightStoredWithoutCacheGetsOtherUnitOnFirstRead() {
		// info_height is written through the common store, which leaves TMP_INFO_HEIGHT unset. The
		// first read then derives 180 / 2.54 = 70.87, kept as 70.
		ConfigHelper.setSharePref(ctx, "setting", "heightunit", "0");
		ConfigHelper.setCommonSharePref(ctx, "setting", "info_height", "180");
		assertEquals("70", get("TMP_INFO_HEIGHT", ConfigHelper.DATA_STRING));
		// Reading SharedPreferences directly shows the derived value was saved, not just returned.
		assertEquals("70", ctx.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("TMP_INFO_HEIGHT", ""));
	}

	@Test
	public void logOfStoredSettingsStaysInTheAppsOwnFolder() {
		ConfigHelper.setSharePref(ctx, "setting", "s", "abc");
		// Writing any setting creates L53A.txt in the app's files folder and not on external
		// storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "L53A.txt").exists());
		assertTrue(new File(ctx.getFilesDir(), "L53A.txt").exists());
	}
}
