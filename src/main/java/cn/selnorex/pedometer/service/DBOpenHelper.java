/*
 * Builds and versions the app's local SQLite file "pedometer_app.db". It holds seven tables:
 * sports records, sleep records, reminders, per-day totals, an hourly sports cache, a sleep cache
 * and a generic typed-value cache. On a version change it drops every table, resets the sports
 * sync range to -1 in preferences and in PublicData, and then calls onCreate to rebuild the empty
 * schema.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PublicData;

public class DBOpenHelper extends SQLiteOpenHelper {

	private Context mcontext;
	private String uid="";
	/**
	 * Raising this number triggers onUpgrade on existing installs, which deletes all stored rows.
	 */
	private static final int DBVERSION = 7;
	
	public DBOpenHelper(Context context) {
		super(context, "pedometer_app.db", null, DBVERSION);
		mcontext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// sport_time_stamp is unique with SQLite's default conflict handling, so an insert that
		// repeats a timestamp fails instead of replacing the existing row.
		db.execSQL("create table tb_sports_data ( sports_key_pk_id integer primary key autoincrement, " +
				"sport_type int, sport_time_stamp long null unique, sport_steps int, sport_energy int, sport_cal int," +
				" sport_totaltime int)");
		
		// Two rows with the same timestamp and sleep_type replace each other, so a record that is
		// written again does not create a duplicate.
		db.execSQL("create table tb_sleep ( sleep_key_pk_id integer primary key autoincrement, " +
				"sleep_type int, sleep_time_stamp long null , UNIQUE(sleep_time_stamp,sleep_type) on conflict replace   )");
		
		db.execSQL("create table tb_remind_notes ( remind_key_pk_id integer primary key autoincrement, " +
				"remind_type int, remind_text varchar(20), remind_time_hours int , remind_time_minutes int , remind_week varchar(7), remind_set_ok int )");
		
		db.execSQL("create table tb_sports_every_date ( date_key_pk_id integer primary key autoincrement, " +
				"date_time_stamp long null unique, date_steps int, date_energy int, date_cal int, date_goal_energy int  )");
		
		// At most one row exists per date and hour; a newer write for that slot replaces the old
		// row.
		db.execSQL("create table tb_sports_cache_data ( cache_data_key_pk_id integer primary key autoincrement, " +
				"cache_date long not null , cache_hour int not null , cache_steps int, cache_dis int, cache_cal int," +
				" UNIQUE(cache_date,cache_hour) on conflict replace   )");
		
		
		db.execSQL("create table tb_sleep_cache ( sleep_key_pk_id integer primary key autoincrement, " +
				"sleep_type int, sleep_time_stamp long not null  , UNIQUE(sleep_time_stamp,sleep_type) on conflict replace   )");
		
		// There is no uniqueness constraint, so repeated inserts of the same type and time add
		// extra rows.
		db.execSQL("create table tb_datas_cache ( key_pk_id integer primary key autoincrement, " +
				"type int, data float, time_stamp long not null )");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.d("test-data", "need upgrade Database.........");
		// IF EXISTS lets each drop succeed even when the table is absent, including names that
		// onCreate does not create.
		db.execSQL("DROP TABLE IF EXISTS tb_sports_data ");
		db.execSQL("DROP TABLE IF EXISTS tb_sleep ");
		db.execSQL("DROP TABLE IF EXISTS tb_remind_notes ");
		db.execSQL("DROP TABLE IF EXISTS tb_sports_every_date ");
		db.execSQL("DROP TABLE IF EXISTS tb_sports_cache_data ");
		db.execSQL("DROP TABLE IF EXISTS tb_sleep_cache_data ");
		db.execSQL("DROP TABLE IF EXISTS tb_sleep_cache ");
		db.execSQL("DROP TABLE IF EXISTS tb_datas_cache ");

		// The preference copy and the in-memory copy of the sync range are both set to -1, so they
		// agree once the tables are empty.
		ConfigHelper.setSharePref(PublicData.appContext, "setting", "BEGIN_SYNSPORTDATE", -1L);
       	ConfigHelper.setSharePref(PublicData.appContext, "setting", "END_SYNSPORTDATE", -1L);
       	PublicData.synSport_date_begin = -1;
       	PublicData.synSport_date_end = -1;
		// onCreate must run last, after all the drops, or the create statements would hit tables
		// that still exist.
		this.onCreate(db);
	}

}
