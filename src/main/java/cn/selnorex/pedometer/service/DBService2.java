/*
 * Writes one day's sport totals into tb_sports_every_date through DBOpenHelper. Each save opens
 * the writable database, runs a single insert-or-replace inside a transaction, then closes the
 * database, so no connection is held between saves.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import apps.utils.Logger;

import cn.selnorex.pedometer.model.SportsEveryDate;

/**
 * 每日运动总计 (tb_sports_every_date) 的读写
 */
public class DBService2
{
    private static final String TAG = "DBService2";
    private DBOpenHelper dbOpenHelper;

    public DBService2(Context context)
    {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * 一天一条: 同一 date_time_stamp 的记录被新值替换
     */
    public synchronized void saveSportsEveryDate(SportsEveryDate mData)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // Replace only takes effect when a unique constraint is hit. The null first value lets
            // SQLite assign the row id.
            db.execSQL("insert or replace into tb_sports_every_date values(null, ?, ?, ?, ?, ?)", new Object[] {
                mData.date_time_stamp, mData.date_steps, mData.date_energy, mData.date_cal, mData.date_goal_energy });
            db.setTransactionSuccessful();
            Logger.d(TAG, "save every date: " + mData.date_time_stamp + " steps " + mData.date_steps);
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }
}
