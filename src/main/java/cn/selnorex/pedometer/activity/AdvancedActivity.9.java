package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PublicData;

import cn.selnorex.pedometer.UI.TimeWheelPopupWindow;
import cn.l11.selnorex.pedometer.activity.R;

// Settings screen: switches between its pages, saves time, date, unit, sleep and inactivity
// options, and sends changes to the device.
public class AdvancedActivity extends BaseActivity {

    private ImageButton btn_left1, btn_left2;
    private TextView tv_title;
    private TextView tv_save;
    private ScrollView sv_advanced;
    private ScrollView sv_time_format;
    private ScrollView sv_timeformat;
    private ScrollView sv_date_format;
    private ScrollView sv_display_format;
    private ScrollView sv_lengthunits;
    private ScrollView sv_weightunits;

    private ScrollView sv_advanced_setting;
    private ScrollView sv_scrollpushView;
    private RelativeLayout layout_time_format_12;
    private RelativeLayout layout_time_format_24;
    private ImageView iv_time_format_24;
    private ImageView iv_time_format_12;
    private RelativeLayout layout_date_format_date;
    private RelativeLayout layout_date_format_dateBat;
    private RelativeLayout layout_date_format_dateWeek;
    private RelativeLayout layout_date_format_dateWeekBat;
    private ImageView iv_date_format_date;
    private ImageView iv_date_format_dateBat;
    private ImageView iv_date_format_dateWeek;
    private ImageView iv_date_format_dateWeekBat;
    private RelativeLayout layout_display_format_timeWeek;
    private RelativeLayout layout_display_format_clock;
    private RelativeLayout layout_display_format_num;
    private RelativeLayout layout_display_format_timeDateWeek;
    private ImageView iv_display_format_timeWeek;
    private ImageView iv_display_format_clock;
    private ImageView iv_display_format_num;
    private ImageView iv_display_format_timeDateWeek;

    private ImageView img_bri01;
    private ImageView img_bri02;
    private ImageView img_bri03;
    private ImageView iv_plan_img;
    private ImageView iv_plan1_img;
    private ImageView iv_plan2_img;
    private ImageView iv_plan3_img;
    private ImageView iv_plan4_img;
    /**
     * Static, so the last chosen level, 1 to 5, survives recreation of the activity within the
     * process.
     */
    private static int brinessValue = 0;
    private boolean isSetPush;

    private ImageView iv_timeformat_24;
    private ImageView iv_timeformat_12;
    private ImageView iv_timeformat_24_vertical;
    private ImageView iv_timeformat_12_vertical;
    private ImageView iv_timeformat_24_vertical_date;
    private ImageView iv_timeformat_12_vertical_date;
    private ImageView iv_timeformat_24_date;
    private ImageView iv_timeformat_24_date_battery;
    private ImageView iv_timeformat_12_date;
    private ImageView iv_timeformat_12_date_battery;

    private RelativeLayout layout_timeformat;
    private RelativeLayout layout_timeformat_24;
    private RelativeLayout layout_timeformat_12;
    private RelativeLayout layout_timeformat_24_vertical;
    private RelativeLayout layout_timeformat_12_vertical;
    private RelativeLayout layout_timeformat_24_vertical_date;
    private RelativeLayout layout_timeformat_12_vertical_date;
    private RelativeLayout layout_timeformat_24_date;
    private RelativeLayout layout_timeformat_24_date_battery;
    private RelativeLayout layout_timeformat_12_date;
    private RelativeLayout layout_timeformat_12_date_battery;
    private boolean is24H;
    private boolean isVertical;
    private boolean isShowDate;
    private boolean isShowBattery;

    private boolean cbAutoSleep;
    private int showdateType;

    //about date
    private RelativeLayout layout_dateform;
    private RelativeLayout layout_date_dd;
    private RelativeLayout layout_date_mm;
    private RelativeLayout layout_date_yy;
    private ImageView iv_datetype_dd;
    private ImageView iv_datetype_mm;
    private ImageView iv_datetype_yy;
    private ScrollView sv_dateformat;

    private RelativeLayout layout_sleep_bedtime;
    private RelativeLayout layout_advanced_setting;
    private RelativeLayout layout_notification;
    private TextView tv_bedTime;
    private TextView tv_awakeTime;
    CheckBox cbxSleepSW;
    private ScrollView sv_sleepSet;
    /**
     * Static, so the picked sleep times outlive this activity instance and are shared by every
     * instance in the process.
     */
    private static int sleep_bedTimeH, sleep_bedTimeM, sleep_awakeTimeH, sleep_awakeTimeM;

    // inactivity alert
    private RelativeLayout layout_inactivity;
    private RelativeLayout layout_inactivity_interval;
    private RelativeLayout layout_inactivity_start;
    private RelativeLayout layout_inactivity_end;
    private TextView tv_start;
    private TextView tv_end;
    private Spinner inActInterSpn;
    private ScrollView sv_inactivity;
    private AlertDialog.Builder builder;
    private boolean isSynAutoSleepSW;

    private int inactivity_start;
    private int inactivity_end;
    /**
     * setupType only matters to the back button; setPageMode picks what Save commits.
     */
    private int setupType, setPageMode;//1 for timeform

    /**
     * timeform[0] carries the value for orders 16, 17 and 18. brights holds five on/off flags for
     * the brightness bar.
     */
    private int[] timeform;//0:timeform date
    private int[] brights;
    private String unit;
    private TextView tvUnit;
    private ImageView iv_lengthunits1, iv_lengthunits2;

    private TimeWheelPopupWindow wheelWindow;

    /**
     * One listener for every clickable view on the screen, dispatched on the view id. Pages are
     * switched by toggling the visibility of the ScrollViews.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_left1:
                    Logger.d("AdvancedActivity", "---------onclick return1");
                    finish();
                    // Called right after finish so the screen closes with the slide-right
                    // animation instead of the default one.
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                    break;
                case R.id.btn_left2:
                    Logger.d("AdvancedActivity", "left2 click...");
                    // setupType 1 means a page below the time-format page is open. Back then
                    // returns to the time-format page once and clears the flag. Otherwise back
                    // hides every sub-page and returns to the main list.
                    if(setupType==1){
                        timeFormatClick();
                        setupType=0;
                    }else {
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
                        // The last argument to getSharePref matches the cast throughout this
                        // handler: 1 with String, 2 with Integer, 4 with Boolean.
                        boolean is_cent_kilometers = (Boolean) ConfigHelper.getSharePref(
                                AdvancedActivity.this, "setting",
                                "is_cent_kilometers_key", 4);
                        Logger.i("AdvancedActivity", "==>>is_cent_kilometers : " + is_cent_kilometers);
                        // This local shadows the unit field. Only the label is updated and the
                        // field keeps its value.
                        String unit = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "UNIT_KEY", 1);
                        // "1" selects pound/miles; every other stored value shows cent/kilometres.
                        // The unit page treats a null or empty value as "0".
                        if (unit.equals("1"))
                            tvUnit.setText(getString(R.string.pound_miles));
                        else
                            tvUnit.setText(getString(R.string.cent_kilometers1));
                    }
                    break;
                case R.id.tv_save:
                    // With no pedometer bound, Save does nothing at all, not even the edit toggle.
                    if (PublicData.isBindingPedometer(AdvancedActivity.this)) {
                        Logger.d("AdvancedActivity","now setpageMode :"+setPageMode);
                        // Save works in two steps. While it reads "edit", a tap only relabels it
                        // and enables the controls. The tap that commits comes once it reads save.
                        // The inactivity page skips the first step by setting the save label when
                        // it opens.
                        if (tv_save.getText().toString().equals(getResources().getString(R.string.edit))) {
                            tv_save.setText(getResources().getString(R.string.reminder_save));
                            setClickAble(true);
                        } else {
                            // setPageMode decides what Save commits: 1 is the inactivity alert
                            // page (set at its row), 2 preset sleep, 3 length units and 4 time
                            // format. Any other value makes this branch do nothing after the edit
                            // toggle.
                            if (setPageMode==1 || setPageMode==2){
                                // Only the sleep page needs a network connection before
                                // confirming; the inactivity page goes straight to the dialog.
                                if (setPageMode==2){
                                    boolean isConn = new HttpUtil(AdvancedActivity.this).isNetworkConnected();
                                    // Returning here skips the confirmation dialog, so nothing is
                                    // stored or sent and the switch keeps its unsaved state.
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


                                // One confirmation dialog serves both mode 1 and mode 2. Yes sends
                                // the open page to the device. No reloads the stored auto-sleep
                                // flag into the switch in either mode, which undoes an unsaved
                                // toggle on the sleep page.
                                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
                                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (setPageMode==1){
                                            Syn_InactivityToDevice();
                                        }else if (setPageMode==2){
                                            // The flag is written to preferences before it is
                                            // sent, so a later No in this dialog restores this new
                                            // value rather than the older one.
                                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", cbxSleepSW.isChecked());
                                            setAutoSleepToDevice(cbxSleepSW.isChecked());
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        boolean flag = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", 4);
                                        setAutoSleepSw(flag);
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

                                // The choice is read back from which check mark is showing. The
                                // second mark visible saves miles; anything else saves kilometres.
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
                               // Commits the time-format choice made with the rows below. The
                               // network check comes first, as on the units page.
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
                    break;

                // showdateType and the setTimeFormat code do not follow the same order. dd gives 0
                // and code 3, mm gives 1 and code 2, yy gives 2 and code 4. Keep each pair
                // together when editing a case.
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
                case R.id.layout_sleep_bedtime:
                    // Both sleep time pickers refuse to open until the auto-sleep switch is on,
                    // and show a hint instead.
                    final boolean cbxSw=cbxSleepSW.isChecked();
                    if (!cbxSw){
                        Toast.makeText(AdvancedActivity.this,getString(R.string.adseting_presetsleep_please),Toast.LENGTH_SHORT).show();
                        return ;
                    }
                    // The picker starts from the stored bedtime, not from a time picked earlier on
                    // this page. A pick only updates the static fields and the label; nothing in
                    // this handler writes them to preferences.
                    final int bedtimeH=(Integer)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEH_KEY", 2);
                    final int bedTimeM=(Integer)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEM_KEY", 2);
                    wheelWindow=new TimeWheelPopupWindow(AdvancedActivity.this, 6, bedtimeH, bedTimeM, new TimeWheelPopupWindow.TimeCallBack() {
                        @Override
                        public void callBack(int hour, int minute) {
                            // Any new pick clears isSynAutoSleepSW.
                            isSynAutoSleepSW=false;
                            Logger.d("AdvancedActivity","isSynAutoSleepSW :"+isSynAutoSleepSW);
                            sleep_bedTimeH=hour;
                            sleep_bedTimeM=minute;
                            tv_bedTime.setText(String.format("%02d", sleep_bedTimeH)+":"+String.format("%02d", sleep_bedTimeM));
                        }
                    });
                    // The popup is anchored to the root settings layout, at the bottom and
                    // centred.
                    wheelWindow.showAtLocation(AdvancedActivity.this.findViewById(R.id.settinglayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.layout_sleep_wakeuptime:
                    if (!cbxSleepSW.isChecked()){
                        Toast.makeText(AdvancedActivity.this,getString(R.string.adseting_presetsleep_please),Toast.LENGTH_SHORT).show();
                        return ;
                    }
                    // Same rule as bedtime: the wheel opens at the stored wake-up time.
                    final int wakeupH=(Integer)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEH_KEY", 2);
                    final int wakeupM=(Integer)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEM_KEY", 2);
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
                    wheelWindow.showAtLocation(AdvancedActivity.this.findViewById(R.id.settinglayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                    break;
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
                case R.id.togCall:
                    Logger.d("AdvancedActivity", "<<==enter tb_push");
                    set_callPush(1);
                    break;
                case R.id.togSMS:
                    set_callPush(2);
                    break;
                case R.id.layout_time_format_24:
                    // TIME_FORMAT is stored before order 16 is sent.
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "TIME_FORMAT", 0);
                    iv_time_format_12.setVisibility(View.GONE);
                    iv_time_format_24.setVisibility(View.VISIBLE);
                    // timeform[0] is set just before each send for orders 16, 17 and 18, and all
                    // three reuse the same slot. TIME_FORMAT and this slot use the same values: 0
                    // for 24-hour and 1 for 12-hour.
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
                case R.id.layout_lengthunits:
                    setPageMode=3;
                    tv_save.setVisibility(View.VISIBLE);
                    // Local copy of the stored unit. Null or empty reads as "0", which shows the
                    // first check mark, the one saved as kilometres.
                    String unit = (String) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "UNIT_KEY", 1);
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


                // Date formats map to 0 for date, 2 for date with battery, 4 for date with week
                // and 6 for date, week and battery, all sent as order 17. Unlike the time and
                // display cases, nothing is written to preferences here.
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
                // Display formats are stored under DATE_FORMAT and sent as order 18 with the same
                // number: 0 for time with week, 1 for clock, 2 for numeric.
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
                // brights is a five-step fill bar. Plan n lights flags 0 to n, clears the rest,
                // and sets brinessValue to n + 1. For example, iv_plan2_img gives {1,1,1,0,0} and
                // level 3. The array and level are both updated before order 8 is sent.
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
                    for (int i = 1; i <5; i++) {
                        brights[i]=1;
                    }
                    changeBrightImg();
                    brinessValue=5;
                    sendOrderToDevice(8);
                    break;
                // Order 20 is sent as soon as the page is chosen, before setPageMode and the page
                // state are set up.
                case R.id.layout_timeformat:
                    sendOrderToDevice(20);
                    setPageMode=4;
                    tv_save.setVisibility(View.VISIBLE);
                    initTimeFormat();
                    timeFormatClick();
                    break;
                // Each time-format row clears all ten check marks, shows its own, and sets four
                // flags: is24H, isVertical, isShowDate and isShowBattery. Battery only appears
                // together with date, and vertical layouts never show battery. Nothing is sent on
                // these clicks; the choice reaches the device only through Save in page mode 4.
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

                    // 24-hour, horizontal, no date, no battery. Every row also resets showdateType
                    // to 0.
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

                case R.id.layout_presetsleep:
                    cbAutoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", 4);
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
                    boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", 4);
                    setAutoSleepSw(isAutoSleep);
                    break;

                case R.id.layout_inactivity:
                	
                    // The inactivity page opens only when checkFw204 returns false; otherwise this
                    // click changes nothing here. Opening it goes straight to save mode and loads
                    // the current values.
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
                case R.id.layout_inactivity_interval:
                    // The whole row forwards its click to the spinner, so tapping anywhere on it
                    // opens the same dropdown.
                    inActInterSpn.performClick();
                    break;

                case R.id.layout_inactivity_start:
                    // inactivity_start and inactivity_end are minutes after midnight, split for
                    // the wheel and joined again on a pick. For example, 8:30 is 8 * 60 + 30 =
                    // 510, shown as "08:30".
                    wheelWindow = new TimeWheelPopupWindow(AdvancedActivity.this, 6, inactivity_start / 60, inactivity_start % 60, new TimeWheelPopupWindow.TimeCallBack() {
                        @Override
                        public void callBack(int hour, int minute) {
                            inactivity_start = (hour * 60) + minute;
                            tv_start.setText(String.format("%02d", inactivity_start / 60) + ":" + String.format("%02d", inactivity_start % 60));
                        }
                    });
                    wheelWindow.showAtLocation(AdvancedActivity.this.findViewById(R.id.settinglayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                case R.id.layout_inactivity_end:
                    wheelWindow = new TimeWheelPopupWindow(AdvancedActivity.this, 6, inactivity_end / 60, inactivity_end % 60, new TimeWheelPopupWindow.TimeCallBack() {
                        @Override
                        public void callBack(int hour, int minute) {
                            inactivity_end = (hour * 60) + minute;
                            tv_end.setText(String.format("%02d", inactivity_end / 60) + ":" + String.format("%02d", inactivity_end % 60));
                        }
                    });
                    wheelWindow.showAtLocation(AdvancedActivity.this.findViewById(R.id.settinglayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

            }
        }
    }


}
