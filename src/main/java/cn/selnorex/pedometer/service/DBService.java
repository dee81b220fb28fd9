/*
 * Stores pedometer data in a SQLite database reached through DBOpenHelper: hourly sport cache
 * rows, single sport records, sleep events, a sleep cache, reminder notes and a per-type daily
 * value table. Each method that touches the database opens it, runs its SQL (usually in a
 * transaction) and closes it before returning, so no handle is kept between calls. The range
 * readers for cached sport and sleep data first compare the start date with a sync boundary in
 * PublicData. When the start is outside it, they start a download service, write DATA_NOT_IN_LOCAL
 * into re[0] and return null. The week and month sleep summaries call getSleepDataList(Calendar)
 * for each day and let DataService total the sleep.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.AllRecordData;
import cn.selnorex.pedometer.model.AllSleepRecordData;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.model.SportsData;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DBService
{
    private static final String TAG = "DBService";
    /**
     * Gives every SQLiteDatabase handle used here. Only the Context constructor sets it, and
     * mContext too. Any method that reads or writes needs an instance built with a Context.
     */
    private DBOpenHelper dbOpenHelper;
    private Calendar mCalendar      = Calendar.getInstance();

    /**
     * Used to start the download services, read the weekday string resources and write the shared
     * preferences that hold the sync bounds.
     */
    private Context     mContext;
    /**
     * Result codes the range readers write into re[0]: 1000 when the requested start is covered
     * locally, 2000 when a download was started instead.
     */
    public static final int DATA_IN_LOCAL     = 1000;
    public static final int DATA_NOT_IN_LOCAL = 2000;

    public DBService()
    {
        super();
    }

    public DBService(Context context)
    {
        dbOpenHelper = new DBOpenHelper(context);
        mContext = context;
    }

    /**
     * Merges each entry into tb_sports_cache_data, keyed by the pair (cache_date, cache_hour). If
     * a row for that pair exists, the entry's steps, distance and calories are added to it. If
     * not, a new row is inserted. Example: a stored row with 120 steps and an entry with 30 steps
     * for the same date and hour leave 150 steps. All entries share one transaction, so a failure
     * rolls back the whole batch. A null list does nothing.
     */
    public synchronized void saveSportsCacheData(List<SportDataCache> mSportDataCacheList)
    {
        int mId = 0;
        int mStep = 0;
        float mDis = 0f;
        int mCal = 0;
        if (mSportDataCacheList != null)
        {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            try
            {
                db.beginTransaction();
                for (SportDataCache mSportDataCache : mSportDataCacheList)
                {
                    // 使用游标查询原始是否有记录,如果没有插入,有则update数值
                    Cursor cursor = db.rawQuery("select * from  tb_sports_cache_data where cache_date="
                        + String.valueOf(mSportDataCache.sportDataDate) + " and cache_hour="
                        + mSportDataCache.sportDataHour, null);
                    // Columns are read by position here: 0 is the key, 3 steps, 4 distance, 5
                    // calories. This matches the value order of the insert below (key, date, hour,
                    // steps, distance, calories), so the two statements must keep the same column
                    // layout.
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        Logger.d(TAG, "mid,mstep,mDis,mCal" + mId + ",," + mStep + "," + mDis + "," + mCal);
                        mId = cursor.getInt(0);
                        mStep = cursor.getInt(3) + mSportDataCache.sportDataSteps;
                        mDis = cursor.getFloat(4) + mSportDataCache.sportDataDis;
                        mCal = cursor.getInt(5) + mSportDataCache.sportDataCal;
                        Logger.d(TAG, "atfer mid,mstep,mDis,mCal" + mId + ",," + mStep + "," + mDis + "," + mCal);
                        db.execSQL(
                            "update tb_sports_cache_data set cache_steps=?,cache_dis=?,cache_cal=? where cache_data_key_pk_id=?",
                            new Object[] { mStep, mDis, mCal, mId });
                        cursor.close();
                        Logger.d(TAG, "update a record success!");
                    }
                    else
                    {
                        cursor.close();
                        // The null first value lets SQLite assign the key. The rest follow the
                        // table order date, hour, steps, distance, calories.
                        db.execSQL("insert  into tb_sports_cache_data values(null, ? , ? , ? ,? , ?)", new Object[] {
                            mSportDataCache.sportDataDate, mSportDataCache.sportDataHour, mSportDataCache.sportDataSteps,
                            mSportDataCache.sportDataDis, mSportDataCache.sportDataCal });
                        Logger.d(TAG, "insert a record success! date: " + mSportDataCache);
                    }
                }
                db.setTransactionSuccessful();
                Logger.d("data-cache", "save list finish ,clean list!");
            }
            finally
            {
                db.endTransaction();
                // Runs in finally, so the caller's list is emptied whether or not the batch
                // committed. Callers must not read the list after this call.
                mSportDataCacheList.clear();
            }
            db.close();
        }
    }

    /**
     * Reads every hourly cache row in the order SQLite returns it, with no filter and no sort.
     */
    public synchronized List<SportDataCache> getAllCacheData()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from  tb_sports_cache_data", null);
        List<SportDataCache> mDatas = new ArrayList<SportDataCache>();
        Logger.d(TAG, "get all datarecord:" + cursor.getCount());
        while (cursor.moveToNext())
        {
            int sport_date_key = cursor.getInt(cursor.getColumnIndex("cache_data_key_pk_id"));
            long sport_date = cursor.getLong(cursor.getColumnIndex("cache_date"));
            int sport_hour = cursor.getInt(cursor.getColumnIndex("cache_hour"));
            int sport_steps = cursor.getInt(cursor.getColumnIndex("cache_steps"));
            float sport_dis = cursor.getFloat(cursor.getColumnIndex("cache_dis"));
            int sport_cal = cursor.getInt(cursor.getColumnIndex("cache_cal"));
            // The constructor takes calories before distance, (date, hour, steps, cal, dis), which
            // is the reverse of the table's column order.
            SportDataCache mSportsData = new SportDataCache(sport_date, sport_hour, sport_steps, sport_cal, sport_dis);
            mDatas.add(mSportsData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Like getCacheDataByHours but with no local-coverage check and no result code. Each date
     * string is parsed as yyyy-MM-dd at GMT midnight, turned into seconds and passed through
     * TimesrUtils.getUnixDate. The two bounds are then used in an inclusive BETWEEN on cache_date.
     * A string that does not parse gives null, not an empty list.
     */
    public synchronized List<SportDataCache> getCacheDataByHours3(String startDate, String endDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // GMT is set so the parsed midnight does not shift with the device zone. The stored
        // cache_date values are compared against this same conversion.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long mStartDate, mEndDate;
        try
        {
            mStartDate = TimesrUtils.getUnixDate(sdf.parse(startDate).getTime() / 1000);
            mEndDate = TimesrUtils.getUnixDate(sdf.parse(endDate).getTime() / 1000);
        }
        catch (ParseException e)
        {
            Logger.d(TAG, "parse date error");
            return null;
        }
        Logger.d(TAG, "startDate,endDate   " + startDate + ',' + endDate + ',' + mStartDate + ',' + mEndDate);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(
            "select * from  tb_sports_cache_data where cache_date between " + mStartDate + " and " + mEndDate, null);
        List<SportDataCache> mDatas = new ArrayList<SportDataCache>();
        Logger.d(TAG, "get all  datarecord By Hours:" + cursor.getCount());
        while (cursor.moveToNext())
        {
            int sport_date_key = cursor.getInt(cursor.getColumnIndex("cache_data_key_pk_id"));
            long sport_date = cursor.getLong(cursor.getColumnIndex("cache_date"));
            int sport_hour = cursor.getInt(cursor.getColumnIndex("cache_hour"));
            int sport_steps = cursor.getInt(cursor.getColumnIndex("cache_steps"));
            float sport_dis = cursor.getFloat(cursor.getColumnIndex("cache_dis"));
            int sport_cal = cursor.getInt(cursor.getColumnIndex("cache_cal"));
            SportDataCache mSportsData = new SportDataCache(sport_date, sport_hour, sport_steps, sport_cal, sport_dis);
            mDatas.add(mSportsData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Returns the hourly rows between the two dates, both ends included. It first checks that the
     * start is covered locally. If the converted start is earlier than
     * PublicData.synSport_date_begin, or that boundary is not positive, it sets re[0] to
     * DATA_NOT_IN_LOCAL, starts DownloadSportDataService and returns null. Otherwise it sets re[0]
     * to DATA_IN_LOCAL and queries. re must have at least one slot. On a parse error re[0] is left
     * as the caller set it and null is returned.
     */
    public synchronized List<SportDataCache> getCacheDataByHours(String startDate, String endDate, int[] re)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long mStartDate, mEndDate;
        try
        {
            mStartDate = TimesrUtils.getUnixDate(sdf.parse(startDate).getTime() / 1000);
            mEndDate = TimesrUtils.getUnixDate(sdf.parse(endDate).getTime() / 1000);
            Logger.d(TAG, "date" + mStartDate + "  ," + "local date:" + PublicData.synSport_date_begin);
            // Only the start is checked against the boundary. A boundary of 0 or less means no
            // range has been synced yet, so every request goes to the download path.
            if ((mStartDate < PublicData.synSport_date_begin) || (PublicData.synSport_date_begin <= 0))
            {
                re[0] = DATA_NOT_IN_LOCAL;
                Intent intent = new Intent(mContext, DownloadSportDataService.class);
                mContext.startService(intent);
                Logger.d(TAG, "data not in local " + mStartDate + "  ," + "local date:"
                    + PublicData.synSport_date_begin);
                return null;
            }
            re[0] = DATA_IN_LOCAL;
        }
        catch (ParseException e)
        {
            Logger.d(TAG, "parse date error");
            return null;
        }
        Logger.d(TAG, "startDate,endDate   " + startDate + ',' + endDate + ',' + mStartDate + ',' + mEndDate);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(
            "select * from  tb_sports_cache_data where cache_date between " + mStartDate + " and " + mEndDate, null);
        List<SportDataCache> mDatas = new ArrayList<SportDataCache>();
        Logger.d(TAG, "get all  datarecord By Hours:" + cursor.getCount());
        while (cursor.moveToNext())
        {
            int sport_date_key = cursor.getInt(cursor.getColumnIndex("cache_data_key_pk_id"));
            long sport_date = cursor.getLong(cursor.getColumnIndex("cache_date"));
            int sport_hour = cursor.getInt(cursor.getColumnIndex("cache_hour"));
            int sport_steps = cursor.getInt(cursor.getColumnIndex("cache_steps"));
            float sport_dis = cursor.getFloat(cursor.getColumnIndex("cache_dis"));
            int sport_cal = cursor.getInt(cursor.getColumnIndex("cache_cal"));
            SportDataCache mSportsData = new SportDataCache(sport_date, sport_hour, sport_steps, sport_cal, sport_dis);
            mDatas.add(mSportsData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Same coverage check and result code as getCacheDataByHours. The query then collapses the
     * hours of each cache_date into one entry with summed steps, distance and calories, and sets
     * hour to 0. Example: hours 8 and 9 of one day with 100 and 250 steps give a single entry with
     * 350 steps. There is no ORDER BY, so entries come in SQLite's grouping order.
     */
    public synchronized List<SportDataCache> getCacheDataByDay(String startDate, String endDate, int[] re)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long mStartDate, mEndDate;
        try
        {
            mStartDate = TimesrUtils.getUnixDate(sdf.parse(startDate).getTime() / 1000);
            mEndDate = TimesrUtils.getUnixDate(sdf.parse(endDate).getTime() / 1000);
            Logger.d(TAG, "date" + mStartDate + "  ," + "local date:" + PublicData.synSport_date_begin);
            if ((mStartDate < PublicData.synSport_date_begin) || (PublicData.synSport_date_begin <= 0))
            {
                re[0] = DATA_NOT_IN_LOCAL;
                Intent intent = new Intent(mContext, DownloadSportDataService.class);
                mContext.startService(intent);
                Logger.d(TAG, "data not in local " + mStartDate + "  ," + "local date:"
                    + PublicData.synSport_date_begin);
                return null;
            }
            re[0] = DATA_IN_LOCAL;
        }
        catch (ParseException e)
        {
            Logger.d(TAG, "parse date error");
            return null;
        }
        Logger.d(TAG, "startDate,endDate   " + startDate + ',' + endDate + ',' + mStartDate + ',' + mEndDate);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor =
            db
                .rawQuery(
                    "select cache_date,  sum(cache_steps) as cache_steps,sum(cache_dis) as cache_dis ,sum(cache_cal) as cache_cal from  tb_sports_cache_data where cache_date between "
                        + mStartDate + " and " + mEndDate + " group by cache_date ", null);
        List<SportDataCache> mDatas = new ArrayList<SportDataCache>();
        while (cursor.moveToNext())
        {
            long sport_date = cursor.getLong(cursor.getColumnIndex("cache_date"));
            int sport_steps = cursor.getInt(cursor.getColumnIndex("cache_steps"));
            float sport_dis = cursor.getFloat(cursor.getColumnIndex("cache_dis"));
            int sport_cal = cursor.getInt(cursor.getColumnIndex("cache_cal"));
            Logger.d(TAG, "get all  datarecord By Day:  day" + sport_date + ", sum step" + sport_steps);
            SportDataCache mSportsData = new SportDataCache(sport_date, 0, sport_steps, sport_cal, sport_dis);
            mDatas.add(mSportsData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Removes all hourly cache rows whose cache_date lies in the inclusive range, using the same
     * GMT conversion as the readers. If either date fails to parse, nothing is deleted.
     */
    public synchronized void delSportsCacheData(String startDate, String endDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long mStartDate, mEndDate;
        try
        {
            mStartDate = TimesrUtils.getUnixDate(sdf.parse(startDate).getTime() / 1000);
            mEndDate = TimesrUtils.getUnixDate(sdf.parse(endDate).getTime() / 1000);
        }
        catch (ParseException e)
        {
            Logger.d(TAG, "parse date error");
            return;
        }
        Logger.d(TAG, "startDate,endDate   " + startDate + "," + endDate + "," + mStartDate + "," + mEndDate);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Logger.d(TAG, "delete cache table data");
        try
        {
            db.beginTransaction();
            db.execSQL("delete from  tb_sports_cache_data where cache_date between " + mStartDate + " and "
                + mEndDate);
            db.setTransactionSuccessful();
            Logger.d(TAG, "delete from  tb_sports_cache_data where cache_date between " + mStartDate + " and "
                + mEndDate);
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Replaces the cached hours of a date range with the given list. It deletes the range and then
     * hands the list to saveSportsCacheData. Deleting first matters: saveSportsCacheData adds to
     * any row with the same date and hour, so without it the new values would be summed onto the
     * old ones. A null list skips the delete too. An unparsable date returns before anything
     * changes.
     */
    public synchronized void upDateSportsCacheData(List<SportDataCache> mSportDataCacheList, String startDate,
        String endDate)
    {
        if (mSportDataCacheList != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            long mStartDate, mEndDate;
            try
            {
                mStartDate = TimesrUtils.getUnixDate(sdf.parse(startDate).getTime() / 1000);
                mEndDate = TimesrUtils.getUnixDate(sdf.parse(endDate).getTime() / 1000);
            }
            catch (ParseException e)
            {
                Logger.d(TAG, "parse date error");
                return;
            }
            Logger.d(TAG, "startDate,endDate   " + startDate + "," + endDate + "," + mStartDate + "," + mEndDate);
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Logger.d(TAG, "delete cache table data");
            try
            {
                db.beginTransaction();
                // The delete commits in its own transaction before the save starts. If the save
                // then throws, the range stays empty.
                db.execSQL("delete from  tb_sports_cache_data where cache_date between " + mStartDate + " and "
                    + mEndDate);
                db.setTransactionSuccessful();
                Logger.d(TAG, "delete from  tb_sports_cache_data where cache_date between " + mStartDate + " and "
                    + mEndDate);
            }
            finally
            {
                db.endTransaction();
            }
            db.close();
            Logger.d(TAG, "now update data ......");
            // Calling a synchronized method from inside this one works because Java monitors are
            // reentrant. The call also empties the caller's list.
            saveSportsCacheData(mSportDataCacheList);
        }
    }

    /**
     * Adds one record to tb_sports_data. The null first value lets SQLite assign a new key, and
     * the six values follow the table order type, time stamp, steps, energy, calories, total time.
     */
    public synchronized void saveSportsData(SportsData mSportsData)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.execSQL("insert or replace into tb_sports_data values(null, ? , ? , ? ,? , ?, ? )", new Object[] {
                mSportsData.sport_type, mSportsData.sport_time_stamp, mSportsData.sport_steps,
                mSportsData.sport_energy, mSportsData.sport_cal, mSportsData.sport_timeTotal });
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Writes the whole list in one transaction, so any failing insert rolls back every record of
     * the batch.
     */
    public synchronized void saveSportsDataList(List<SportsData> mSportsDataList)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            for (SportsData mSportsData : mSportsDataList)
            {
                db.execSQL("insert or replace into tb_sports_data values(null, ? , ? , ? ,? , ?, ? )", new Object[] {
                    mSportsData.sport_type, mSportsData.sport_time_stamp, mSportsData.sport_steps,
                    mSportsData.sport_energy, mSportsData.sport_cal, mSportsData.sport_timeTotal });
                Logger.d(TAG, "saveSportsDataList-->mSportsData=" + mSportsData);
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Deletes the single record with this key. Ids come from the pkid field filled by
     * getSportsDataList() or getAllSportsDataList().
     */
    public synchronized void deleteSportsData(int id)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.execSQL("delete from tb_sports_data where sports_key_pk_id = ?", new Object[] { id });
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Empties tb_sports_data in one statement.
     */
    public synchronized void deleteSportsData()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.execSQL("delete from tb_sports_data", new Object[] {});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Returns at most 500 records, highest key first. Each record carries its key so it can later
     * be removed with deleteSportsData(int). This method is not synchronized.
     */
    public List<SportsData> getSportsDataList()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // The LIMIT caps how many rows are read in one pass. Older rows stay in the table until
        // later calls reach them.
        Cursor cursor = db.rawQuery("select * from  tb_sports_data ORDER BY sports_key_pk_id desc limit 500", null);
        List<SportsData> mDatas = new ArrayList<SportsData>();
        Logger.d(TAG, ">>获取到的所有待上传的运动数据条数：" + cursor.getCount());
        while (cursor.moveToNext())
        {
            int pkid = cursor.getInt(cursor.getColumnIndex("sports_key_pk_id"));
            int sport_type = cursor.getInt(cursor.getColumnIndex("sport_type"));
            long sport_time = cursor.getLong(cursor.getColumnIndex("sport_time_stamp"));
            int sport_steps = cursor.getInt(cursor.getColumnIndex("sport_steps"));
            int sport_energy = cursor.getInt(cursor.getColumnIndex("sport_energy"));
            int sport_cal = cursor.getInt(cursor.getColumnIndex("sport_cal"));
            int sport_totaltime = cursor.getInt(cursor.getColumnIndex("sport_totaltime"));
            SportsData mSportsData =
                new SportsData(pkid, sport_type, sport_time, sport_steps, sport_energy, sport_cal, sport_totaltime);
            Logger.d(TAG, "getSportsDataList->mSportsData=" + mSportsData);
            mDatas.add(mSportsData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Same as getSportsDataList() but without the 500-row cap.
     */
    public List<SportsData> getAllSportsDataList()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from  tb_sports_data ORDER BY sports_key_pk_id desc ", null);
        List<SportsData> mDatas = new ArrayList<SportsData>();
        Logger.d(TAG, ">>获取到的所有待上传的运动数据条数：" + cursor.getCount());
        while (cursor.moveToNext())
        {
            int pkid = cursor.getInt(cursor.getColumnIndex("sports_key_pk_id"));
            int sport_type = cursor.getInt(cursor.getColumnIndex("sport_type"));
            long sport_time = cursor.getLong(cursor.getColumnIndex("sport_time_stamp"));
            int sport_steps = cursor.getInt(cursor.getColumnIndex("sport_steps"));
            int sport_energy = cursor.getInt(cursor.getColumnIndex("sport_energy"));
            int sport_cal = cursor.getInt(cursor.getColumnIndex("sport_cal"));
            int sport_totaltime = cursor.getInt(cursor.getColumnIndex("sport_totaltime"));
            SportsData mSportsData =
                new SportsData(pkid, sport_type, sport_time, sport_steps, sport_energy, sport_cal, sport_totaltime);
            Logger.d(TAG, "getSportsDataList->mSportsData=" + mSportsData);
            mDatas.add(mSportsData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Returns the records of one calendar day, highest key first. The window is the half-open
     * range [start, start + 86400) around the value of TimesrUtils.getTimesMorning, so
     * sport_time_stamp must be in the same seconds unit. With a null Calendar no WHERE clause is
     * added and every row is returned. These records are built without their key.
     */
    public synchronized List<SportsData> getSportsDataList(Calendar cal)
    {
        String whereStr = "";
        if (cal != null)
        {
            // The 86400 added below is one day in seconds, so this start value and the column are
            // treated as seconds.
            int currentDayFirst = TimesrUtils.getTimesMorning(cal);

            whereStr =
                "where " + currentDayFirst + " <= sport_time_stamp AND sport_time_stamp < "
                    + (86400 + currentDayFirst);

        }
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from  tb_sports_data " + whereStr + " ORDER BY sports_key_pk_id desc",
            null);
        List<SportsData> mDatas = new ArrayList<SportsData>();

        while (cursor.moveToNext())
        {
            int sport_type = cursor.getInt(cursor.getColumnIndex("sport_type"));
            long sport_time = cursor.getLong(cursor.getColumnIndex("sport_time_stamp"));
            int sport_steps = cursor.getInt(cursor.getColumnIndex("sport_steps"));
            int sport_energy = cursor.getInt(cursor.getColumnIndex("sport_energy"));
            int sport_cal = cursor.getInt(cursor.getColumnIndex("sport_cal"));
            int sport_totaltime = cursor.getInt(cursor.getColumnIndex("sport_totaltime"));
            SportsData mSportsData =
                new SportsData(sport_type, sport_time, sport_steps, sport_energy, sport_cal, sport_totaltime);
            Logger.d(TAG, "getSportsDataList->mSportsData=" + mSportsData);
            mDatas.add(mSportsData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Builds one step total per day for afterDays days ending at the day startDays before today,
     * oldest first. The anchor is getTimesNight of that shifted date. Day i covers [anchor -
     * 86400*i, anchor - 86400*(i-1)). Example: afterDays 3 gives the three windows ending at
     * anchor-2 days, anchor-1 day and anchor. Each label is the window start formatted as M/dd,
     * after multiplying the seconds by 1000 for Date.
     */
    public synchronized List<AllRecordData> getAllRecordDataList(int startDays, int afterDays)
    {
        Logger.i(TAG, "getAllRecordDataList:startDays=" + startDays + " afterDays=" + afterDays);
        Calendar calendar = Calendar.getInstance();

        List<AllRecordData> mDatas = new ArrayList<AllRecordData>();
        DateFormat dateFormat2 = new SimpleDateFormat("M/dd");
        calendar.add(Calendar.DATE, startDays * -1);
        String whereStr = "";
        int currentDayFirst = TimesrUtils.getTimesNight(calendar);

        // Counting i down from afterDays to 1 is what puts the oldest day first in the list.
        for (int i = afterDays; i > 0; i--)
        {
            whereStr =
                "where " + (currentDayFirst - 86400 * i) + " <= sport_time_stamp AND sport_time_stamp < "
                    + (currentDayFirst - 86400 * (i - 1));
            // The database is opened and closed once per day inside the loop, not once for the
            // whole call.
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select sum(sport_steps) from  tb_sports_data " + whereStr
                + " ORDER BY sports_key_pk_id desc", null);
            int steps = 0;
            while (cursor.moveToNext())
            {
                steps = cursor.getInt(0);
            }
            cursor.close();
            db.close();
            AllRecordData mData =
                new AllRecordData(steps, dateFormat2.format((currentDayFirst - 86400 * i) * 1000L));
            Logger.i(TAG, "getAllRecordDataList=" + mData);
            mDatas.add(mData);
        }

        return mDatas;
    }

    /**
     * Returns the number of rows in tb_sports_data. The always-true 1=1 condition does not filter
     * anything.
     */
    public synchronized int getSportsDataCount()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select count( * ) from  tb_sports_data where 1=1", null);
        cursor.moveToFirst();
        int x = cursor.getInt(0);
        cursor.close();
        db.close();
        return x;
    }

    /**
     * Returns the number of rows in tb_sleep.
     */
    public synchronized int getSleepDataCount()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select count( * ) from  tb_sleep where 1=1", null);
        cursor.moveToFirst();
        int x = cursor.getInt(0);
        cursor.close();
        db.close();
        return x;
    }

    /**
     * Adds one sleep event with a new key. Every tb_sleep reader multiplies sleep_time_stamp by
     * 1000, so callers are expected to store seconds.
     */
    public synchronized void saveSleepData(SleepData mData)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.execSQL("insert or replace into tb_sleep values(null, ? , ? )", new Object[] {
                mData.sleep_type, mData.sleep_time_stamp });
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Stores all events in one transaction. A failure rolls back the whole list.
     */
    public synchronized void saveSleepDataList(List<SleepData> mDataList)
    {
        Logger.d(TAG, "--->saveSleepDataList()");
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            for (SleepData mData : mDataList)
            {
                Logger.i(TAG, "--->saveSleepDataList(): type = " + mData.sleep_type);

                db.execSQL("insert or replace into tb_sleep values(null, ? , ? )", new Object[] {
                    mData.sleep_type, mData.sleep_time_stamp });
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Empties tb_sleep.
     */
    public synchronized void deleteSleepData()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.execSQL("delete from tb_sleep", new Object[] {});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Returns every tb_sleep event in key order, with timestamps turned from stored seconds into
     * milliseconds. This method is not synchronized.
     */
    public List<SleepData> getSleepDataList()
    {
        Logger.d(TAG, "--->getSleepDataList()");
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from  tb_sleep ORDER BY sleep_key_pk_id asc", null);
        List<SleepData> mDatas = new ArrayList<SleepData>();
        Logger.d(TAG, ">>获取到的所有待上传的睡眠数据条数：" + cursor.getCount());
        while (cursor.moveToNext())
        {
            int id = cursor.getInt(cursor.getColumnIndex("sleep_key_pk_id"));
            int sleep_type = cursor.getInt(cursor.getColumnIndex("sleep_type"));
            long sleep_time_stamp = cursor.getLong(cursor.getColumnIndex("sleep_time_stamp")) * 1000L;

            SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);
            mDatas.add(mData);
            Logger.i(TAG, "--->getSleepDataList(): type = " + sleep_type);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Deletes the tb_sleep event with this key.
     */
    public synchronized void deleteSleepData(int id)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.execSQL("delete from tb_sleep where sleep_key_pk_id = ?", new Object[] { id });
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Builds one day's sleep event list in two steps. First it adds the latest event at or before
     * the day's start, which gives the state already in effect when the day begins. Then it
     * appends the events inside [start, start + 86400) in time order. The result therefore holds
     * at most one carried-in event followed by that day's events, all in milliseconds.
     * DataService.getOneDaySleepTimeListlocal consumes this list in the week and month summaries.
     */
    public synchronized List<SleepData> getSleepDataList(Calendar cal)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        List<SleepData> mDatas = new ArrayList<SleepData>();
        // 先查当天开始之前的最后一条记录
        Cursor cursor0;
        String str =
            "select * from  tb_sleep where sleep_time_stamp <="
                + TimesrUtils.getTimesMorning(cal) + " ORDER BY sleep_time_stamp DESC limit 0,1";
        cursor0 = db.rawQuery(str, null);

        Logger.i(TAG, "cursor0=" + str);
        Logger.i(TAG, "cursor0.count=" + cursor0.getCount());
        while (cursor0.moveToNext())
        {
            int id = cursor0.getInt(cursor0.getColumnIndex("sleep_key_pk_id"));
            int sleep_type = cursor0.getInt(cursor0.getColumnIndex("sleep_type"));
            long sleep_time_stamp = cursor0.getLong(cursor0.getColumnIndex("sleep_time_stamp")) * 1000L;

            SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);
            Logger.i(TAG, "getSleepDataList->mData0=" + mData);
            mDatas.add(mData);
        }
        cursor0.close();

        String whereStr = "";
        if (cal != null)
        {
            int currentDayFirst = TimesrUtils.getTimesMorning(cal);

            whereStr =
                "where " + currentDayFirst + " <= sleep_time_stamp AND sleep_time_stamp < "
                    + (86400 + currentDayFirst);

        }
        Cursor cursor = db.rawQuery("select * from  tb_sleep " + whereStr + " ORDER BY sleep_time_stamp ASC", null);

        while (cursor.moveToNext())
        {
            int id = cursor.getInt(cursor.getColumnIndex("sleep_key_pk_id"));
            int sleep_type = cursor.getInt(cursor.getColumnIndex("sleep_type"));
            long sleep_time_stamp = cursor.getLong(cursor.getColumnIndex("sleep_time_stamp")) * 1000L;

            SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);
            Logger.i(TAG, "getSleepDataList->mData=" + mData);
            mDatas.add(mData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }
    
    
    //周睡眠查询接口
    public synchronized List<AllSleepRecordData> getAllSleepRecordDataList(int startDays, int afterDays, Date firstDayOfWeek)
    {
        // Produces one sleep total per weekday of the Monday-based week that contains
        // firstDayOfWeek, or the current date when it is null. Each index sets c to that date and
        // moves DAY_OF_WEEK to the matching weekday, from Monday for 0 to Sunday for 6. Example:
        // for a Wednesday, index 0 lands two days earlier and index 6 four days later. Indexes
        // from 7 up match no branch, so they repeat the Sunday values. Each entry holds whole
        // hours and the localized weekday label.
        Logger.i(TAG, ">>>getAllSleepRecordDataList:startDays=" + startDays + " afterDays=" + afterDays+"|date:"+firstDayOfWeek);
        Date d1;
        String weekInfo = "";
        Calendar calendar = Calendar.getInstance();
        if(firstDayOfWeek==null){
            d1=new Date();
        }else{
            d1=firstDayOfWeek;
        }
        DateFormat dateFormat2 = new SimpleDateFormat("M/dd");
        List<AllSleepRecordData> mDatas = new ArrayList<AllSleepRecordData>();
        
        TimesrUtils.getTimesNight(calendar);
        Calendar c=Calendar.getInstance();
        for (int i = 0; i < afterDays; i++)
        {
            if(i==0){
                weekInfo=mContext.getString(R.string.reminder_mon);
                // The week start has to be set before DAY_OF_WEEK so that Sunday resolves to the
                // end of the Monday-based week rather than the start of a Sunday-based one.
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.setTime(d1);
                c.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
            }else if(i==1){
                weekInfo=mContext.getString(R.string.reminder_tues);
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.setTime(d1);
                c.set(Calendar.DAY_OF_WEEK,Calendar.TUESDAY);
            }else if(i==2){
                weekInfo=mContext.getString(R.string.reminder_wed);
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.setTime(d1);
                c.set(Calendar.DAY_OF_WEEK,Calendar.WEDNESDAY);
            }else if(i==3){
                weekInfo=mContext.getString(R.string.reminder_thu);
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.setTime(d1);
                c.set(Calendar.DAY_OF_WEEK,Calendar.THURSDAY);
            }else if(i==4){
                weekInfo=mContext.getString(R.string.reminder_fri);
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.setTime(d1);
                c.set(Calendar.DAY_OF_WEEK,Calendar.FRIDAY);
            }else if(i==5){
                weekInfo=mContext.getString(R.string.reminder_sat);
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.setTime(d1);
                c.set(Calendar.DAY_OF_WEEK,Calendar.SATURDAY);
            }else if(i==6){
                weekInfo=mContext.getString(R.string.reminder_sun);
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.setTime(d1);
                c.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
            }
            // Each day reloads its events from the database through getSleepDataList(Calendar), so
            // one call performs one database round trip per day.
            List<SleepData> mSleepDataList = getSleepDataList(c);
            
            Map<String, List<SleepTime>> mMapOneDaySleepTime = DataService.getOneDaySleepTimeListlocal(mSleepDataList);
            // The DataService totals are in milliseconds and are divided by 1000 here to get
            // seconds.
            long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000;
            long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000;
            // Example: 18000 s of light and 9000 s of deep sleep give 27000 s, so 7 hours and 30
            // minutes. Only the truncated 7 goes into the record.
            int slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
            int slept_mins = (int) (intLightSleep + intDeepSleep) / 60 % 60;
            String str = slept_hours + "." + slept_mins * 100 / 60;
            Logger.d(TAG, ">>>>>>>>>>>>>>>>hours:"+slept_hours+"|mins:"+slept_mins);
            Logger.d(TAG, ">>>>>>date:"+dateFormat2.format(c.getTime()));
            AllSleepRecordData mData =
                new AllSleepRecordData(slept_hours, weekInfo);
            Logger.i(TAG, "getAllSleepRecordDataList=" + mData);
            mDatas.add(mData);
        }

        return mDatas;
    }
    
    //月睡眠查询接口
   public synchronized List<AllSleepRecordData> getAllMonthSleepRecordDataList(int startDays, int afterDays, Date firstDayOfMonth)
   {
       // Produces one sleep total per day number 1..afterDays of the month that contains
       // firstDayOfMonth. When it is null, the first day of the current month is used. Each day's
       // date is rebuilt by parsing "yyyy-MM-" plus the day number. The totals are then computed
       // as in the weekly method, with whole hours and an empty label.
       Logger.i(TAG, ">>>>getAllMonthSleepRecordDataList:startDays=" + startDays + " afterDays=" + afterDays+"|firstDayOfMonth:"+firstDayOfMonth);
       Calendar calendar = Calendar.getInstance();
       if(firstDayOfMonth==null){
           calendar.set(Calendar.DAY_OF_MONTH,1);
           firstDayOfMonth=calendar.getTime();
           Logger.d(TAG, ">>>>>>>firstDayOfMonth:"+firstDayOfMonth);
       }
       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
       SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
       DateFormat dateFormat2 = new SimpleDateFormat("M/dd");
       String year_month=sdf.format(firstDayOfMonth);
       Date tempDate;
       List<AllSleepRecordData> mDatas = new ArrayList<AllSleepRecordData>();

       TimesrUtils.getTimesNight(calendar);
       Calendar c=Calendar.getInstance();
       for (int i = 1; i <= afterDays; i++)
       {
           String str=year_month+"-"+i;
           try
           {
               // SimpleDateFormat is lenient by default, so a day beyond the month's length rolls
               // forward. Example: day 31 in a 30-day month parses as the first day of the next
               // month.
               tempDate=sdf2.parse(str);
               Logger.i(TAG, ">>>>>>date"+i+":"+tempDate);
           }
           catch (ParseException e)
           {

               Logger.e(e);
               // On a parse failure the current date is used, so that entry holds today's total
               // instead of being skipped.
               tempDate=new Date();
           }
           c.setTime(tempDate);

           List<SleepData> mSleepDataList = getSleepDataList(c);

           Map<String, List<SleepTime>> mMapOneDaySleepTime = DataService.getOneDaySleepTimeListlocal(mSleepDataList);
           long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000;
           long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000;
           int slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
           int slept_mins = (int) (intLightSleep + intDeepSleep) / 60 % 60;
           String str2 = slept_hours + "." + slept_mins * 100 / 60;
           Logger.d(TAG, ">>>>>>>>>>>>>>>>hours:"+slept_hours+"|mins:"+slept_mins);
           Logger.d(TAG, ">>>>>>date:"+dateFormat2.format(c.getTime()));
           AllSleepRecordData mData =
               new AllSleepRecordData(slept_hours,"");
           Logger.i(TAG, "getAllSleepRecordDataList=" + mData);
           mDatas.add(mData);
       }

       return mDatas;
   }


    /**
     * Saves a reminder. A remind_id of -1 marks a new note: the key is sent as null and SQLite
     * assigns one. Any other id is sent as the first column, so insert or replace overwrites the
     * note holding that key instead of adding a second one. The transaction is opened once before
     * the branch and each branch ends it.
     */
    public synchronized void saveRemindNotesData(RemindNotesData mRemindNotesData)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        if (mRemindNotesData.remind_id == -1)
        {
            try
            {
                db.execSQL("insert or replace into tb_remind_notes values(null, ? , ? , ? ,? , ?, ?)", new Object[] {
                    mRemindNotesData.remind_type, mRemindNotesData.remind_text,
                    mRemindNotesData.remind_time_hours, mRemindNotesData.remind_time_minutes,
                    mRemindNotesData.remind_week, mRemindNotesData.remind_set_ok });
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        else
        {
            try
            {

                db.execSQL("insert or replace into tb_remind_notes values(?, ? , ? , ? ,? , ?, ?)", new Object[] {
                    mRemindNotesData.remind_id, mRemindNotesData.remind_type, mRemindNotesData.remind_text,
                    mRemindNotesData.remind_time_hours, mRemindNotesData.remind_time_minutes,
                    mRemindNotesData.remind_week, mRemindNotesData.remind_set_ok });
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        db.close();
    }

    /**
     * Returns all reminders, highest key first, with every column copied into a RemindNotesData.
     */
    public synchronized List<RemindNotesData> getRemindNotesList()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor =
            db.rawQuery("select * from  tb_remind_notes  ORDER BY remind_key_pk_id desc", null);
        List<RemindNotesData> mDatas = new ArrayList<RemindNotesData>();
        while (cursor.moveToNext())
        {
            int remind_id =
                cursor.getInt(cursor.getColumnIndex("remind_key_pk_id"));
            int remind_type =
                cursor.getInt(cursor.getColumnIndex("remind_type"));
            String remind_text =
                cursor.getString(cursor.getColumnIndex("remind_text"));
            int remind_time_hours =
                cursor.getInt(cursor.getColumnIndex("remind_time_hours"));
            int remind_time_minutes =
                cursor.getInt(cursor.getColumnIndex("remind_time_minutes"));
            String remind_week =
                cursor.getString(cursor.getColumnIndex("remind_week"));
            int remind_set_ok =
                cursor.getInt(cursor.getColumnIndex("remind_set_ok"));
            RemindNotesData mData =
                new RemindNotesData(remind_id, remind_type, remind_text, remind_time_hours, remind_time_minutes,
                    remind_week, remind_set_ok);
            Logger.i(TAG, "getRemindNotesList->mData=" + mData);
            mDatas.add(mData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    //查询闹钟是否有重复
    public synchronized int findSameTimesID(int hours, int minutes, int outID)
    {
        // Returns the key of another reminder set to the same hour and minute, or -1 if there is
        // none. outID excludes the note being edited. An id no row has, such as -1 for an unsaved
        // note, excludes nothing. When several match, the first row SQLite returns wins.
        int x = -1;
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor =
            db.rawQuery(
                "select remind_key_pk_id from  tb_remind_notes where remind_time_hours=? AND remind_time_minutes=? AND remind_key_pk_id!=?",
                new String[] { hours + "", minutes + "", outID + "" });
        if (cursor.moveToFirst())
        {
            x = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return x;
    }
    
  //查询闹钟是否有重复
    public synchronized int findSameTimesID1(int hours, int minutes, int outID,String remind_week)
    {
        // Like findSameTimesID, but a same-time reminder only counts when its weekday pattern
        // overlaps remind_week. Both patterns are strings compared position by position, and a
        // clash needs '1' at the same index in both. Example: "1000001" and "0000011" share index
        // 6, so that row's key is returned. remind_week must be at least as long as each stored
        // pattern, because charAt is called on it for every stored index.
        int x = -1;
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor =
            db.rawQuery(
                "select * from  tb_remind_notes where remind_time_hours=? AND remind_time_minutes=? AND remind_key_pk_id!=?",
                new String[] { hours + "", minutes + "", outID + "" });
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String  remind_week1=cursor.getString(cursor.getColumnIndex("remind_week"));
                for (int i = 0; i < remind_week1.length(); i++) {
                    // The inner break ends the scan of one pattern. The check below then ends the
                    // row loop, so the first clashing row's key is kept.
                    if(remind_week1.charAt(i)=='1'&&remind_week1.charAt(i)==remind_week.charAt(i)){
                        x = cursor.getInt(cursor.getColumnIndex("remind_key_pk_id"));
                        break;
                    }
                }
                if(x != -1){
                    break;
                }
            }
        }
        cursor.close();
        db.close();
        return x;
    }

    /**
     * Returns the number of stored reminders.
     */
    public synchronized int getRemindNotesCount()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select count( * ) from  tb_remind_notes where 1=1", null);
        cursor.moveToFirst();
        int x = cursor.getInt(0);
        cursor.close();
        db.close();
        return x;
    }

    /**
     * Empties tb_remind_notes.
     */
    public synchronized void deleteRemindNotesTableData()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {

            db.execSQL("DELETE FROM tb_remind_notes ", new Object[] {});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    public synchronized void deleteRemindNoteByID(int id)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.execSQL("DELETE FROM tb_remind_notes WHERE remind_key_pk_id = ?", new Object[] { id });
            db.setTransactionSuccessful(); // 設置事務處理成功，不設置會自動回滾不提交
        }
        finally
        {
            db.endTransaction(); // 處理完成
        }
        db.close();
    }

    /**
     * Returns the first column of the first tb_sports_data row whose sports_key_pk_id equals id, or
     * 0 when there is none.
     */
    public synchronized int getBookmark(int id)
    {
        int x;
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from  tb_sports_data where sports_key_pk_id = ?", new String[] { id + "" });
        if (cursor.moveToFirst())
        {
            x = cursor.getInt(0);
        }
        else
        {
            x = 0;
        }
        cursor.close();
        db.close();
        return x;
    }

    /**
     * Adds each event to tb_sleep_cache with a new key, all in one transaction. Timestamps are
     * stored as given. getAllSleepCacheDataList multiplies them by 1000, so seconds are expected.
     */
    public synchronized void saveSleepCacheDataList(List<SleepData> mDataList)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            for (SleepData mData : mDataList)
            {
                Logger.d(TAG, "save sleep cache type:" + mData.sleep_type + mData);
                db.execSQL("insert or replace into tb_sleep_cache values(null, ? , ? )", new Object[] {
                    mData.sleep_type, mData.sleep_time_stamp });
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Dates here are parsed in the default time zone, not GMT as in the sport readers. The range
     * gate compares milliseconds against PublicData.synSleep_date_begin. A begin of 0 (nothing
     * downloaded yet) fails it, as in the sport readers. Returned timestamps stay in seconds, unlike
     * getAllSleepCacheDataList and getSleepDataList, which return milliseconds.
     */
    public List<SleepData> getSleepCacheDataList(String startDate, String endDate, int[] re)
    {
        Logger.d(TAG, "开始时间:" + startDate + "  结束时间:" + endDate);
        Logger.d(TAG, "--->getSleepCacheDataList()");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        long mStartDate, mEndDate;
        try
        {
            mStartDate = sdf1.parse(startDate).getTime();
            mEndDate = sdf1.parse(endDate).getTime();
            Logger.d(TAG, "GetSleep date" + mStartDate + "  ," + "local date:" + PublicData.synSleep_date_begin);
            if ((mStartDate < PublicData.synSleep_date_begin) || (PublicData.synSleep_date_begin <= 0))
            {
                re[0] = DATA_NOT_IN_LOCAL;
                Intent intent = new Intent(mContext, DownloadSleepDataService.class);
                intent.putExtra("GETTYPE", 1);
                mContext.startService(intent);
                Logger.d(TAG, "sleep data not in local " + mStartDate + "  ," + "local date:"
                    + PublicData.synSleep_date_begin);
                return null;
            }
            re[0] = DATA_IN_LOCAL;
        }
        catch (ParseException e)
        {
            Logger.d(TAG, "parse date error");
            return null;
        }
        long startTime, endTime;
        try
        {
            // The same dates are parsed again and turned into seconds to match sleep_time_stamp.
            // The millisecond values above are used only for the coverage check.
            startTime = sdf1.parse(startDate).getTime() / 1000;
            endTime = sdf1.parse(endDate).getTime() / 1000;
        }
        catch (Exception e)
        {
            Logger.d(TAG, "getSleepCacheDataList covert time Error");
            return null;
        }

        Logger.d(TAG, "getSleepCacheDataList startTime,endTime:" + startTime + ","
            + endTime);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        
        long startCurTime = startTime;
        long endCurTime = endTime;
        // Widens the start of the window to catch a session already running at startTime. It looks
        // at events of type 16 or 17 in the range shifted back one day and takes the latest. If
        // that one is type 16, the window starts at its timestamp. Example: a type-16 event at
        // startTime - 3600 makes the window begin an hour earlier. If the latest is type 17, or
        // there is none, the start stays at startTime.
        Cursor startCursor = db.rawQuery("SELECT * FROM  tb_sleep_cache WHERE "
            + " sleep_time_stamp BETWEEN " + (startTime - 24 * 60 * 60)
            + " AND " + (endTime - 24 * 60 * 60) + " AND sleep_type IN(16,17)"
            + " ORDER BY sleep_time_stamp DESC LIMIT 1", null);
        if (startCursor.moveToFirst()) {
            int sleep_type = startCursor.getInt(startCursor.getColumnIndex("sleep_type"));
            int id = startCursor.getInt(startCursor.getColumnIndex("sleep_key_pk_id"));
            long sleep_time_stamp = startCursor.getLong(startCursor.getColumnIndex("sleep_time_stamp"));
            if (sleep_type == 16) {
                startCurTime = sleep_time_stamp;
            }
        }
        
        // Trims the end of the window to the latest type-17 event between startTime and endTime.
        // Example: with such an event at endTime - 1800, events in the last half hour are left
        // out. With none, the end stays at endTime.
        Cursor endCursor = db.rawQuery("SELECT * FROM  tb_sleep_cache WHERE "
            + " sleep_time_stamp BETWEEN " + startTime
            + " AND " + endTime + " AND sleep_type = 17"
            + " ORDER BY sleep_time_stamp DESC LIMIT 1", null);
        if (endCursor.moveToFirst()) {
            int sleep_type = endCursor.getInt(endCursor.getColumnIndex("sleep_type"));
            int id = endCursor.getInt(endCursor.getColumnIndex("sleep_key_pk_id"));
            long sleep_time_stamp = endCursor.getLong(endCursor.getColumnIndex("sleep_time_stamp"));
            if (sleep_type == 17) {
                endCurTime = sleep_time_stamp;
            }
        }
        
        // The final read uses the adjusted bounds, both included, and returns events in time order
        // with timestamps left in seconds.
        Cursor cursor =
            db.rawQuery("SELECT * FROM  tb_sleep_cache WHERE "
                + " sleep_time_stamp BETWEEN "
                + startCurTime
                + " AND "
                + endCurTime
                + " ORDER BY sleep_time_stamp ASC", null);
        List<SleepData> mDatas = new ArrayList<SleepData>();
        Logger.d(TAG, ">>获取到的所有待上传的睡眠数据条数：" + cursor.getCount());
        while (cursor.moveToNext())
        {
           
            int sleep_type = cursor.getInt(cursor.getColumnIndex("sleep_type"));
            int id = cursor.getInt(cursor.getColumnIndex("sleep_key_pk_id"));
            long sleep_time_stamp = cursor.getLong(cursor.getColumnIndex("sleep_time_stamp"));
            SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);
            mDatas.add(mData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Returns every tb_sleep_cache event by timestamp ascending, converted from stored seconds to
     * milliseconds. This method is not synchronized.
     */
    public List<SleepData> getAllSleepCacheDataList()
    {
        Logger.d(TAG, "--->getAllSleepCacheDataList()");
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        
        Cursor cursor =
            db.rawQuery("select * from  tb_sleep_cache ORDER BY sleep_time_stamp asc", null);
        
        List<SleepData> mDatas = new ArrayList<SleepData>();
        Logger.d(TAG, ">>获取到的所有待上传的睡眠数据条数：" + cursor.getCount());
        while (cursor.moveToNext())
        {
            int id = cursor.getInt(cursor.getColumnIndex("sleep_key_pk_id"));
            int sleep_type = cursor.getInt(cursor.getColumnIndex("sleep_type"));
            long sleep_time_stamp = cursor.getLong(cursor.getColumnIndex("sleep_time_stamp")) * 1000L;

            SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);
            mDatas.add(mData);
        }
        cursor.close();
        db.close();
        return mDatas;
    }

    /**
     * Empties the hourly sport cache and resets the stored sport sync bounds, BEGIN_SYNSPORTDATE
     * and END_SYNSPORTDATE, to 0. It then calls CommonUtil.refreshCacheRegion with the context.
     */
    public synchronized void delAllSportsCacheData()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Logger.d(TAG, "delete Sportcache table data");
        try
        {
            db.beginTransaction();
            db.execSQL("delete from  tb_sports_cache_data ");
            db.setTransactionSuccessful();
            // These writes run after setTransactionSuccessful. If they throw, endTransaction in
            // finally still commits the delete.
            ConfigHelper.setSharePref(mContext, "setting", "BEGIN_SYNSPORTDATE", 0);
            ConfigHelper.setSharePref(mContext, "setting", "END_SYNSPORTDATE", 0);
            CommonUtil.refreshCacheRegion(mContext);
            Logger.d(TAG, "delete from  tb_sports_cache_data all");
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Same as delAllSportsCacheData for tb_sleep_cache and the BEGIN_SYNSLEEPDATE and
     * END_SYNSLEEPDATE keys.
     */
    public synchronized void delAllSleepCacheData()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Logger.d(TAG, "delete AllSleepCache data");
        try
        {
            db.beginTransaction();
            db.execSQL("delete from  tb_sleep_cache ");
            db.setTransactionSuccessful();
            ConfigHelper.setSharePref(mContext, "setting", "BEGIN_SYNSLEEPDATE", 0);
            ConfigHelper.setSharePref(mContext, "setting", "END_SYNSLEEPDATE", 0);
            CommonUtil.refreshCacheRegion(mContext);
            Logger.d(TAG, "delete from  AllSleepCache  all");
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Clears the six tables one after another. Each callee uses its own transaction and lock, so
     * an exception partway leaves the earlier tables already emptied.
     */
    public void deleteAllData()
    {
        delAllSportsCacheData();
        delAllSleepCacheData();
        deleteSportsData();
        deleteSleepData();
        deleteRemindNotesTableData();
        deleteALLDayData();
    }
    
    /**
     * Empties tb_datas_cache, the per-type daily value table read by getDayData.
     */
    public synchronized void deleteALLDayData()
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
          
            db.execSQL("DELETE FROM tb_datas_cache");
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }
    /**
     * Upserts one daily value, keyed by an exact match on type and time_stamp. An existing row has
     * its data overwritten, not added to as in saveSportsCacheData. Otherwise a new row is
     * inserted. Example: saving 5 and then 8 for the same type and time leaves 8. time is in
     * milliseconds: it is formatted as a Date here and compared with parsed millisecond bounds in
     * getDayData.
     */
    public synchronized void saveDayData(int type, long time, float data)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Logger.w(TAG, "int type, long time, float data:"+type+" "+time+" "+data);
        Logger.w(TAG, "date:"+sdf1.format(time));
        Logger.d(TAG, "delete AllSleepCache data");
        db.beginTransaction();
        try
        {
            // 使用游标查询原始是否有记录,如果没有插入,有则update数值
            Cursor cursor =
                db.rawQuery("SELECT * FROM  tb_datas_cache WHERE type = " + type + " AND time_stamp= " + time, null);
            int recordCount = cursor.getCount();
            if (recordCount > 0)// have it do update
            {
                cursor.moveToNext();
                int key_pk_id = cursor.getInt(cursor.getColumnIndex("key_pk_id"));
                db.execSQL("update tb_datas_cache set data=? where key_pk_id=?", new Object[] { data, key_pk_id });
                Logger.w(TAG, "update a record success! date: " + data);
                db.setTransactionSuccessful();
            }
            else
            {
                db.execSQL("insert into tb_datas_cache (type, data, time_stamp) values(?, ?, ?)", new Object[] { type,
                    data, time });
                Logger.w(TAG, "insert a record success! date: " + data);
                db.setTransactionSuccessful();
            }
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Returns a 31-slot array of daily values between two "yyyy-MM-dd HH:mm:ss" times, parsed in
     * the default zone. The bounds are compared in milliseconds and both are included. Slot k
     * holds the value stored k whole days after startTime. Days with no row stay 0, and a later
     * row for the same slot overwrites an earlier one. If a time does not parse, the error is
     * logged and the all-zero array is returned.
     */
    public synchronized float[] getDayData(int type, String startTime, String endTime)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        boolean isStep = false;
     
        // Type 5 is served from the rows of type 3, with each value converted through
        // CommonUtil.StepToM before it is stored.
        if (type == 5)
        {
            type = 3;
            isStep = true;
        }

        db.beginTransaction();
        float[] mDatas = new float[31];
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Logger.w(TAG, "startTime :" + startTime + "endTime :" + endTime);
        try
        {
            long startTimeL = sdf.parse(startTime).getTime();
            long endTimeL = sdf.parse(endTime).getTime();

            Cursor cursor =
                db.rawQuery("select *  from tb_datas_cache where time_stamp  between  ? and ? and type=? ", new String[] {
                    String.valueOf(startTimeL), String.valueOf(endTimeL), String.valueOf(type) });
            while (cursor.moveToNext())
            {
                float data = cursor.getFloat(cursor.getColumnIndex("data"));
                long time_stamp = cursor.getLong(cursor.getColumnIndex("time_stamp"));
                // The division is on longs, so the quotient is already whole days before 0.5 is
                // added, and the floor returns that count. Example: a row 36 hours after startTime
                // gives 129600000 / 86400000 = 1, then 1.5, floored to 1. An offset of 31 days or
                // more exceeds the array, so the range must stay within 31 days.
                int betweenDays = (int) Math.floor((time_stamp - startTimeL) / 86400000L + 0.5);

                Logger.w(TAG, "currDays :" + sdf.format(time_stamp));
                Logger.w(TAG, "betweenDays :" + betweenDays + " data :" + data);
                if (isStep)
                {
                    mDatas[betweenDays] = CommonUtil.StepToM((int) data);
                }
                else
                {
                    mDatas[betweenDays] = data;
                }

                Logger.e(TAG, "SQLiteDatabase :" + mDatas[betweenDays]);
            }
            db.setTransactionSuccessful();
        }
        catch (ParseException e)
        {
            Logger.e(e);
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
        return mDatas;
    }
}
