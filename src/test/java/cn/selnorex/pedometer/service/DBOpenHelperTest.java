/*
 * Builds a version 6 pedometer_app.db whose tb_sleep_cache has only one column, and stores sport
 * and sleep range bounds in the preferences. It then opens the file through DBOpenHelper so its
 * upgrade path runs. The insert into sleep_type and sleep_time_stamp succeeds only if the upgraded
 * table has those columns. refreshCacheRegion must then load -1 for both sport bounds while
 * keeping the stored sleep bounds.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;

@RunWith(RobolectricTestRunner.class)
public class DBOpenHelperTest {

	/** An upgrade resets the sport range to -1 and the stored sleep range still loads. */
	@Test
	public void upgradeResetsSportRangeAndKeepsSleepRange() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteOpenHelper old = new SQLiteOpenHelper(ctx, "pedometer_app.db", null, 6) {
			public void onCreate(SQLiteDatabase db) {
				// The old table lacks sleep_type and sleep_time_stamp, which the insert after the
				// upgrade needs.
				db.execSQL("create table tb_sleep_cache (x int)");
			}

			public void onUpgrade(SQLiteDatabase db, int o, int n) {
			}
		};
		// Closed so that the file exists at version 6 before DBOpenHelper opens it.
		old.getWritableDatabase().close();
		ConfigHelper.setSharePref(ctx, "setting", "BEGIN_SYNSPORTDATE", 19000L);
		ConfigHelper.setSharePref(ctx, "setting", "END_SYNSPORTDATE", 19010L);
		ConfigHelper.setSharePref(ctx, "setting", "BEGIN_SYNSLEEPDATE", 19002L);
		ConfigHelper.setSharePref(ctx, "setting", "END_SYNSLEEPDATE", 19008L);

		SQLiteDatabase db = new DBOpenHelper(ctx).getWritableDatabase();
		db.execSQL("insert into tb_sleep_cache (sleep_type, sleep_time_stamp) values (?, ?)", new Object[] { 16, 1 });
		db.close();

		CommonUtil.refreshCacheRegion(ctx);
		assertEquals(-1L, PublicData.synSport_date_begin);
		assertEquals(-1L, PublicData.synSport_date_end);
		assertEquals(19002L, PublicData.synSleep_date_begin);
		assertEquals(19008L, PublicData.synSleep_date_end);
	}
}
