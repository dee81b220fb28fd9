/*
 * Signs a user in against a cloud server, then copies that user's settings into shared preferences
 * before opening MainActivity. procLogin starts loginRunnable on a worker thread. On success a
 * chain of runnables follows, and each starts the next on a new thread when it finishes: token,
 * goal, remind, a firmware-version check on loginHandler, then sleep time, notification switches,
 * inactivity reminder, always-on switch and firmware version. Worker threads report back only
 * through loginHandler messages or posts, so dialogs and screen changes run on the main thread. A
 * second path, getDataHandler, receives CloudDataService results, stores hourly sport records
 * through DBService and may schedule a fetch of the 31 days before the stored sync start.
 */
package cn.selnorex.pedometer.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.AppManager;
import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.call.CallReceiver;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.l11.selnorex.pedometer.activity.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity kept in AppManager.activityStack while alive. Besides logging in, it shows the battery
 * level and clock in its title bar while resumed.
 */
public class LoginActivity extends BaseActivity
{

    private static final String TAG = "LoginActivity";
    private TextView tv_title;
    private Button btn_login;
    private CallReceiver callReceiver;
    private EditText login_email;
    private EditText login_password;
    private TextView login_forgot_password;
    /**
     * Created by procLogin and dismissed either by loginHandler on failure or by the final post of
     * GetFirmWareVerRunnable. It is null until the first networked login attempt, hence the null
     * checks before each dismiss.
     */
    private ProgressDialog loginProgressDialog = null;
    /**
     * Replaced in onCreate by an instance built with this context. All login-chain runnables share
     * this one object and read its httpResponseResult right after each request.
     */
    private HttpUtil httpUtil = new HttpUtil();
    /**
     * Built in onCreate with getDataHandler as its handler; updateLocalData recreates it if it is
     * null.
     */
    private CloudDataService cloudDataService = null;
    /**
     * Filled by parseData with one entry per valid hourly record. It is cleared at the start of
     * each parse, so it only ever holds rows from the latest response.
     */
    private List<SportDataCache> mSportDataCacheList;
    private DBService dbService;
    /**
     * Last body copied from cloudDataService in getDataHandler. The runnables declare their own
     * local respondBody variables, which shadow this field and leave it untouched.
     */
    public String respondBody = "";
    private final int CLOUD_GET_FAIL = 5604;
    private final int CLOUD_GET_SUCCESS = 5605;
    /**
     * Message code for loginHandler that triggers the firmware-version comparison. It lies outside
     * the -4 to 3 range used for login results, so the switch cases cannot collide.
     */
    private final int GET_NEW_FW = 5607;
    /**
     * Day numbers bounding the window that updateLocalData requests and parseData writes back;
     * they are multiplied by 86400000 ms when formatted. Both stay 0 until updateLocalData runs,
     * and getDataHandler records the window only when both are positive.
     */
    private long SynDate_Begin = 0;
    private long SynDate_End = 0;
    private String SynDate_BeginS = "";
    private String SynDate_EndS = "";
    /**
     * Set true once getDataHandler sees a successful cloud result. The 5 s retry scheduled for
     * failures checks it, so a late failure does not refetch after a success.
     */
    private boolean IsGetDataSuccss = false;
    /**
     * Server day taken from the response's top-level servertime via TimesrUtils.getUnixDate, or -1
     * when that field is missing or unreadable. It is passed with the sync window to
     * CommonUtil.setSynSportDateToLocal.
     */
    private long serverCurDate = 0;
    /**
     * Day from which updateLocalData counts back 31 days. It is set from the stored
     * BEGIN_SYNSPORTDATE when that value lies within 93 days of today.
     */
    private long LastStartDate = 0;
    private boolean firstEnter = true;
    private TextView top_title_battery;

    /**
     * Username loaded from preferences at startup, or null when none is stored. A login with any
     * other address wipes local data first; a null here counts as different because equals(null)
     * is false.
     */
    private String preEmail;

    /**
     * Server firmware version as major.minor text, read by the GET_NEW_FW case. With fewer than
     * two dot-separated parts, as with an empty string, the comparison is skipped.
     */
    private String serverFWVer = "";

    private String[] titles;
    private Intent mIntent;
    /**
     * Milliseconds added to the current time before it is turned into a day number in
     * getDataHandler.
     */
    private int offset = 0;
    private boolean canLoginProc = true;
    private TextView top_title_time;

    /**
     * Order matters here. The layout must be set before initView looks up views. httpUtil must be
     * rebuilt with this context before initView, because initView can call procLogin straight away
     * for a saved account, and procLogin checks the network through httpUtil. MyPushMsgService is
     * stopped every time this screen is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PublicData.setCurrentLang(this);
        CommonUtil.updateGobalcontext(this);
        CommonUtil.refreshCacheRegion(this);
        // Guarded so a re-created activity is not added to the shared stack twice; onDestroy
        // removes it again.
        if (!AppManager.activityStack.contains(this))
        {
            AppManager.activityStack.add(this);
        }

        setContentView(R.layout.login_view);
        dbService = new DBService(this);
        httpUtil = new HttpUtil(this);
        initView();
        setListeners();
        cloudDataService = new CloudDataService(this, getDataHandler);

        mSportDataCacheList = new ArrayList<SportDataCache>();
        TimeZone tz = TimeZone.getDefault();
        offset = tz.getRawOffset();
        offset = 0;

        // 停止MyPushMsgService
        Intent intent = new Intent(this,MyPushMsgService.class);
        stopService(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Mirrors the add in onCreate so the shared stack does not keep a reference to a destroyed
        // activity.
        if (AppManager.activityStack.contains(this))
        {
            AppManager.activityStack.remove(this);
        }
        super.onDestroy();
    }

    /**
     * Sends a broadcast carrying only the action string and no extras. getDataHandler uses it to
     * announce that sport data has been downloaded.
     */
    private void broadcastUpdate(final String action)
    {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Counts missed calls still marked new in the system call log, newest first, and logs each
     * one's number, type and time. It returns 0 when the provider gives no cursor. Querying
     * CallLog requires the READ_CALL_LOG permission.
     */
    private int readMissCall()
    {
        int ret = 0;
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE },
                // 读取call_log表中type为未接来电的数据
                " type=? and new=?", new String[] { CallLog.Calls.MISSED_TYPE + "", "1" },
                // 按照时间逆序排列，最近打的最先显示。
                "date desc");
        if (cursor != null)
        {
            // 返回未接来电总条数
            ret = cursor.getCount();
            Logger.d(LoginActivity.TAG, "<<==cursor count is " + ret);
            // The DATE column holds epoch milliseconds. It is formatted in the device's default
            // time zone for the log line only.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (cursor.moveToNext())
            {
                // 通过CallLog.Calls.NUMBER获取未接来电人的号码
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
                String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                // 通过CallLog.Calls.DATE获取未接来电的时间。
                Date d = new Date(Long.valueOf(date));
                String sdate = sdf.format(d);
                Logger.d(LoginActivity.TAG, "<<<==miss call number=" + number + "/type=" + type + "/date=" + sdate);
            }
            // Closed only after the loop. The count was taken before iterating, so reading rows
            // does not change it.
            cursor.close();
        }
        return ret;
    }

    /**
     * Binds the views and fills in any saved username and password. An automatic login starts only
     * when both are non-empty and logout_key is not 1; loginHandler resets logout_key to 0 after
     * each successful login. The forgot-password text gets the underline flag OR-ed into its
     * existing paint flags, so its other flags stay set.
     */
    private void initView()
    {
        TextView title_tv = (TextView) findViewById(R.id.title);
        title_tv.setText(R.string.login);

        btn_login = (Button) findViewById(R.id.btn_login);
        login_email = (EditText) findViewById(R.id.login_email);
        login_password = (EditText) findViewById(R.id.login_password);
        login_forgot_password = (TextView) findViewById(R.id.login_forgot_password);
        login_forgot_password.getPaint().setFlags(
                login_forgot_password.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        top_title_time = (TextView) findViewById(R.id.top_title_time);

        top_title_battery = (TextView) findViewById(R.id.top_title_battery);

        String share_login_username =
                (String) ConfigHelper.getSharePref(this, "setting",
                        "login_username_key", ConfigHelper.DATA_STRING);
        String share_login_password =
                (String) ConfigHelper.getSharePref(this, "setting",
                        "login_password_key", ConfigHelper.DATA_STRING);
        int isLoginOut =
                (Integer) ConfigHelper.getSharePref(this, "setting",
                        "logout_key", ConfigHelper.DATA_INT);

        if ((!"".equals(share_login_username)) && (!"".equals(share_login_password)))
        {
            login_email.setText(share_login_username);
            preEmail = share_login_username;
            login_password.setText(share_login_password);
            if (isLoginOut != 1)
            {
                // Runs inside onCreate, so the progress dialog and login thread start before the
                // user touches anything.
                procLogin();
            }
            Logger.d(TAG, "Not Need Del Cache Data");
        }
    }

    /**
     * Both clickable views get a ClickListener, which branches on the view id.
     */
    public void setListeners()
    {
        btn_login.setOnClickListener(new ClickListener());
        login_forgot_password.setOnClickListener(new ClickListener());
    }

    /**
     * Returns to WelcomeActivity with noautologin set to 1 and closes this screen.
     */
    public void btn_return_clicked(View view)
    {
        Intent mIntent = new Intent(LoginActivity.this, WelcomeActivity.class);
        mIntent.putExtra("noautologin", 1);
        LoginActivity.this.startActivity(mIntent);
        LoginActivity.this.finish();
    }

    class ClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int viewid = v.getId();
            switch (viewid)
            {
                // Input is validated before anything else. On failure, check has already shown a
                // dialog and nothing is cleared.
                case R.id.btn_login:
                    if (check())
                    {
                        // peekDecorView returns null if the window has no decor yet; in that case
                        // there is no token to hide the keyboard from.
                        View view = LoginActivity.this.getWindow().peekDecorView();
                        if (view != null)
                        {
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) LoginActivity.this
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        // Logging in with a different account than the one loaded at startup
                        // empties the whole setting preference file and all local sport and sleep
                        // tables, then zeroes the day totals. The same email, compared after
                        // trimming, keeps the local data.
                        if (!login_email.getText().toString().trim().equals(preEmail))
                        {
                            Logger.d(TAG, "登录时清空步数、距离、卡路里、睡眠数据");
                            ConfigHelper.delSharePref(PublicData.appContext, "setting");
                            ConfigHelper.setSharePref(PublicData.appContext, "setting",
                                    "TEMP_DAYSTEP", 0);
                            ConfigHelper.setSharePref(PublicData.appContext, "setting",
                                    "TEMP_DAYDIS", 0f);
                            ConfigHelper.setSharePref(PublicData.appContext, "setting",
                                    "TEMP_DAYCAL", 0);
                            ConfigHelper.setSharePref(PublicData.appContext, "setting",
                                    "TEMP_DAYMINS", 0);
                            ConfigHelper.setSharePref(PublicData.appContext, "setting",
                                    "TEMP_DAYSLEEP", 0f);
                            dbService.delAllSportsCacheData();
                            dbService.delAllSleepCacheData();
                            dbService.deleteSportsData();
                            dbService.deleteSleepData();
                            dbService.deleteAllData();
                        }
                        // Reached for both the same and a new account, after any wipe.
                        procLogin();
                    }
                    break;

                // Opens ForgotPwdActivity without finishing this screen, so Back returns here.
                case R.id.login_forgot_password:
                    Intent intent2 = new Intent();
                    intent2.setClass(LoginActivity.this, ForgotPwdActivity.class);
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks in a fixed order (empty email, email format, empty password) and shows a dialog for
     * the first failure only. It returns true only when all three checks pass. The email is
     * trimmed for the format check but not for the empty check, so a value of only spaces passes
     * the first test and fails the second.
     */
    private boolean check()
    {
        boolean flag = false;
        if ("".equals(login_email.getText().toString()))
        {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_email_null));
        }
        else if (!(CommonUtil.emailFormat(login_email.getText().toString().trim())))
        {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_email_wrong));
        }
        else if ("".equals(login_password.getText().toString()))
        {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_password_null));
        }
        else
        {
            flag = true;
        }
        return flag;
    }

    /**
     * Paired with onResume, so the receiver is registered only while the screen is resumed.
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so these
     * two calls must stay balanced.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(mBatteryInfoReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering and fills the title bar at once.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * 处理用户登录
     */
    public void procLogin()
    {
        // Starts the worker only when HttpUtil reports a connection. Otherwise it posts code 3 to
        // loginHandler, which shows the no-network dialog. Each networked call creates a new
        // progress dialog and a new thread.
        if (httpUtil.isNetworkConnected())
        {
            loginProgressDialog = DialogUtil.logining(this);
            loginProgressDialog.show();
            loginThread = new Thread(loginRunnable);
            loginThread.start();
        }
        else
        {
            loginHandler.obtainMessage(3, "Not NetworkConnected!").sendToTarget();
        }

    }

    /**
     * 用户登录
     */
    private Thread loginThread;
    Runnable loginRunnable = new Runnable()
    {
        // Runs on loginThread. It loads R.raw.server as properties, using the built-in URL when
        // server.login.address is absent, then posts the credentials and maps commonParse's return
        // value to loginHandler message codes. The account is trimmed and sent as is, while the
        // password is percent-encoded with Uri.encode, so an & or = in the password cannot split
        // the form body.
        public void run()
        {
            Logger.d(TAG, "---loginRunnable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();

            String url =
                    props.getProperty("server.login.address", "http://api.stepcloud.example/sport/api/login");
            Logger.d(TAG, "请求地址：" + url);
            String method = "post";
            String params =
                    "account=" + login_email.getText().toString().trim() + "&password="
                            + Uri.encode(login_password.getText().toString());
            // httpReq returns the HTTP status and leaves the body in httpUtil.httpResponseResult,
            // which is read on the next line.
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService =
                    new HttpResDataService(getApplicationContext());
            Logger.d(TAG, "login get  respondBody:" + respondBody);
            // commonParse turns the HTTP status and body into a small code. The values handled
            // below are -4 to -1 and 0 to 3; any other value falls to default and sends nothing.
            int rst = httpResDataService.commonParse(respondStatus, respondBody, "2");
            Logger.i(TAG, "------------->>>:" + rst);
            String msg = "";
            switch (rst)
            {
                case -4:
                    loginHandler.obtainMessage(-4, "IOException!")
                            .sendToTarget();
                    break;
                case -3:
                    loginHandler.obtainMessage(-3,
                            "ParseException!").sendToTarget();
                    break;
                case -2:
                    loginHandler.obtainMessage(-2,
                            "ClientProtocolException!").sendToTarget();
                    break;
                case -1:
                    loginHandler.obtainMessage(-1,
                            "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                // Code 3 shares its loginHandler case with the no-network path in procLogin, so a
                // JSON problem shows the not_network text.
                case 3:
                    loginHandler.obtainMessage(3,
                            "JSONException!").sendToTarget();
                    break;
                case 2:
                    loginHandler.obtainMessage(2,
                            "ERROR RESPOND INFO!").sendToTarget();
                    break;
                // On success the typed credentials are saved for the next auto-login, and the
                // token request starts on a new thread. The progress dialog stays up through the
                // rest of the chain.
                case 0:
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "login_username_key", login_email.getText().toString());
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "login_password_key", login_password.getText().toString());
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "login_password_key", login_password.getText().toString());
                    String tmpusername =
                            (String) ConfigHelper.getSharePref(LoginActivity.this, "setting",
                                    "CURRENT_EMAIL_ITEM", ConfigHelper.DATA_STRING);
                    new Thread(GetTokenRunnable).start();
                    break;
                // The server refused the login. The result code from commonParse picks a localized
                // message; an unknown code such as 1999 becomes the text [1999]ERROR!.
                case 1:
                    String result = httpResDataService.getResultCode();
                    if ("1101".equals(result))
                    {
                        msg = getString(R.string.login_username_wrong);
                    }
                    else if ("1102".equals(result))
                    {
                        msg = getString(R.string.login_username_exist);
                    }
                    else if ("1105".equals(result))
                    {
                        msg = getString(R.string.email_exist);
                    }

                    if ("".equals(msg))
                    {
                        msg = "[" + result + "]ERROR!";
                    }
                    Logger.e(TAG, "msg=>>" + msg);
                    loginHandler.obtainMessage(1, msg).sendToTarget();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Stores the inactivity-reminder settings from a body containing result, message and data
     * keys. Status 1 turns the switch on, and start and end times in H:mm form become minutes
     * after midnight, so 08:30 gives 8*60+30=510. A result other than "0", or any exception,
     * writes the defaults: off, interval 30, start 600 (10:00), end 1200 (20:00), weeks 0000000. A
     * body missing one of the three keys changes nothing.
     */
    private void parseInactivityData(String respondBody)
    {
    	try {
    		if ((respondBody.indexOf("\"result\"") != -1)
                && (respondBody.indexOf("\"message\"") != -1)
                && (respondBody.indexOf("\"data\"") != -1)) {

    			JSONObject jsonObj = new JSONObject(respondBody);
    			String result = jsonObj.getString("result");
    			if ("0".equals(result)) {

    				JSONObject jsonObj1 = jsonObj.getJSONObject("data");
    				if (jsonObj1 != null && !"".equals(jsonObj1)) {

    					int stauts = jsonObj1.getInt("status");
    					int intterval = jsonObj1.getInt("interval");
    					String startTime = jsonObj1.getString("startTime");
    					String endTime = jsonObj1.getString("endTime");
    					// repeat is stored exactly as received; the defaults use a seven-character
    					// string of zeros.
    					String repeat = jsonObj1.getString("repeat");
    					ConfigHelper.setSharePref(this, "setting",
                                         "INACTIVITY_SW_KEY", stauts == 1);

    					ConfigHelper.setSharePref(this, "setting",
                                         "INACTIVITY_INTERVAL_KEY", intterval);

    					ConfigHelper.setSharePref(this, "setting",
                                         "INACTIVITY_WEEKS_KEY", repeat);

    					// A time without a colon leaves the earlier stored minutes in place. A
    					// non-numeric part throws NumberFormatException, and the catch below then
    					// writes the defaults over every field, including any already written
    					// above.
    					String[] timelist = startTime.split(":");
    					if (timelist != null && timelist.length > 1) {
    						int mintues = Integer.parseInt(timelist[0]) * 60 + Integer.parseInt(timelist[1]);
    						ConfigHelper.setSharePref(this, "setting",
                                             "INACTIVITY_START_KEY", mintues);
    					}

    					timelist = endTime.split(":");
    					if (timelist != null && timelist.length > 1) {
    						int mintues = Integer.parseInt(timelist[0]) * 60 + Integer.parseInt(timelist[1]);
    						ConfigHelper.setSharePref(this, "setting",
                                             "INACTIVITY_END_KEY", mintues);
    					}

    				}

    			} else {

    				ConfigHelper.setSharePref(this, "setting",
                                 "INACTIVITY_SW_KEY", false);
    				ConfigHelper.setSharePref(this, "setting",
                                 "INACTIVITY_INTERVAL_KEY", 30);

    				ConfigHelper.setSharePref(this, "setting",
                                 "INACTIVITY_START_KEY", 600);

    				ConfigHelper.setSharePref(this, "setting",
                                 "INACTIVITY_END_KEY", 1200);

    				ConfigHelper.setSharePref(this, "setting",
                                 "INACTIVITY_WEEKS_KEY", "0000000");
    			}

    		}

    	} catch (Exception e) {

    		ConfigHelper.setSharePref(this, "setting",
                         "INACTIVITY_SW_KEY", false);

    		ConfigHelper.setSharePref(this, "setting",
                         "INACTIVITY_INTERVAL_KEY", 30);

    		ConfigHelper.setSharePref(this, "setting",
                         "INACTIVITY_START_KEY", 600);

    		ConfigHelper.setSharePref(this, "setting",
                         "INACTIVITY_END_KEY", 1200);

    		ConfigHelper.setSharePref(this, "setting",
                         "INACTIVITY_WEEKS_KEY",
                         "0000000");

    	}
    }

    /**
     * Sets ALWAYS_ON_KEY to whether data.status equals "1". The key check sits outside the try, so
     * a body missing result, message or data, or a result other than "0", leaves the stored value
     * alone. Only an exception inside the try forces it to false. Writes go to
     * PublicData.appContext rather than to this activity.
     */
    private void parseSyncONSwData(String respondBody)
    {
        if ((respondBody.indexOf("\"result\"") != -1) && (respondBody.indexOf("\"message\"") != -1) && (respondBody.indexOf("\"data\"") != -1))
        {
            try
            {
                JSONObject jsonObj = new JSONObject(respondBody);
                String result = jsonObj.getString("result");
                if ("0".equals(result))
                {
                    JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                    if ((jsonObj1 != null) && (!"".equals(jsonObj1)))
                    {
                        String syncON = jsonObj1.getString("status");
                        ConfigHelper.setSharePref(PublicData.appContext, "setting",
                                "ALWAYS_ON_KEY", syncON.equals("1"));
                    }
                }
            } catch (Exception e)
            {
                ConfigHelper.setSharePref(PublicData.appContext, "setting",
                        "ALWAYS_ON_KEY", false);
            }
        }
    }

    /**
     * 获取常亮/同步开关
     */
    Runnable GetAlwaysOnRunnable = new Runnable()
    {
        // Runs after GetInactivityRunnable. It posts userId and the bound device id from
        // ConfigHelper.GetBind_DN as watchId. On code 0 it parses the always-on switch; on any
        // other code it forces the switch off. It then starts GetFirmWareVerRunnable whether or
        // not the request worked.
        public void run()
        {
            Logger.d(TAG, "--GetAlwaysOnRunnable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();
            String url =
                    props.getProperty("server.get_syncsw", "http://api.stepcloud.example/cloud/api/sport-info/target/" + "set");
            String method = "post";
            String uid =
                    (String) ConfigHelper.getCommonSharePref(PublicData.appContext, "setting",
                            "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String sn = ConfigHelper.GetBind_DN(PublicData.appContext);
            Logger.d(TAG, "请求地址：" + url);
            String params = "userId=" + uid + "&watchId=" + sn;
            Logger.d(TAG, "请求Params：" + params);
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService =
                    new HttpResDataService(getApplicationContext());
            int rst = httpResDataService.commonParse(respondStatus, respondBody, "200");
            Logger.i(TAG, "------------->>>:" + rst);
            switch (rst)
            {
                case 0:
                    parseSyncONSwData(respondBody);
                    break;
                default:
                    ConfigHelper.setSharePref(PublicData.appContext,
                            "setting", "ALWAYS_ON_KEY", false);
                    break;
            }
            new Thread(GetFirmWareVerRunnable).start();
        }
    };

    /**
     * 获取固件版本，完成后进入主界面
     */
    Runnable GetFirmWareVerRunnable = new Runnable()
    {
        // Last step of the chain. It posts the device id stored under CURRENT_BIND_ID_ITEM and
        // lets commonParse handle the reply; the returned code is only logged. The screen change
        // is posted to loginHandler, so dismissing the dialog, starting MainActivity and finishing
        // this screen all run on the main thread.
        public void run()
        {
            Logger.d(TAG, "-- GetFirmWareVerRunnable ---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();
            String url =
                    props.getProperty("server.downloadFwVer", "http://api.stepcloud.example/cloud/api/sport-info/target/");
            String sn =
                    (String) ConfigHelper.getSharePref(LoginActivity.this,
                            "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
            Logger.d(TAG, "请求地址：" + url);
            String params = "watchId=" + sn;
            int respondStatus = httpUtil.httpReq("post", url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService =
                    new HttpResDataService(getApplicationContext());
            int rst = httpResDataService.commonParse(respondStatus, respondBody, "20");
            Logger.i(TAG, "------------->>>:" + rst);

            loginHandler.post(new Runnable()
            {
                public void run()
                {
                    if (loginProgressDialog != null)
                        loginProgressDialog.dismiss();
                    Intent intent = new Intent();
                    String tmpusername =
                            (String) ConfigHelper.getSharePref(LoginActivity.this,
                                    "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
                    // MAC_KEY is cleared to an empty string before MainActivity opens.
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "MAC_KEY", "");
                    Logger.d(TAG, "login 11111");

                    intent.setClass(LoginActivity.this, MainActivity.class);
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.finish();
                }
            });
        }
    };

    /**
     * 获取用户Token
     */
    Runnable GetTokenRunnable = new Runnable()
    {
        // First step after a successful login. It posts to the token URL with the user id appended
        // as a path segment and the stored password, percent-encoded, as applyCode. On code 0 it
        // goes on to the goal request. Any other code sends message 0 straight away, so login
        // still completes but the goal, remind and firmware-version steps are skipped.
        public void run()
        {
            Logger.d(TAG, "--GetTokenRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();
            String userId =
                    (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting",
                            "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String password =
                    (String) ConfigHelper.getSharePref(LoginActivity.this,
                            "setting", "current_password_item_key", ConfigHelper.DATA_STRING);
            String url =
                    props.getProperty("server.access.token", "http://api.stepcloud.example/cloud/api/token");
            // With a userId of 42, the request goes to the token URL followed by /42.
            url += "/" + userId;

            String Params = "appId=YOUR_APP_ID&applyCode=" + Uri.encode(password);
            Logger.d(TAG, "请求地址：" + url);
            int respondStatus = httpUtil.httpReq("POST", url, Params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService =
                    new HttpResDataService(getApplicationContext());
            int rst = httpResDataService.commonParse(respondStatus, respondBody, "8");
            Logger.i(TAG, "------------->>>:" + rst);
            switch (rst)
            {
                case 0:
                    new Thread(GetGoalRunnable).start();
                    break;
                default:
                    loginHandler.obtainMessage(0, "LOGIN SUCCESS!")
                            .sendToTarget();
            }
        }
    };

    /**
     * 获取运动目标
     */
    Runnable GetGoalRunnable = new Runnable()
    {
        // Fetches the sport goal with a GET to the goal URL plus "/" and the user id. Both
        // outcomes start GetRemindRunnable, so a failed goal fetch does not stop the chain. The
        // goal values that loginHandler later writes to preferences are read from the
        // PublicData.cloud_goal_* fields.
        public void run()
        {
            Logger.d(TAG, "--GetGoalRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();

            String url =
                    props.getProperty("server.goal.get", "http://api.stepcloud.example/cloud/api/sport-info/target/");
            Logger.d(TAG, "请求地址：" + url);
            String uid =
                    (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting",
                            "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String params = "personId=" + uid;
            url += "/" + uid;
			int respondStatus = httpUtil.httpGetReq(url);
			String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService =
                    new HttpResDataService(getApplicationContext());
            int rst = httpResDataService.commonParse(respondStatus, respondBody, "6");
            Logger.i(TAG, "------------->>>:" + rst);
            switch (rst)
            {
                case 0:
                    new Thread(GetRemindRunnable).start();
                    break;
                default:
                    new Thread(GetRemindRunnable).start();
            }

        }

    };

    /**
     * 获取提醒信息
     */
    Runnable GetRemindRunnable = new Runnable()
    {
        // Posts userId and watchId to the remind URL. commonParse handles the body and its code is
        // only logged. Whatever the outcome, it hands over to CheckNewFirmWare on a new thread.
        public void run()
        {
            Logger.d(TAG, "--GetRemindRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();

            String url =
                    props.getProperty("server.remind.get", "http://remind.stepcloud.example/sport/api/get_remind_info");
            Logger.d(TAG, "请求地址：" + url);
            String uid =
                    (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting",
                            "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String sn = ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + uid + "&watchId=" + sn;
            Logger.d(TAG, "请求地址：" + url + "params" + params);
            int respondStatus = httpUtil.httpReq("post", url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(LoginActivity.this);
            int rst = httpResDataService.commonParse(respondStatus, respondBody, "10");
            Logger.i(TAG, "------------->>>:" + rst);
            new Thread(CheckNewFirmWare).start();
        }
    };

    /**
     * 获取睡眠时间
     */
    Runnable GetSleepTimeRunnable = new Runnable()
    {
        // Started by loginHandler's success case. On code 0 it applies the server's sleep
        // schedule; otherwise it turns auto-sleep off and resets bedtime to 23:00 and wake time to
        // 7:00. Exceptions are caught and ignored, so GetNotiSwRunnable always starts next.
        public void run()
        {
            Logger.d(TAG, "--GetSleepTimeRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();

            String url =
                    props.getProperty("server.get_sleeptime", "http://api.stepcloud.example/cloud/api/sport-info/target/");
            Logger.d(TAG, "请求地址：" + url);
            String uid =
                    (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting",
                            "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String sn = ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + uid + "&watchId=" + sn;
            Logger.d(TAG, "请求Params：" + params);
            String method = "POST";
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(LoginActivity.this);
            try
            {
                int rst = httpResDataService.commonParse(respondStatus, respondBody, "200");
                Logger.i(TAG, "------------->>>:" + rst);
                switch (rst)
                {
                    case 0:
                        Logger.d(TAG, "sleeptime  " + respondBody);
                        parseSleepTimeData(respondBody);
                        break;

                    default:
                        // 获取失败时关闭自动睡眠，使用默认睡眠时间
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "AUTOSLEEP_SW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "SLEEP_BEDTIMEH_KEY", 23);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "SLEEP_BEDTIMEM_KEY", 0);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "SLEEP_AWAKETIMEH_KEY", 7);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "SLEEP_AWAKETIMEM_KEY", 0);
                        break;
                }
            } catch (Exception e)
            {

            }
            new Thread(GetNotiSwRunnable).start();
        }
    };

    /**
     * 获取久坐提醒
     */
    Runnable GetInactivityRunnable = new Runnable()
    {
        // Follows the same pattern as the sleep step. Code 0 hands the body to
        // parseInactivityData, any other code writes the same defaults that parser uses on
        // failure, and the chain continues with GetAlwaysOnRunnable in either case.
        public void run()
        {
            Logger.d(TAG, "--GetGetInactivityRunnable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();

            String url =
                    props.getProperty("server.get_stay_remind", "http://api.stepcloud.example/cloud/api/sport-info/target/");
            Logger.d(TAG, "请求地址：" + url);
            String uid =
                    (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting",
                            "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String sn = ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + uid + "&watchId=" + sn;
            Logger.d(TAG, "请求Params：" + params);
            String method = "POST";
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(LoginActivity.this);
            try
            {
                int rst = httpResDataService.commonParse(respondStatus, respondBody, "200");
                Logger.i(TAG, "------------->>>:" + rst);
                switch (rst)
                {
                    case 0:
                        Logger.d(TAG, "getInActivity  " + respondBody);
                        parseInactivityData(respondBody);
                        break;

                    default:
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "INACTIVITY_SW_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "INACTIVITY_INTERVAL_KEY", 30);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "INACTIVITY_START_KEY", 600);

                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "INACTIVITY_END_KEY", 1200);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "INACTIVITY_WEEKS_KEY", "0000000");
                        break;
                }
            } catch (Exception e)
            {

            }
            new Thread(GetAlwaysOnRunnable).start();
        }
    };

    /**
     * 获取来电、未接、短信、邮件、社交、日历、防丢失提醒开关
     */
    Runnable GetNotiSwRunnable = new Runnable()
    {
        // Fetches the seven notification switches for the user and bound device. On code 0,
        // parseNotiSwData decodes them; on any other code all seven are set false.
        // GetInactivityRunnable starts next in every case.
        public void run()
        {
            Logger.d(TAG, "--Get NotiSwRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(LoginActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();

            String url =
                    props.getProperty("server.get_notisw", "http://api.stepcloud.example/cloud/api/sport-info/target/");
            Logger.d(TAG, "请求地址：" + url);
            String uid =
                    (String) ConfigHelper.getCommonSharePref(LoginActivity.this, "setting",
                            "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
            String sn = ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + uid + "&watchId=" + sn;
            Logger.d(TAG, "请求Params：" + params);
            String method = "POST";
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(LoginActivity.this);
            try
            {
                int rst = httpResDataService.commonParse(respondStatus, respondBody, "200");
                Logger.i(TAG, "------------->>>:" + rst);
                switch (rst)
                {
                    case 0:
                        Logger.d(TAG, "sleeptime  " + respondBody);
                        parseNotiSwData(respondBody);
                        break;

                    default:
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "NOTI_CALLSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "NOTI_MISCALLSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "NOTI_SMSSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "NOTI_EMAILSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "NOTI_SOCSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "NOTI_CALSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "NOTI_ANTILOST_SW_ITEM_KEY",
                                false);
                        break;
                }
            } catch (Exception e)
            {

            }
            new Thread(GetInactivityRunnable).start();
        }

        // Reads data.status as a seven-character string, one position per switch: call, missed
        // call, SMS, email, social, calendar, anti-lost. Only '0' means off and any other
        // character means on, so "1020001" turns on call, SMS and anti-lost. A status of any other
        // length, a result other than "0", or an exception sets all seven off. A body lacking one
        // of the three keys changes nothing.
        private void parseNotiSwData(String respondBody1)
        {
            try
            {
                if ((respondBody1.indexOf("\"result\"") != -1) && (respondBody1.indexOf("\"message\"") != -1) && (respondBody1.indexOf("\"data\"") != -1))
                {
                    JSONObject jsonObj = new JSONObject(respondBody1);
                    String result = jsonObj.getString("result");
                    if ("0".equals(result))
                    {

                        JSONObject jsonObj1 = jsonObj.getJSONObject("data");

                        if ((jsonObj1 != null) && (!"".equals(jsonObj1)))
                        {

                            String noTiSw = jsonObj1.getString("status");

                            if (noTiSw != null && 7 == noTiSw.length())
                            {
                                if ('0' == noTiSw.charAt(0))
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALLSW_ITEM_KEY", false);
                                }
                                else
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALLSW_ITEM_KEY", true);
                                }

                                if ('0' == noTiSw.charAt(1))
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_MISCALLSW_ITEM_KEY", false);
                                }
                                else
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_MISCALLSW_ITEM_KEY", true);
                                }

                                if ('0' == noTiSw.charAt(2))
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SMSSW_ITEM_KEY", false);
                                }
                                else
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SMSSW_ITEM_KEY", true);
                                }

                                if ('0' == noTiSw.charAt(3))
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_EMAILSW_ITEM_KEY", false);
                                }
                                else
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_EMAILSW_ITEM_KEY", true);
                                }

                                if ('0' == noTiSw.charAt(4))
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SOCSW_ITEM_KEY", false);
                                }
                                else
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SOCSW_ITEM_KEY", true);
                                }

                                if ('0' == noTiSw.charAt(5))
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALSW_ITEM_KEY", false);
                                }
                                else
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALSW_ITEM_KEY", true);
                                }

                                if ('0' == noTiSw.charAt(6))
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", false);
                                }
                                else
                                {
                                    ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", true);
                                }

                            }
                            else
                            {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALLSW_ITEM_KEY", false);
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_MISCALLSW_ITEM_KEY", false);
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SMSSW_ITEM_KEY", false);
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_EMAILSW_ITEM_KEY", false);
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SOCSW_ITEM_KEY", false);
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALSW_ITEM_KEY", false);
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", false);

                            }

                        }

                    }
                    else
                    {
                        ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALLSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_MISCALLSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SMSSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_EMAILSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SOCSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", false);
                    }
                }
            }
            catch (Exception e)
            {
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALLSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_MISCALLSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SMSSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_EMAILSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_SOCSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_CALSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", false);
            }
        }

    };

    public boolean isShowMsgTip = false;

    /**
     * 通知检查服务器新固件版本
     */
    Runnable CheckNewFirmWare = new Runnable()
    {
        // Does no network work itself. It only posts GET_NEW_FW, so the version comparison and the
        // later success handling run on loginHandler's thread.
        @Override
        public void run()
        {
            Logger.d(TAG, "---CheckNewFireWare---");
            loginHandler.obtainMessage(GET_NEW_FW, "GET_NEW_FW!").sendToTarget();

        }

    };

    /**
     * Updates the title bar on each battery-change broadcast. The percent is level*100/scale with
     * integer division, so level 45 of scale 50 shows 90%. Missing extras default to level 0 and
     * scale 100, which gives 0%. The clock text is refreshed to HH:mm at the same moment.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int percent = (level * 100) / scale;
                Logger.d(TAG, "===电量：" + percent + "%");
                top_title_battery.setText(percent + "%");

                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new java.util.Date());
                top_title_time.setText(date);

            }
        }
    };

    /**
     * Receives CloudDataService results on the main thread. Code 0 stores the downloaded hours,
     * records the sync window and broadcasts DOWNLOAD_SPORTDATA_OK. Any other code schedules
     * updateLocalData again after 5 seconds, unless a success has arrived in the meantime.
     */
    private Handler getDataHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    IsGetDataSuccss = true;
                    Logger.d(TAG, "get data success\nresult data :"
                            + cloudDataService.respondBody);
                    respondBody = cloudDataService.respondBody;

                    parseData(respondBody);

                    // The window is recorded only when both ends are set. Before updateLocalData
                    // has run, both are 0 and nothing is recorded.
                    if (SynDate_End > 0 && SynDate_Begin > 0)
                    {

                        Logger.d(TAG, "appcontext" + PublicData.appContext
                                + SynDate_Begin + "," + SynDate_End + "," + serverCurDate);
                        CommonUtil.setSynSportDateToLocal(PublicData.appContext, SynDate_Begin,
                                SynDate_End, serverCurDate);
                        Logger.d(TAG, "appcontext2" + PublicData.appContext);
                    }

                    // Sent after parseData returns, so any listener runs after the DBService
                    // update call.
                    broadcastUpdate("cn.selnorex.pedometer.service.DOWNLOAD_SPORTDATA_OK");

                    // If BEGIN_SYNSPORTDATE cannot be read as a Long, startDate_old stays 0. For
                    // any current day number above 93, that leads to the finish branch.
                    long startDate_old = 0;
                    try
                    {
                        startDate_old =
                                (Long) ConfigHelper.getSharePref(PublicData.appContext, "setting",
                                        "BEGIN_SYNSPORTDATE", ConfigHelper.DATA_LONG);
                    } catch (Exception e)
                    {

                    }

                    long currendate = TimesrUtils.getUnixDate((System.currentTimeMillis() + offset) / 1000);
                    // 3 * 31 = 93 days. When the stored sync start is that recent, the month
                    // before it is fetched too: with today at day 20000 and a start of 19950, the
                    // gap of 50 qualifies and updateLocalData later asks for days 19919 to 19950.
                    if (currendate - startDate_old < (3 * 31))
                    {
                        LastStartDate = startDate_old;

                        // 10秒后更新之前的数据
                        getDataHandler.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // The service's message tip is switched off before this background
                                // refresh runs.
                                cloudDataService.isShowMsgTip = false;
                                updateLocalData();
                            }

                        }, 10000);

                    }
                    else
                    {
                        // When the stored start is older than 93 days, no further fetch is made
                        // and the screen closes after 2 seconds.
                        getDataHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LoginActivity.this.finish();
                            }
                        }, 2000);
                    }

                    break;
                default:
                    // The 5 s retry requests the same window again. IsGetDataSuccss stops it only
                    // once a success has been recorded.
                    getDataHandler.postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (!IsGetDataSuccss)
                            {
                                updateLocalData();

                            }
                        }

                    }, 5000);
                    break;

            }
        }

    };

    /**
     * Asks CloudDataService for the 31 days ending at LastStartDate. With LastStartDate 19950 the
     * window is days 19919 to 19950, formatted as yyyy-MM-dd in the default time zone and padded
     * to 00:00:00 and 23:59:59. The window is kept in SynDate_Begin and SynDate_End because
     * parseData and getDataHandler read the same fields when the reply comes back. Exceptions from
     * formatting or the service call are caught and ignored.
     */
    private void updateLocalData()
    {
        if (cloudDataService == null)
        {
            cloudDataService = new CloudDataService(this, getDataHandler);
        }

        SynDate_End = LastStartDate;
        SynDate_Begin = SynDate_End - 31;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            // The day number is a long, so 19919 * 24 * 3600 * 1000 is computed in long arithmetic
            // without overflow.
            String startTime = sdf.format(new Date(SynDate_Begin * 24 * 3600 * 1000)) + " 00:00:00";
            String endTime = sdf.format(new Date(SynDate_End * 24 * 3600 * 1000)) + " 23:59:59";
            cloudDataService.setData();
            cloudDataService.getCloudSportData(startTime, endTime,
                    "2");
            Logger.d(TAG, "update date regon is " + startTime + "  -- " + endTime);
        } catch (Exception e)
        {

        }
    }



    /**
     * Returns data.version when the body has result, message and data keys and result is "0". In
     * every other case, including a JSON error, it returns the empty string. rst must not be null,
     * because indexOf is called on it before anything else.
     */
    private String parseServerNewFW(String rst)
    {
        String newfw = "";
        try
        {
            if ((rst.indexOf("\"result\"") != -1) && (rst.indexOf("\"message\"") != -1) && (rst.indexOf("\"data\"") != -1))
            {

                JSONObject jsonObj = new JSONObject(rst);
                String result = jsonObj.getString("result");

                if ("0".equals(result))
                {
                    JSONObject dataLst = jsonObj.getJSONObject("data");

                    newfw = dataLst.getString("version");

                    Logger.d("TAG", "Check Server FW ver :" + newfw);
                }
            }
        }

        catch (JSONException jsone)
        {

        }
        return newfw;
    }

    /*
     * 登录流程的回调处理
     */
    private Handler loginHandler = new Handler()
    {
        // Created as a field on the main thread, so every message from the worker threads is
        // handled there. Code 0 finishes the login bookkeeping and starts the settings chain.
        // GET_NEW_FW compares firmware versions and then sends code 0. The negative codes, 1 and 3
        // show an error dialog and dismiss the progress dialog.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case 0:
                    Logger.d(TAG, (String) msg.obj);
                    // Clearing logout_key lets initView log in automatically on the next launch.
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "logout_key", 0);

                    PublicData.InitDragListData(getApplicationContext());
                    // 初始化运动目标
                    Logger.i(TAG, "注册时" + PublicData.cloud_goal_sleep);
                    // Copies the goal values held in PublicData into the local target keys.
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_steps_key", PublicData.cloud_goal_step);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_distance_key", PublicData.cloud_goal_dis);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_calories_key", PublicData.cloud_goal_cal);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_active_minutes_key", PublicData.cloud_goal_activity);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_sleep_key", PublicData.cloud_goal_sleep);

                    // 清除保存的人脸图片
                    File imgfile2 = new File(PublicData.SAVE_IMG_PATH, BaseSettingActivity.SAVED_FACE_IMG);
                    if (imgfile2.exists())
                        imgfile2.delete();
                    // Starts the second half of the chain: sleep time, notification switches,
                    // inactivity, always-on and firmware version, ending in MainActivity.
                    new Thread(GetSleepTimeRunnable).start();
                    break;

                case GET_NEW_FW:
                    Logger.i(TAG, "GET NEW FW.....................");

                    // split takes a regex, hence the escaped dot. A version like 3.12 gives parts
                    // 3 and 12; a version without a dot skips the comparison and goes straight to
                    // code 0.
                    String verlist[] = serverFWVer.split("\\.");
                    if (verlist != null && verlist.length > 1)
                    {
                        int serverFWMainVer = Integer.parseInt(verlist[0].trim());
                        int serverFWsubVer = Integer.parseInt(verlist[1].trim());
                        int old_Fwsub = 0;
                        int old_FwMain = 0;

                        try
                        {
                            old_FwMain =
                                    (Integer) ConfigHelper.getSharePref(LoginActivity.this, "setting",
                                            "SERVER_FW_MAJOR_VER", ConfigHelper.DATA_INT);
                            old_Fwsub =
                                    (Integer) ConfigHelper.getSharePref(LoginActivity.this, "setting",
                                            "SERVER_FW_MINOR_VER", ConfigHelper.DATA_INT);

                        } catch (Exception e)
                        {
                            old_FwMain = 0;
                        }
                        // A stored sum of 0 means no earlier server version is known, so the first
                        // run just records the numbers without setting the update flag. Otherwise
                        // a higher major sets ISSHOW_SERVER_FW_UPDATE to 1, for example 2.9 to
                        // 3.0, and so does a higher minor under the same major, for example 1.5 to
                        // 1.7. The flag is only ever set to 1 here.
                        if (old_FwMain + old_Fwsub > 0)
                        {
                            if (old_FwMain < serverFWMainVer)
                            {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "ISSHOW_SERVER_FW_UPDATE", 1);
                            }
                            else if ((old_Fwsub < serverFWsubVer) && (old_FwMain <= serverFWMainVer))
                            {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting", "ISSHOW_SERVER_FW_UPDATE", 1);
                            }

                        }

                        // The server version is saved every time, so the next login compares
                        // against it.
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "SERVER_FW_MAJOR_VER",
                                serverFWMainVer);
                        ConfigHelper.setSharePref(LoginActivity.this,
                                "setting", "SERVER_FW_MINOR_VER",
                                serverFWsubVer);

                    }
                    // Login success is reported whether or not the version could be compared.
                    loginHandler.obtainMessage(0, "LOGIN SUCCESS!").sendToTarget();
                    break;

                // Each failure case shows its message and then dismisses the progress dialog, so
                // the user can try again.
                case -1:
                    Logger.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(LoginActivity.this, getString(R.string.app_name),
                            getString(R.string.server_not_respond));
                    if (loginProgressDialog != null)
                        loginProgressDialog.dismiss();
                    break;
                case -4:
                    Logger.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(LoginActivity.this, getString(R.string.app_name),
                            getString(R.string.ConnectError));
                    if (loginProgressDialog != null)
                        loginProgressDialog.dismiss();
                    break;
                case -2:
                    Logger.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(LoginActivity.this, getString(R.string.app_name),
                            "ClientProtocolException");
                    if (loginProgressDialog != null)
                        loginProgressDialog.dismiss();
                    break;
                case -3:
                    Logger.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(LoginActivity.this, getString(R.string.app_name),
                            "ParseException");
                    if (loginProgressDialog != null)
                        loginProgressDialog.dismiss();
                    break;

                // msg.obj already holds the localized text or the [code]ERROR! text built in
                // loginRunnable.
                case 1:
                    Logger.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(LoginActivity.this, getString(R.string.app_name),
                            (String) msg.obj);
                    if (loginProgressDialog != null)
                        loginProgressDialog.dismiss();
                    break;
                case 3:
                    Logger.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(LoginActivity.this, getString(R.string.app_name),
                            getString(R.string.not_network));
                    if (loginProgressDialog != null)
                        loginProgressDialog.dismiss();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Turns a cloud sport-data body into SportDataCache rows and passes them to DBService for the
     * current sync window. Each data entry needs steps, cal, dist and hours. hours must be 10
     * characters: the first 8 are a yyyyMMdd date read in GMT and the last 2 are the hour, so a
     * value ending in 08 gives hour 8. Entries of any other length are skipped, and an unparsable
     * date skips only that entry. A missing field throws JSONException, which ends the whole parse
     * before the database update.
     */
    private void parseData(String respondBody)
    {

        try
        {
            if ((respondBody.indexOf("\"result\"") != -1) && (respondBody.indexOf("\"message\"") != -1) && (respondBody.indexOf("\"data\"") != -1))
            {

                JSONObject jsonObj = new JSONObject(respondBody);
                String result = jsonObj.getString("result");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Cleared before result is checked, so a failed reply leaves the list empty.
                mSportDataCacheList.clear();
                long iDate = 0;
                String mHours = "";
                String mDate = "";
                String mDatetime = "";

                if ("0".equals(result))
                {

                    JSONArray jsonArray = jsonObj.getJSONArray("data");

                    Logger.d(TAG, ">>jsonArray Length:" + jsonArray.length());

                    try
                    {
                        // servertime is read from the top-level object, not from data. A missing
                        // value becomes -1 instead of stopping the parse.
                        serverCurDate = jsonObj.getLong("servertime");
                        serverCurDate = TimesrUtils.getUnixDate(serverCurDate);
                    } catch (Exception e)
                    {
                        serverCurDate = -1;
                    }
                    Logger.d(TAG, "serverTime is " + serverCurDate);

                    if ((jsonArray != null) && (!"".equals(jsonArray)) && (jsonArray.length() > 0))
                    {
                        for (int i = 0; i < jsonArray.length(); i++)
                        {

                            JSONObject json = jsonArray.getJSONObject(i);
                            // 从json读取基本数据
                            final int steps = json.getInt("steps");
                            final int cal = json.getInt("cal");
                            final float dis = (float) json.getDouble("dist");
                            mDatetime = json.getString("hours");

                            if (mDatetime.length() == 10)
                            {
                                mHours = mDatetime.substring(8);
                                mDate = mDatetime.substring(0, 8);
                                Logger.d(TAG, "date :" + mDate + "  >>>hours:" + mHours);
                                try
                                {
                                    // sdf.parse gives midnight GMT in milliseconds; dividing by
                                    // 1000 gives the seconds that TimesrUtils.getUnixDate takes.
                                    iDate =
                                            TimesrUtils.getUnixDate(sdf.parse(mDate).getTime() / 1000);
                                    int iHours = Integer.parseInt(mHours);
                                    SportDataCache mspData =
                                            new SportDataCache(iDate, iHours, steps, cal, dis);
                                    Logger.d(TAG, "new cache data : " + mspData);
                                    mSportDataCacheList.add(mspData);
                                } catch (ParseException e)
                                {
                                    Logger.d(TAG, "parse date error");
                                }
                            }
                        }
                    }

                    try
                    {
                        // The database update covers SynDate_Begin to SynDate_End, which only
                        // updateLocalData sets. It runs even when data is empty, and any exception
                        // it throws is ignored.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                        String startTime = sdf1.format(new Date(SynDate_Begin * 24 * 3600 * 1000));

                        String endTime = sdf1.format(new Date(SynDate_End * 24 * 3600 * 1000));

                        dbService.upDateSportsCacheData(mSportDataCacheList, startTime, endTime);
                        Logger.d(TAG, "update local date region :" + startTime + "---"
                                + endTime);
                    } catch (Exception s)
                    {

                    }
                }

            }
        }

        catch (JSONException jsone)
        {
            Logger.e(jsone);
        }
    }

    /**
     * 登录后，处理服务器返回的睡眠时间和自动睡眠开关
     * 
     * @param respondBody
     */
    private void parseSleepTimeData(String respondBody)
    {

        // Applies the server's sleep schedule. A status of "1" after trimming turns auto-sleep on,
        // and anything else turns it off. H:mm times are split into hour and minute keys, so 22:45
        // stores 22 and 45. A time without a colon keeps the old values; a non-numeric part throws
        // and is ignored, leaving any keys already written. Bodies lacking result, message or
        // data, or with a result other than "0", change nothing.
        try
        {
            if ((respondBody.indexOf("\"result\"") != -1) && (respondBody.indexOf("\"message\"") != -1) && (respondBody.indexOf("\"data\"") != -1))
            {

                JSONObject jsonObj = new JSONObject(respondBody);
                String result = jsonObj.getString("result");
                if ("0".equals(result))
                {
                    JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                    if ((jsonObj1 != null) && (!"".equals(jsonObj1)))
                    {
                        String bedTime = jsonObj1.getString("startTime");
                        String awakeTime = jsonObj1.getString("endTime");
                        String status = jsonObj1.getString("status");

                        Logger.d(TAG, "startTime:" + bedTime + "   awaketime:" + awakeTime
                                + "  status:" + status);
                        // 更新睡眠开关
                        if (null != status && status.trim().equals("1"))
                        {
                            ConfigHelper.setSharePref(LoginActivity.this,
                                    "setting",
                                    "AUTOSLEEP_SW_ITEM_KEY", true);
                        }
                        else
                        {
                            ConfigHelper.setSharePref(LoginActivity.this,
                                    "setting",
                                    "AUTOSLEEP_SW_ITEM_KEY", false);
                        }
                        // 更新睡眠时间
                        // 1.bedtime
                        String[] timelist = bedTime.split(":");
                        if (timelist != null && timelist.length > 1)
                        {
                            ConfigHelper.setSharePref(LoginActivity.this,
                                    "setting", "SLEEP_BEDTIMEH_KEY",
                                    Integer.parseInt(timelist[0]));
                            ConfigHelper.setSharePref(LoginActivity.this,
                                    "setting", "SLEEP_BEDTIMEM_KEY",
                                    Integer.parseInt(timelist[1]));
                        }
                        // 2.awaketime
                        timelist = awakeTime.split(":");
                        if (timelist != null && timelist.length > 1)
                        {
                            ConfigHelper.setSharePref(LoginActivity.this,
                                    "setting",
                                    "SLEEP_AWAKETIMEH_KEY",
                                    Integer.parseInt(timelist[0]));
                            ConfigHelper.setSharePref(LoginActivity.this,
                                    "setting",
                                    "SLEEP_AWAKETIMEM_KEY",
                                    Integer.parseInt(timelist[1]));
                        }

                    }
                }
            }
        } catch (Exception e)
        {

        }
    }

}
