/*
 * Fills a gap in the local hourly sport cache from the cloud, counting in whole days since the
 * epoch. One start asks CloudDataService for the span before the synced range's start, or before
 * today, and the reply arrives on mHandler. On what 0, saveData parses each hourly entry, updates
 * the cache for the requested span, widens the synced range and broadcasts
 * ACTION_DOWNLOAD_SPORTDATA_OK. The service stops itself after any reply. All date text is
 * formatted and parsed in GMT, so day numbers turn into dates without a zone shift.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import apps.utils.CommonUtil;
import apps.utils.Logger;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.SportDataCache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 下载本地缺少的运动数据。DBService 查询的日期早于本地已同步区间时启动本服务:
 * 从已同步区间的起点 (没有则从今天) 向前取 31 天的每小时数据存入 tb_sports_cache_data,
 * 扩大同步区间, 然后广播 ACTION_DOWNLOAD_SPORTDATA_OK。
 */
public class DownloadSportDataService extends Service
{
    private static final String TAG = "DownloadSportDataService";
    public final static String ACTION_DOWNLOAD_SPORTDATA_OK = "cn.selnorex.pedometer.service.DOWNLOAD_SPORTDATA_OK";
    private static final int DAYS = 31;

    private CloudDataService cloudDataService;
    private long synDate_Begin, synDate_End;    // 单位: 天
    private boolean isDownloading = false;

    private Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                saveData(cloudDataService.respondBody);
            }
            isDownloading = false;
            stopSelf();
        }
    };

    public static IntentFilter makeDownloadIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DOWNLOAD_SPORTDATA_OK);
        return intentFilter;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!isDownloading)
        {
            isDownloading = true;
            // The local zone offset is added so the day taken from this value follows the local
            // date, not the UTC one.
            long now = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
            synDate_End = PublicData.synSport_date_begin > 0 ? PublicData.synSport_date_begin : TimesrUtils.getUnixDate(now / 1000);
            // Both ends are day numbers, and the request runs from 00:00:00 of the begin day to
            // 23:59:59 of the end day. That covers 32 calendar days; for example, days 19700 to
            // 19731.
            synDate_Begin = synDate_End - DAYS;
            SimpleDateFormat sdf = gmt("yyyy-MM-dd");
            cloudDataService = new CloudDataService(this, mHandler);
            cloudDataService.isShowMsgTip = false;
            cloudDataService.setData();
            // A day number × 86,400,000 is that day's midnight in epoch milliseconds, which the
            // GMT formatter prints as yyyy-MM-dd.
            cloudDataService.getCloudSportData(sdf.format(new Date(synDate_Begin * 86400000L)) + " 00:00:00",
                sdf.format(new Date(synDate_End * 86400000L)) + " 23:59:59", "2");
            Logger.d(TAG, "download sport data, days " + synDate_Begin + " - " + synDate_End);
        }
        return START_NOT_STICKY;
    }

    private void saveData(String respondBody)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(respondBody);
            JSONArray jsonArray = jsonObj.getJSONArray("data");
            // servertime is optional, and -1 is passed on when it is missing.
            long serverDate = jsonObj.has("servertime") ? TimesrUtils.getUnixDate(jsonObj.getLong("servertime")) : -1;
            SimpleDateFormat sdf = gmt("yyyyMMddHH");
            List<SportDataCache> list = new ArrayList<SportDataCache>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject json = jsonArray.getJSONObject(i);
                // Each yyyyMMddHH string is parsed in GMT, the same way the day numbers were made,
                // then split into its day number and hour.
                long time = sdf.parse(json.getString("hours")).getTime() / 1000;
                list.add(new SportDataCache(TimesrUtils.getUnixDate(time), TimesrUtils.getUnixHours(time), json.getInt("steps"),
                    json.getInt("cal"), (float) json.getDouble("dist")));
            }
            SimpleDateFormat day = gmt("yyyy-MM-dd");
            // The cache update gets the same begin and end days the request used, formatted as
            // dates, along with the parsed hours.
            new DBService(this).upDateSportsCacheData(list, day.format(new Date(synDate_Begin * 86400000L)),
                day.format(new Date(synDate_End * 86400000L)));
            // The range is widened only after parsing and saving finish. Any exception leaves it
            // as it was and sends no OK broadcast.
            CommonUtil.setSynSportDateToLocal(this, synDate_Begin, synDate_End, serverDate);
            Logger.d(TAG, "saved " + list.size() + " hours of sport data");
            sendBroadcast(new Intent(ACTION_DOWNLOAD_SPORTDATA_OK));
        }
        catch (Exception e)
        {
            Logger.e(TAG, "sport data reply not saved", e);
        }
    }

    /**
     * A new GMT formatter is made on every call, so no SimpleDateFormat instance is shared and the
     * device zone never applies.
     */
    private static SimpleDateFormat gmt(String pattern)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }
}
