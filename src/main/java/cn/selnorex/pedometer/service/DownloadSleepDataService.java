/*
 * Fills a gap in the local sleep cache from the cloud. One start sends a CloudDataService request
 * for the 31 days that end where the synced range begins, and the reply comes back as a message on
 * mHandler on the main looper. On what 0 the body is parsed and saved; any other message only ends
 * the run. The service stops itself either way. isDownloading turns starts that arrive during a
 * download into no-ops.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import apps.utils.CommonUtil;
import apps.utils.Logger;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.SleepData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 下载本地缺少的睡眠记录。DBService.getSleepCacheDataList 所查日期早于本地已同步区间时启动本服务
 * (extra "GETTYPE" = 1: 睡眠记录): 从已同步区间的起点 (没有则从今天结束) 向前取 31 天的睡眠记录
 * 存入 tb_sleep_cache, 扩大同步区间 (单位: 毫秒, 与 DBService 的比较一致), 然后广播
 * ACTION_DOWNLOAD_SLEEPDATA_OK。
 */
public class DownloadSleepDataService extends Service
{
    private static final String TAG = "DownloadSleepDataService";
    public final static String ACTION_DOWNLOAD_SLEEPDATA_OK = "cn.selnorex.pedometer.service.DOWNLOAD_SLEEPDATA_OK";
    /**
     * 31 days in milliseconds: 31 × 86,400,000 = 2,678,400,000.
     */
    private static final long DAYS_MS = 31 * 86400000L;

    private CloudDataService cloudDataService;
    private long synDate_Begin, synDate_End;
    private boolean isDownloading = false;

    private Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only what 0 leads to a save. Every reply still clears the flag and stops the
            // service.
            if (msg.what == 0)
            {
                saveData(cloudDataService.respondBody);
            }
            isDownloading = false;
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.d(TAG, "GETTYPE " + (intent == null ? -1 : intent.getIntExtra("GETTYPE", 1)));
        if (!isDownloading)
        {
            isDownloading = true;
            // Each run ends where the synced range begins, so repeated downloads step back 31 days
            // at a time. The getTimesNight result is multiplied by 1000 to match the millisecond
            // range.
            synDate_End = PublicData.synSleep_date_begin > 0 ? PublicData.synSleep_date_begin
                : TimesrUtils.getTimesNight(Calendar.getInstance()) * 1000L;
            synDate_Begin = synDate_End - DAYS_MS;
            cloudDataService = new CloudDataService(this, mHandler);
            cloudDataService.isShowMsgTip = false;
            cloudDataService.setData();
            cloudDataService.getCloudSleepRecordData(synDate_Begin, synDate_End);
            Logger.d(TAG, "download sleep data " + synDate_Begin + " - " + synDate_End);
        }
        return START_NOT_STICKY;
    }

    private void saveData(String respondBody)
    {
        try
        {
            JSONArray sessions = new JSONObject(respondBody).getJSONArray("data");
            List<SleepData> list = new ArrayList<SleepData>();
            for (int i = 0; i < sessions.length(); i++)
            {
                JSONArray details = sessions.getJSONObject(i).getJSONArray("details");
                for (int j = 0; j < details.length(); j++)
                {
                    JSONObject json = details.getJSONObject(j);
                    // startTime is divided by 1000, so the cached records hold seconds while the
                    // synced range stays in milliseconds.
                    list.add(new SleepData(json.getInt("id"), json.getInt("status"), json.getLong("startTime") / 1000));
                }
            }
            new DBService(this).saveSleepCacheDataList(list);
            // The range is widened only after parsing and saving both succeed. An exception leaves
            // it unchanged and sends no broadcast, so the same window is requested next time.
            CommonUtil.setSynSleepDateToLocal(this, synDate_Begin, synDate_End, 0);
            Logger.d(TAG, "saved " + list.size() + " sleep records");
            sendBroadcast(new Intent(ACTION_DOWNLOAD_SLEEPDATA_OK));
        }
        catch (Exception e)
        {
            Logger.e(TAG, "sleep data reply not saved", e);
        }
    }
}
