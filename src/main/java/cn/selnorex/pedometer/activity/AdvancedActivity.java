package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.HttpUtil;

import cn.selnorex.pedometer.UI.TimeWheelPopupWindow;
import cn.selnorex.pedometer.service.BluetoothLeService;
import java.util.List;
import java.util.Random;

/**
 * 高级设置
 */
public class AdvancedActivity extends BaseActivity {

    /**
     * Blank final, so every constructor must assign it exactly once.
     */
    private final String TAG;
    private HttpUtil mHttpUtil;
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
    private boolean isShowDate;
    private boolean is24H;
    private RelativeLayout layout_sleep_bedtime;
    private RelativeLayout layout_sleep_awakeTime;
    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * instance while the class stays loaded. A recreated activity sees the last value written.
     */
    private static int ATimeType = 0;
    /**
     * Static like ATimeType, so the bedtime and awake hour and minute carry over between instances
     * of this activity in the same process.
     */
    private static int sleep_bedTimeH, sleep_bedTimeM, sleep_awakeTimeH, sleep_awakeTimeM;
    private int retValue;
    private Handler mhander;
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
    private RelativeLayout sv_notifications;
    private ScrollView sv_scrollpushView, sv_time_format;
    private ToggleButton ring_btn;
    private SeekBar sb_sound_unenable;
    private EditText reset_email;
    private ImageView img_bri01,img_bri02,img_bri03;
    private BluetoothLeService mBluetoothLeService;

    private String mDeviceAddress;
    private BluetoothGattService mGattPedometerService;
    private ProgressDialog mProgressDialog;
    private AlertDialog.Builder builder;
    private boolean isNeedConnect;
    private boolean isAlreadyReturn;
    private boolean mConnected;
    /**
     * 15 * 1000 = 15000, which is 15 seconds when read as milliseconds.
     */
    private static final long MAXSYNTIME = 15 * 1000;
    private TimeWheelPopupWindow wheelWindow;
    private TimeWheelPopupWindow tmPicker;
    /**
     * These are blank finals with no initializer. The language requires every constructor to
     * assign each of them exactly once, and none can change afterwards.
     */
    final int SynTimeTypeOK;
    final int SYnTimeTypeError;
    final int SynTimeTIMEOUT;
    final int SynInactivityTIMEOUT;
    final int SynInactivityERROR;
    final int SynInactivityOK;
    final int SynPushTypeOK;
    final int SynPushTypeERROR;
    final int SynPushTypeTIMEOUT;
    final int SynBrightnessOK;
    /**
     * Static, so the last brightness value written stays visible to later instances of this
     * activity.
     */
    private static int brinessValue = 0;
    final int SYNSleepTime_SUCCESS;
    final int SynAutoSleepTIMEOUT;
    final int SynAutoSleepFAIL;
    final int SynAutoSleepToDevOK;


    /**
     * Both arrays are null until assigned, so indexing either one earlier throws a
     * NullPointerException.
     */
    private int[] timeform, brights;

    private boolean is_callpush, is_smspush, isSynAutoSleepSW;

    private int gpush_type;

    private ImageView[] brightImgs;
    private boolean isSetPush;
    private int synPushType;

    CheckBox cbxSleepSW;
    int heightUnit;
    int weightUnit;
    String preUnit;
    private RelativeLayout layout_inactivity_start;
    private RelativeLayout layout_inactivity_end;
    private RelativeLayout layout_inactivity_interval;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_interval;
    private CheckBox cbx_inactivitysw;
    private boolean isSkip_inactivitysw;
    private boolean skipSleepSw;
    private ScrollView sv_advanced;
    private ScrollView sv_inactivity;
    private boolean cbAutoSleep;
    private TextView tvUnit;
    private int showdateType;

    private Spinner inActInterSpn;
    private List<String> inActInterList;
    private ArrayAdapter<String> inActInterAdapter;

    private boolean isInactivitySwON;
    private int inactivity_interval;
    private int inactivity_start;
    private int inactivity_end;
    private String inactivity_weeks;

    private boolean isShowBattery;
    private TextView tv_bedTime,tv_awakeTime;
    private TextView tv_sleepsw;
    private TextView tv_save;

    //inactivity mode
    private int setPageMode;

    /**
     * Boxed Boolean fields start as null, not false. Unboxing either one in a condition before it
     * is assigned throws a NullPointerException.
     */
    private Boolean IsSyning, isSynTimeFormatSuccess;
    private int setupType;
    /**
     * Boxed like IsSyning, so it stays null until first assigned and must be set before any test
     * unboxes it.
     */
    private Boolean isSynPushData;
    private int orderType;
    private boolean Needresponse;
    private int Randomcode;
    Runnable mRunnable;
    private boolean mIsBind;
    private Random rand;

    private boolean isVertical;
    private boolean isNeedGetVersion;
    private int ringValue;
    private int ringMode;
    private BroadcastReceiver mGattUpdateReceiver;
    private ServiceConnection mServiceConnection;
    private int firmWareSubVersion;
    private int firmWareMainVersion;
    private boolean needSynUnit;

    Runnable SetInactivityTimeRunnable;

    //sleep setting
    Runnable SetSleepTimeRunnable;




}
