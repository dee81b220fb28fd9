/*
 * Fetches sport and sleep data from the cloud. Call setData() first, or the queries carry empty
 * user and band IDs. Each query builds a parameter string and passes it to request(). On a new
 * thread, request() looks up the URL by key in the raw server properties, sends a POST or GET, and
 * parses the status. The caller's Handler then gets one message whose what is the parse result and
 * whose obj is the raw body.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * 云端运动/睡眠数据查询。每个请求在子线程中进行; 完成后向调用者的 Handler 发消息:
 * what = 0 表示成功, 响应体在 respondBody; 否则 what 为 HttpResDataService.commonParse 的结果。
 */
public class CloudDataService
{
    private static final String TAG = "CloudDataService";
    /**
     * Sent as watchType in the sport query and as deviceType in the sleep queries.
     */
    private static final String DEVICE_TYPE = "L50";

    /**
     * The worker thread sets this only on success, before sending the message, so a handler that
     * receives what 0 can read the new body here.
     */
    public String respondBody = "";
    /** 请求失败时是否提示用户 */
    public boolean isShowMsgTip = true;

    private Context context;
    private Handler handler;
    private String userId = "";
    private String watchId = "";

    public CloudDataService(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
    }

    /** 读取当前用户和手环 ID, 清除上次的响应 */
    public void setData()
    {
        userId = (String) ConfigHelper.getCommonSharePref(context, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
        watchId = ConfigHelper.GetBind_DN(context);
        // Clearing here means a later failed request leaves respondBody empty rather than holding
        // an earlier success.
        respondBody = "";
    }

    /**
     * @param startTime  "yyyy-MM-dd HH:mm:ss"
     * @param queryType  "1" 按天 (days, steps, cal, dist, sportDuration), "2" 按小时 (hours, ...)
     */
    public void getCloudSportData(String startTime, String endTime, String queryType)
    {
        // Only the sport query is a POST, with the parameter string as its body; the sleep queries
        // append it to the URL and use GET.
        request(true, "server.get.sport.data", "watchId=" + watchId + "&watchType=" + DEVICE_TYPE + "&startTime="
            + startTime + "&endTime=" + endTime + "&queryType=" + queryType + "&userId=" + userId);
    }

    /** 每天的睡眠时长 (小时), 时间为毫秒 */
    public void getCloudSleepTotalData(long startTime, long endTime, String qryType)
    {
        // Sleep queries identify the user as personId and send the millisecond times as decimal
        // text.
        request(false, "server.get.sleep.total.data", "personId=" + userId + "&deviceType=" + DEVICE_TYPE
            + "&startDate=" + startTime + "&endDate=" + endTime + "&qryType=" + qryType);
    }

    /** 睡眠记录 (每段睡眠及其明细), 时间为毫秒 */
    public void getCloudSleepRecordData(long startTime, long endTime)
    {
        request(false, "server.get.sleep.record.data", "personId=" + userId + "&deviceType=" + DEVICE_TYPE
            + "&startDate=" + startTime + "&endDate=" + endTime);
    }

    private void request(final boolean post, final String key, final String params)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                PropertiesUtil pu = new PropertiesUtil();
                pu.initResRawPropFile(context, R.raw.server);
                // A key missing from the properties yields an empty URL rather than an exception.
                String url = pu.getPropsObj().getProperty(key, "");
                Logger.d(TAG, "请求地址：" + url + " params: " + params);
                HttpUtil httpUtil = new HttpUtil(context);
                int respondStatus = post ? httpUtil.httpReq("post", url, params) : httpUtil.httpGetReq(url + "?" + params);
                String body = httpUtil.httpResponseResult;
                // A result of 0 means success; any other value is passed to the caller unchanged
                // as the message's what.
                int rst = new HttpResDataService(context).commonParse(respondStatus, body, "200");
                Logger.d(TAG, key + " ------------->>>:" + rst);
                if (rst == 0)
                {
                    respondBody = body;
                }
                else if (isShowMsgTip)
                {
                    // The toast is posted to the caller's Handler because a Toast needs a thread
                    // with a Looper, and this worker thread has none.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(context, R.string.data_cloud_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The message is sent on success and failure alike, so the caller hears back
                // exactly once per request, with the body always attached as obj.
                handler.obtainMessage(rst, body).sendToTarget();
            }
        }).start();
    }
}
