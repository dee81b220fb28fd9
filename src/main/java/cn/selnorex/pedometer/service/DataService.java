/*
 * Turns pedometer step records and sleep-state records into figures for display, through static
 * methods that keep no state besides the log tag. Step methods either sum a field over a list or
 * spread values into a 24-slot array indexed by the local hour of a timestamp. For sleep,
 * getOneDaySleepTimeListByDate and getOneDaySleepTimeListByDate2 cut a record list into sessions
 * that open at a type-16 record and close at a type-17 record. They pass each slice to
 * getOneDaySleepTimeListlocal or getOneDaySleepTimeList2local respectively. Those builders walk
 * consecutive records and file each gap between two timestamps under a string key such as "AWAKE",
 * "LIGHT" or "DEEP", chosen by the earlier record's type. The total* methods, EnterSleepTime and
 * the awake counters then each read one key from such a map, so the keys a builder writes decide
 * which totals come out non-zero.
 */
package cn.selnorex.pedometer.service;

import apps.utils.Logger;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.model.SportsData;
import cn.selnorex.pedometer.model.SportsEveryDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计步数据相关处理
 */
public class DataService
{
    
    /**
     * Log tag passed as the first argument to every Logger call in this class.
     */
    private static final String TAG = "DataService";
    
    /**
     * 每个小时的运动数据
     */
    public static int[] get24HourSportsData(List<SportsData> mDaySportsDataList)
    {
        // 初始化24个小时的计步数据
        int mHourSteps[] = new int[24];
        // 声明一个日历
        Calendar mCalendar = Calendar.getInstance();
        // 循环24个小时
        for (int i = 0; i < 24; i++)
        {
            // 先将小时数据归零
            mHourSteps[i] = 0;
            // 遍历当天的计步数据
            for (SportsData mSportsData : mDaySportsDataList)
            {
                // 设置当前时间为计步数据的时间
                mCalendar.setTime(new Date(mSportsData.sport_time_stamp));
                // 如果当前小时数跟计步数据的小时数相同，则把这个计步数据push到总计步数中
                if (i == mCalendar.get(Calendar.HOUR_OF_DAY))
                {
                    // The outer loop runs once per hour and rescans the whole list each time, so
                    // the work is 24 times the list length, and each record's hour is recomputed
                    // from its timestamp in the default time zone. Only HOUR_OF_DAY is compared,
                    // so records from different days fall into the same slot if their hours match.
                    // Example: 300 steps at 08:10 and 200 at 08:50 give slot 8 the value 500. An
                    // empty list leaves all 24 slots at 0, and a null list throws
                    // NullPointerException in the for-each.
                    mHourSteps[i] += mSportsData.sport_steps;
                }
            }
        }
        // A new array is built on every call, so the caller owns it and can change it freely.
        return mHourSteps;
    }
    
    /**
     * 新的每小时计步统计
     */
    public static int[] get24HourSportsData2(SportsEveryDate sportsEveryDate)
    {
        // 初始化24个小时的计步数据
        int mHourSteps[] = new int[24];
        // 声明一个日历
        Calendar mCalendar = Calendar.getInstance();
        // 设置当前时间为计步数据的时间
        mCalendar.setTime(new Date(sportsEveryDate.date_time_stamp));
        // 查看数据本身的时间
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        // 循环24个小时
        for (int i = 0; i < 24; i++)
        {
            // 先将小时数据归零
            mHourSteps[i] = 0;
            // 如果当前小时数跟计步数据的小时数相同，则把这个计步数据push到总计步数中
            if (i == mCalendar.get(Calendar.HOUR_OF_DAY))
            {
                // Only the slot for the record's own hour is filled. A timestamp at 14:30 local
                // time puts all date_steps in slot 14, and the other 23 stay 0. hour holds that
                // same hour and is used only in the log.
                mHourSteps[i] += sportsEveryDate.date_steps;
                Logger.i(TAG, "i=" + i + " date=" + hour);
            }
            
        }
        // sportsEveryDate must be non-null; its date_time_stamp goes to Date, which reads it as
        // milliseconds since the epoch.
        return mHourSteps;
    }
    
    /**
     * 新的每小时距离统计
     */
    public static float[] get24HourSportsData2_Distance(SportsEveryDate sportsEveryDate)
    {
        // 初始化24个小时的距离数据
        float mHourDistance[] = new float[24];
        // 声明一个日历
        Calendar mCalendar = Calendar.getInstance();
        // 设置当前时间为计步数据的时间
        mCalendar.setTime(new Date(sportsEveryDate.date_time_stamp));
        // 查看数据本身的时间
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        // 循环24个小时
        for (int i = 0; i < 24; i++)
        {
            // 先将小时数据归零
            mHourDistance[i] = 0;
            // 如果当前小时数跟计步数据的小时数相同，则把这个计步数据push到总计步数中
            if (i == mCalendar.get(Calendar.HOUR_OF_DAY))
            {
                // Distance comes from date_steps alone, rounded to two decimals: steps * 0.75 /
                // 1000, times 100, Math.round, then divided by 100. Math.round on the double
                // yields a long, which is cast to float before the division. Example: 1234 steps
                // gives 925.5 / 1000 = 0.9255, then 92.55, rounded to 93, so 0.93; 0 steps gives
                // 0.0.
                float distance = ((float)Math.round(((float)sportsEveryDate.date_steps * 0.75 / 1000) * 100)) / 100;
                // The slot was just set to 0, so += here stores the rounded distance as is; only
                // the hour of date_time_stamp gets a non-zero value.
                mHourDistance[i] += distance;
                // hour equals i whenever this runs, so both numbers in the log are the same.
                Logger.i(TAG, "i=" + i + " date=" + hour);
            }
            
        }
        return mHourDistance;
    }
    
    /**
     * 新的每小时卡路里统计
     */
    public static int[] get24HourSportsData2_Calories(SportsEveryDate sportsEveryDate)
    {
        // 初始化24个小时的卡路里数据
        int mHourCalories[] = new int[24];
        // 声明一个日历
        Calendar mCalendar = Calendar.getInstance();
        // 设置当前时间为计步数据的时间
        mCalendar.setTime(new Date(sportsEveryDate.date_time_stamp));
        // 查看数据本身的时间
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        // 循环24个小时
        for (int i = 0; i < 24; i++)
        {
            // 先将小时数据归零
            mHourCalories[i] = 0;
            // 如果当前小时数跟计步数据的小时数相同，则把这个计步数据push到总计步数中
            if (i == mCalendar.get(Calendar.HOUR_OF_DAY))
            {
                // date_cal is copied whole into the slot of the record's own hour, with no
                // rounding or scaling, unlike the distance variant, which derives its value from
                // steps.
                mHourCalories[i] += sportsEveryDate.date_cal;
                Logger.i(TAG, "i=" + i + " date=" + hour);
            }
            
        }
        // The array has length 24 and is indexed by HOUR_OF_DAY, 0 to 23, so index 0 is the hour
        // starting at midnight.
        return mHourCalories;
    }
    
    /**
     * 当天计步数
     */
    public static int getCurrentDaySteps(List<SportsData> mSportsDataList)
    {
        // Adds sport_steps of every record passed, whatever its timestamp; which day is counted
        // depends only on which records the caller supplies. An empty list gives 0, a null list
        // throws NullPointerException in the for-each, and the int sum wraps around if it passes
        // Integer.MAX_VALUE.
        int totalSteps = 0;
        for (SportsData mSportsData : mSportsDataList)
        {
            totalSteps += mSportsData.sport_steps;
        }
        return totalSteps;
    }
    
    /**
     * 当天消耗的卡路里
     */
    public static int getCurrentDayEner(List<SportsData> mSportsDataList)
    {
        // Sums sport_cal, not steps; an empty list gives 0.
        int totalCal = 0;
        // As in getCurrentDaySteps, the day is set by the caller's list and not checked here; a
        // null list throws NullPointerException.
        for (SportsData mSportsData : mSportsDataList)
        {
            totalCal += mSportsData.sport_cal;
        }
        return totalCal;
    }
    
    /**
     * 轻度总睡眠时间
     */
    public static long totalLightSleep(Map<String, List<SleepTime>> mMapDatas)
    {
        // Reads only the "LIGHT" list, which getOneDaySleepTimeListlocal,
        // getOneDaySleepTimeList2local and getOneDaySleepTimeList all fill. A null map or a
        // missing key gives 0.
        long totalLightSleepTime = 0;
        if (mMapDatas != null)
        {
            List<SleepTime> mDatas = mMapDatas.get("LIGHT");
            if (mDatas != null)
            {
                for (SleepTime mData : mDatas)
                {
                    // Each interval is cut to a whole multiple of 60 before it is added, by
                    // integer division then multiplication. Example: start 1000, end 1150 gives
                    // 150, 150 / 60 = 2, so 120 is added; intervals shorter than 60 add nothing,
                    // and a negative length of -150 truncates toward zero to -120. The 60-long
                    // intervals that getOneDaySleepTimeListlocal and getOneDaySleepTimeList2
                    // append after the last record each add exactly 60.
                    totalLightSleepTime += ((mData.endTime - mData.startTime) / 60) * 60;
                }
            }
        }
        return totalLightSleepTime;
    }
    
    /**
     * 睡眠开始时间
     */
    public static long getFirstBedTime(Map<String, List<SleepTime>> mMapDatas)
    {
        return 0;
    }
    
    /**
     * 睡眠结束时间
     */
    public static long getLastWakeUpTime(Map<String, List<SleepTime>> mMapDatas)
    {
        return 0;
    }
    
    /**
     * 总共深睡时间
     */
    public static long totalDeepSleep(Map<String, List<SleepTime>> mMapDatas)
    {
        long totalDeepSleepTime = 0;
        if (mMapDatas != null)
        {
            // Same rule as totalLightSleep, applied to the "DEEP" list; a null map or missing key
            // gives 0.
            List<SleepTime> mDatas = mMapDatas.get("DEEP");
            if (mDatas != null)
            {
                for (SleepTime mData : mDatas)
                {
                    // The cut to a multiple of 60 applies per interval, not to the sum: two
                    // intervals of 90 add 60 + 60 = 120 rather than 180.
                    totalDeepSleepTime += ((mData.endTime - mData.startTime) / 60) * 60;
                }
                
            }
        }
        return totalDeepSleepTime;
    }
    
    /**
     * 进入睡眠时间
     */
    public static long totalEnterSleep(Map<String, List<SleepTime>> mMapDatas)
    {
        long totalEnterSleepTime = 0;
        if (mMapDatas != null)
        {
            // "ENTER" is written only by getOneDaySleepTimeList2local, from gaps whose earlier
            // record has type 3. For maps built by getOneDaySleepTimeListlocal or
            // getOneDaySleepTimeList2 this key is absent and the result is 0.
            List<SleepTime> mDatas = mMapDatas.get("ENTER");
            if (mDatas != null)
            {
                for (SleepTime mData : mDatas)
                {
                    totalEnterSleepTime += ((mData.endTime - mData.startTime) / 60) * 60;
                }
            }
        }
        return totalEnterSleepTime;
    }
    
    /**
     * 总清醒时间
     */
    public static long totalAwakeTime(Map<String, List<SleepTime>> mMapDatas)
    {
        long totalAwakeTime = 0;
        if (mMapDatas != null)
        {
            // "AWAKE" is filled by all three builders, but from different record pairs. Each puts
            // gaps after a type-2 record there; getOneDaySleepTimeList2local and
            // getOneDaySleepTimeList also put every gap after a type-3 record there. So the same
            // records can give different totals depending on which builder made the map.
            List<SleepTime> mDatas = mMapDatas.get("AWAKE");
            if (mDatas != null)
            {
                for (SleepTime mData : mDatas)
                {
                    totalAwakeTime += ((mData.endTime - mData.startTime) / 60) * 60;
                }
            }
        }
        return totalAwakeTime;
    }
    
    /**
     * 总睡眠时间
     */
    public static long totalSleepTime(Map<String, List<SleepTime>> mMapDatas)
    {
        long totalSleepTime = 0;
        if (mMapDatas != null)
        {
            // "SLEEP" is written only by getOneDaySleepTimeListlocal; maps from
            // getOneDaySleepTimeList2local or getOneDaySleepTimeList have no such key, and this
            // returns 0 for them.
            List<SleepTime> mDatas = mMapDatas.get("SLEEP");
            if (mDatas != null)
            {
                for (SleepTime mData : mDatas)
                {
                    totalSleepTime += ((mData.endTime - mData.startTime) / 60) * 60;
                }
            }
        }
        return totalSleepTime;
    }
    
    /**
     * 入睡时间
     */
    public static long EnterSleepTime(Map<String, List<SleepTime>> mMapDatas)
    {
        long enterSleepTime = 0;
        if (mMapDatas != null)
        {
            // Reads the same "SLEEP" list as totalSleepTime but adds raw lengths without cutting
            // each to a multiple of 60. Example: intervals of 150 and 90 give 240 here and 120 +
            // 60 = 180 from totalSleepTime.
            List<SleepTime> mDatas = mMapDatas.get("SLEEP");
            if (mDatas != null)
            {
                for (SleepTime mData : mDatas)
                {
                    enterSleepTime += (mData.endTime - mData.startTime);
                }
            }
        }
        return enterSleepTime;
    }
    
    /**
     * 清醒次数
     */
    public static int awakeTimes(Map<String, List<SleepTime>> mMapDatas)
    {
        int awakeTimes = 0;
        if (mMapDatas != null)
        {
            // Counts entries in "AWAKE2", not their lengths. For a map from
            // getOneDaySleepTimeListlocal, whose loop appends one fixed interval to AWAKE2 after
            // the last record, subtracting one leaves the count of intervals taken from records.
            // For a map from getOneDaySleepTimeList2local, which appends none, the result is one
            // less than the number of type-2 records.
            List<SleepTime> mDatas = mMapDatas.get("AWAKE2");
            
            if (mDatas != null)
            {
                // Example: three entries give 2; an empty list gives -1, which the next check
                // raises to 0, so the result is never negative. A missing key or a null map also
                // gives 0.
                awakeTimes = mDatas.size() - 1;
                if (awakeTimes < 0)
                    awakeTimes = 0;
            }
        }
        return awakeTimes;
    }
    
    /**
     * 清醒次数
     */
    public static int awakeTimes2(Map<String, List<SleepTime>> mMapDatas)
    {
        int awakeTimes = 0;
        if (mMapDatas != null)
        {
            // Performs the same steps as awakeTimes on the same "AWAKE2" key, so both return the
            // same value for the same map; each must be edited separately.
            List<SleepTime> mDatas = mMapDatas.get("AWAKE2");
            
            if (mDatas != null)
            {
                awakeTimes = mDatas.size() - 1;
                if (awakeTimes < 0)
                    awakeTimes = 0;
            }
        }
        return awakeTimes;
    }
    
    /**
     * 获取用户某一天的睡眠数据（每个睡眠状态对应的时间段）
     */
    public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate(List<SleepData> mSleepDataList)
    {
        // size() is called before the null check below, so a null list throws NullPointerException
        // at this call.
        Logger.d(TAG, "==========<<getOneDaySleepTimeList>>========" + "==size:" + mSleepDataList.size());
        // Stays null when fewer than two records are given. With two or more it becomes a list,
        // which is empty if no session between a type-16 and a type-17 record is accepted, so
        // callers must handle both null and empty.
        List<HashMap<String, List<SleepTime>>> mMapListSleepTimes = null;
        // 如果不为空，并且个数大于等于2
        if ((mSleepDataList != null) && (mSleepDataList.size() >= 2))
        {
            // Index of the last accepted session start, seeded below any real index so the first
            // session always passes the startIndex > lastStartindex test. After that, a type-17
            // record with no new type-16 before it reuses the old startIndex and is rejected.
            int lastStartindex = -100;
            Map<String, List<SleepTime>> mMapSleepTimes = new HashMap<String, List<SleepTime>>();
            mMapListSleepTimes = new ArrayList<HashMap<String, List<SleepTime>>>();
            // Stays 0 until a type-16 record is seen, so a type-17 record that comes first closes
            // a session starting at index 0. Example: [1, 0, 17, ...] with no earlier 16 gives a
            // session over indexes 0 to 2.
            int startIndex = 0;
            for (SleepData msleepdata : mSleepDataList)
            {
                if (msleepdata.sleep_type == 16)
                {
                    // indexOf returns the first position whose element equals this record, so if
                    // an equal record appears earlier, that earlier position is used; each call
                    // also scans the list from the front.
                    startIndex = mSleepDataList.indexOf(msleepdata);
                    if (startIndex != 0)
                    {
                        SleepData mData = mSleepDataList.get(startIndex - 1);
                        // A record sharing the type-16 record's timestamp just before it is pulled
                        // into the session. Example: [A(type 1, t=500), S(type 16, t=500), ...]
                        // gives startIndex 0, not 1.
                        if (msleepdata.sleep_time_stamp == mData.sleep_time_stamp)
                        {
                            startIndex = startIndex - 1;
                        }
                    }
                }
                else if (msleepdata.sleep_type == 17)
                {
                    int endIndex = mSleepDataList.indexOf(msleepdata);
                    // Keeps get(endIndex + 1) from throwing IndexOutOfBoundsException when the
                    // type-17 record is last in the list.
                    if (mSleepDataList.size() > endIndex + 1)
                    {
                        SleepData mData = mSleepDataList.get(endIndex + 1);
                        // A record just after the type-17 record with the same timestamp is
                        // included, mirroring the widening at the start.
                        if (msleepdata.sleep_time_stamp == mData.sleep_time_stamp)
                        {
                            endIndex = endIndex + 1;
                        }
                    }
                    // A new map per type-17 record, so a rejected session leaves the maps already
                    // added to the result untouched.
                    mMapSleepTimes = new HashMap<String, List<SleepTime>>();
                    // startIndex > -1 rejects a failed indexOf lookup, endIndex > startIndex
                    // ensures the slice holds at least two records, and startIndex >
                    // lastStartindex stops one start from feeding two sessions.
                    if ((startIndex > -1) && (endIndex > startIndex) && (startIndex > lastStartindex))
                    {
                        List<SleepData> mmSleepDataList = new ArrayList<SleepData>();
                        // Copies the slice into its own list so the removals below change only the
                        // copy; the enclosing for-each walks the caller's list, which must not be
                        // structurally changed during the loop. The SleepData objects themselves
                        // are shared, not copied.
                        mmSleepDataList.addAll(mSleepDataList.subList(startIndex, endIndex + 1));
                        // 去掉前两个开始/结束标记
                        for (int i = 0; i < mmSleepDataList.size(); i++)
                        {
                            // Each of the two passes removes the first type-16 or type-17 record
                            // it finds and stops, so together they drop the first two markers.
                            // Example: [X(1), S(16), Y(0), Z(2), E(17)] becomes [X, Y, Z].
                            // Breaking right after remove avoids stepping over the element that
                            // shifts into index i.
                            if (mmSleepDataList.get(i).sleep_type == 16 || mmSleepDataList.get(i).sleep_type == 17)
                            {
                                mmSleepDataList.remove(i);
                                break;
                            }
                        }
                        for (int i = 0; i < mmSleepDataList.size(); i++)
                        {
                            // Second pass; if the slice held only one marker, this pass finds none
                            // and removes nothing.
                            if (mmSleepDataList.get(i).sleep_type == 16 || mmSleepDataList.get(i).sleep_type == 17)
                            {
                                mmSleepDataList.remove(i);
                                break;
                            }
                        }
                        // Returns null when fewer than two records remain after the removals, for
                        // example a slice of just [16, 17].
                        mMapSleepTimes = DataService.getOneDaySleepTimeListlocal(mmSleepDataList);
                        // Set before the null check, so a start whose slice produced no map still
                        // counts as used and cannot open a later session.
                        lastStartindex = startIndex;
                        if (mMapSleepTimes != null)
                        {
                            // Stores the type-17 record's timestamp as both start and end of a
                            // single interval under "datetime"; the ArrayList copy makes the list
                            // resizable, which Arrays.asList alone does not.
                            List<SleepTime> mListDateTime = new ArrayList<SleepTime>(Arrays.asList(new SleepTime(msleepdata.sleep_time_stamp, msleepdata.sleep_time_stamp)));
                            mMapSleepTimes.put("datetime", mListDateTime);
                            // The cast holds because getOneDaySleepTimeListlocal builds its result
                            // as a HashMap.
                            mMapListSleepTimes.add((HashMap<String, List<SleepTime>>)mMapSleepTimes);
                        }
                    }
                }
            }
        }
        // Sessions appear in the order of their type-17 records in the input.
        return mMapListSleepTimes;
    }
    
    /**
     * 获取用户某一天的睡眠数据（每个睡眠状态对应的时间段）
     */
    public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate2(List<SleepData> mSleepDataList)
    {
        
        // As in getOneDaySleepTimeListByDate, size() runs before the null check, so a null list
        // throws NullPointerException here.
        Logger.d(TAG, "==========<<getOneDaySleepTimeList>>========" + "==size:" + mSleepDataList.size());
        List<HashMap<String, List<SleepTime>>> mMapListSleepTimes = null;
        // 如果不为空，并且个数大于等于2
        if ((mSleepDataList != null) && (mSleepDataList.size() >= 2))
        {
            // Same session rules as getOneDaySleepTimeListByDate: a sentinel start, same-timestamp
            // widening at both ends, and at most one session per distinct start index.
            int lastStartindex = -100;
            Map<String, List<SleepTime>> mMapSleepTimes = new HashMap<String, List<SleepTime>>();
            mMapListSleepTimes = new ArrayList<HashMap<String, List<SleepTime>>>();
            int startIndex = 0;
            for (SleepData msleepdata : mSleepDataList)
            {
                if (msleepdata.sleep_type == 16)
                {
                    startIndex = mSleepDataList.indexOf(msleepdata);
                    if (startIndex != 0)
                    {
                        SleepData mData = mSleepDataList.get(startIndex - 1);
                        if (msleepdata.sleep_time_stamp == mData.sleep_time_stamp)
                        {
                            startIndex = startIndex - 1;
                        }
                    }
                    
                }
                else if (msleepdata.sleep_type == 17)
                {
                    int endIndex = mSleepDataList.indexOf(msleepdata);
                    if (mSleepDataList.size() > endIndex + 1)
                    {
                        SleepData mData = mSleepDataList.get(endIndex + 1);
                        if (msleepdata.sleep_time_stamp == mData.sleep_time_stamp)
                        {
                            endIndex = endIndex + 1;
                        }
                    }
                    mMapSleepTimes = new HashMap<String, List<SleepTime>>();
                    if ((startIndex > -1) && (endIndex > startIndex) && (startIndex > lastStartindex))
                    {
                        // The range runs to endIndex inclusive, so the last stage is closed by
                        // the end marker (or the same-timestamp record after it), and the start
                        // marker stays in. This is a view backed by the caller's list, not a copy.
                        List<SleepData> mmSleepDataList = mSleepDataList.subList(startIndex, endIndex + 1);
                        // Unlike getOneDaySleepTimeListByDate, the markers stay in the slice.
                        // getOneDaySleepTimeList2local therefore sees the type-16 record, or the
                        // record widened in before it, first, and files the gap after it by its
                        // own pre-16 rules. Its result is also a HashMap, which the cast below
                        // relies on.
                        mMapSleepTimes = DataService.getOneDaySleepTimeList2local(mmSleepDataList);
                        
                        // As in the first variant, the start is marked used even when the builder
                        // returns null.
                        lastStartindex = startIndex;
                        if (mMapSleepTimes != null)
                        {
                            List<SleepTime> mListDateTime = new ArrayList<SleepTime>(Arrays.asList(new SleepTime(msleepdata.sleep_time_stamp, msleepdata.sleep_time_stamp)));
                            mMapSleepTimes.put("datetime", mListDateTime);
                            mMapListSleepTimes.add((HashMap<String, List<SleepTime>>)mMapSleepTimes);
                        }
                    }
                    
                }
            }
        }
        // As in the first variant, null for fewer than two records, otherwise a possibly empty
        // list in type-17 order.
        return mMapListSleepTimes;
    }
    
    /**
     * 获取用户某一天的睡眠数据（每个睡眠状态对应的时间段）
     */
    public static Map<String, List<SleepTime>> getOneDaySleepTimeListlocal(List<SleepData> mSleepDataList)
    {
        
        Logger.d(TAG, "==========<<getOneDaySleepTimeList>>========" + "==size:" + mSleepDataList.size());
        // Null when fewer than two records are given; otherwise a HashMap with the six keys
        // written at the end, each list possibly empty.
        Map<String, List<SleepTime>> mMapSleepTimes = null;
        // 如果不为空，并且个数大于等于2
        if ((mSleepDataList != null) && (mSleepDataList.size() >= 2))
        {
            // Each gap between two successive timestamps becomes one SleepTime [earlier, later],
            // filed under a list picked by the earlier record's type, so an interval takes the
            // state of the record where it begins. Example: [1@100, 0@400, 2@700] gives LIGHT
            // [100,400] and DEEP [400,700].
            mMapSleepTimes = new HashMap<String, List<SleepTime>>();
            List<SleepTime> mAwakeTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mLightSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mDeepSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mSleepSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mAwakeTimeList2 = new ArrayList<SleepTime>();
            List<SleepTime> mExitTimeList = new ArrayList<SleepTime>();
            // tmp is the first loop index: 1 normally, 2 when the first record has type 16, in
            // which case that record is skipped and record 1 becomes the starting point. Example:
            // [16@0, 1@50, 0@90] starts with pre = 1@50, loops from i = 2 and gives LIGHT [50,90].
            int tmp = 1;
            
            int pre_sleep_type = mSleepDataList.get(0).sleep_type;
            long pre_sleep_time_stamp = mSleepDataList.get(0).sleep_time_stamp;
            if (pre_sleep_type == 16 && mSleepDataList.size() > 1)
            {
                tmp = 2;
                pre_sleep_type = mSleepDataList.get(1).sleep_type;
                pre_sleep_time_stamp = mSleepDataList.get(1).sleep_time_stamp;
            }
            
            for (int i = tmp; i < mSleepDataList.size(); i++)
            {
                // Two SimpleDateFormat objects are created per record only for logging; the
                // timestamps go to Date as milliseconds since the epoch and are formatted in the
                // default time zone.
                Logger.d(TAG, "======<<第：" + i + " 个 | 睡眠类型：" + mSleepDataList.get(i).sleep_type + "   时间点为："
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mSleepDataList.get(i).sleep_time_stamp)));
                Logger.d(TAG, "======<<前一个状态的类型为：" + pre_sleep_type + "   时间点为："
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pre_sleep_time_stamp)));
                
                switch (mSleepDataList.get(i).sleep_type)
                {
                // 深睡
                    case 0:
                        // pre_sleep_type is -1 only if the starting record has type -1. Records
                        // with types outside 0, 1, 2, 3 and 17 hit default and never become pre,
                        // so a -1 start yields no interval for the next gap and is then replaced.
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mSleepSleepTimeList.add(mSleepTime);
                            }
                            // This if opens a second chain after the first one. For pre types 0 to
                            // 3 only the first chain adds an interval, pre 16 and 17 are handled
                            // here, and pre 4 or any other type adds nothing but still gives way
                            // to the current record below.
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                // After a type-16 record this gap counts as awake, in both AWAKE
                                // and AWAKE2; cases 1, 3 and 17 file the same pre-16 gap under
                                // LIGHT, SLEEP and SLEEP instead.
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mAwakeTimeList2.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 17)
                            {
                                // A gap that begins at a type-17 record goes to EXIT in every case
                                // of this switch.
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                            }
                        }
                        // pre moves to the current record only in the listed cases; default leaves
                        // it, so a gap can stretch across an unlisted record such as type 16 or
                        // 18. Example: [1@100, 16@200, 0@300] gives LIGHT [100,300].
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    
                    // 浅睡
                    case 1:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                // As in case 0, a gap after a type-2 record joins AWAKE2 here
                                // without the look-ahead used in case 2.
                                mAwakeTimeList2.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mSleepSleepTimeList.add(mSleepTime);
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                // Here a gap after a type-16 record counts as light sleep, not
                                // awake as in case 0.
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 17)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        
                        break;
                    // 清醒
                    case 2:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                // The i < size - 1 check keeps get(i + 1) in bounds, so on the
                                // last record this awake-to-awake gap goes to AWAKE only.
                                // Otherwise it joins AWAKE2 only when the next record's type is
                                // not 17, 2 or 18. Example: [2@0, 2@60, 1@120] puts [0,60] in
                                // AWAKE2 because the next type is 1, while [2@0, 2@60, 2@120, ...]
                                // leaves [0,60] out of it.
                                if (i < mSleepDataList.size() - 1)
                                {
                                    if (mSleepDataList.get(i + 1).sleep_type != 17 && mSleepDataList.get(i + 1).sleep_type != 2 && mSleepDataList.get(i + 1).sleep_type != 18)
                                    {
                                        mAwakeTimeList2.add(mSleepTime);
                                    }
                                }
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mSleepSleepTimeList.add(mSleepTime);
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                // Same look-ahead rule as the pre-2 branch, applied to a gap that
                                // starts at a type-16 record.
                                if (i < mSleepDataList.size() - 1)
                                {
                                    if (mSleepDataList.get(i + 1).sleep_type != 17 && mSleepDataList.get(i + 1).sleep_type != 2 && mSleepDataList.get(i + 1).sleep_type != 18)
                                    {
                                        mAwakeTimeList2.add(mSleepTime);
                                    }
                                }
                            }
                            else if (pre_sleep_type == 17)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        
                        break;
                    
                    case 3:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                // In cases 3 and 17 a gap after a type-2 record goes to AWAKE
                                // only, never to AWAKE2.
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mSleepSleepTimeList.add(mSleepTime);
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                // After a type-16 record, a gap ending at type 3 goes to SLEEP.
                                mSleepSleepTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 17)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    
                    case 17:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // These Logger.e calls only log; they do not affect any list.
                                Logger.e(TAG, "===>>mDeepSleepTimeList.add");
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mLightSleepTimeList.add");
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                // When the gap ends at a type-17 record, a type-3 start files it
                                // under AWAKE, not SLEEP as in cases 0 to 3.
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                // A gap straight from type 16 to type 17 goes to SLEEP.
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mSleepSleepTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 17)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    // Unlisted types, including 4, 16 and 18 as the current record, add nothing
                    // and leave pre unchanged.
                    default:
                        break;
                }
                // 最后一个数据之后追加几段固定的时间段
                if (i == mSleepDataList.size() - 1)
                {
                    Logger.d(TAG, "<<== i=" + i + " | mSleepDataList.size()=" + mSleepDataList.size());
                    // Runs on the last loop pass only, after the switch, so pre holds the latest
                    // record that became pre. Four 60-long intervals follow it at offsets 60-120,
                    // 180-240, 300-360 and 420-480, going to AWAKE, LIGHT, DEEP and AWAKE2.
                    // Example: pre = 1000 gives AWAKE [1060,1120] and AWAKE2 [1420,1480]. When the
                    // loop never runs, as with [16, x], nothing is appended.
                    SleepTime mSleepTime1 = new SleepTime(pre_sleep_time_stamp + 1 * 60, pre_sleep_time_stamp + 2 * 60);
                    SleepTime mSleepTime2 = new SleepTime(pre_sleep_time_stamp + 3 * 60, pre_sleep_time_stamp + 4 * 60);
                    SleepTime mSleepTime3 = new SleepTime(pre_sleep_time_stamp + 5 * 60, pre_sleep_time_stamp + 6 * 60);
                    SleepTime mSleepTime4 = new SleepTime(pre_sleep_time_stamp + 7 * 60, pre_sleep_time_stamp + 8 * 60);
                    mAwakeTimeList.add(mSleepTime1);
                    mLightSleepTimeList.add(mSleepTime2);
                    mDeepSleepTimeList.add(mSleepTime3);
                    mAwakeTimeList2.add(mSleepTime4);
                }
            }
            
            // Six keys are written and none is "ENTER", so totalEnterSleep returns 0 for this map.
            mMapSleepTimes.put("AWAKE", mAwakeTimeList);
            mMapSleepTimes.put("LIGHT", mLightSleepTimeList);
            mMapSleepTimes.put("DEEP", mDeepSleepTimeList);
            mMapSleepTimes.put("SLEEP", mSleepSleepTimeList);
            mMapSleepTimes.put("AWAKE2", mAwakeTimeList2);
            mMapSleepTimes.put("EXIT", mExitTimeList);
            
        }
        return mMapSleepTimes;
    }
    
    /**
     * 获取用户某一天的睡眠数据（每个睡眠状态对应的时间段）
     */
    public static Map<String, List<SleepTime>> getOneDaySleepTimeList2local(List<SleepData> mSleepDataList)
    {
        
        Logger.d(TAG, "==========<<getOneDaySleepTimeList>>========" + "==size:" + mSleepDataList.size());
        // Null for fewer than two records; otherwise a HashMap with AWAKE, LIGHT, DEEP, EXIT,
        // ENTER and AWAKE2.
        Map<String, List<SleepTime>> mMapSleepTimes = null;
        
        if ((mSleepDataList != null) && (mSleepDataList.size() >= 2))
        {
            mMapSleepTimes = new HashMap<String, List<SleepTime>>();
            List<SleepTime> mAwakeTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mAwakeTimeList2 = new ArrayList<SleepTime>();
            List<SleepTime> mLightSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mDeepSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mEnterSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mExitTimeList = new ArrayList<SleepTime>();
            
            // Unlike getOneDaySleepTimeListlocal, record 0 is always the starting point, even a
            // type-16 record; the loop always begins at 1, and no fixed intervals are added after
            // the last record.
            int pre_sleep_type = mSleepDataList.get(0).sleep_type;
            long pre_sleep_time_stamp = mSleepDataList.get(0).sleep_time_stamp;
            // Both ends of this interval are record 0's timestamp, so it has zero length; AWAKE2
            // entries in this method count type-2 records rather than measure time.
            if (mSleepDataList.get(0).sleep_type == 2)
            {
                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(0).sleep_time_stamp);
                mAwakeTimeList2.add(mSleepTime);
            }
            Logger.d(TAG, "===前一个状态的类型为：" + pre_sleep_type);
            Logger.d(TAG, "===前一个状态时间点为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pre_sleep_time_stamp)));
            
            for (int i = 1; i < mSleepDataList.size(); i++)
            {
                Logger.d(TAG, "======<<第：" + i + " 个 | 睡眠类型：" + mSleepDataList.get(i).sleep_type);
                Logger.d(TAG, "======<<前一个状态的类型为：" + pre_sleep_type);
                Logger.d(TAG, "======<<前一个状态时间点为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pre_sleep_time_stamp)));
                
                switch (mSleepDataList.get(i).sleep_type)
                {
                // 深睡
                    case 0:
                        // Same earlier-record rule as getOneDaySleepTimeListlocal with a different
                        // table: a gap after type 3 goes to AWAKE and ENTER, and a gap after type
                        // 16 goes to DEEP here, LIGHT in case 1 and AWAKE in cases 2, 3 and 17.
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mDeepSleepTimeList.add");
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mLightSleepTimeList.add");
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                // The same SleepTime object is added to both lists, so changing it
                                // through one list changes it in the other.
                                mEnterSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mDeepSleepTimeList.add");
                            }
                            else if (pre_sleep_type == 17)
                            {
                                // A gap starting at a type-17 record goes to EXIT in every case of
                                // this switch too.
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mDeepSleepTimeList.add");
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        
                        break;
                    // 浅睡
                    case 1:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mDeepSleepTimeList.add");
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mLightSleepTimeList.add");
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mEnterSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mLightSleepTimeList.add");
                            }
                            else if (pre_sleep_type == 17)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mLightSleepTimeList.add");
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    // 清醒
                    case 2:
                        // Nothing is added to AWAKE2 inside this switch; the check after it
                        // handles type-2 records.
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mDeepSleepTimeList.add");
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mLightSleepTimeList.add");
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mEnterSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 17)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        
                        break;
                    
                    case 3:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mDeepSleepTimeList.add");
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mLightSleepTimeList.add");
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mEnterSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            else if (pre_sleep_type == 17)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    case 17:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mDeepSleepTimeList.add");
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mLightSleepTimeList.add");
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                mEnterSleepTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            if (pre_sleep_type == 4)
                            {
                                
                            }
                            else if (pre_sleep_type == 16)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                            else if (pre_sleep_type == 17)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mExitTimeList.add(mSleepTime);
                                Logger.e(TAG, "===>>mAwakeTimeList.add");
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    default:
                        break;
                }
                
                // Runs after the switch has moved pre to record i, so for a type-2 record the
                // interval is [t, t] with zero length. AWAKE2 thus gains one entry per type-2
                // record, record 0 included via the check before the loop. Example: [2@0, 1@60,
                // 2@120, 17@180] gives AWAKE2 [0,0] and [120,120], and awakeTimes returns 1.
                if (mSleepDataList.get(i).sleep_type == 2)
                {
                    SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                    mAwakeTimeList2.add(mSleepTime);
                }
                
            }
            
            // No "SLEEP" key is written, so totalSleepTime and EnterSleepTime return 0 for this
            // map.
            mMapSleepTimes.put("AWAKE", mAwakeTimeList);
            mMapSleepTimes.put("LIGHT", mLightSleepTimeList);
            mMapSleepTimes.put("DEEP", mDeepSleepTimeList);
            mMapSleepTimes.put("EXIT", mExitTimeList);
            mMapSleepTimes.put("ENTER", mEnterSleepTimeList);
            mMapSleepTimes.put("AWAKE2", mAwakeTimeList2);
            
        }
        return mMapSleepTimes;
    }
    
    /**
     * 获取用户某一天的睡眠数据（每个睡眠状态对应的时间段）
     */
    public static Map<String, List<SleepTime>> getOneDaySleepTimeList2(List<SleepData> mSleepDataList)
    {
        
        // Same null behaviour and size guard as the other builders: size() runs first, and fewer
        // than two records give null.
        Logger.d(TAG, "==========<<getOneDaySleepTimeList>>========" + "==size:" + mSleepDataList.size());
        Map<String, List<SleepTime>> mMapSleepTimes = null;
        if ((mSleepDataList != null) && (mSleepDataList.size() >= 2))
        {
            // Builds only AWAKE, LIGHT and DEEP. The gap rule matches the other builders, but only
            // pre types 0 to 3 add intervals, so a gap starting at a type-16 or type-17 record is
            // dropped.
            mMapSleepTimes = new HashMap<String, List<SleepTime>>();
            List<SleepTime> mAwakeTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mLightSleepTimeList = new ArrayList<SleepTime>();
            List<SleepTime> mDeepSleepTimeList = new ArrayList<SleepTime>();
            
            // Record 0 is always the starting point; there is no skip for a leading type-16
            // record.
            int pre_sleep_type = mSleepDataList.get(0).sleep_type;
            long pre_sleep_time_stamp = mSleepDataList.get(0).sleep_time_stamp;
            Logger.d(TAG, "===前一个状态的类型为：" + pre_sleep_type);
            Logger.d(TAG, "===前一个状态时间点为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pre_sleep_time_stamp)));
            
            for (int i = 1; i < mSleepDataList.size(); i++)
            {
                Logger.d(TAG, "======<<第：" + i + " 个 | 睡眠类型：" + mSleepDataList.get(i).sleep_type);
                Logger.d(TAG, "======<<前一个状态的类型为：" + pre_sleep_type);
                Logger.d(TAG, "======<<前一个状态时间点为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pre_sleep_time_stamp)));
                
                switch (mSleepDataList.get(i).sleep_type)
                {
                // 深睡
                    case 0:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 3)
                            {
                                // A gap after a type-3 record counts as awake in every case of
                                // this switch.
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    
                    // 浅睡
                    case 1:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    // 清醒
                    case 2:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    
                    case 3:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    
                    // Type 17 only closes a gap here; as a pre type it adds nothing to any list.
                    case 17:
                        if (pre_sleep_type != -1)
                        {
                            // 如果上一个状态为深睡状态
                            if (pre_sleep_type == 0)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mDeepSleepTimeList.add(mSleepTime);
                                // 如果上一次是浅睡
                            }
                            else if (pre_sleep_type == 1)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mLightSleepTimeList.add(mSleepTime);
                                // 如果上一次是清醒
                            }
                            else if (pre_sleep_type == 2)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                            else if (pre_sleep_type == 3)
                            {
                                SleepTime mSleepTime = new SleepTime(pre_sleep_time_stamp, mSleepDataList.get(i).sleep_time_stamp);
                                mAwakeTimeList.add(mSleepTime);
                            }
                        }
                        pre_sleep_type = mSleepDataList.get(i).sleep_type;
                        pre_sleep_time_stamp = mSleepDataList.get(i).sleep_time_stamp;
                        break;
                    // Types not listed, 16 included, add nothing and leave pre unchanged, so the
                    // next gap starts at the record before them.
                    default:
                        break;
                }
                // 最后一个数据之后追加几段固定的时间段
                if (i == mSleepDataList.size() - 1)
                {
                    Logger.d(TAG, "<<== i=" + i + " | mSleepDataList.size()=" + mSleepDataList.size());
                    // Same fixed intervals as in getOneDaySleepTimeListlocal, except that the
                    // fourth, at offsets 420-480, goes to AWAKE, which therefore gains two 60-long
                    // entries; there is no AWAKE2 list. Example: pre = 1000 gives AWAKE
                    // [1060,1120] and [1420,1480].
                    SleepTime mSleepTime1 = new SleepTime(pre_sleep_time_stamp + 1 * 60, pre_sleep_time_stamp + 2 * 60);
                    SleepTime mSleepTime2 = new SleepTime(pre_sleep_time_stamp + 3 * 60, pre_sleep_time_stamp + 4 * 60);
                    SleepTime mSleepTime3 = new SleepTime(pre_sleep_time_stamp + 5 * 60, pre_sleep_time_stamp + 6 * 60);
                    SleepTime mSleepTime4 = new SleepTime(pre_sleep_time_stamp + 7 * 60, pre_sleep_time_stamp + 8 * 60);
                    mAwakeTimeList.add(mSleepTime1);
                    mLightSleepTimeList.add(mSleepTime2);
                    mDeepSleepTimeList.add(mSleepTime3);
                    mAwakeTimeList.add(mSleepTime4);
                }
            }
            
            // Only three keys, so totalEnterSleep, totalSleepTime, EnterSleepTime and both awake
            // counters give 0 for this map.
            mMapSleepTimes.put("AWAKE", mAwakeTimeList);
            mMapSleepTimes.put("LIGHT", mLightSleepTimeList);
            mMapSleepTimes.put("DEEP", mDeepSleepTimeList);
            
        }
        return mMapSleepTimes;
    }
    
}
