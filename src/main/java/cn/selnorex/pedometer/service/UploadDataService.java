/*
 * Uploads pending band records on a worker thread and reports back on the main looper. Sport rows
 * go first, then sleep rows, each batch as one JSON array in a single POST. Rows are deleted
 * locally only when their batch is accepted, and an empty batch counts as success with no request
 * sent. mHandler broadcasts UPLOAD_DATA_OK only when both batches succeed, then stops the service.
 * isUploading ignores starts while a run is in progress.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportsData;

import java.util.List;

/**
 * 上传同步到的手环数据。SynBlueToothDataService 同步结束后启动本服务: tb_sports_data 和 tb_sleep 中
 * 待上传的记录上传到云端, 云端收下的记录从表中删除, 然后停止服务。全部上传成功时广播 UPLOAD_DATA_OK,
 * 服务销毁时广播 UPLOAD_SERVICE_DESTROY (主界面据此关闭同步提示)。
 */
public class UploadDataService extends Service
{
    private static final String TAG = "UploadDataService";
    public static final String UPLOAD_DATA_OK = "cn.selnorex.pedometer.service.UPLOAD_DATA_OK";
    public static final String UPLOAD_SERVICE_DESTROY = "cn.selnorex.pedometer.service.UPLOAD_SERVICE_DESTROY";
    /**
     * Result codes the worker thread sends to mHandler.
     */
    private static final int UPLOAD_OK = 0;
    private static final int UPLOAD_FAIL = 1;

    private boolean isUploading = false;

    private Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Logger.d(TAG, "upload finished: " + msg.what);
            if (msg.what == UPLOAD_OK)
            {
                sendBroadcast(new Intent(UPLOAD_DATA_OK));
            }
            isUploading = false;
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
        if (!isUploading)
        {
            isUploading = true;
            // Network and database work runs off the main thread. The result comes back as a
            // message, so stopSelf and the broadcasts happen on the main looper.
            new Thread(mUploadRunnable).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        sendBroadcast(new Intent(UPLOAD_SERVICE_DESTROY));
        super.onDestroy();
    }

    private Runnable mUploadRunnable = new Runnable()
    {
        public void run()
        {
            DBService dbService = new DBService(UploadDataService.this);
            String userId = (String) ConfigHelper.getCommonSharePref(UploadDataService.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(UploadDataService.this, R.raw.server);

            // 运动数据: time 为秒, dist 为米
            List<SportsData> sports = dbService.getSportsDataList();
            StringBuilder sb = new StringBuilder("[");
            for (SportsData d : sports)
            {
                // A comma is added once the builder holds more than the opening bracket, so two
                // rows give [{…},{…}] with no trailing comma.
                sb.append(sb.length() > 1 ? "," : "").append("{\"time\":").append(d.sport_time_stamp)
                    .append(",\"steps\":").append(d.sport_steps).append(",\"cal\":").append(d.sport_cal)
                    .append(",\"dist\":").append(CommonUtil.StepToM(d.sport_steps))
                    .append(",\"duration\":").append(d.sport_timeTotal).append("}");
            }
            // With no rows, the upload is skipped and ok stays true.
            boolean ok = sports.isEmpty() || upload(pu.getPropsObj().getProperty("server.upload.sport.data", ""), userId, sb + "]");
            if (ok)
            {
                // Deletion is by id and only after the whole batch is accepted, so a failed upload
                // keeps every row for the next run.
                for (SportsData d : sports)
                {
                    dbService.deleteSportsData(d.id);
                }
            }

            // 睡眠数据: getSleepDataList 的时间为毫秒, 上传为秒
            List<SleepData> sleeps = dbService.getSleepDataList();
            sb = new StringBuilder("[");
            for (SleepData d : sleeps)
            {
                // Timestamps are divided by 1000 to send seconds, e.g. 1,700,000,000,000 ms
                // becomes 1,700,000,000.
                sb.append(sb.length() > 1 ? "," : "").append("{\"time\":").append(d.sleep_time_stamp / 1000)
                    .append(",\"status\":").append(d.sleep_type).append("}");
            }
            // The sleep upload runs even when the sport upload failed, because each batch succeeds
            // or fails on its own.
            boolean sleepOk = sleeps.isEmpty() || upload(pu.getPropsObj().getProperty("server.upload.sleep.data", ""), userId, sb + "]");
            if (sleepOk)
            {
                for (SleepData d : sleeps)
                {
                    dbService.deleteSleepData(d.id);
                }
            }
            Logger.d(TAG, "uploaded sport " + sports.size() + " (" + ok + "), sleep " + sleeps.size() + " (" + sleepOk + ")");
            // Either failure sends UPLOAD_FAIL. That skips UPLOAD_DATA_OK, but the service still
            // stops.
            mHandler.sendEmptyMessage(ok && sleepOk ? UPLOAD_OK : UPLOAD_FAIL);
        }
    };

    private boolean upload(String url, String userId, String data)
    {
        HttpUtil httpUtil = new HttpUtil(this);
        int respondStatus = httpUtil.httpReq("post", url, "userId=" + userId + "&data=" + data);
        // The reply is parsed as type "200", and a result of 0 counts as accepted.
        int rst = new HttpResDataService(this).commonParse(respondStatus, httpUtil.httpResponseResult, "200");
        Logger.d(TAG, url + " ------------->>>:" + rst);
        return rst == 0;
    }
}
