/*
 * Lets the user change watch settings and pushes each change to the bound BLE device, and for some
 * settings to a web server. Settings with a result dialog go through a start method: it sets
 * orderType, connects through BluetoothLeService and posts a delayed timeout tagged with
 * Randomcode. When services are discovered, mGattUpdateReceiver sends the pending order.
 * parseBytesArray then turns the reply into an mHandler message that saves the setting or puts the
 * controls back. Ring, volume, the five-step brightness bar, units and the model-specific format
 * rows call sendOrderToDevice directly on the current connection, with no result dialog.
 * setPageMode and the two labels of tv_save decide which save the save button runs.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.UI.TimeWheelPopupWindow;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

/**
 * 高级设置
 *
 * Settings screen for the pedometer: time and date formats, length and weight units,
 * notifications, inactivity and sleep reminders, and the ring and volume controls. Sub-pages are
 * shown by switching ScrollView visibility inside this one activity, not by starting new
 * activities.
 *
 * Settings screen that sends time format, call and SMS push, brightness, sleep time and inactivity
 * settings to the bound device and handles each reply in mHandler. A setting is only stored in
 * preferences once the device confirms it; on failure the UI is rolled back.
 *
 * Advanced device settings screen. Each change is sent over BLE by connecting with a set
 * orderType, and a 15-second timeout message runs alongside. Device replies come back through
 * parseBytesArray.
 */
public class AdvancedActivity extends BaseActivity {

    private final String TAG="AdvancedActivity";
    private HttpUtil mHttpUtil;
    /**
     * Bound watch model from CURRENT_BIND_DEVICE_ITEM, read in onCreate. It is compared with
     * "BASIC", "TIME", "TOUCH" and "L28H" to pick unit orders, the sleep command byte and how
     * 8-byte format reports are drawn. Every use calls equals on it directly, so a missing
     * preference (null) throws NullPointerException at the first such comparison.
     */
    private String deviceType;
    private ScrollView sv_advanced_setting, sv_lengthunits, sv_weightunits, sv_dateformat,sv_sleepSet;
    private TextView top_title_battery, top_title_time;
    private TextView tv_title;
    private ImageButton btn_left1, btn_left2;
    private ImageView iv_lengthunits1, iv_lengthunits2, iv_weightunits1, iv_weightunits2, iv_datetype_yy, iv_datetype_mm, iv_datetype_dd;
    private RelativeLayout layout_advanced_setting, layout_unitset, layout_country, layout_inactivity, layout_dateform, layout_notification, layout_sleepsetup, layout_update, layout_aboutus;
    private static final int REQUEST_ENABLE_BT = 1111;//蓝牙标识
    private TextView tvVersion;
    private String unit;

    private RelativeLayout layout_time_format_12, layout_time_format_24;
    private RelativeLayout layout_timeformat, layout_date_yy,layout_date_mm, layout_date_dd;
    private ToggleButton togglebutton_time1, togglebutton_time2, togglebutton_time3, togglebutton_time4, togglebutton_time5, togglebutton_time6, togglebutton_time7;
    private ToggleButton tog_callpush, tog_smspush;
    private ImageView iv_time_format_12, iv_time_format_24;
    /**
     * isShowDate, is24H, isShowBattery and isVertical describe the watch layout whose mark is
     * showing. setTimeformVisable and the timeformat row clicks set them. Order 2 turns them into
     * the 0x39 frame, and SynTimeTypeOK turns them into the time_format_key string. They must
     * therefore not change between sending and the reply, or the stored key will differ from what
     * the device got.
     */
    private boolean isShowDate;
    private boolean is24H;
    private RelativeLayout layout_sleep_bedtime;
    private RelativeLayout layout_sleep_awakeTime;
    /**
     * The time type passed to setTimeFormat. It is static, so the last value is shared by every
     * instance of this activity and outlives it.
     */
    private static int ATimeType = 0;
    /**
     * Bed and wake hour (0 to 23) and minute (0 to 59). They are static, so they are shared across
     * instances and survive the activity. init reloads them from preferences, and the time wheels
     * overwrite them before a save. Order 9, SetSleepTimeRunnable and SYNSleepTime_SUCCESS all
     * read these fields, not the preferences.
     */
    private static int sleep_bedTimeH, sleep_bedTimeM, sleep_awakeTimeH, sleep_awakeTimeM;
    /**
     * 0 until the device answers the clock order with code 14, then 1. The receiver resets it to 0
     * on every service discovery. parseBytesArray uses it so that only the first code-14 reply of
     * a connection sends the pending orderType.
     */
    private int retValue = 0;
    /**
     * Created in onCreate only after bindLeService has registered the receiver. The server
     * runnables, parseBytesArray and every sync start post to it.
     */
    private  Handler  mHandler = null;
    private ScrollView sv_timeformat;
    private RelativeLayout layout_timeformat_12, layout_timeformat_24, layout_timeformat_12_date, layout_timeformat_24_date;
    private RelativeLayout layout_timeformat_12_date_battery, layout_timeformat_24_date_battery, layout_timeformat_12_vertical, layout_timeformat_24_vertical, layout_timeformat_12_vertical_date, layout_timeformat_24_vertical_date;
    private ImageView iv_timeformat_12, iv_timeformat_24, iv_timeformat_12_date, iv_timeformat_24_date;
    private ImageView iv_timeformat_12_date_battery, iv_timeformat_24_date_battery, iv_timeformat_12_vertical, iv_timeformat_24_vertical, iv_timeformat_12_vertical_date, iv_timeformat_24_vertical_date;
    private ScrollView sv_date_format;
    private RelativeLayout layout_date_format_date,layout_date_format_dateBat,layout_date_format_dateWeek,layout_date_format_dateWeekBat;
    private ImageView iv_date_format_date,iv_date_format_dateBat,iv_date_format_dateWeek,iv_date_format_dateWeekBat;
    private ScrollView sv_display_format;
    private RelativeLayout layout_display_format_timeWeek,layout_display_format_clock,layout_display_format_timeDateWeek,layout_display_format_num;
    private ImageView iv_display_format_timeWeek,iv_display_format_clock,iv_display_format_timeDateWeek,iv_display_format_num;
    private ImageView iv_plan_img, iv_plan1_img, iv_plan2_img, iv_plan3_img, iv_plan4_img;
    private RelativeLayout layout_pushset;
    private ScrollView sv_scrollpushView, sv_time_format;
    private ToggleButton ring_btn;
    private SeekBar sb_sound_unenable;
    private EditText reset_email;
    private ImageView img_bri01,img_bri02,img_bri03;
    private BluetoothLeService mBluetoothLeService;

    private String mDeviceAddress;
    private BluetoothGattService mGattPedometerService;
    /**
     * Created by the first sync start that needs it and then reused through show and dismiss. It
     * is created cancelable, so Back can hide it while the sync and its timeout keep running.
     */
    private ProgressDialog mProgressDialog = null;
    private AlertDialog.Builder builder=null;
    private boolean isNeedConnect = false;
    /**
     * Each sync start sets it to false, and each result handler and onCreate set it to true.
     * Timeout cases act only while it is false. A request that already got its answer therefore
     * shows no second dialog when its 15-second message arrives.
     */
    private boolean isAlreadyReturn = false;
    private boolean mConnected = false;
    /**
     * Delay in milliseconds, 15 * 1000 = 15000, used for every timeout message posted by the sync
     * starts.
     */
    private static final long MAXSYNTIME = 15 * 1000;
    private TimeWheelPopupWindow wheelWindow;
    private TimeWheelPopupWindow tmPicker;
    /**
     * mHandler message codes. All values from 0x1221 to 0x1237 are distinct, so one switch tells
     * them apart. The TIMEOUT codes are posted delayed with Randomcode in arg1. The OK and ERROR
     * codes come from parseBytesArray or from the server runnables.
     */
    final  int SynTimeTypeOK  = 0x1221;
    final  int SYnTimeTypeError   = 0x1222;
    final  int SynTimeTIMEOUT  = 0x1223;
    final  int SynInactivityTIMEOUT  = 0x1235;
    final int SynInactivityERROR =0x1236;
    final int SynInactivityOK = 0x1237;
    final  int SynPushTypeOK = 0x1224;
    final  int SynPushTypeERROR = 0x1225;
    final  int SynPushTypeTIMEOUT = 0x1226;
    final  int SynBrightnessOK = 0x1228 ;
    /**
     * Level sent by order 8. The three img_bri images give 1 to 3, and the five plan images give 1
     * to 5. It is static, so the last level outlives the activity and is shared by every instance.
     */
    private static int brinessValue = 0;
    final  int SYNSleepTime_SUCCESS = 0x1229 ;
    final  int SynAutoSleepTIMEOUT = 0x1231 ;
    final  int SynAutoSleepFAIL = 0x1233 ;
    final  int SynAutoSleepToDevOK = 0x1232 ;

    /**
     * Format values for orders 16, 17 and 18. Index 0 holds the value set by the last format
     * click. Order 18 writes 1 into index 1 and the unit flag into index 2. Order 17 adds 1 to
     * index 0 in place for metric, so values carry over between orders.
     */
    private int timeform[] = new int[3];
    /**
     * One entry per segment of the five-step brightness bar, in the order of brightImgs: 1 is
     * drawn blue, 0 grey. init lights the first BRIGHTNESS_KEY entries, and each plan image click
     * rewrites all five before changeBrightImg redraws.
     */
    private int brights[] = new int[5];

    /**
     * The stored push states, not the toggle states. They change only after the device confirms
     * (SynPushTypeOK) or when no device sync is needed. IsNeedSynDevice_PushCall therefore judges
     * each click against the last confirmed state.
     */
    private  boolean is_callpush =false;
    private  boolean is_smspush =false;
    /**
     * Set to true by setAutoSleepToDevice and back to false by either sleep time wheel callback.
     * parseBytesArray reads it to route a refused sleep order to SynAutoSleepFAIL instead of
     * SYnTimeTypeError.
     */
    private boolean isSynAutoSleepSW=false;

    /**
     * Which toggle the pending push sync belongs to: 1 is call, any other value SMS. set_callPush
     * sets it, and the push result handlers read it to save or flip back the right toggle.
     */
    private  int gpush_type = 1;

    private ImageView brightImgs[] = new ImageView[5];
    private  boolean isSetPush=false;
    /**
     * Set by IsNeedSynDevice_PushCall. 0 means no device sync; 1 or 2 means sync. Order 4 sends
     * data byte 0x09 only for 1 and 0x00 for any other value.
     */
    private  int synPushType = 1;

    CheckBox cbxSleepSW;
    /**
     * Unit flags sent in the user info upload: 0 metric, 1 imperial, starting at 1. The unit save
     * methods set both before starting SetUserInfoRunnable, which reads them from its own thread.
     */
    int heightUnit =1;
    int weightUnit =1;
    /**
     * The heightunit preference as it was before the latest unit save, read just before it is
     * overwritten. SetUserInfoRunnable compares it with heightUnit to decide on a weight
     * conversion. Its start value "" matches neither "0" nor "1", so no conversion happens.
     */
    String preUnit = "";
    private RelativeLayout layout_inactivity_start;
    private RelativeLayout layout_inactivity_end;
    private RelativeLayout layout_inactivity_interval;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_interval;
    private CheckBox cbx_inactivitysw;
    private boolean isSkip_inactivitysw = false;
    private boolean  skipSleepSw=false;
    private ScrollView sv_advanced;
    private ScrollView sv_inactivity;
    /**
     * AUTOSLEEP_KEY as it was when the sleep page opened. The auto sleep failure case writes it
     * back and redraws the switch with it, undoing the value the save button wrote before syncing.
     */
    private boolean savedAutoSleep;
    private TextView tvUnit;
    /**
     * Date order index 0, 1 or 2 that order 2 passes as dateType. The date row clicks set it.
     * setTimeformVisable reloads it from DATE_TYPE_ITEM_KEY, and every timeformat row click resets
     * it to 0.
     */
    private int showdateType = 0;

    private Spinner inActInterSpn = null;
    private List<String> inActInterList = null;
    private ArrayAdapter<String> inActInterAdapter;

    /**
     * Inactivity reminder state. The interval is in minutes, a multiple of 15 from the spinner.
     * Start and end are minutes since midnight, so 570 is 09:30. inactivity_weeks holds seven
     * '0'/'1' characters, character i for togglebutton_time(i+1). Order 10 builds its frame from
     * these fields, and SynInactivityOK stores them.
     */
    private  boolean isInactivitySwON = false;
    private  int inactivity_interval =0;
    private  int inactivity_start =0;
    private  int inactivity_end  =0;
    private  String inactivity_weeks = "0000000";

    private boolean isShowBattery;
    private TextView tv_bedTime,tv_awakeTime;
    private TextView tv_sleepsw;
    private TextView tv_save;

    //inactivity mode
    private int setPageMode =0;

    /**
     * True from a sync start until its result or an accepted timeout. Only syn_pushtoDevice
     * refuses to start while it is set; the other starts overwrite the pending request.
     */
    private Boolean  IsSyning = false;
    private Boolean isSynTimeFormatSuccess = false;
    /**
     * Set to 1 only by initDateTypes. The next press of the second back button then reopens the
     * time format panel once instead of the main list, and resets it to 0.
     */
    private int  setupType =0;
    private Boolean isSynPushData = false;
    /**
     * Order the receiver sends after service discovery, and that a code-14 reply sends again. The
     * starts set 2 for time format, 4 for push, 8 for brightness, 9 for sleep and 10 for
     * inactivity. For 2 the receiver first sends order 1, the clock, and the clock reply then
     * sends 2.
     */
    private int orderType = 1;
    /**
     * Gate for mGattUpdateReceiver. onDestroy clears it so that broadcasts arriving during
     * teardown do nothing. Most sync starts, or their confirm dialogs, set it back to true.
     */
    private  boolean Needresponse = true;
    /**
     * Tag of the current sync request. Each start draws rand.nextInt(10000), a value from 0 to
     * 9999, and puts it in its timeout's arg1. A timeout acts only if its arg1 still equals
     * Randomcode, so a timeout from an earlier request is ignored once a newer one has started.
     */
    private  int Randomcode=0;
    /**
     * Uploads the profile after a unit change, on a plain thread started by the unit save methods.
     * If the unit system changed, it converts the stored weight, clamps it for pounds and writes
     * height and weight back. It then posts them with the other profile fields, and shows a toast
     * only on success. It never posts to mHandler.
     */
    Runnable SetUserInfoRunnable = new Runnable() {

        @Override
        public void run() {

            Logger.d("AdvancedActivity", "---mRunnable---");
            String params = "";
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(AdvancedActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();
            // The endpoint comes from the server.set.userinfo key of the raw server properties;
            // the second argument is used when that key is absent.
            final String  url  = props.getProperty("server.set.userinfo","http://api.pedometer.example/sport/api/set_user_info");
            Logger.d(TAG, "请求地址：" + url);
            String method = "post";
            String userId = (String) ConfigHelper.getCommonSharePref(
                    AdvancedActivity.this, "setting", "CURRENT_USERID_ITEM",
                    ConfigHelper.DATA_STRING);
            String mail = (String) ConfigHelper.getSharePref(
                    AdvancedActivity.this, "setting", "CURRENT_EMAIL_ITEM1",
                    ConfigHelper.DATA_STRING);

            // Birth date parts as stored ints. birthDay below is joined as year-month-day with no
            // zero padding, so a month or day below 10 keeps one digit.
            int y = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "YEAR_ITEM", ConfigHelper.DATA_INT);
            int m = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "MONTH_ITEM", ConfigHelper.DATA_INT);
            int d = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "DAY_ITEM", ConfigHelper.DATA_INT);

            String year = y + "-";
            String monthandday = m + "-" + d;
            String countryCode = ""+(Integer)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","country_code_key",ConfigHelper.DATA_INT);
            String current_name = (String) ConfigHelper.getSharePref(
                    AdvancedActivity.this, "setting", "CURRENT_NAME_ITEM",
                    ConfigHelper.DATA_STRING);
            String sheight =""+(Integer)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","HEIGHT_ITEM",ConfigHelper.DATA_INT);
            String sweight =""+(Integer)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","WEIGHT_ITEM",ConfigHelper.DATA_INT);
            // The height and weight used from here on are the info_height and info_weight strings;
            // they replace the values read from HEIGHT_ITEM and WEIGHT_ITEM on the lines above.
            sheight = (String)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","info_height", ConfigHelper.DATA_STRING);
            sweight = (String)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","info_weight", ConfigHelper.DATA_STRING);
            // With a null preUnit everything below is skipped: nothing is converted, stored or
            // uploaded, and only the log line runs.
            if(preUnit == null)
            {
                Logger.d(TAG,"--->mRunnable: preUnit is null");
            }
            else {
                Logger.i(TAG,"原始身高,h:"+sheight+"原始体重,w:"+sweight);
                Logger.i(TAG,"unit : "+ preUnit+ "  heightUnit : "+heightUnit);
                // Imperial to metric. Pounds are multiplied by 0.4535924 and kept to two decimals
                // with Locale.US, so the separator is a dot: 154 lb gives 69.853..., stored as
                // "69.85". Height is replaced by TMP_INFO_HEIGHT. A non-numeric info_weight makes
                // Float.valueOf throw NumberFormatException, which nothing here catches.
                if((preUnit.equals("1"))&&(heightUnit==0))//由英制转化为公制
                {
                    sheight =(String)ConfigHelper.getSharePref(AdvancedActivity.this,"setting", "TMP_INFO_HEIGHT", ConfigHelper.DATA_STRING);
                    double tmp2 = Float.valueOf(sweight);
                    tmp2 = tmp2*0.4535924;
                    sweight = String.format(Locale.US, "%.2f",tmp2);
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "is_cent_kilometers_key", true);
                }
                else if(preUnit.equals("0")&&(heightUnit==1) )//由公制转化为英制
                {
                    sheight =(String)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "TMP_INFO_HEIGHT", ConfigHelper.DATA_STRING);
                    double tmp2 = Float.valueOf(sweight);
                    tmp2 = tmp2*2.2046226;
                    sweight = String.format(Locale.US, "%.2f",tmp2);
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "is_cent_kilometers_key", false);
                }
                // In pounds mode any weight below 70 becomes "70.0", for example 65.5. This runs
                // after the conversion, so 30 kg turned into 66.14 lb is raised as well.
                if((weightUnit==1)&&(Float.valueOf(sweight)<70))
                {
                    sweight = "70.0";
                }
                Logger.i(TAG,"修改后身高,h:"+sheight+"修改后体重,w:"+sweight);
                Logger.i(TAG,"unit : "+ preUnit+ "  heightUnit : "+heightUnit);
                // The converted values are written back before the request, so local preferences
                // hold them even when the upload fails.
                ConfigHelper.setHeightPref(AdvancedActivity.this, sheight, String.valueOf(heightUnit));
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "info_weight", sweight);

                boolean isMale = (Boolean) ConfigHelper.getSharePref(
                        AdvancedActivity.this, "setting", "SEX_ITEM",
                        ConfigHelper.DATA_BOOLEAN);
                String regImgUrl = (String) ConfigHelper.getSharePref(
                        AdvancedActivity.this, "setting", "img_face_key",
                        ConfigHelper.DATA_STRING);

                // A single form field, userInfo, whose value is a JSON object built by
                // concatenation, with every value in quotes. gender is "0" for male and "1"
                // otherwise, and the last four contact fields are always sent empty.
                params = "userInfo={\"userId\":\"" + userId + "\"" + ",\"userName\":\""
                        + current_name + "\"" + ",\"gender\":\""
                        + (isMale ? "0" : "1") + "\"" + ",\"countryCode\":\""
                        + countryCode + "\"" + ",\"imgUrl\":\"" + regImgUrl
                        + "\"" + ",\"email\":\"" + mail + "\"" + ",\"height\":\""
                        + sheight + "\"" + ",\"heightUnit\":\"" + heightUnit + "\""
                        + ",\"weight\":\"" + sweight + "\"" + ",\"weightUnit\":\""
                        + weightUnit + "\"" + ",\"birthDay\":\"" + year
                        + monthandday + "\"" + ",\"nickName\":\"" + current_name
                        + "\""
                        + ",\"telephone\":\"\",\"city\":\"\",\"QQ\":\"\",\"weibo\":\"\"}";

                Logger.d(TAG, "update params: " + params);
                HttpUtil httpUtil = new HttpUtil(AdvancedActivity.this);
                // httpReq blocks this worker thread until the server answers. The status and
                // httpResponseResult then go to commonParse with "3", and only a result of 0
                // produces any feedback.
                int s = httpUtil.httpReq(method, url, params);
                String body = httpUtil.httpResponseResult;
                HttpResDataService httpResDataService = new HttpResDataService(
                        getApplicationContext());
                int i = httpResDataService.commonParse(s, body, "3");
                Logger.i(TAG, "------------->>>:" + i);
                switch (i) {
                case 0:
                    Logger.d(TAG, "operation success!");
                    // A Toast must be created on the UI thread, so it is posted with
                    // runOnUiThread; any other commonParse result is only logged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AdvancedActivity.this,getString(R.string.success), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                    break;
                }

            }
            }
        };
    private boolean mIsBind = false;
    private  Random rand=null;

    private boolean isVertical;
    private boolean isNeedGetVersion = false;
    private int 	ringValue = 0;
    private int 	ringMode = 0;
    /**
     * Acts only while Needresponse is true and SynBlueToothDataService is not in auto sync mode.
     * It tracks connection state, sends the pending order once services are discovered, and passes
     * every data packet to parseBytesArray.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(Needresponse&&(!SynBlueToothDataService.isInAutoSynMode))
            {
                final String action = intent.getAction();
                Logger.i(TAG, "BroadcastReceiver.action="+action);
                if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                    Logger.d(TAG,"Connected......................");
                    mConnected = true;
                } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                    Logger.d(TAG, "DisConnected......................");
                    mConnected = false;
                } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    Logger.d(TAG, "DISCOVERD......................");
                    Logger.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                    // Once a sync start sets isNeedConnect, nothing in this class clears it. Every
                    // later service discovery while this activity lives therefore sends orderType
                    // again.
                    if (isNeedConnect) {
                        // Resetting retValue makes the next code-14 reply count as the first of
                        // this connection, which then sends orderType.
                        retValue = 0;
                        Logger.d(TAG,"<<<==orderType:"+orderType);
                        // For time format the phone clock goes first as order 1. Its code-14 reply
                        // makes parseBytesArray send order 2, so the format is sent only after the
                        // clock is set. Every other orderType is sent directly.
                        if(orderType==2){
                            sendOrderToDevice(1);
                        }else{
                            sendOrderToDevice(orderType);
                        }
                    }
                } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {// 返回数据

                    // Raw reply frame from the service. parseBytesArray tells replies apart by
                    // length and by the bytes at index 0, 2 and 3; a missing extra gives null and
                    // throws there on bytes.length.
                    byte[] bytes = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                    Logger.e(TAG,"获取到的数据2："+NumberUtils.bytes2HexString(bytes));
                    PrintfUtils.printfRevMsg(TAG, bytes);
                    parseBytesArray(bytes);
                }
            }
            else {
                Logger.d(TAG,"--Not Need Response");
            }
        }
    };
    /**
     * mBluetoothLeService is set here, some time after bindService returns. Until then
     * sendOrderToDevice does nothing and the sync starts skip their connect, though they still
     * post a timeout.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService="+ String.valueOf(mBluetoothLeService));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Logger.i(TAG, "DISCONNECT...");
        }
    };
    /**
     * Signed values from the version reply, set by parseBytesArray and also stored as
     * CURRENT_VER_MAJOR_ITEM and CURRENT_VER_MINOR_ITEM.
     */
    private int firmWareSubVersion=0; //固件版本
    private int firmWareMainVersion=0;
    private boolean needSynUnit = false;

    /**
     * Posts the inactivity reminder to the server once the device has accepted it (reply code 34),
     * on its own thread. The commonParse result becomes SynInactivityOK for 0 and
     * SynInactivityERROR for anything else.
     */
    Runnable SetInactivityTimeRunnable = new Runnable() {
        @Override
        public void run() {

            Logger.d(TAG,"--SetSleepTimeRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(AdvancedActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();
            // The endpoint comes from the server.set_stay_remind property, with the second
            // argument used when that key is absent.
            final String  url = props.getProperty("server.set_stay_remind","http://api.pedometer.example/service/api/sport-info/target/set");
            String method = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
                    "setting",
                    "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

            String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);
            Logger.d(TAG,"请求地址："+url);
            String  params = "";
            String status = "";
            // status mirrors the checkbox at the moment of upload: "1" when checked, "0" when not.
            if(cbx_inactivitysw.isChecked())
            {
                status = "1";
            }
            else {
                status = "0";
            }
            // start and end are stored as minutes of the day
            params="userId="+uid+"&watchId="+watchId+
                    "&startTime="+String.format("%02d",(inactivity_start/60))+":"+String.format("%02d",(inactivity_start%60))
                    +"&endTime="+String.format("%02d",(inactivity_end/60))+":"+String.format("%02d",(inactivity_end%60))
                    +"&interval="+inactivity_interval+"&repeat="+inactivity_weeks+"&status="+status;
            // For example, start 570, end 1200, interval 60 and Monday only give startTime=09:30,
            // endTime=20:00, interval=60 and repeat=1000000.
            Logger.d(TAG,"请求Params："+params);
            // mHttpUtil is created in onCreate; the call blocks this worker thread until the
            // server answers or fails.
            int s = mHttpUtil.httpReq(method, url, params);
            String body = mHttpUtil.httpResponseResult;
            HttpResDataService httpResDataService=new HttpResDataService(getApplicationContext());
            int i = httpResDataService.commonParse(s, body, "200");

            Logger.i(TAG,"------------->>>:"+i);
            switch(i)
            {
                case 0:
                {
                    // Results return to the UI thread through mHandler, where SynInactivityOK
                    // stores the five preferences and locks the page.
                    mHandler.obtainMessage(SynInactivityOK, "BingOK!").sendToTarget();
                }
                break;
                default:
                {
                    mHandler.obtainMessage(SynInactivityERROR, "BingNO!").sendToTarget();
                }
                break;
            }
        }
    };

    //sleep setting
    /**
     * Uploads bed and wake times plus the auto-sleep switch, then reports the outcome to mHandler.
     */
    Runnable SetSleepTimeRunnable = new Runnable() {
        @Override
        public void run() {

            Logger.d(TAG,"--SetSleepTimeRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(AdvancedActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();
            // The endpoint comes from the server.set_sleeptime property, with the second argument
            // used when that key is absent.
            final String  url = props.getProperty("server.set_sleeptime","http://api.pedometer.example/service/api/sport-info/target/set");
            String method = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
                    "setting",
                    "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

            String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);
            Logger.d(TAG,"请求地址："+url);
            String  params = "";
            String status = "";
            // AUTOSLEEP_KEY was written by the save button before the device sync, so status
            // reflects the switch being saved. A missing preference makes the Boolean unboxing
            // throw.
            if((Boolean)(ConfigHelper.getSharePref(AdvancedActivity.this,"setting","AUTOSLEEP_KEY",ConfigHelper.DATA_BOOLEAN)))
            {
                status = "1";
            }
            else {
                status = "0";
            }
            // Times are zero-padded to two digits, so bed 23:05 and wake 07:00 give
            // startTime=23:05 and endTime=07:00.
            params="userId="+uid+"&watchId="+watchId+"&startTime="
                    +String.format("%02d",sleep_bedTimeH)+":"+String.format("%02d",sleep_bedTimeM)+"&endTime="
                    +String.format("%02d",sleep_awakeTimeH)+":"+String.format("%02d",sleep_awakeTimeM)+
                    "&status="+status;
            Logger.d(TAG,"请求Params："+params);
            // mHttpUtil and mHandler must be set before this runnable runs.
            int s = mHttpUtil.httpReq(method, url, params);
            String body = mHttpUtil.httpResponseResult;
            HttpResDataService httpResDataService=new HttpResDataService(getApplicationContext());
            int i = httpResDataService.commonParse(s, body, "200");

            Logger.i(TAG,"------------->>>:"+i);
            switch(i)
            {
                case 0:
                {
                    mHandler.obtainMessage(SYNSleepTime_SUCCESS, "BingOK!").sendToTarget();
                }
                break;
                default:
                {
                    mHandler.obtainMessage(SynAutoSleepFAIL, "BingNO!").sendToTarget();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advanced_view);

        // A unit left unset makes the unit save methods and several device checks throw, since
        // they compare these strings with equals.
        deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        unit = (String) ConfigHelper.getSharePref(this, "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);

        mHttpUtil = new HttpUtil(this);

        findView();

        init();

        setupType = 0;

        // Fixed seed 25, so the sequence of Randomcode values is the same each time the activity
        // is created.
        rand = new Random(25L);
        Logger.d("AdvancedActivity", "-------->Resume");
        bindLeService();
        is_callpush = (Boolean) ConfigHelper.getSharePref(this, "setting", "is_call_push", ConfigHelper.DATA_BOOLEAN);
        is_smspush = (Boolean) ConfigHelper.getSharePref(this, "setting", "is_sms_push", ConfigHelper.DATA_BOOLEAN);
        Logger.d("AdvancedActivity", "<<<==is_push:" + is_callpush);
        tog_callpush.setChecked(is_callpush);
        tog_smspush.setChecked(is_smspush);

        // No progress dialog exists yet, so closeProgressDiag does nothing. isAlreadyReturn true
        // means that no timeout counts as pending.
        closeProgressDiag();
        isAlreadyReturn = true;
        IsSyning = false;
        // Handles the results of the settings sync with the device
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Results are dropped while unbound. mIsBind is true from bindLeService in
                // onCreate until onDestroy.
                if (mIsBind) {
                    Logger.d("AdvancedActivity", "msg.what:" + msg.what);
                    switch (msg.what) {
                        // Message 666 only disconnects the service, leaving the sync flags and any
                        // open dialog as they are.
                        case 666:
                            mBluetoothLeService.disconnect();
                            break;

                        // time format
                        case SynTimeTypeOK:
                            // The confirmed flags become the time_format_key string that
                            // initTimeFormat and SetDisPlayUnit read back. Vertical gives 24_v_d,
                            // 12_v_d, 24_v or 12_v. Horizontal with battery gives 24_d_b or
                            // 12_d_b. Otherwise it is 24_d, 24, 12_d or 12, so 12-hour without
                            // date or battery stores "12".
                            Logger.i("AdvancedActivity", "-----------syntime...........OK");
                            isSynPushData = false;
                            if (isVertical) {
                                if (isShowDate) {
                                    if (is24H)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "24_v_d");
                                    else
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "12_v_d");
                                } else {
                                    if (is24H)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "24_v");
                                    else
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "12_v");
                                }
                            } else {
                                if (isShowBattery) {
                                    if (is24H)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "24_d_b");
                                    else
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "12_d_b");
                                } else {
                                    if (is24H && isShowDate)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "24_d");
                                    else if (is24H && !isShowDate)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "24");
                                    else if (!is24H && isShowDate)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "12_d");
                                    else if (!is24H && !isShowBattery)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "12");
                                }
                            }

                            // Every result branch calls close() on the service, and each new sync
                            // calls connect() again with the address reread from MAC_KEY.
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            // Marks the request answered so the matching timeout (SynTimeTIMEOUT) no longer
                            // fires a second dialog.
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = true;
                            closeProgressDiag();
                            builder = new AlertDialog.Builder(AdvancedActivity.this);
                            builder.setIcon(getResources().getDrawable(
                                    R.drawable.ic_launcher));
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.success);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                            break;

                        // Also reached for refused brightness (51), clock (53), display (26) and
                        // format (57) replies, and for a refused sleep order while
                        // isSynAutoSleepSW is false. It has no Randomcode check, and it redraws
                        // the time format marks through initTimeFormat. That redraw happens only
                        // while BluetoothLeService.isConnected is false.
                        case SYnTimeTypeError:
                            isSynPushData = false;
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = false;
                            closeProgressDiag();
                            builder = new AlertDialog.Builder(AdvancedActivity.this);
                            builder.setIcon(getResources().getDrawable(
                                    R.drawable.ic_launcher));
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.setting_failed);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                            initTimeFormat();//change UI to original

                            break;

                        case SynTimeTIMEOUT:
                            // The timeout acts only if Randomcode still belongs to its request and
                            // no result arrived; otherwise it is a leftover and ignored.
                            // Brightness and sleep time syncs post this same code, so their
                            // timeouts also redraw the time format marks.
                            if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                                isSynPushData = false;
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                IsSyning = false;
                                isSynTimeFormatSuccess = false;
                                closeProgressDiag();
                                builder = new AlertDialog.Builder(AdvancedActivity.this);
                                builder.setIcon(getResources().getDrawable(
                                        R.drawable.ic_launcher));
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                                initTimeFormat();//change UI to original
                            }
                            break;
                        /***************************** 监听推送结果-start ***********************************/
                        case SynPushTypeOK:
                            // Only here is the toggle state copied into is_callpush or is_smspush
                            // and saved. A failed or timed-out sync therefore leaves the stored
                            // state untouched.
                            isSynPushData = false;
                            //save push data
                            if (gpush_type == 1) {
                                is_callpush = tog_callpush.isChecked();
                                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "is_call_push", is_callpush);
                            } else {
                                is_smspush = tog_smspush.isChecked();
                                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "is_sms_push", is_smspush);
                            }
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;

                            isSynTimeFormatSuccess = true;
                            closeProgressDiag();
                            builder = new AlertDialog.Builder(AdvancedActivity.this);
                            builder.setIcon(getResources().getDrawable(
                                    R.drawable.ic_launcher));
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.success);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                            break;

                        // The click already flipped the toggle, so flipping it again restores the
                        // state before the click. The push preference was never changed.
                        case SynPushTypeERROR:
                            isSynPushData = false;
                            //开关复位
                            if (gpush_type == 1) {
                                tog_callpush.setChecked(!tog_callpush.isChecked());
                            } else {
                                tog_smspush.setChecked(!tog_smspush.isChecked());
                            }
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = false;
                            closeProgressDiag();
                            builder = new AlertDialog.Builder(AdvancedActivity.this);
                            builder.setIcon(getResources().getDrawable(
                                    R.drawable.ic_launcher));
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.setting_failed);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                            break;
                        case SynPushTypeTIMEOUT:
                            // Same rollback as SynPushTypeERROR, but only for the timeout of the current,
                            // still unanswered request.
                            if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                                isSynPushData = false;
                                if (gpush_type == 1) {
                                    tog_callpush
                                            .setChecked(tog_callpush.isChecked() ? false
                                                    : true);
                                } else {
                                    tog_smspush
                                            .setChecked(tog_smspush.isChecked() ? false
                                                    : true);
                                }
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                IsSyning = false;

                                isSynTimeFormatSuccess = false;
                                closeProgressDiag();
                                builder = new AlertDialog.Builder(AdvancedActivity.this);
                                builder.setIcon(getResources().getDrawable(
                                        R.drawable.ic_launcher));
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();

                            }
                            break;
                        /*********************** 监听推送结果-end *****************************************/
                        case SynBrightnessOK:
                            isSynPushData = false;
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = true;

                            // brinessValue holds the level synBrightness sent (1 to 3). The
                            // three-segment bar and BRIGHTNESS_ITEM_KEY change only now, on
                            // confirmation.
                            setBrightnessStaus(brinessValue);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "BRIGHTNESS_ITEM_KEY", brinessValue);

                            closeProgressDiag();
                            builder = new AlertDialog.Builder(AdvancedActivity.this);
                            builder.setIcon(getResources().getDrawable(
                                    R.drawable.ic_launcher));
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.success);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                            break;

                        //sleep time
                        case SYNSleepTime_SUCCESS:
                            isSynPushData = false;
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = true;

                            // Reached after the device accepted order 9 and the server upload
                            // succeeded. Only then are the wheel-picked times and the switch state
                            // written, while AUTOSLEEP_KEY was written earlier by the save button.
                            tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":" + String.format("%02d", sleep_awakeTimeM));
                            tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":" + String.format("%02d", sleep_bedTimeM));
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEH_KEY", sleep_awakeTimeH);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEM_KEY", sleep_awakeTimeM);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEH_KEY", sleep_bedTimeH);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEM_KEY", sleep_bedTimeM);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_SW_ITEM_KEY", cbxSleepSW.isChecked());

                            closeProgressDiag();
                            builder = new AlertDialog.Builder(AdvancedActivity.this);
                            builder.setIcon(getResources().getDrawable(
                                    R.drawable.ic_launcher));
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.success);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                            break;

                        // auto sleep failed: revert the switch
                        case SynAutoSleepTIMEOUT:
                        case SynAutoSleepFAIL:
                            // Rollback. AUTOSLEEP_SW_ITEM_KEY gets the inverse of the checkbox,
                            // and AUTOSLEEP_KEY goes back to savedAutoSleep from when the page
                            // opened. For example, switching on and failing restores false and
                            // unchecks the box. setAutoSleepSw raises skipSleepSw, so no confirm
                            // dialog appears.
                            if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                IsSyning = false;
                                isAlreadyReturn = true;
                                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_SW_ITEM_KEY", cbxSleepSW.isChecked() ? false : true);

                                boolean isAutoSleep = savedAutoSleep;
                                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", savedAutoSleep);
                                setAutoSleepSw(isAutoSleep);

                                closeProgressDiag();
                                builder = new AlertDialog.Builder(AdvancedActivity.this);
                                builder.setIcon(getResources().getDrawable(
                                        R.drawable.ic_launcher));
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                            }
                            break;

                        // The device accepted the sleep order, and the server upload follows on
                        // its own thread. isAlreadyReturn stays false here, so the
                        // SynAutoSleepTIMEOUT posted at the start still counts if the upload is
                        // slower.
                        case SynAutoSleepToDevOK:
                            new Thread(SetSleepTimeRunnable).start();
                            break;

                        case SynInactivityTIMEOUT:
                        case SynInactivityERROR:
                            // On failure nothing is stored. The edited values stay on screen
                            // unsaved, and the page stays in save mode, so the user can press save
                            // again.
                            if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                IsSyning = false;
                                isAlreadyReturn = true;

                                closeProgressDiag();

                                builder = new AlertDialog.Builder(AdvancedActivity.this);
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                            }
                            break;

                        //inactivity
                        case SynInactivityOK:
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;

                            // Saved only after both the device (reply 34) and the server accepted.
                            // The page then drops back to read-only with the edit label.
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "INACTIVITY_SW_KEY", cbx_inactivitysw.isChecked());
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "INACTIVITY_INTERVAL_KEY", inactivity_interval);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "INACTIVITY_START_KEY", inactivity_start);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "INACTIVITY_END_KEY", inactivity_end);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "INACTIVITY_WEEKS_KEY", inactivity_weeks);

                            closeProgressDiag();
                            builder = new AlertDialog.Builder(AdvancedActivity.this);
                            builder.setTitle(R.string.tips);
                            builder.setMessage(R.string.success);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();

                            tv_save.setText(getResources().getString(R.string.edit));
                            setClickAble(false);
                            break;
                        default:
                            break;
                    }
                }
            }

        };
        // Each sync start rereads MAC_KEY right before connecting, so this value is what a direct
        // order sees before any sync.
        mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);

        setListeners();
    }

    /**
     * Prepares the date order view: setupType 1 makes the next back press reopen the time format
     * panel. It also sets the title, hides the listed panels and marks the stored date order.
     */
    private void initDateTypes() {
        setupType = 1;
        // This shows the second back button and removes the first from layout.
        btn_left2.setVisibility(View.VISIBLE);
        btn_left1.setVisibility(View.GONE);
        setTitleName(getString(R.string.timeformat));
        sv_advanced.setVisibility(View.GONE);
        sv_time_format.setVisibility(View.GONE);
        sv_date_format.setVisibility(View.GONE);
        sv_display_format.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_scrollpushView.setVisibility(View.GONE);
        // The result is cast to Integer and unboxed into an int. A missing (null) value throws
        // NullPointerException here, and a value of another type under "DATE_TYPE_ITEM_KEY" throws
        // ClassCastException. This reads the same "setting" store as findView, but through
        // PublicData.appContext instead of this activity.
        int showDateType = (Integer) ConfigHelper.getSharePref(
                PublicData.appContext, "setting",
                "DATE_TYPE_ITEM_KEY",
                ConfigHelper.DATA_INT);
        // Exactly one mark is shown (VISIBLE) for the stored date order: 0 dd.mm.yy, 1
        // mm.dd.yy, 2 yy.mm.dd. The others use INVISIBLE, which keeps their space so the rows
        // do not shift. Any other stored value leaves all three marks as they were.
        switch (showDateType) {
        case 0:// dd.mm.yy
            iv_datetype_dd.setVisibility(View.VISIBLE);
            iv_datetype_mm.setVisibility(View.INVISIBLE);
            iv_datetype_yy.setVisibility(View.INVISIBLE);
            break;

        case 1:// mm.dd.yy
            iv_datetype_dd.setVisibility(View.INVISIBLE);
            iv_datetype_mm.setVisibility(View.VISIBLE);
            iv_datetype_yy.setVisibility(View.INVISIBLE);
            break;
        case 2:// yy.mm.dd
            iv_datetype_dd.setVisibility(View.INVISIBLE);
            iv_datetype_mm.setVisibility(View.INVISIBLE);
            iv_datetype_yy.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }
    }

    /**
     * Looks up every view once and applies model-specific row visibility. It must run after
     * setContentView and before init and setListeners, which use these fields. The local
     * deviceType read here throws NullPointerException when CURRENT_BIND_DEVICE_ITEM is missing.
     */
    private void findView() {
        tv_title = (TextView) findViewById(R.id.title);
        tv_sleepsw =(TextView) findViewById(R.id.tv_sleepsw);
        cbxSleepSW =(CheckBox) findViewById(R.id.btn_sleepsw);
        // Restored before any listener exists, so this setChecked opens no sync dialog.
        boolean isAutoSleep = (Boolean)ConfigHelper.getSharePref(AdvancedActivity.this, "setting",
                "AUTOSLEEP_KEY", ConfigHelper.DATA_BOOLEAN);
        cbxSleepSW.setChecked(isAutoSleep);
        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);
        img_bri01 = (ImageView) findViewById(R.id.img_bri01);
        img_bri02 = (ImageView) findViewById(R.id.img_bri02);
        img_bri03 = (ImageView) findViewById(R.id.img_bri03);
        tv_awakeTime = (TextView) findViewById(R.id.tv_awakeTime);
        tv_bedTime = (TextView) findViewById(R.id.tv_bedtime);
        tvUnit=(TextView) findViewById(R.id.tv_unit);
        layout_sleep_bedtime = (RelativeLayout)findViewById(R.id.layout_sleep_bedtime);
        layout_sleep_awakeTime = (RelativeLayout)findViewById(R.id.layout_sleep_wakeuptime);

        sv_sleepSet = (ScrollView) findViewById(R.id.sv_sleepSet);
        btn_left1 = (ImageButton) findViewById(R.id.btn_left1);
        btn_left2 = (ImageButton) findViewById(R.id.btn_left2);
        sv_advanced = (ScrollView) findViewById(R.id.sv_advanced);
        sv_lengthunits = (ScrollView) findViewById(R.id.sv_lengthunits);
        sv_weightunits = (ScrollView) findViewById(R.id.sv_weightunits);
        sv_scrollpushView = (ScrollView) findViewById(R.id.scroll_pushView);
        layout_pushset = (RelativeLayout) findViewById(R.id.layout_pushset);
        layout_country = (RelativeLayout) findViewById(R.id.layout_country);
        sv_timeformat = (ScrollView) findViewById(R.id.sv_timeformat);
        sv_dateformat = (ScrollView) findViewById(R.id.sv_DateForm);
        layout_timeformat = (RelativeLayout) findViewById(R.id.layout_timeformat);
        layout_dateform = (RelativeLayout) findViewById(R.id.layout_dateform);
        layout_timeformat_12 = (RelativeLayout) findViewById(R.id.layout_timeformat_12);
        layout_timeformat_24 = (RelativeLayout) findViewById(R.id.layout_timeformat_24);
        layout_timeformat_24_date = (RelativeLayout) findViewById(R.id.layout_timeformat_24_date);
        layout_timeformat_24_date_battery = (RelativeLayout) findViewById(R.id.layout_timeformat_24_date_battery);
        layout_timeformat_24_vertical = (RelativeLayout) findViewById(R.id.layout_timeformat_24_vertical);
        layout_timeformat_12_vertical = (RelativeLayout) findViewById(R.id.layout_timeformat_12_vertical);
        layout_timeformat_24_vertical_date = (RelativeLayout) findViewById(R.id.layout_timeformat_24_vertical_date);
        layout_timeformat_12_vertical_date = (RelativeLayout) findViewById(R.id.layout_timeformat_12_vertical_date);
        layout_notification = (RelativeLayout) findViewById(R.id.layout_notification);
        layout_unitset = (RelativeLayout) findViewById(R.id.layout_lengthunits);
        layout_aboutus = (RelativeLayout) findViewById(R.id.layout_about_app);
        layout_advanced_setting = (RelativeLayout) findViewById(R.id.layout_advanced_setting);
        layout_timeformat = (RelativeLayout) findViewById(R.id.layout_timeformat);
        String deviceType = (String) ConfigHelper.getSharePref(
                AdvancedActivity.this, "setting",
                "CURRENT_BIND_DEVICE_ITEM",
                ConfigHelper.DATA_STRING);
        // Only TOUCH shows the advanced row and its separator; every other model hides both.
        if (deviceType.equals("TOUCH")) {
            layout_advanced_setting.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.line_adv)).setVisibility(View.VISIBLE);
            Logger.e("AdvancedActivity",
                    "==>>line_adv isVisible1: "+((TextView)findViewById(R.id.line_adv)).isShown());
        } else {
            layout_advanced_setting.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.line_adv)).setVisibility(View.GONE);
            Logger.e("AdvancedActivity",
                    "==>>line_adv isVisible2: "+((TextView)findViewById(R.id.line_adv)).isShown());
        }
        // L28H hides the time format row and its separator; every other model shows them.
        if (deviceType.equals("L28H")) {
            layout_timeformat.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.line_time)).setVisibility(View.GONE);
            Logger.e("AdvancedActivity",
                    "==>>line_time isVisible1: "+((TextView)findViewById(R.id.line_time)).isShown());
        } else {
            layout_timeformat.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.line_time)).setVisibility(View.VISIBLE);
            Logger.e("AdvancedActivity",
                    "==>>line_time isVisible2: "+((TextView)findViewById(R.id.line_time)).isShown());
        }
        layout_timeformat_12_date = (RelativeLayout) findViewById(R.id.layout_timeformat_12_date);
        layout_timeformat_12_date_battery = (RelativeLayout) findViewById(R.id.layout_timeformat_12_date_battery);
        tog_callpush = (ToggleButton) findViewById(R.id.togCall);
        tog_smspush = (ToggleButton) findViewById(R.id.togSMS);
        iv_timeformat_12 = (ImageView) findViewById(R.id.iv_timeformat_12);
        iv_timeformat_24 = (ImageView) findViewById(R.id.iv_timeformat_24);
        iv_timeformat_24_date = (ImageView) findViewById(R.id.iv_timeformat_24_date);
        iv_timeformat_24_date_battery = (ImageView) findViewById(R.id.iv_timeformat_24_date_battery);
        iv_timeformat_24_vertical = (ImageView) findViewById(R.id.iv_timeformat_24_vertical);
        iv_timeformat_12_vertical= (ImageView) findViewById(R.id.iv_timeformat_12_vertical);
        iv_timeformat_24_vertical_date= (ImageView) findViewById(R.id.iv_timeformat_24_vertical_date);
        iv_timeformat_12_vertical_date= (ImageView) findViewById(R.id.iv_timeformat_12_vertical_date);
        iv_timeformat_12_date= (ImageView) findViewById(R.id.iv_timeformat_12_date);
        iv_timeformat_12_date_battery= (ImageView) findViewById(R.id.iv_timeformat_12_date_battery);
        iv_lengthunits1 = (ImageView) findViewById(R.id.iv_lengthunits1);
        iv_lengthunits2 = (ImageView) findViewById(R.id.iv_lengthunits2);
        iv_weightunits1 = (ImageView) findViewById(R.id.iv_weightunits1);
        iv_weightunits2 = (ImageView) findViewById(R.id.iv_weightunits2);

        iv_datetype_dd = (ImageView) findViewById(R.id.imgdd);
        iv_datetype_mm = (ImageView) findViewById(R.id.imgmm);
        iv_datetype_yy = (ImageView) findViewById(R.id.imgyy);
        layout_date_dd = (RelativeLayout) findViewById(R.id.layout_date_dd);
        layout_date_mm = (RelativeLayout) findViewById(R.id.layout_date_mm);
        layout_date_yy = (RelativeLayout) findViewById(R.id.layout_date_yy);

        layout_sleepsetup = (RelativeLayout) findViewById(R.id.layout_presetsleep);
        layout_inactivity = (RelativeLayout) findViewById(R.id.layout_inactivity);
        sv_inactivity = (ScrollView) findViewById(R.id.sv_inactivity);
        cbx_inactivitysw = (CheckBox) findViewById(R.id.cbx_inactivitysw);
        layout_inactivity_interval = (RelativeLayout) findViewById(R.id.layout_inactivity_interval);
        layout_inactivity_start = (RelativeLayout) findViewById(R.id.layout_inactivity_start);
        layout_inactivity_end = (RelativeLayout) findViewById(R.id.layout_inactivity_end);
        tv_interval = (TextView) findViewById(R.id.tv_interval);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
        togglebutton_time1 = (ToggleButton) findViewById(R.id.togglebutton_time1);
        togglebutton_time2 = (ToggleButton) findViewById(R.id.togglebutton_time2);
        togglebutton_time3 = (ToggleButton) findViewById(R.id.togglebutton_time3);
        togglebutton_time4 = (ToggleButton) findViewById(R.id.togglebutton_time4);
        togglebutton_time5 = (ToggleButton) findViewById(R.id.togglebutton_time5);
        togglebutton_time6 = (ToggleButton) findViewById(R.id.togglebutton_time6);
        togglebutton_time7 = (ToggleButton) findViewById(R.id.togglebutton_time7);
        inActInterSpn = (Spinner) findViewById(R.id.intervalSpn);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tvVersion = (TextView) findViewById(R.id.tv_version);

        sv_time_format = (ScrollView) findViewById(R.id.sv_time_format);
        sv_date_format = (ScrollView) findViewById(R.id.sv_date_format);
        sv_display_format = (ScrollView) findViewById(R.id.sv_display_format);
        sv_advanced_setting = (ScrollView) findViewById(R.id.sv_advanced_setting);
        iv_time_format_12 = (ImageView) findViewById(R.id.iv_time_format_12);
        iv_time_format_24 = (ImageView) findViewById(R.id.iv_time_format_24);

        iv_date_format_date = (ImageView) findViewById(R.id.iv_date_format_date);
        iv_date_format_dateBat = (ImageView) findViewById(R.id.iv_date_format_dateBat);
        iv_date_format_dateWeek = (ImageView) findViewById(R.id.iv_date_format_dateWeek);
        iv_date_format_dateWeekBat = (ImageView) findViewById(R.id.iv_date_format_dateWeekBat);
        iv_display_format_timeWeek = (ImageView) findViewById(R.id.iv_display_format_timeWeek);
        iv_display_format_clock = (ImageView) findViewById(R.id.iv_display_format_clock);
        iv_display_format_num = (ImageView) findViewById(R.id.iv_display_format_num);
        iv_display_format_timeDateWeek= (ImageView) findViewById(R.id.iv_display_format_timeDateWeek);

        layout_time_format_12 = (RelativeLayout) findViewById(R.id.layout_time_format_12);
        layout_time_format_24 = (RelativeLayout) findViewById(R.id.layout_time_format_24);
        layout_date_format_date = (RelativeLayout) findViewById(R.id.layout_date_format_date);
        layout_date_format_dateBat = (RelativeLayout) findViewById(R.id.layout_date_format_dateBat);
        layout_date_format_dateWeek = (RelativeLayout) findViewById(R.id.layout_date_format_dateWeek);
        layout_date_format_dateWeekBat = (RelativeLayout) findViewById(R.id.layout_date_format_dateWeekBat);
        layout_display_format_timeWeek = (RelativeLayout) findViewById(R.id.layout_display_format_timeWeek);
        layout_display_format_clock = (RelativeLayout) findViewById(R.id.layout_display_format_clock);
        layout_display_format_num = (RelativeLayout) findViewById(R.id.layout_display_format_num);
        layout_display_format_timeDateWeek = (RelativeLayout) findViewById(R.id.layout_display_format_timeDateWeek);

        iv_plan_img = (ImageView) findViewById(R.id.iv_plan_img);
        iv_plan1_img = (ImageView) findViewById(R.id.iv_plan1_img);
        iv_plan2_img = (ImageView) findViewById(R.id.iv_plan2_img);
        iv_plan3_img = (ImageView) findViewById(R.id.iv_plan3_img);
        iv_plan4_img = (ImageView) findViewById(R.id.iv_plan4_img);
        // Index 0 is the left end and 4 the right end; changeBrightImg picks end or middle images
        // by these indices, so the order must match brights.
        brightImgs[0] = iv_plan_img;
        brightImgs[1] = iv_plan1_img;
        brightImgs[2] = iv_plan2_img;
        brightImgs[3] = iv_plan3_img;
        brightImgs[4] = iv_plan4_img;
        ring_btn = (ToggleButton) findViewById(R.id.ring_btn);
        sb_sound_unenable = (SeekBar) findViewById(R.id.sb_sound_unenable);
    }

    /**
     * Fills the three brightness segments up to the given level (1 to 3).
     */
    private void setBrightnessStaus(int i) {
        // Values other than 1, 2 or 3 leave the three images as they are; init calls this only
        // when the stored level is above 0.
        switch (i) {
        case 1:
            img_bri01.setImageResource(R.drawable.briness_lf);
            img_bri02.setImageResource(R.drawable.briness_me);
            img_bri03.setImageResource(R.drawable.briness_re);
            break;
        case 2:
            img_bri01.setImageResource(R.drawable.briness_lf);
            img_bri02.setImageResource(R.drawable.briness_mf);
            img_bri03.setImageResource(R.drawable.briness_re);
            break;
        case 3:
            img_bri01.setImageResource(R.drawable.briness_lf);
            img_bri02.setImageResource(R.drawable.briness_mf);
            img_bri03.setImageResource(R.drawable.briness_rf);
            break;
        }
    }

    /**
     * Restores the saved values into the views and static fields, and builds the version label. It
     * runs from onCreate before listeners are attached. Only the sleep time reads are wrapped in a
     * fallback; the other preference casts throw if a key is missing.
     */
    private void init() {
        setTitleName(getString(R.string.advanced_setting1));
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.VISIBLE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_dateformat.setVisibility(View.GONE);
        sv_sleepSet.setVisibility(View.GONE);

        /**
         * sleep bed time
         */
        try
        {
            // Any failed read, such as a null cast to Integer and unboxed, falls into the catch,
            // which loads 23:00 for bed and 07:00 for wake.
            sleep_bedTimeH = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_bedTimeM = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
            sleep_awakeTimeH = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
            sleep_awakeTimeM = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);
        }
        catch (Exception e)
        {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 00;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 00;
        }
        // A negative value in any of the four resets all four to the same defaults, not only the
        // bad one.
        if(sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0)
        {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 00;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 00;
        }
        tv_awakeTime.setText(String.format ("%02d", sleep_awakeTimeH)
                + ":" + String.format ("%02d", sleep_awakeTimeM));
        tv_bedTime.setText(String.format ("%02d", sleep_bedTimeH)
                + ":" + String.format ("%02d", sleep_bedTimeM));

        /**
         * briness
         */
        brinessValue = (Integer)ConfigHelper.getSharePref(this, "setting", "BRIGHTNESS_ITEM_KEY", ConfigHelper.DATA_INT);
        // 0 or below leaves the three-segment bar at its layout images.
        if (brinessValue > 0)
        {
            setBrightnessStaus(brinessValue);
        }

        initTimeFormat();

        ((Boolean)ConfigHelper.getSharePref(this, "setting", "is_cent_kilometers_key", ConfigHelper.DATA_BOOLEAN)).booleanValue();

        /**
         * length units
         */
        String unit = (String)ConfigHelper.getSharePref(this, "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);
        Logger.i("AdvancedActivity", "unit : " + unit);

        // Only "1" selects miles; any other value, including "0", selects km. A null UNIT_KEY
        // throws here.
        if(unit.equals("1")) {// pound
            iv_lengthunits1.setVisibility(View.GONE);
            iv_lengthunits2.setVisibility(View.VISIBLE);
            tvUnit.setText(getString(R.string.pound_miles));
        } else {// cent_kilometers
            iv_lengthunits1.setVisibility(View.VISIBLE);
            iv_lengthunits2.setVisibility(View.GONE);
            tvUnit.setText(getString(R.string.cent_kilometers1));
        }

        boolean is_kg = (Boolean)ConfigHelper.getSharePref(this, "setting", "is_kilograms_key", ConfigHelper.DATA_BOOLEAN);

        if(is_kg) {
            iv_weightunits1.setVisibility(View.VISIBLE);
            iv_weightunits2.setVisibility(View.GONE);
        } else {
            iv_weightunits1.setVisibility(View.GONE);
            iv_weightunits2.setVisibility(View.VISIBLE);
        }

        try {
            // The label is KT when server.version is absent or "test", otherwise KS. It is
            // followed by versionName, a dot and the buildCode meta-data, which is 0 when absent.
            // Only NameNotFoundException is caught.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            int buildCode = appInfo.metaData.getInt("buildCode", 0);

            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(this, R.raw.server);
            Properties props = pu.getPropsObj();
            String verTest = props.getProperty("server.version", "test");

            if (verTest.equals("test")) {
                verTest = "KT";
            }
            else {
                verTest = "KS";
            }

            String version = verTest + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "." + buildCode;
            tvVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e);
        }

        int bright = (Integer)ConfigHelper.getSharePref(this, "setting", "BRIGHTNESS_KEY", ConfigHelper.DATA_INT);
        int ringMode = (Integer)ConfigHelper.getSharePref(this, "setting", "RINGMODE_KEY", ConfigHelper.DATA_INT);
        int volue = (Integer)ConfigHelper.getSharePref(this, "setting", "VOLUE_KEY", ConfigHelper.DATA_INT);

        // The stored level lights that many segments from the left: 3 sets brights[0] to
        // brights[2]. The array has five slots, so only levels 0 to 5 fit.
        for(int i=0; i<bright; i++) {
            brights[i] = 1;
        }

        changeBrightImg();

        // Only 1 checks the toggle; the ring listener is not attached yet, so nothing is sent.
        if(ringMode == 1) {
            ring_btn.setChecked(true);
        }

        // Set before the seek bar listener exists, so restoring the volume sends no order 15.
        sb_sound_unenable.setProgress(volue);
    }

    /**
     * Shows exactly one of ten time format marks and sets the four layout flags to match. A branch
     * matches by time_format string or by type 1 to 10, the same numbers getTimeorderBytes sends.
     * Type 0 means only the string counts, and an empty string means only the type counts. A
     * non-matching pair changes nothing. showdateType is reloaded from DATE_TYPE_ITEM_KEY,
     * dropping an unsynced date order.
     */
    private void setTimeformVisable(int type, String time_format) {
        //1 12h
        //2 24h
        //3 12h/b
        //4 24h/b
        //5 12h/d
        //6 24h/d
        //7 v/24h
        //8 v/12h
        //9 v/24h/d
        //10 v/12h/d
        showdateType = (Integer) ConfigHelper.getSharePref(this, "setting",
                "DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT);
        Logger.d("AdvancedActivity", "timeformat read :" +time_format + " showdateType : " + showdateType);
        if ("12".equals(time_format) || type == 1) {
            iv_timeformat_12.setVisibility(View.VISIBLE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = false;
            isShowDate = false;
            isShowBattery = false;
            isVertical = false;
        } else if ("24".equals(time_format) || type == 2) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.VISIBLE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = true;
            isShowDate = false;
            isShowBattery = false;
            isVertical = false;
        } else if ("12_d_b".equals(time_format) || type == 3) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.VISIBLE);

            is24H = false;
            isShowDate = true;
            isShowBattery = true;
            isVertical = false;
        } else if ("24_d_b".equals(time_format) || type == 4) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.VISIBLE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = true;
            isShowDate = true;
            isShowBattery = true;
            isVertical = false;
        } else if ("12_d".equals(time_format) || type == 5) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.VISIBLE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = false;
            isShowDate = true;
            isShowBattery = false;
            isVertical = false;
        } else if ("24_d".equals(time_format) || type == 6) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.VISIBLE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            is24H = true;
            isShowDate = true;
            isShowBattery = false;
            isVertical = false;
        } else if ("24_v".equals(time_format) || type == 7) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.VISIBLE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            is24H = true;
            isShowDate = false;
            isShowBattery = false;
            isVertical = true;
        } else if ("12_v".equals(time_format) || type == 8) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.VISIBLE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            is24H = false;
            isShowDate = false;
            isShowBattery = false;
            isVertical = true;
        } else if ("24_v_d".equals(time_format) || type == 9) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.GONE);
            iv_timeformat_24_vertical_date.setVisibility(View.VISIBLE);

            is24H = true;
            isShowDate = true;
            isShowBattery = false;
            isVertical = true;
        } else if ("12_v_d".equals(time_format) || type == 10) {
            iv_timeformat_12.setVisibility(View.GONE);
            iv_timeformat_24.setVisibility(View.GONE);
            iv_timeformat_12_vertical.setVisibility(View.GONE);
            iv_timeformat_24_vertical.setVisibility(View.GONE);

            iv_timeformat_24_date.setVisibility(View.GONE);
            iv_timeformat_24_date_battery.setVisibility(View.GONE);
            iv_timeformat_12_date.setVisibility(View.GONE);
            iv_timeformat_12_date_battery.setVisibility(View.GONE);

            iv_timeformat_12_vertical_date.setVisibility(View.VISIBLE);
            iv_timeformat_24_vertical_date.setVisibility(View.GONE);

            is24H = false;
            isShowDate = true;
            isShowBattery = false;
            isVertical = true;
        }

    }

    /**
     * Initializes the 12/24 time format view and the interval spinner
     * while no device is connected.
     */
    private void initTimeFormat() {

        // While BluetoothLeService.isConnected is true nothing happens: the marks and the spinner
        // adapter are both left alone. A missing or empty time_format_key is drawn as "24".
        if(!BluetoothLeService.isConnected) {
            String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", ConfigHelper.DATA_STRING);
            if (time_format == null || time_format.equals("")) {
                time_format = "24";
            }

            setTimeformVisable(0, time_format);

            /**
             * initialize interval time spinner
             */
            inActInterList = getIntervalData();
            // A fresh adapter with the sixteen interval labels is set on each call.
            inActInterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inActInterList);
            inActInterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            inActInterSpn.setAdapter(inActInterAdapter);
        }
    }

    /**
     * Sixteen labels in 15-minute steps. Position p stands for (p + 1) * 15 minutes, so position 5
     * is "1h 30 min", or 90. The spinner listener and initInActivityStatus both rely on this
     * order.
     */
    private List<String> getIntervalData() {
        List<String> list = new ArrayList<String>();
        list.add("15 minutes");
        list.add("30 minutes");
        list.add("45 minutes");
        list.add("1 hour");
        list.add("1h 15 min");
        list.add("1h 30 min");
        list.add("1h 45 min");
        list.add("2 hours");
        list.add("2h 15 min");
        list.add("2h 30 min");
        list.add("2h 45 min");
        list.add("3  hours");
        list.add("3h 15 min");
        list.add("3h 30 min");
        list.add("3h 45 min");
        list.add("4  hours");
        return list;
    }

    /**
     * Each clickable row gets its own ClickListener, which switches on the view id. The two
     * checkboxes, the spinner, the ring toggle and the seek bar get dedicated listeners.
     */
    public void setListeners() {
        btn_left2.setOnClickListener(new ClickListener());
        layout_country.setOnClickListener(new ClickListener());
        layout_timeformat.setOnClickListener(new ClickListener());
        layout_dateform.setOnClickListener(new ClickListener());
        layout_pushset.setOnClickListener(new ClickListener());
        tog_callpush.setOnClickListener(new ClickListener());
        tog_smspush.setOnClickListener(new ClickListener());
        layout_timeformat_12.setOnClickListener(new ClickListener());
        layout_timeformat_24.setOnClickListener(new ClickListener());
        layout_timeformat_24_date.setOnClickListener(new ClickListener());
        layout_timeformat_24_date_battery.setOnClickListener(new ClickListener());
        layout_timeformat_24_vertical.setOnClickListener(new ClickListener());
        layout_timeformat_12_vertical.setOnClickListener(new ClickListener());
        layout_timeformat_24_vertical_date.setOnClickListener(new ClickListener());
        layout_timeformat_12_vertical_date.setOnClickListener(new ClickListener());
        layout_timeformat_12_date.setOnClickListener(new ClickListener());
        layout_timeformat_12_date_battery.setOnClickListener(new ClickListener());
        layout_date_dd.setOnClickListener(new ClickListener());
        layout_date_mm.setOnClickListener(new ClickListener());
        layout_date_yy.setOnClickListener(new ClickListener());
        img_bri01.setOnClickListener(new ClickListener());
        img_bri02.setOnClickListener(new ClickListener());
        img_bri03.setOnClickListener(new ClickListener());
        layout_sleep_awakeTime.setOnClickListener(new ClickListener());
        layout_sleep_bedtime.setOnClickListener(new ClickListener());
        layout_sleepsetup.setOnClickListener(new ClickListener());
        layout_inactivity.setOnClickListener(new ClickListener());
        layout_inactivity_end.setOnClickListener(new ClickListener());
        layout_inactivity_interval.setOnClickListener(new ClickListener());
        layout_inactivity_start.setOnClickListener(new ClickListener());
        tv_save.setOnClickListener(new ClickListener());
        layout_aboutus.setOnClickListener(new ClickListener());
        layout_notification.setOnClickListener(new ClickListener());
        layout_unitset.setOnClickListener(new ClickListener());
        layout_advanced_setting.setOnClickListener(new ClickListener());
        // Only unchecking asks to sync; checking counts as a local edit until the save button. Yes
        // syncs at once. No re-checks the box through set_inactivitysw, which raises the skip flag
        // so the dialog does not come back.
        cbx_inactivitysw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // changes made by set_inactivitysw do not ask again
                if (!isSkip_inactivitysw) {
                    if (!isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
                        builder.setPositiveButton(AdvancedActivity.this.getString(android.R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    @SuppressLint("NewApi")
                                    public void onClick(DialogInterface dialog, int id) {
                                        Syn_InactivityToDevice();
                                    }
                                });
                        builder.setNegativeButton(AdvancedActivity.this.getString(android.R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        set_inactivitysw(!cbx_inactivitysw.isChecked());
                                    }
                                });
                        builder.setMessage(AdvancedActivity.this.getString(R.string.synPedometer)).setTitle(
                                AdvancedActivity.this.getString(R.string.tips));
                        builder.create().show();
                    }
                }
            }
        });
        inActInterSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives 15 minutes and position 15 gives 240.
                inactivity_interval = (position + 1) * 15;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Every user change of the switch opens the confirm dialog; the Yes and No actions belong
        // to SleepSaveListener and SleepToggleListener.
        cbxSleepSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // changes made by setAutoSleepSw do not ask again
                if (!skipSleepSw)
                    new AlertDialog.Builder(AdvancedActivity.this).setTitle(R.string.tips).setMessage(R.string.synPedometer)
                            .setPositiveButton(android.R.string.yes, new SleepSaveListener(AdvancedActivity.this))
                            .setNegativeButton(android.R.string.no, new SleepToggleListener(AdvancedActivity.this)).show();
            }
        });

        layout_time_format_12.setOnClickListener(new ClickListener());
        layout_time_format_24.setOnClickListener(new ClickListener());

        layout_date_format_date.setOnClickListener(new ClickListener());
        layout_date_format_dateBat.setOnClickListener(new ClickListener());
        layout_date_format_dateWeek.setOnClickListener(new ClickListener());
        layout_date_format_dateWeekBat.setOnClickListener(new ClickListener());

        layout_display_format_timeWeek.setOnClickListener(new ClickListener());
        layout_display_format_clock.setOnClickListener(new ClickListener());
        layout_display_format_num.setOnClickListener(new ClickListener());
        layout_display_format_timeDateWeek.setOnClickListener(new ClickListener());

        iv_plan_img.setOnClickListener(new ClickListener());
        iv_plan1_img.setOnClickListener(new ClickListener());
        iv_plan2_img.setOnClickListener(new ClickListener());
        iv_plan3_img.setOnClickListener(new ClickListener());
        iv_plan4_img.setOnClickListener(new ClickListener());

        // Each toggle stores RINGMODE_KEY and sends order 14 on the current connection, with no
        // progress dialog, timeout or result handling.
        ring_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.i("AdvancedActivity", "==>>onCheckedChanged: isChecked = " + isChecked);
                if (isChecked) {
                    ringMode = 1;
                    sendOrderToDevice(14);
                } else {
                    ringMode = 0;
                    sendOrderToDevice(14);
                }
            }
        });

        sb_sound_unenable.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Fires on every progress change once listeners exist, so one drag can send several
            // order 15 frames, each storing VOLUE_KEY.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.i("AdvancedActivity", "==>>onProgressChanged: progress = " + progress);
                ringValue = progress;
                sendOrderToDevice(15);
            }
        });

    }

    /**
     * setChecked calls the change listener synchronously. Raising isSkip_inactivitysw around it
     * keeps that call from opening the confirm dialog, and it is lowered right after.
     */
    private void set_inactivitysw(boolean checked) {
        isSkip_inactivitysw = true;
        cbx_inactivitysw.setChecked(checked);
        isSkip_inactivitysw = false;
    }

    @Override
    public void onStart() {
        Logger.d("AdvancedActivity", "-------->Start");
        super.onStart();
    }

    @Override
    public void onPause() {
        Logger.d("AdvancedActivity", "-------->Pause");
        super.onPause();
    }

    /**
     * Needresponse goes false first, so broadcasts still arriving are ignored. The receiver is
     * unregistered and the service unbound only if bindLeService ran, since mIsBind guards both.
     */
    @Override
    public void onDestroy() {
        Needresponse = false;
        if (mIsBind) {
            Logger.d("AdvancedActivity", "STOP bind servcie / unreg recver");
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null)
                mBluetoothLeService.close();

            mBluetoothLeService = null;
            mIsBind = false;
        }

        Logger.d("AdvancedActivity", "--NeedResponse is false");
        Logger.d("AdvancedActivity", "----------->Destroy");
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Logger.d("AdvancedActivity", "--->onRestart()");
        super.onRestart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Bound from the layout; closes the whole screen rather than a sub-page.
     */
    public void btn_return1_clicked(View v) {
        Logger.d("AdvancedActivity", ">>>>>>>>>>>return1");
        AdvancedActivity.this.finish();
    }

    /**
     * Returns to the main list. It hides only the panels named here, while the btn_left2 branch of
     * ClickListener also hides the date, sleep, inactivity and display panels and the save label.
     */
    public void btn_return2_clicked(View v) {
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.VISIBLE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_sleepSet.setVisibility(View.GONE);
        sv_scrollpushView.setVisibility(View.GONE);
    }

    public void layout_country_clicked(View v) {
    }

    /**
     * Bound from the layout; switches to the time format panel without touching any flag or mark.
     */
    public void layout_timeformat_clicked(View v) {
        setTitleName("Time Format");
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_scrollpushView.setVisibility(View.GONE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.VISIBLE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
    }

    public void layout_pushset_clicked(View v) {
        tv_title.setText(getString(R.string.push_callAndSms2));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_scrollpushView.setVisibility(View.VISIBLE);

    }

    /**
     * The length unit panel opens only when PublicData.isBindingPedometer reports a bound
     * pedometer.
     */
    public void layout_lengthunits_clicked(View v) {
        if (PublicData.isBindingPedometer(AdvancedActivity.this)) {
            tv_title.setText(getString(R.string.lengthunits));
            btn_left1.setVisibility(View.GONE);
            btn_left2.setVisibility(View.VISIBLE);
            sv_advanced.setVisibility(View.GONE);
            sv_timeformat.setVisibility(View.GONE);
            sv_lengthunits.setVisibility(View.VISIBLE);
            sv_weightunits.setVisibility(View.GONE);
        }
    }

    public void layout_weightunits_clicked(View v) {
        tv_title.setText(getString(R.string.weightunits));
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.VISIBLE);
    }

    /**
     * Only swaps the 12 and 24 marks; nothing is stored or sent.
     */
    public void layout_timeformat_12_clicked(View v) {
        Logger.d("AdvancedActivity", "-------------layout_timeformat_12_clicked");
        iv_timeformat_12.setVisibility(View.VISIBLE);
        iv_timeformat_24.setVisibility(View.GONE);

    }

    public void layout_unitkm_clicked(View v) {
        Logger.d("AdvancedActivity", "-------------layout_lengthunits1_clicked");
        iv_lengthunits1.setVisibility(View.VISIBLE);
        iv_lengthunits2.setVisibility(View.GONE);

    }

    /**
     * Saves metric: unit flags, unit label and heightunit, weightunit and UNIT_KEY as "0". The old
     * heightunit is kept in preUnit for the weight conversion. It then starts the profile upload
     * and sends the unit order for the model: BASIC 16, TIME 17, TOUCH and L28H 18, others 22.
     * Orders 16 to 18 read heightunit, which is already "0" when they run.
     */
    private void unitKmSave() {
        ConfigHelper.setSharePref(this, "setting", "is_cent_kilometers_key", true);
        ConfigHelper.setSharePref(this, "setting", "length_unit_key", getString(R.string.cent_kilometers));

        preUnit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", ConfigHelper.DATA_STRING);
        Logger.i("AdvancedActivity", "--->layout_unitmile_clicked(): preUnit = " + preUnit);
        ConfigHelper.setSharePref(this, "setting", "heightunit", "0");
        heightUnit = 0;
        ConfigHelper.setSharePref(this, "setting", "weightunit", "0");
        weightUnit = 0;
        ConfigHelper.setSharePref(this, "setting", "UNIT_KEY", "0");
        // A new thread is started on every save and nothing waits for it, so the device order
        // below can go out before SetUserInfoRunnable finishes. deviceType must be non-null here, or equals
        // throws.
        new Thread(SetUserInfoRunnable).start();
        if (deviceType.equals("BASIC")) {
            sendOrderToDevice(16);
        } else if (deviceType.equals("TIME")) {
            sendOrderToDevice(17);
        } else if (deviceType.equals("TOUCH") || deviceType.equals("L28H")) {
            sendOrderToDevice(18);
        } else {
            sendOrderToDevice(22);
        }

    }

    public void layout_unitmile_clicked(View v) {
        Logger.d("AdvancedActivity", "-------------layout_lengthunits2_clicked");
        iv_lengthunits1.setVisibility(View.GONE);
        iv_lengthunits2.setVisibility(View.VISIBLE);

    }

    /**
     * Same steps as unitKmSave for imperial. Every unit value is "1", preUnit is read first, and
     * other models get order 21.
     */
    private void unitMileSave() {
        ConfigHelper.setSharePref(this, "setting", "is_cent_kilometers_key", false);
        ConfigHelper.setSharePref(this, "setting", "length_unit_key", getString(R.string.pound_miles));

        preUnit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", ConfigHelper.DATA_STRING);
        Logger.i("AdvancedActivity", "--->layout_unitmile_clicked(): preUnit = " + preUnit);
        ConfigHelper.setSharePref(this, "setting", "heightunit", "1");
        heightUnit = 1;
        ConfigHelper.setSharePref(this, "setting", "weightunit", "1");
        weightUnit = 1;
        ConfigHelper.setSharePref(this, "setting", "UNIT_KEY", "1");
        new Thread(SetUserInfoRunnable).start();
        if (deviceType.equals("BASIC")) {
            sendOrderToDevice(16);
        } else if (deviceType.equals("TIME")) {
            sendOrderToDevice(17);
        } else if (deviceType.equals("TOUCH") || deviceType.equals("L28H")) {
            sendOrderToDevice(18);
        } else {
            sendOrderToDevice(21);
        }

    }

    /**
     * Builds the 0x1a display frame from the saved time_format_key, DATE_TYPE_ITEM_KEY and the
     * given unit. A null or unknown key leaves all four flags false, the 12-hour horizontal
     * layout. For example, "24_d_b" with unit 1 and date type 2 gives 0x02 | 0x04 | 0x20 | 0x10 =
     * 0x36.
     */
    private byte[] SetDisPlayUnit(int unit) {
        boolean is24H = false;
        boolean isShowDate = false;
        boolean isShowBattery = false;
        boolean isVertical = false;
        boolean isKm = true;
        String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", ConfigHelper.DATA_STRING);
        // The date type is read through PublicData.appContext, not this activity.
        int dateType = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT);
        if ("12".equals(time_format)) {
            is24H = false;
            isShowDate = false;
            isShowBattery = false;
            isVertical = false;
        } else if ("24".equals(time_format)) {
            is24H = true;
            isShowDate = false;
            isShowBattery = false;
            isVertical = false;
        } else if ("24_d".equals(time_format)) {
            is24H = true;
            isShowDate = true;
            isShowBattery = false;
            isVertical = false;
        } else if ("24_d_b".equals(time_format)) {
            is24H = true;
            isShowDate = true;
            isShowBattery = true;
            isVertical = false;
        } else if ("12_d".equals(time_format)) {
            is24H = false;
            isShowDate = true;
            isShowBattery = false;
            isVertical = false;
        } else if ("12_d_b".equals(time_format)) {
            is24H = false;
            isShowDate = true;
            isShowBattery = true;
            isVertical = false;
        } else if ("12_v".equals(time_format)) {
            is24H = false;
            isShowDate = false;
            isShowBattery = false;
            isVertical = true;
        } else if ("24_v".equals(time_format)) {
            is24H = true;
            isShowDate = false;
            isShowBattery = false;
            isVertical = true;
        } else if ("12_v_d".equals(time_format)) {
            is24H = false;
            isShowDate = true;
            isShowBattery = false;
            isVertical = true;
        } else if ("24_v_d".equals(time_format)) {

            is24H = true;
            isShowDate = true;
            isShowBattery = false;
            isVertical = true;
        }

        // Only 1 (imperial) clears isKm; any other unit value keeps km.
        if (unit == 1) {
            isKm = false;
        }

        byte[] data = getTimeorderBytesWithUnit(this, is24H, isShowDate, isShowBattery, isVertical, dateType, isKm);
        Logger.d("AdvancedActivity", "now set device Unit : data :" + NumberUtils.binaryToHexString(data));
        return data;
    }

    /**
     * Saves kilograms with metric units, starts the profile upload and sends SetDisPlayUnit(0) at
     * once. Unlike sendOrderToDevice, this call has no null check, so the service must already be
     * bound.
     */
    public void layout_weightunits1_clicked(View v) {
        Logger.d("AdvancedActivity", "-------------layout_weightunits1_clicked");
        iv_weightunits1.setVisibility(View.VISIBLE);
        iv_weightunits2.setVisibility(View.GONE);
        ConfigHelper.setSharePref(this, "setting", "is_kilograms_key", true);
        ConfigHelper.setSharePref(this, "setting", "is_pounds_key", false);
        ConfigHelper.setSharePref(this, "setting", "weight_unit_key", getString(R.string.kilograms));
        preUnit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", ConfigHelper.DATA_STRING);
        ConfigHelper.setSharePref(this, "setting", "heightunit", "0");
        heightUnit = 0;
        ConfigHelper.setSharePref(this, "setting", "weightunit", "0");
        weightUnit = 0;
        new Thread(SetUserInfoRunnable).start();
        mBluetoothLeService.sendDataToPedometer(SetDisPlayUnit(0));

    }

    /**
     * Only changes the marks and the weight-unit preferences. Nothing is uploaded or sent, and
     * heightunit and weightunit keep their values.
     */
    public void layout_weightunits2_clicked(View v) {
        Logger.d("AdvancedActivity", "-------------layout_weightunits2_clicked");
        iv_weightunits1.setVisibility(View.GONE);
        iv_weightunits2.setVisibility(View.VISIBLE);
        ConfigHelper.setSharePref(this, "setting", "is_kilograms_key", false);
        ConfigHelper.setSharePref(this, "setting", "is_pounds_key", true);
        ConfigHelper.setSharePref(this, "setting", "weight_unit_key", getString(R.string.pounds));
    }

    /**
     * Returns true only when reset_email is non-empty and passes CommonUtil.emailFormat; each
     * failed check shows its own dialog and returns false.
     */
    private boolean check() {
        boolean result = false;
        if ("".equals(reset_email.getText().toString())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name), getString(R.string.reg_email_null));
        } else if (!CommonUtil.emailFormat(reset_email.getText().toString())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name), getString(R.string.reg_email_wrong));
        } else {
            result = true;
        }
        return result;
    }

    private void setTitleName(String str) {
        tv_title.setText(str);
    }

    /**
     * Locks or unlocks every inactivity control together. SynInactivityOK locks them after a save,
     * and the edit label of the save button unlocks them.
     */
    public void setClickAble(boolean isClickAble) {
        if (isClickAble) {

            cbx_inactivitysw.setClickable(true);
            layout_inactivity_interval.setClickable(true);
            layout_inactivity_start.setClickable(true);
            layout_inactivity_end.setClickable(true);
            inActInterSpn.setClickable(true);
            togglebutton_time1.setClickable(true);
            togglebutton_time2.setClickable(true);
            togglebutton_time3.setClickable(true);
            togglebutton_time4.setClickable(true);
            togglebutton_time5.setClickable(true);
            togglebutton_time6.setClickable(true);
            togglebutton_time7.setClickable(true);

        } else {
            cbx_inactivitysw.setClickable(false);
            layout_inactivity_interval.setClickable(false);
            layout_inactivity_start.setClickable(false);
            layout_inactivity_end.setClickable(false);
            inActInterSpn.setClickable(false);
            togglebutton_time1.setClickable(false);
            togglebutton_time2.setClickable(false);
            togglebutton_time3.setClickable(false);
            togglebutton_time4.setClickable(false);
            togglebutton_time5.setClickable(false);
            togglebutton_time6.setClickable(false);
            togglebutton_time7.setClickable(false);

        }
    }

    /**
     * Redraws all five segments from brights: 1 blue, 0 grey, with end images at index 0 and 4 and
     * middle images for 1 to 3. Other values leave that image alone. For example, {1,1,0,0,0}
     * draws a blue end, a blue middle, two grey middles and a grey end.
     */
    private void changeBrightImg() {

        for(int i=0;i<5;i++){
            Logger.i("AdvancedActivity", "==>>changeBrightImg()");
            if(brights[i]==1){

                if(i==0){
                    Logger.i("AdvancedActivity", "==>>0");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_left);
                }
                else if(i==4){
                    Logger.i("AdvancedActivity", "==>>4");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_right);

                }else{
                    Logger.i("AdvancedActivity", "==>>123");
                    brightImgs[i].setImageResource(R.drawable.img_plan_blue_middle);
                }

            }else if(brights[i]==0){
                if(i==0){
                    Logger.i("AdvancedActivity", "==>>00");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_left);
                }
                else if(i==4){
                    Logger.i("AdvancedActivity", "==>>04");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_right);

                }else{
                    Logger.i("AdvancedActivity", "==>>0123");
                    brightImgs[i].setImageResource(R.drawable.img_plan_gray_middle);
                }

            }

        }

    }

    /**
     * Loads the inactivity settings through PublicData.appContext into the fields and views, with
     * fallbacks. An interval below 15 becomes 15. A start or end below 1, including midnight 0,
     * becomes 600 (10:00) or 1200 (20:00). A day string that is null or not seven characters long
     * becomes all zeros.
     */
    private void initInActivityStatus() {
        isInactivitySwON = (Boolean) ConfigHelper.getSharePref(
                PublicData.appContext, "setting", "INACTIVITY_SW_KEY", ConfigHelper.DATA_BOOLEAN);

        this.set_inactivitysw(isInactivitySwON);

        inactivity_interval = (Integer) ConfigHelper.getSharePref(
                PublicData.appContext, "setting", "INACTIVITY_INTERVAL_KEY", ConfigHelper.DATA_INT);
        if (inactivity_interval < 15) {
            inactivity_interval = 15;
        }
        // Index = minutes / 15 - 1, so 45 gives 2, the "45 minutes" label; a value that is not a
        // multiple of 15 rounds down, so 50 also gives 2.
        inActInterSpn.setSelection((inactivity_interval / 15) - 1);

        inactivity_start = (Integer) ConfigHelper.getSharePref(
                PublicData.appContext, "setting", "INACTIVITY_START_KEY", ConfigHelper.DATA_INT);
        if (inactivity_start < 1) {
            inactivity_start = 600;
        }
        tv_start.setText(String.format("%02d", inactivity_start / 60) + ":"
                + String.format("%02d", inactivity_start % 60));

        inactivity_end = (Integer) ConfigHelper.getSharePref(
                PublicData.appContext, "setting", "INACTIVITY_END_KEY", ConfigHelper.DATA_INT);
        if (inactivity_end < 1) {
            inactivity_end = 1200;
        }
        tv_end.setText(String.format("%02d", inactivity_end / 60) + ":"
                + String.format("%02d", inactivity_end % 60));

        inactivity_weeks = (String) ConfigHelper
                .getSharePref(PublicData.appContext, "setting",
                        "INACTIVITY_WEEKS_KEY", ConfigHelper.DATA_STRING);
        if (inactivity_weeks == null || inactivity_weeks.length() != 7) {
            inactivity_weeks = "0000000";
        }

        // Only '1' checks a day; any other character leaves that day unchecked.
        if (inactivity_weeks.charAt(0) == '1')
            togglebutton_time1.setChecked(true);
        else
            togglebutton_time1.setChecked(false);

        if (inactivity_weeks.charAt(1) == '1')
            togglebutton_time2.setChecked(true);
        else
            togglebutton_time2.setChecked(false);

        if (inactivity_weeks.charAt(2) == '1')
            togglebutton_time3.setChecked(true);
        else
            togglebutton_time3.setChecked(false);

        if (inactivity_weeks.charAt(3) == '1')
            togglebutton_time4.setChecked(true);
        else
            togglebutton_time4.setChecked(false);

        if (inactivity_weeks.charAt(4) == '1')
            togglebutton_time5.setChecked(true);
        else
            togglebutton_time5.setChecked(false);

        if (inactivity_weeks.charAt(5) == '1')
            togglebutton_time6.setChecked(true);
        else
            togglebutton_time6.setChecked(false);

        if (inactivity_weeks.charAt(6) == '1')
            togglebutton_time7.setChecked(true);
        else
            togglebutton_time7.setChecked(false);

    }

    /**
     * Sets the switch without the confirm dialog by raising skipSleepSw around setChecked. Both
     * branches set the same label. The text size then becomes 14 for a label longer than 20
     * characters, else 18.
     */
    final void setAutoSleepSw(boolean swWhich) {
        skipSleepSw = true;
        if (swWhich) {
            cbxSleepSW.setChecked(true);
            tv_sleepsw.setText(R.string.adseting_presetsleep_enable);
        } else {
            cbxSleepSW.setChecked(false);
            tv_sleepsw.setText(R.string.adseting_presetsleep_enable);
        }
        skipSleepSw = false;
        if (tv_sleepsw.getText().length() > 20)
            tv_sleepsw.setTextSize(14);
        else
            tv_sleepsw.setTextSize(18);
    }

    @Override
    public void onStop() {
        Logger.d("AdvancedActivity", "STOP...................");
        super.onStop();

    }

    /**
     * mIsBind is raised before bindService, so mHandler acts on results at once, even though
     * mBluetoothLeService stays null until onServiceConnected. The receiver's action filter comes
     * from BluetoothLeService.makeGattUpdateIntentFilter.
     */
    public void bindLeService() {
        this.mIsBind = true;
        Logger.d("AdvancedActivity", "bind le Service");
        final Intent gattServiceIntent = new Intent(this,
                BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver,
                BluetoothLeService.makeGattUpdateIntentFilter());
    }

    /**
     * Builds order 1 from the phone's local clock: year (low byte first), month, day, 24-hour
     * hour, minute and second. Calendar counts months from 0, hence the + 1. Its command byte 0x0e
     * is 14, the reply code parseBytesArray waits for before sending the pending order. A year of
     * 0x07E8 goes out as 0xE8, then 0x07.
     */
    private byte[] SynTimeToZefit() {

        Calendar mCal = Calendar.getInstance();
        int mYear = mCal.get(Calendar.YEAR);
        return new byte[]{0x6e, 0x01, 0x0e, (byte)mYear, (byte)(mYear >> 8),
                (byte) (mCal.get(java.util.Calendar.MONTH) + 1),
                (byte) mCal.get(java.util.Calendar.DAY_OF_MONTH),
                (byte) mCal.get(java.util.Calendar.HOUR_OF_DAY),
                (byte) mCal.get(java.util.Calendar.MINUTE),
                (byte) mCal.get(java.util.Calendar.SECOND),
                (byte) 0x8f};

    }

    /**
     * Turns an order number into one frame and sends it through the bound service at once; with no
     * service bound it does nothing. Numbers without a case (3, 7, 11 to 13 and above 22) leave
     * message null, which is still passed to sendDataToPedometer. While isNeedGetVersion is true,
     * the built frame is replaced by the version query.
     */
    private void sendOrderToDevice(int type) {
        if (this.mBluetoothLeService != null) {
            byte[] message = null;
            // Read from heightunit, not UNIT_KEY. Orders 16 to 18 compare it with "0", so a null
            // heightunit throws in those cases.
            String unit = (String) ConfigHelper.getSharePref(this, "setting",
                    "heightunit", ConfigHelper.DATA_STRING);

            Logger.d("AdvancedActivity", "unit,needsys:" + unit + ","
                    + needSynUnit);
            switch (type) {
                // Order 0 builds the same frame as the version query used below.
                case 0:
                    message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x02,
                            (byte) 0x03, (byte) 0x8f};
                    break;
                case 1:
                    message = SynTimeToZefit();
                    break;
                // The layout flags become the 0x39 frame; its reply code 57 ends in SynTimeTypeOK
                // or SYnTimeTypeError.
                case 2:
                    Logger.i("AdvancedActivity", "is24H : " + is24H + " isshowdate : " + isShowDate + " isshowbattery : " + isShowBattery + " isvertical : " + isVertical);
                    message = getTimeorderBytes(this, is24H, isShowDate, isShowBattery, isVertical, showdateType);
                    break;

                // synPushType 1, both stored push states off, sends 0x09; any other value sends
                // 0x00. The 0xb0 reply maps to the push results.
                case 4:
                    if (synPushType == 1)
                    {
                        message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0xb0, (byte) 0x09, (byte) 0x8f};
                    } else
                    {
                        message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0xb0, (byte) 0x00, (byte) 0x8f};
                    }

                    break;
                case 5:
                    message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0xb1, (byte) 0x02, (byte) 0x8f};
                    break;
                case 6:
                    message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0xb2,
                            (byte) 0x31, (byte) 0x33, (byte) 0x38, (byte) 0x30,
                            (byte) 0x30, (byte) 0x31, (byte) 0x33, (byte) 0x38,
                            (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x00,
                            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x8f};
                    break;

                // BRIGHTNESS_KEY is stored before sending, so the five-step bar keeps the level
                // whatever the device answers. Command 51 matches the reply check for
                // SynBrightnessOK.
                case 8:
                {

                    ConfigHelper.setSharePref(this, "setting", "BRIGHTNESS_KEY", brinessValue);
                    message = new byte[]{0x6e, 0x01, (byte) 51, (byte) brinessValue, (byte) 0x8f};
                }

                break;
            // With AUTOSLEEP_KEY on, the bed and wake times are sent; with it off, zeros. BASIC
            // and TIME use command 54 and other models 32, and parseBytesArray accepts either
            // reply. For example, bed 23:05 and wake 07:00 on TIME give {0x6e, 0x01, 54, 23, 5, 7,
            // 0, 0x8f}.
            case 9:
                boolean is_sleepON = (Boolean) ConfigHelper.getSharePref(this, "setting", "AUTOSLEEP_KEY", ConfigHelper.DATA_BOOLEAN);

                if (is_sleepON) {
                    if (this.deviceType.equals("BASIC") || this.deviceType.equals("TIME"))
                        message = new byte[]{(byte) 0x6e, (byte) 0x01, 54,
                                (byte) AdvancedActivity.sleep_bedTimeH,

                                (byte) AdvancedActivity.sleep_bedTimeM,
                                (byte) AdvancedActivity.sleep_awakeTimeH,
                                (byte) AdvancedActivity.sleep_awakeTimeM,
                                (byte) 0x8f};
                    else
                        message = new byte[]{(byte) 0x6e, (byte) 0x01, 32,
                                (byte) AdvancedActivity.sleep_bedTimeH,

                                (byte) AdvancedActivity.sleep_bedTimeM,
                                (byte) AdvancedActivity.sleep_awakeTimeH,
                                (byte) AdvancedActivity.sleep_awakeTimeM,
                                (byte) 0x8f};
                } else {
                    if (this.deviceType.equals("BASIC") || this.deviceType.equals("TIME"))
                        message = new byte[]{(byte) 0x6e, (byte) 0x01, 54, 0, 0,
                                0, 0, (byte) 0x8f};
                    else
                        message = new byte[]{(byte) 0x6e, (byte) 0x01, 32, 0, 0,
                                0, 0, (byte) 0x8f};
                }
                break;

            // Rebuilds inactivity_weeks from the seven toggles while setting one bit per day, from
            // time1 = 0x01 to time7 = 0x40, plus 0x80 when the switch is on. For example, switch
            // on with time1 and time3 gives "1010000" and 0x85.
            case 10:
                int inacFlag = 0;
                isInactivitySwON = cbx_inactivitysw.isChecked();
                StringBuilder sb = new StringBuilder();

                if (isInactivitySwON)
                    inacFlag |= 0x80;
                if (this.togglebutton_time1.isChecked()) {
                    sb.append('1');
                    inacFlag |= 0x01;
                } else {
                    sb.append('0');
                }
                if (this.togglebutton_time2.isChecked()) {
                    sb.append('1');
                    inacFlag |= 0x02;
                } else {
                    sb.append('0');
                }
                if (this.togglebutton_time3.isChecked()) {
                    sb.append('1');
                    inacFlag |= 0x04;
                } else {
                    sb.append('0');
                }
                if (this.togglebutton_time4.isChecked()) {
                    sb.append('1');
                    inacFlag |= 0x08;
                } else {
                    sb.append('0');
                }
                if (this.togglebutton_time5.isChecked()) {
                    sb.append('1');
                    inacFlag |= 0x10;
                } else {
                    sb.append('0');
                }
                if (this.togglebutton_time6.isChecked()) {
                    sb.append('1');
                    inacFlag |= 0x20;

                } else {
                    sb.append('0');
                }

                if (this.togglebutton_time7.isChecked()) {
                    sb.append('1');
                    inacFlag |= 0x40;
                } else {
                    sb.append('0');
                }
                inactivity_weeks = sb.toString();
                Logger.d("AdvancedActivity", "inactivity v1 :" + inacFlag);

                // Each value is cast to byte, which keeps the low 8 bits: an interval of 240 goes
                // out as 0xF0, and start 570 as hour 9 and minute 30.
                message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x22,
                        (byte) 0x01,
                        (byte) inacFlag,
                        (byte) this.inactivity_interval,
                        (byte) (inactivity_start / 60),
                        (byte) (inactivity_start % 60),

                        (byte) (inactivity_end / 60),
                        (byte) (inactivity_end % 60),

                        (byte) 0x64, 0x00,
                        (byte) 0x8f};

                break;
            // RINGMODE_KEY is stored before sending, whatever the device answers.
            case 14:
                ConfigHelper.setSharePref(this, "setting", "RINGMODE_KEY", ringMode);

                message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x32, (byte) ringMode, (byte) 0x8f};

                break;
            // VOLUE_KEY is stored before sending; the seek bar progress goes out as one byte.
            case 15:
                ConfigHelper.setSharePref(this, "setting", "VOLUE_KEY", ringValue);
                message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x2e, (byte) ringValue, (byte) 0x8f};
                break;

            case 16:

                // timeform[0] is reloaded from TIME_FORMAT and raised by 2 for metric, so 12-hour
                // (1) becomes 3. The frame sent for this order is the fixed 0x1a/0xff one, and
                // TIME_FORMAT is then stored as 0.
                timeform[0] = (Integer) ConfigHelper.getSharePref(this, "setting", "TIME_FORMAT", ConfigHelper.DATA_INT);

                if (unit.equals("0"))
                    timeform[0] += 2;

                byte[] bytes = {(byte) 0x6e, (byte) 0x01, 0x34, (byte) timeform[0], (byte) 0x8f};

                byte[] bytes1 = {(byte) 0x6e, (byte) 0x01, 0x24, (byte) timeform[0], (byte) 0x8f};

                ConfigHelper.setSharePref(this, "setting", "TIME_FORMAT", 0);

                ((Integer) ConfigHelper.getSharePref(this, "setting", "TIME_FORMAT", ConfigHelper.DATA_INT)).intValue();

                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x1a, (byte) 0xff, (byte) 0x8f};

                break;

            case 17:
                // Adds 1 for metric to the value the last date format click left in timeform[0]:
                // dateWeek (4) with heightunit "0" sends 5. The addition changes the array itself,
                // so a second order 17 without a new click adds 1 again.
                if (unit.equals("0"))
                    timeform[0] = timeform[0] + 1;

                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x34, (byte) timeform[0], (byte) 0x8f};

                break;

            case 18:
                // Index 1 is fixed at 1, and index 2 is 1 for metric and 0 otherwise. Clock (1) on
                // metric sends 0x23, 1, 1, 1.
                timeform[1] = 01;

                if (unit.equals("0"))
                    timeform[2] = 01;
                else
                    timeform[2] = 0;

                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x23, (byte) timeform[0], (byte) timeform[1],
                        (byte) timeform[2], (byte) 0x8f};

                break;

            case 19:
                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x34, (byte) 0xff, (byte) 0x8f};

                break;

            case 20:

                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x39, (byte) 0x00, (byte) 0x8f};
                break;

            case 21:
                // Unit-only 0x23 frames for other models. Order 21 (from unitMileSave) ends its
                // data with 1, and order 22 (from unitKmSave) with 0.
                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x23,(byte) 0,0,(byte) 1, (byte) 0x8f };

                break;
            case 22:
                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x23,(byte) 0,0,(byte) 0, (byte) 0x8f };

                break;

            default:
                break;
            }
            // Overrides every order type; the brightness, sleep, time format and inactivity starts
            // clear the flag before connecting.
            if (isNeedGetVersion)
                message = new byte[]{0x6e, 0x01, 2, 3, (byte) 0x8f};

            this.mBluetoothLeService.sendDataToPedometer(message);
            Logger.i("AdvancedActivity", "---order type :" + type);
            Logger.w("AdvancedActivity", "\u8981\u53d1\u9001\u7684\u547d\u4ee4\u662f="
                    + NumberUtils.bytes2HexString(message));
            PrintfUtils.printfSendMsg("AdvancedActivity", message);

        }
    }

    /**
     * Builds one flags byte: bit 0 for 12-hour, bit 1 for non-km, bit 2 for show date, bit 5 for
     * battery. dateType 1 sets bit 3 and 2 sets bit 4; any other value sets neither. For
     * example, 12-hour, km, date, battery and type 1 give 1|4|8|0x20 = 0x2D.
     */
    public static byte[] getTimeorderBytesWithUnit(Context context, boolean is24H, boolean isShowDate, boolean isShowBattery, boolean isVertical, int dateType, boolean isKm) {
        byte[] bytes;
        byte atime = 0;
        if (is24H)
            atime = (byte) (atime | 0);
        else
            atime = (byte) (atime | 1);

        if (isKm)
            atime = (byte) (atime | 0);
        else
            atime = (byte) (atime | 2);

        if (isShowDate)
            atime = (byte) (atime | 4);
        if (isShowBattery)
            atime = (byte) (atime | 0x20);

        switch (dateType) {
            case 0:
                atime = (byte) (atime | 0);
                break;
            case 1:
                atime = (byte) (atime | 8);
                break;
            case 2:
                atime = (byte) (atime | 0x10);
                break;
        }

        // Command 0x1a is 26. parseBytesArray maps its reply to SynTimeTypeOK or SYnTimeTypeError,
        // like the format orders.
        bytes = new byte[]{(byte) 0x6e, (byte) 0x01, 0x1a, (byte) atime,
                (byte) 0x8f};
        return bytes;
    }

    /**
     * Maps the layout flags to the 0x39 frame, whose value byte runs 1 to 10 in the numbering
     * listed in setTimeformVisable. For example, 24-hour horizontal with battery gives 0x04, and
     * vertical 12-hour with date gives 0x0A. Horizontal with battery ignores isShowDate, and
     * vertical ignores isShowBattery; every flag combination gets a frame.
     */
    public static byte[] getTimeorderBytes(Context mContext, boolean is24H, boolean isShowDate, boolean isShowBattery, boolean isVertical, int dateType) {
        byte[] bytes = null;
        if (!isVertical) {
            if (isShowBattery) {
                if (is24H) {
                    bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x04,
                            (byte) 0x8f};
                } else {
                    bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x03,
                            (byte) 0x8f};
                }
            } else if (is24H && isShowDate) {
                bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x06,
                        (byte) 0x8f};
            } else if (is24H && !isShowDate) {
                bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x02,
                        (byte) 0x8f};
            } else if (!is24H && isShowDate) {
                bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x05,
                        (byte) 0x8f};
            } else if (!is24H && !isShowBattery) {
                bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x01,
                        (byte) 0x8f};
            }
        } else {
            if (isShowDate) {
                if (is24H) {
                    bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x09,
                            (byte) 0x8f};
                } else {
                    bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x0A,
                            (byte) 0x8f};
                }
            } else {
                if (is24H) {
                    bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x07,
                            (byte) 0x8f};
                } else {
                    bytes = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x39, (byte) 0x08,
                            (byte) 0x8f};
                }
            }
        }
        return bytes;

    }

    /**
     * Sorts replies by length and frame bytes. A 6-byte frame with bytes[2] == 1 is a command
     * result: bytes[3] names the command and bytes[4] == 0 means accepted. bytes[2] == 6 carries
     * the firmware version. bytes[2] == 24 in 8 or 7 bytes, and the 5-byte 0x23 frame, report the
     * current format. Any other shape is ignored.
     */
    private void parseBytesArray(byte[] bytes) {
        Logger.i("AdvancedActivity", "==>>parseBytesArray: " + NumberUtils.bytes2HexString(bytes));
        if (bytes.length == 6 && bytes[0] == 110 && bytes[2] == 1) {
            // The first code-14 reply of a connection means the clock order was answered, so the
            // real orderType goes out now; a later accepted code-14 reply switches to the time
            // format order and sends it.
            if (retValue == 0 && bytes[3] == 14) {
                retValue = 1;
                sendOrderToDevice(orderType);
                return;
            } else if (bytes[4] == 0 && bytes[3] == 14) {
                orderType = 2;
                sendOrderToDevice(orderType);
                return;
            }
            // Code 53 results are routed to the time format outcome: 0 is success, anything else
            // failure.
            if (bytes[3] == 53) {
                if (bytes[4] == 0) {
                    mHandler.sendEmptyMessage(SynTimeTypeOK);
                    return;
                } else {
                    mHandler.sendEmptyMessage(SYnTimeTypeError);
                    return;
                }
            } else if ((bytes[3] == 54) || (bytes[3] == 32)) {
                // Accepted sleep orders (54 or 32) do not finish the sync; SynAutoSleepToDevOK
                // starts the server upload that decides it.
                if (bytes[4] == 0) {
                    Logger.d("AdvancedActivity", "isSynAutoSleepSw:" + isSynAutoSleepSW);
                    mHandler.sendEmptyMessage(SynAutoSleepToDevOK);
                } else {
                    // isSynAutoSleepSW is set only by setAutoSleepToDevice. A failed 54 or 32
                    // reply after that sends SynAutoSleepFAIL instead of SYnTimeTypeError.
                    if (isSynAutoSleepSW) {
                        mHandler.sendEmptyMessage(SynAutoSleepFAIL);
                    } else {
                        mHandler.sendEmptyMessage(SYnTimeTypeError);
                    }
                }
            } else if (bytes[3] == 51) {
                if (bytes[4] == 0) {
                    mHandler.sendEmptyMessage(SynBrightnessOK);
                } else {
                    mHandler.sendEmptyMessage(SYnTimeTypeError);
                }
            } else if (bytes[3] == 26) {
                if (bytes[4] == 0) {
                    mHandler.sendEmptyMessage(SynTimeTypeOK);
                } else {
                    mHandler.sendEmptyMessage(SYnTimeTypeError);
                }
            } else if (bytes[3] == 57) {
                if (bytes[4] == 0) {
                    mHandler.sendEmptyMessage(SynTimeTypeOK);
                } else {
                    mHandler.sendEmptyMessage(SYnTimeTypeError);
                }
            } else if (bytes[3] == 34) {
                // The device accepted the 0x22 inactivity frame; the server upload runs next and
                // posts SynInactivityOK or SynInactivityERROR.
                if (bytes[4] == 0) {
                    new Thread(SetInactivityTimeRunnable).start();
                } else {
                    mHandler.sendEmptyMessage(SynInactivityERROR);
                }
            } else if (bytes[3] == (byte) 0xb0) {// call and SMS push
                mHandler.sendEmptyMessage(bytes[4] == 0 ? SynPushTypeOK : SynPushTypeERROR);
            }
            // A 6-byte result frame with any other command code is dropped here.
            return;
        }
        // firmware version response
        if (bytes.length == 6 && bytes[0] == 110 && bytes[2] == 6) {
            // The frame must end with 0x8F. Version bytes are signed, so a value above 0x7F is
            // stored negative. orderType is set to 2 just before the test below, so orderType > 3
            // is false and the time format order is sent.
            if (bytes[5] == (byte) 0x8F) {
                firmWareMainVersion = bytes[3];
                firmWareSubVersion = bytes[4];
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
                isNeedGetVersion = false;
                Logger.d("AdvancedActivity", "FireVersion is " + firmWareMainVersion + ":" + firmWareSubVersion);
                orderType = 2;
                if (firmWareMainVersion < 2 && firmWareSubVersion < 16 && orderType > 3) {
                } else {
                    sendOrderToDevice(orderType);
                }
            }
            return;
        }
        // 8-byte format report. For BASIC, 1 or 3 marks 12-hour and anything else 24-hour,
        // matching order 16's value plus 2 for metric. For TIME, the pairs 0/1, 2/3, 4/5 and 6/7
        // each mark one date format, matching the even values the date clicks set plus order 17's
        // 1 for metric. Other models change nothing.
        if (bytes.length == 8 && bytes[0] == 110 && bytes[2] == 24 && bytes[7] == (byte) 0x8F) {
            if (deviceType.equals("BASIC")) {
                if (bytes[3] == 1 || bytes[3] == 3)//12
                {
                    iv_time_format_12.setVisibility(View.VISIBLE);
                    iv_time_format_24.setVisibility(View.GONE);
                } else//24
                {
                    iv_time_format_12.setVisibility(View.GONE);
                    iv_time_format_24.setVisibility(View.VISIBLE);
                }
            } else if (deviceType.equals("TIME")) {
                if (bytes[3] == 0x00 || bytes[3] == 0x01)
                {
                    iv_date_format_date.setVisibility(View.VISIBLE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                }

                if (bytes[3] == 0x02 || bytes[3] == 0x03)
                {
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.VISIBLE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                }

                if (bytes[3] == 0x04 || bytes[3] == 0x05)
                {
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.VISIBLE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                }

                if (bytes[3] == 0x06 || bytes[3] == 0x07)
                {
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        // 7-byte report: bytes[3] and bytes[4] are stored as DATE_FORMAT and TIME_FORMAT, and
        // whatever bytes[5] holds, the marks are redrawn through initTimeFormat.
        if (bytes.length == 7 && bytes[0] == 0x6E && bytes[2] == 24 && bytes[6] == (byte) 0x8F) {
            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", (int) bytes[3]);
            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "TIME_FORMAT", (int) bytes[4]);
            switch (bytes[5]) {
                default:
                    initTimeFormat();
                    break;
            }

            return;
        }
        // 5-byte 0x23 frame: bytes[3] goes to setTimeformVisable as the type with an empty string,
        // so only values 1 to 10 move a mark.
        if (bytes.length == 5 && bytes[0] == 0x6E && bytes[1] == 0x01 && bytes[2] == 0x23 && bytes[4] == (byte) 0x8F) {
            setTimeformVisable(bytes[3], "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("AdvancedActivity", "ONActivityReslutrequestcode:" + requestCode);
        // REQUEST_ENABLE_BT is the request code used when asking to enable Bluetooth. Declining only shows
        // a toast, so the sync does not restart by itself.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing before the first dialog exists; dismiss keeps the instance for the next show.
     */
    private void closeProgressDiag() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * The first call creates an indeterminate, cancelable dialog with the loading text, and later
     * calls reshow the same one; touching outside never closes it.
     */
    private void showProgressDiag() {
        if (mProgressDialog == null)
            mProgressDialog = ProgressDialog.show(this, null,
                    getString(R.string.loading), true, true);
        else
            mProgressDialog.show();
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Starts the auto sleep sync. Order 9 goes out after discovery, then the server upload, and
     * SynAutoSleepTIMEOUT arrives after 15 s unless a result came first. isSynAutoSleepSW routes a
     * device refusal to the auto sleep rollback. Order 9 takes its on or off state from
     * AUTOSLEEP_KEY, which the save button writes before calling this.
     */
    final void setAutoSleepToDevice(boolean isEnable) {
        isSynAutoSleepSW = true;
        Logger.d("AdvancedActivity", "is synAutoSleepSw :" + isSynAutoSleepSW);
        Logger.d("AdvancedActivity", "now begin Syn autosleep parameter.");
        if (mProgressDialog == null)
            mProgressDialog = ProgressDialog.show(this, null,
                    getString(R.string.syndata), true, true);
        else
            mProgressDialog.show();
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (mBluetoothLeService != null) {
            isNeedGetVersion = false;
            isSynTimeFormatSuccess = true;
            orderType = 9; // auto sleep order
            isNeedConnect = true;
            Needresponse = true;
            isAlreadyReturn = false;
            mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            mBluetoothLeService.NeedSynTime = false;
            mBluetoothLeService.connect(mDeviceAddress, this, true);
            IsSyning = true;
            // Randomcode changes only when the service is bound; otherwise the timeout below
            // carries the previous request's code.
            Randomcode = rand.nextInt(10000);
        }

        Message msg = Message.obtain();
        msg.arg1 = Randomcode;
        msg.what = SynAutoSleepTIMEOUT;
        mHandler.sendMessageDelayed(msg, MAXSYNTIME);
    }

    /**
     * Starts the time format sync: connect, send the clock order, then order 2 once the clock
     * reply arrives. Order 2 is built from the layout flags and showdateType at send time, so they
     * must not change before the reply. setTimeFormat's confirm button sets Needresponse before
     * calling this.
     */
    private void Syn_TimeFormatToDevice(int TimeType) {
        Logger.d("AdvancedActivity", "now begin Syn_time");
        if (mProgressDialog == null)
            mProgressDialog = ProgressDialog.show(this, null,
                    getString(R.string.syndata), true, true);
        else
            mProgressDialog.show();
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (mBluetoothLeService != null) {
            isNeedGetVersion = false;
            isSynTimeFormatSuccess = true;
            orderType = 2; // time format order
            isNeedConnect = true;
            isAlreadyReturn = false;
            mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
            mBluetoothLeService.NeedSynTime = false;
            mBluetoothLeService.connect(mDeviceAddress, this, true);
            IsSyning = true;
            Randomcode = rand.nextInt(10000);
        }
        Message msg = Message.obtain();
        msg.arg1 = Randomcode;
        msg.what = SynTimeTIMEOUT;
        mHandler.sendMessageDelayed(msg, MAXSYNTIME);
    }

    /**
     * Refuses with a toast when no day is selected. Otherwise order 10 goes out on discovery,
     * reply 34 starts the server upload, and SynInactivityTIMEOUT arrives after 15 s unless a
     * result came first. The Bluetooth adapter is not checked here.
     */
    private void Syn_InactivityToDevice() {
        if (!togglebutton_time1.isChecked() && !togglebutton_time2.isChecked() && !togglebutton_time3.isChecked() && !togglebutton_time4.isChecked()
                && !togglebutton_time5.isChecked() && !togglebutton_time6.isChecked() && !togglebutton_time7.isChecked()) {
            Toast.makeText(this, R.string.select_day_no, Toast.LENGTH_SHORT).show();
        } else {

            if (mProgressDialog == null)
                mProgressDialog = ProgressDialog.show(this, null,
                        getString(R.string.syndata), true, true);
            else
                mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (mBluetoothLeService != null) {

                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;

                orderType = 10; // inactivity order
                isNeedConnect = true;
                Needresponse = true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                mBluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress, this, true);
                IsSyning = true;
                Randomcode = rand.nextInt(10000);
            }
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = SynInactivityTIMEOUT;
            mHandler.sendMessageDelayed(msg, MAXSYNTIME);
        }
    }

    /**
     * Order 4 goes out after discovery with the synPushType chosen by the caller. Reply 0xb0
     * becomes SynPushTypeOK or SynPushTypeERROR. Without a reply, SynPushTypeTIMEOUT flips the
     * toggle back after 15 s.
     */
    private void syn_pushtoDevice() {
        Logger.d("AdvancedActivity", "now begin syn push");
        // While IsSyning is true, a second push sync is not started.
        if (IsSyning) {
            Logger.d("AdvancedActivity", "--already Syning..");
        } else {
            if (mProgressDialog == null)
                mProgressDialog = ProgressDialog.show(this, null,
                        getString(R.string.syndata), true, true);
            else
                mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (mBluetoothLeService != null) {
                orderType = 4; // push call or sms order

                isSynPushData = true;
                isSynTimeFormatSuccess = false;
                isNeedConnect = true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                mBluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress, this, true);
                IsSyning = true;
                Randomcode = rand.nextInt(10000);
            }
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            // Time format, brightness and sleep time share timeout SynTimeTIMEOUT. Auto sleep uses
            // SynAutoSleepTIMEOUT, inactivity SynInactivityTIMEOUT and push SynPushTypeTIMEOUT.
            msg.what = SynPushTypeTIMEOUT;
            mHandler.sendMessageDelayed(msg, MAXSYNTIME);

        }
    }

    // 0: only the local setting changes; 1 or 2: the device needs syncing
    private int IsNeedSynDevice_PushCall(int SetType)
    {
        // Judges the click against the stored states before it is saved. Both on gives 0 and both
        // off gives 1. Call on with the call toggle clicked gives 2, as does SMS on with the SMS
        // toggle clicked. Anything else gives 0. For example, call on and SMS off, user clicks
        // SMS: 0, so only the preference changes. The same states with call clicked give 2, and
        // order 4 then sends 0x00.
        if (is_callpush && is_smspush) {
            //is push all
            synPushType = 0;
        } else if (!is_callpush && !is_smspush) {
            synPushType = 1;
        } else if (is_callpush && SetType == 1) {
            //callpush open
            synPushType = 2;
        } else if (is_smspush && SetType == 2) {
            //is callpush close and push sms;
            synPushType = 2;
        } else {
            //call or sms push open
            synPushType = 0;
        }
        return synPushType;
    }

    /**
     * Set call or sms push
     */
    private void set_callPush(final int PushType) {
        // gpush_type records the pending toggle for the result handlers. Every path that does not
        // start a sync flips the clicked toggle back, since the click already changed it: No, no
        // adapter, or Bluetooth off. A result of 0 saves the toggle state at once without the
        // device.
        gpush_type = PushType;
        if (IsNeedSynDevice_PushCall(PushType) > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tips));
            builder.setMessage(getString(R.string.synPedometer));
            builder.setPositiveButton(getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Needresponse = true;
                            final BluetoothManager bluetoothManager =
                                    (BluetoothManager) getSystemService(Activity.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            // Checks if Bluetooth is supported on the device.
                            if (mBluetoothAdapter == null) {
                                Toast.makeText(AdvancedActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                                if (PushType == 1)
                                    tog_callpush.setChecked(!tog_callpush.isChecked());
                                else
                                    tog_smspush.setChecked(!tog_smspush.isChecked());
                                return;
                            }
                            if (!mBluetoothAdapter.isEnabled()) {
                                // This uses startActivity rather than startActivityForResult,
                                // so no REQUEST_ENABLE_BT result comes back to onActivityResult. The toggle
                                // is reverted at once, and the user must toggle again once
                                // Bluetooth is on.
                                Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                                startActivity(enableBtIntent);
                                if (PushType == 1)
                                    tog_callpush.setChecked(!tog_callpush.isChecked());
                                else
                                    tog_smspush.setChecked(!tog_smspush.isChecked());
                            } else {
                                syn_pushtoDevice();
                            }
                        }
                    });
            builder.setNegativeButton(getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (PushType == 1)
                                tog_callpush.setChecked(!tog_callpush.isChecked());
                            else
                                tog_smspush.setChecked(!tog_smspush.isChecked());
                        }
                    });
            // Not cancelable, so the dialog ends only through Yes or No, and each button resolves
            // the toggle.
            builder.setCancelable(false);
            builder.show();
        } else {
            if (PushType == 1) {
                is_callpush = tog_callpush.isChecked();
                ConfigHelper.setSharePref(this, "setting", "is_call_push", is_callpush);
            } else {
                is_smspush = tog_smspush.isChecked();
                ConfigHelper.setSharePref(this, "setting", "is_sms_push", is_smspush);
            }
        }
    }

    /**
     * Brightness sync from the three img_bri images. With Bluetooth off, it asks to enable it and
     * sends nothing; nothing resends after the result. Otherwise it connects and sends order 8 on
     * discovery. Reply 51 ends in SynBrightnessOK, and the timeout uses SynTimeTIMEOUT, which also
     * redraws the time format marks.
     */
    private void synBrightness(int briness) {
        brinessValue = briness;
        final BluetoothManager bluetoothManager = (BluetoothManager) AdvancedActivity.this.getSystemService(Activity.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (mProgressDialog == null)
                mProgressDialog = ProgressDialog.show(this, null,
                        getString(R.string.syndata), true, true);
            else
                mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (mBluetoothLeService != null) {
                orderType = 8; // brightness order
                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;
                isNeedConnect = true;
                Needresponse = true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                mBluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress, this, true);
                IsSyning = true;
                Randomcode = rand.nextInt(10000);
            }
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = SynTimeTIMEOUT;
            mHandler.sendMessageDelayed(msg, MAXSYNTIME);
        }
    }

    /**
     * Same connect path as setAutoSleepToDevice for order 9, but with an adapter check and
     * SynTimeTIMEOUT. It leaves isSynAutoSleepSW as it was, so whether a refusal ends in
     * SynAutoSleepFAIL or SYnTimeTypeError depends on its last value.
     */
    private void synSleepTime() {
        final BluetoothManager bluetoothManager = (BluetoothManager) AdvancedActivity.this.getSystemService(Activity.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (mProgressDialog == null)
                mProgressDialog = ProgressDialog.show(this, null,
                        getString(R.string.syndata), true, true);
            else
                mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (mBluetoothLeService != null) {
                orderType = 9; // auto sleep order
                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;
                isNeedConnect = true;
                Needresponse = true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                mBluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress, this, true);
                IsSyning = true;
                Randomcode = rand.nextInt(10000);
            }
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = SynTimeTIMEOUT;
            mHandler.sendMessageDelayed(msg, MAXSYNTIME);
        }
    }

    /**
     * Confirms and then starts the time format sync, keeping the argument in ATimeType. Yes checks
     * the adapter: a toast if there is none, an enable request if it is off, else
     * Syn_TimeFormatToDevice. No redraws the marks from the saved key, undoing the unsaved click
     * while not connected.
     */
    private void setTimeFormat(final int TimeType) {
        ATimeType = TimeType;
        Logger.d("AdvancedActivity", "timetype :" + ATimeType);

        int majorVer = (int) ConfigHelper.getSharePref(AdvancedActivity.this,
                "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
        int MinorVer = (int) ConfigHelper.getSharePref(AdvancedActivity.this,
                "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
        Logger.d("AdvancedActivity", "MinorVer:" + MinorVer);
        needSynUnit = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int id) {
                Needresponse = true;
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Activity.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                // Checks if Bluetooth is supported on the device.
                if (mBluetoothAdapter == null) {
                    Toast.makeText(AdvancedActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    Syn_TimeFormatToDevice(ATimeType);
                }
            }
        });
        builder.setNegativeButton(getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        initTimeFormat();
                    }
                });
        builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
        builder.create().show();
    }

    // 内部类 Click 监听器
    class ClickListener implements View.OnClickListener {
        /**
         * One listener type for every row, switching on the view id. A row click either swaps
         * panels, changes marks and flags that wait for a save, starts a confirmed sync, or sends
         * an order directly.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Closes the screen with a slide-out animation.
                case R.id.btn_left1:
                    Logger.d("AdvancedActivity", "---------onclick return1");
                    finish();
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                    break;
                case R.id.btn_left2:
                    Logger.d("AdvancedActivity", "left2 click...");
                    // After initDateTypes, the first back press reopens the time format panel
                    // instead of the main list.
                    if(setupType==1){
                        timeFormatClick();
                        setupType=0;
                    }else {
                        // Back to the main list. It hides every sub-panel and the save label, then
                        // refreshes the unit summary from UNIT_KEY, so a unit saved on the
                        // sub-page shows up. A null UNIT_KEY throws here.
                        btn_left1.setVisibility(View.VISIBLE);
                        btn_left2.setVisibility(View.GONE);
                        setTitleName(getString(R.string.advanced_setting1));
                        sv_advanced.setVisibility(View.VISIBLE);
                        sv_time_format.setVisibility(View.GONE);
                        sv_timeformat.setVisibility(View.GONE);
                        sv_date_format.setVisibility(View.GONE);
                        sv_display_format.setVisibility(View.GONE);
                        sv_lengthunits.setVisibility(View.GONE);
                        sv_weightunits.setVisibility(View.GONE);
                        sv_scrollpushView.setVisibility(View.GONE);
                        sv_dateformat.setVisibility(View.GONE);
                        sv_sleepSet.setVisibility(View.GONE);
                        sv_inactivity.setVisibility(View.GONE);
                        tv_save.setVisibility(View.GONE);
                        sv_advanced_setting.setVisibility(View.GONE);
                        boolean is_cent_kilometers = (Boolean) ConfigHelper.getSharePref(
                                AdvancedActivity.this, "setting",
                                "is_cent_kilometers_key", ConfigHelper.DATA_BOOLEAN);
                        Logger.i("AdvancedActivity", "==>>is_cent_kilometers : " + is_cent_kilometers);
                        String unit = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);
                        if (unit.equals("1"))
                            tvUnit.setText(getString(R.string.pound_miles));
                        else
                            tvUnit.setText(getString(R.string.cent_kilometers1));
                    }
                    break;
                // Two-state button. With the edit label, it unlocks the inactivity controls. With
                // the save label, it runs the save for setPageMode: 1 inactivity, 2 auto sleep, 3
                // length units, 4 time format. Modes 2, 3 and 4 first check the network, and it
                // does nothing unless a pedometer is bound.
                case R.id.tv_save:
                    if (PublicData.isBindingPedometer(AdvancedActivity.this)) {
                        Logger.d("AdvancedActivity","now setpageMode :"+setPageMode);
                        if (tv_save.getText().toString().equals(getResources().getString(R.string.edit))) {
                            tv_save.setText(getResources().getString(R.string.reminder_save));
                            setClickAble(true);
                        } else {
                            if (setPageMode==1 || setPageMode==2){
                                if (setPageMode==2){
                                    boolean isConn = new HttpUtil(AdvancedActivity.this).isNetworkConnected();
                                    if (!isConn) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
                                        builder.setIcon(R.drawable.ic_launcher);
                                        builder.setTitle(R.string.os_hint_title);
                                        builder.setMessage(R.string.NetWorkError);
                                        builder.setPositiveButton(getString(android.R.string.ok), null);
                                        builder.show();
                                        return;
                                    }
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
                                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (setPageMode==1){
                                            Syn_InactivityToDevice();
                                        }else if (setPageMode==2){
                                            // AUTOSLEEP_KEY is written before the sync because
                                            // order 9 reads it; a failed sync restores it from
                                            // savedAutoSleep.
                                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", cbxSleepSW.isChecked());
                                            setAutoSleepToDevice(cbxSleepSW.isChecked());
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // No restores the sleep switch from AUTOSLEEP_KEY, and
                                        // this also runs when the dialog came from the inactivity
                                        // page (mode 1).
                                        setAutoSleepSw((Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", ConfigHelper.DATA_BOOLEAN));
                                    }
                                });
                                builder.setMessage(getString(R.string.synPedometer))
                                        .setTitle(getString(R.string.tips));
                                builder.create().show();
                            }else if (setPageMode==3) {
                                boolean isConn=new HttpUtil(AdvancedActivity.this).isNetworkConnected();
                                if (!isConn) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
                                    builder.setIcon(R.drawable.ic_launcher);
                                    builder.setTitle(R.string.os_hint_title);
                                    builder.setMessage(R.string.NetWorkError);
                                    builder.setPositiveButton(getString(android.R.string.ok), null);
                                    builder.show();
                                    return;
                                }

                                // The visible mark decides the unit: with the miles mark showing,
                                // unitMileSave runs, otherwise unitKmSave.
                                if (iv_lengthunits2.getVisibility() == View.VISIBLE) {
                                    unitMileSave();
                                } else {
                                    unitKmSave();
                                }
                            }else if (setPageMode==4){
                                boolean isConn = new HttpUtil().isNetworkConnected();
                                if (!isConn) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
                                    builder.setIcon(R.drawable.ic_launcher);
                                    builder.setTitle(R.string.os_hint_title);
                                    builder.setMessage(R.string.NetWorkError);
                                    builder.setPositiveButton(getString(android.R.string.ok), null);
                                    builder.show();
                                    return;
                                }
                               // Mode 4 confirms and syncs the layout flags set by the timeformat
                               // row clicks.
                               setTimeFormat(0);
                            }
                        }
                    }
                    break;

                case R.id.layout_notification:
                    Intent intent = new Intent(AdvancedActivity.this, NotificationActivity.class);
                    startActivity(intent);
                    break;
                case R.id.layout_dateform:
                    isSetPush = false;
                    setTitleName(getString(R.string.timeformat));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_scrollpushView.setVisibility(View.GONE);
                    sv_inactivity.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.VISIBLE);
                    break;

                // Each date order row shows its mark and sets showdateType (dd 0, mm 1, yy 2),
                // then asks to sync; order 2 reads showdateType when it builds the frame.
                case R.id.layout_date_dd:
                    iv_datetype_dd.setVisibility(View.VISIBLE);
                    iv_datetype_mm.setVisibility(View.INVISIBLE);
                    iv_datetype_yy.setVisibility(View.INVISIBLE);
                    showdateType = 0;
                    setTimeFormat(3);
                    break;
                case R.id.layout_date_mm:
                    iv_datetype_dd.setVisibility(View.INVISIBLE);
                    iv_datetype_mm.setVisibility(View.VISIBLE);
                    iv_datetype_yy.setVisibility(View.INVISIBLE);
                    showdateType = 1;
                    setTimeFormat(2);
                    break;
                case R.id.layout_date_yy:
                    iv_datetype_dd.setVisibility(View.INVISIBLE);
                    iv_datetype_mm.setVisibility(View.INVISIBLE);
                    iv_datetype_yy.setVisibility(View.VISIBLE);
                    showdateType = 2;
                    setTimeFormat(4);
                    break;
                // Opens the advanced panel and hides the save label, so no save mode applies
                // there.
                case R.id.layout_advanced_setting:
                    setTitleName("Advanced Settings");
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced_setting.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    sv_sleepSet.setVisibility(View.GONE);
                    sv_inactivity.setVisibility(View.GONE);
                    tv_save.setVisibility(View.GONE);
                    break;
                // Works only with the sleep switch on. The wheel starts from the saved bed time,
                // not an unsaved pick. The callback changes only the static fields and the label,
                // and clears isSynAutoSleepSW; nothing is stored until a save succeeds.
                case R.id.layout_sleep_bedtime:
                    if (!cbxSleepSW.isChecked()){
                        Toast.makeText(AdvancedActivity.this,getString(R.string.adseting_presetsleep_please),Toast.LENGTH_SHORT).show();
                        return ;
                    }
                    final int bedtimeH=(Integer)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);
                    final int bedTimeM=(Integer)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);
                    wheelWindow=new TimeWheelPopupWindow(AdvancedActivity.this, 6, bedtimeH, bedTimeM, new TimeWheelPopupWindow.TimeCallBack() {
                        @Override
                        public void callBack(int hour, int minute) {
                            isSynAutoSleepSW=false;
                            Logger.d("AdvancedActivity","isSynAutoSleepSW :"+isSynAutoSleepSW);
                            sleep_bedTimeH=hour;
                            sleep_bedTimeM=minute;
                            tv_bedTime.setText(String.format("%02d", sleep_bedTimeH)+":"+String.format("%02d", sleep_bedTimeM));
                        }
                    });
                    wheelWindow.showAtLocation((View) AdvancedActivity.this.findViewById(R.id.settinglayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                // Same as the bed time row, for the wake time fields and label.
                case R.id.layout_sleep_wakeuptime:
                    if (!cbxSleepSW.isChecked()){
                        Toast.makeText(AdvancedActivity.this,getString(R.string.adseting_presetsleep_please),Toast.LENGTH_SHORT).show();
                        return ;
                    }
                    final int wakeupH=(Integer)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);
                    final int wakeupM=(Integer)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);
                    wheelWindow=new TimeWheelPopupWindow(AdvancedActivity.this, 6, wakeupH, wakeupM, new TimeWheelPopupWindow.TimeCallBack() {
                        @Override
                        public void callBack(int hour, int minute) {
                            isSynAutoSleepSW=false;
                            Logger.d("AdvancedActivity","isSynAutoSleepSW :"+isSynAutoSleepSW);
                            sleep_awakeTimeH=hour;
                            sleep_awakeTimeM=minute;
                            tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH)+":"+String.format("%02d", sleep_awakeTimeM));
                        }
                    });
                    wheelWindow.showAtLocation((View) AdvancedActivity.this.findViewById(R.id.settinglayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                    break;
                // Each of the three images starts a brightness sync with its level; the bar
                // redraws only after SynBrightnessOK.
                case R.id.img_bri01:
                    synBrightness(1);
                    break;

                case R.id.img_bri02:
                    synBrightness(2);
                    break;
                case R.id.img_bri03:
                    synBrightness(3);
                    break;
                case R.id.layout_pushset:
                    tv_title.setText(getString(R.string.push_callAndSms2));

                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_scrollpushView.setVisibility(View.VISIBLE);
                    sv_dateformat.setVisibility(View.GONE);
                    break;
                // The toggle has already changed when this runs; set_callPush decides whether to
                // sync, save or flip it back.
                case R.id.togCall:
                    Logger.d("AdvancedActivity", "<<==enter tb_push");
                    set_callPush(1);
                    break;
                case R.id.togSMS:
                    set_callPush(2);
                    break;
                // BASIC 12/24-hour rows save TIME_FORMAT, 0 for 24-hour and 1 for 12-hour, and
                // send order 16 directly, with no dialog, timeout or result handling.
                case R.id.layout_time_format_24:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "TIME_FORMAT", 0);
                    iv_time_format_12.setVisibility(View.GONE);
                    iv_time_format_24.setVisibility(View.VISIBLE);
                    timeform[0] = 0;
                    sendOrderToDevice(16);
                    break;
                case R.id.layout_time_format_12:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "TIME_FORMAT", 1);
                    iv_time_format_12.setVisibility(View.VISIBLE);
                    iv_time_format_24.setVisibility(View.GONE);
                    timeform[0] = 1;
                    sendOrderToDevice(16);
                    break;
                // setPageMode 3 makes the save label save units. A missing or empty UNIT_KEY
                // counts as "0", km, for the marks.
                case R.id.layout_lengthunits:
                    setPageMode=3;
                    tv_save.setVisibility(View.VISIBLE);
                    String unit = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);
                    if (unit == null || unit.equals("")) {
                        unit = "0";
                    }
                    if ("0".equals(unit)) {
                        iv_lengthunits1.setVisibility(View.VISIBLE);
                        iv_lengthunits2.setVisibility(View.GONE);
                    } else {
                        iv_lengthunits1.setVisibility(View.GONE);
                        iv_lengthunits2.setVisibility(View.VISIBLE);
                    }
                    layout_lengthunits_clicked(v);
                    break;

                // TIME date format rows: timeform[0] gets 0, 2, 4 or 6, and order 17 adds 1 for
                // metric before sending directly.
                case R.id.layout_date_format_date:
                    iv_date_format_date.setVisibility(View.VISIBLE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    timeform[0] = 0;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateBat:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.VISIBLE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    timeform[0] = 2;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateWeek:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.VISIBLE);
                    iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    timeform[0] = 4;
                    sendOrderToDevice(17);
                    break;
                case R.id.layout_date_format_dateWeekBat:
                    iv_date_format_date.setVisibility(View.GONE);
                    iv_date_format_dateBat.setVisibility(View.GONE);
                    iv_date_format_dateWeek.setVisibility(View.GONE);
                    iv_date_format_dateWeekBat.setVisibility(View.VISIBLE);
                    timeform[0] = 6;
                    sendOrderToDevice(17);
                    break;
                // Display format rows store DATE_FORMAT 0, 1 or 2 and send it with order 18. The
                // timeDateWeek row only moves the mark; nothing is stored or sent.
                case R.id.layout_display_format_timeWeek:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", 0);
                    iv_display_format_timeWeek.setVisibility(View.VISIBLE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 0;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_clock:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", 1);
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.VISIBLE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 1;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_num:
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", 2);
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.VISIBLE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    timeform[0] = 2;
                    sendOrderToDevice(18);
                    break;
                case R.id.layout_display_format_timeDateWeek:
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.VISIBLE);
                    break;
                // Clicking segment k lights segments 0 to k, sets brinessValue to k + 1 and sends
                // order 8 directly. The third image gives {1,1,1,0,0} and level 3.
                case  R.id.iv_plan_img:
                    brights[0]=1;
                    for (int i = 1; i <5; i++) {
                        brights[i]=0;
                    }
                    changeBrightImg();
                    brinessValue=1;
                    sendOrderToDevice(8);
                    break;
                case  R.id.iv_plan1_img:
                    brights[0]=1;
                    brights[1]=1;
                    for (int i = 2; i <5; i++) {
                        brights[i]=0;
                    }
                    changeBrightImg();
                    brinessValue=2;
                    sendOrderToDevice(8);
                    break;
                case  R.id.iv_plan2_img:
                    brights[0]=1;
                    brights[1]=1;
                    brights[2]=1;
                    for (int i = 3; i <5; i++) {
                        brights[i]=0;
                    }
                    changeBrightImg();
                    brinessValue=3;
                    sendOrderToDevice(8);
                    break;
                case  R.id.iv_plan3_img:
                    brights[0]=1;
                    brights[1]=1;
                    brights[2]=1;
                    brights[3]=1;
                    for (int i = 4; i <5; i++) {
                        brights[i]=0;
                    }
                    changeBrightImg();
                    brinessValue=4;
                    sendOrderToDevice(8);
                    break;
                case  R.id.iv_plan4_img:
                    for (int i = 0; i <5; i++) {
                        brights[i]=1;
                    }
                    changeBrightImg();
                    brinessValue=5;
                    sendOrderToDevice(8);
                    break;
                // Sends order 20 at once, then opens the panel for the model in save mode 4. The
                // marks show the saved format until a row is clicked.
                case R.id.layout_timeformat:
                    sendOrderToDevice(20);
                    setPageMode=4;
                    tv_save.setVisibility(View.VISIBLE);
                    initTimeFormat();
                    timeFormatClick();
                    break;
                // Each timeformat row only moves the mark, sets the four flags and resets
                // showdateType to 0; the save label in mode 4 sends the selection.
                case R.id.layout_timeformat_24:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.VISIBLE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = true;
                    isShowDate = false;
                    isShowBattery = false;
                    isVertical = false;
                    showdateType = 0;
                    break;
                case R.id.layout_timeformat_12:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.VISIBLE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = false;
                    isShowDate = false;
                    isShowBattery = false;
                    isVertical = false;
                    showdateType = 0;
                    break;

                case R.id.layout_timeformat_24_vertical:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.VISIBLE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = true;
                    isShowDate = false;
                    isShowBattery = false;
                    isVertical = true;
                    showdateType = 0;
                    break;

                case R.id.layout_timeformat_12_vertical:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.VISIBLE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = false;
                    isShowDate = false;
                    isShowBattery = false;
                    isVertical = true;
                    showdateType = 0;
                    break;
                case R.id.layout_timeformat_24_vertical_date:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.VISIBLE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = true;
                    isShowDate = true;
                    isShowBattery = false;
                    isVertical = true;
                    showdateType = 0;
                    break;

                case R.id.layout_timeformat_12_vertical_date:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.VISIBLE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = false;
                    isShowDate = true;
                    isShowBattery = false;
                    isVertical = true;
                    showdateType = 0;
                    break;

                case R.id.layout_timeformat_24_date:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.VISIBLE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = true;
                    isShowDate = true;
                    isShowBattery = false;
                    isVertical = false;
                    showdateType = 0;
                    break;

                case R.id.layout_timeformat_24_date_battery:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.VISIBLE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = true;
                    isShowDate = true;
                    isShowBattery = true;
                    isVertical = false;
                    showdateType = 0;
                    break;
                case R.id.layout_timeformat_12_date:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.VISIBLE);
                    iv_timeformat_12_date_battery.setVisibility(View.GONE);

                    is24H = false;
                    isShowDate = true;
                    isShowBattery = false;
                    isVertical = false;
                    showdateType = 0;
                    break;
                case R.id.layout_timeformat_12_date_battery:
                    isSetPush = false;
                    iv_timeformat_12.setVisibility(View.GONE);
                    iv_timeformat_24.setVisibility(View.GONE);

                    iv_timeformat_12_vertical.setVisibility(View.GONE);
                    iv_timeformat_24_vertical.setVisibility(View.GONE);

                    iv_timeformat_12_vertical_date.setVisibility(View.GONE);
                    iv_timeformat_24_vertical_date.setVisibility(View.GONE);

                    iv_timeformat_24_date.setVisibility(View.GONE);
                    iv_timeformat_24_date_battery.setVisibility(View.GONE);

                    iv_timeformat_12_date.setVisibility(View.GONE);
                    iv_timeformat_12_date_battery.setVisibility(View.VISIBLE);

                    is24H = false;
                    isShowDate = true;
                    isShowBattery = true;
                    isVertical = false;
                    showdateType = 0;
                    break;
                case R.id.layout_about_app:
                    Intent intentAbout = new Intent(AdvancedActivity.this, AboutAppActivity.class);
                    startActivity(intentAbout);
                    break;

                // savedAutoSleep is captured here as the rollback value for a failed auto sleep
                // sync. The switch is redrawn without a dialog, and setPageMode 2 routes the save.
                case R.id.layout_presetsleep:
                    savedAutoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", ConfigHelper.DATA_BOOLEAN);
                    setTitleName(getString(R.string.adseting_presetsleep_title));
                    btn_left1.setVisibility(View.GONE);
                    btn_left2.setVisibility(View.VISIBLE);
                    sv_advanced.setVisibility(View.GONE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    sv_sleepSet.setVisibility(View.VISIBLE);
                    sv_inactivity.setVisibility(View.GONE);
                    tv_save.setVisibility(View.VISIBLE);
                    setPageMode = 2;
                    boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", ConfigHelper.DATA_BOOLEAN);
                    setAutoSleepSw(isAutoSleep);
                    break;

                case R.id.layout_inactivity:

                    // The inactivity page opens in edit mode only when DialogUtil.checkFw204
                    // returns false; initInActivityStatus then loads its values.
                    if(!DialogUtil.checkFw204(AdvancedActivity.this,false,true))
                    {
                        tv_save.setText(getResources().getString(
                                R.string.reminder_save));
                        setClickAble(true);
                        setTitleName(getString(R.string.inactivity_alert_item));
                        btn_left1.setVisibility(View.GONE);
                        btn_left2.setVisibility(View.VISIBLE);
                        sv_advanced.setVisibility(View.GONE);
                        sv_timeformat.setVisibility(View.GONE);
                        sv_lengthunits.setVisibility(View.GONE);
                        sv_weightunits.setVisibility(View.GONE);
                        sv_dateformat.setVisibility(View.GONE);
                        sv_sleepSet.setVisibility(View.GONE);
                        sv_inactivity.setVisibility(View.VISIBLE);
                        tv_save.setVisibility(View.VISIBLE);
                        setPageMode = 1;
                        initInActivityStatus();

                    }

                    break;
                // The row opens the spinner's drop-down; the chosen position sets
                // inactivity_interval through the spinner listener.
                case R.id.layout_inactivity_interval:
                    inActInterSpn.performClick();
                    break;

                case R.id.layout_inactivity_start:
                    // The wheel opens at the current start, and the callback stores hour * 60 +
                    // minute, so 9:30 becomes 570. Nothing is saved until the save label syncs.
                    wheelWindow = new TimeWheelPopupWindow(AdvancedActivity.this, 6, inactivity_start / 60, inactivity_start % 60, new TimeWheelPopupWindow.TimeCallBack() {
                        @Override
                        public void callBack(int hour, int minute) {
                            inactivity_start = (hour * 60) + minute;
                            tv_start.setText(String.format("%02d", inactivity_start / 60) + ":" + String.format("%02d", inactivity_start % 60));
                        }
                    });
                    wheelWindow.showAtLocation((View) AdvancedActivity.this.findViewById(R.id.settinglayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.layout_inactivity_end:
                    // Same as the start row, for inactivity_end and its label.
                    wheelWindow = new TimeWheelPopupWindow(AdvancedActivity.this, 6, inactivity_end / 60, inactivity_end % 60, new TimeWheelPopupWindow.TimeCallBack() {
                        @Override
                        public void callBack(int hour, int minute) {
                            inactivity_end = (hour * 60) + minute;
                            tv_end.setText(String.format("%02d", inactivity_end / 60) + ":" + String.format("%02d", inactivity_end % 60));
                        }
                    });
                    wheelWindow.showAtLocation((View) AdvancedActivity.this.findViewById(R.id.settinglayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

            }
        }

        // 时间制式
        private void timeFormatClick()
        {
            // For BASIC it first marks the saved DATE_FORMAT (0, 1 or 2; other values leave the
            // marks). The BASIC test uses the deviceType preference, while the panel choice below
            // uses PublicData.selectDeviceName.
            if(deviceType.equals("BASIC")) {
                // 按已保存的日期格式显示对应的图标
                int date_format = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", ConfigHelper.DATA_INT);
                Logger.i("AdvancedActivity", "==>>date_format: "+date_format);
                switch(date_format) {
                case 0:
                    iv_display_format_timeWeek.setVisibility(View.VISIBLE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    break;
                case 1:
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.VISIBLE);
                    iv_display_format_num.setVisibility(View.GONE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    break;
                case 2:
                    iv_display_format_timeWeek.setVisibility(View.GONE);
                    iv_display_format_clock.setVisibility(View.GONE);
                    iv_display_format_num.setVisibility(View.VISIBLE);
                    iv_display_format_timeDateWeek.setVisibility(View.GONE);
                    break;
                }
            }

            isSetPush = false;

            setTitleName(getString(R.string.timeformat));
            btn_left1.setVisibility(View.GONE);
            btn_left2.setVisibility(View.VISIBLE);

            sv_advanced.setVisibility(View.GONE);
            // selectDeviceName must be non-null. Exactly one of the four panels is opened.
            if(PublicData.selectDeviceName.equals("TIME")){
                sv_date_format.setVisibility(View.VISIBLE);
            }else if(PublicData.selectDeviceName.equals("BASIC")){
                sv_time_format.setVisibility(View.VISIBLE);
            }else if(PublicData.selectDeviceName.equals("L50A")){
                sv_timeformat.setVisibility(View.VISIBLE);
            }else if(PublicData.selectDeviceName.equals("TOUCH")){
                sv_display_format.setVisibility(View.VISIBLE);
            }else {
                // Any other device gets the same panel as L50A, so one time format panel shows.
                sv_timeformat.setVisibility(View.VISIBLE);
            }
            sv_lengthunits.setVisibility(View.GONE);
            sv_weightunits.setVisibility(View.GONE);
            sv_scrollpushView.setVisibility(View.GONE);
            sv_dateformat.setVisibility(View.GONE);

            // Redraws the marks from the saved key, so an unsaved row click is discarded while the
            // device is not connected.
            initTimeFormat();
        }
    }
}
