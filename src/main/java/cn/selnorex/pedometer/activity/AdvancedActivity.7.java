package cn.selnorex.pedometer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;
import apps.utils.PublicData;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l11.selnorex.pedometer.activity.R;
import java.util.Calendar;

/**
 * Settings screen that builds command frames and sends them to the device through
 * BluetoothLeService.
 */
public class AdvancedActivity extends BaseActivity {
    private CheckBox cbx_inactivitysw;

    private RelativeLayout layout_inactivity_interval;
    private RelativeLayout layout_inactivity_start;
    private RelativeLayout layout_inactivity_end;

    private TextView tv_start;
    private TextView tv_end;
    /**
     * Static, so the value is shared by every instance of this screen.
     */
    private static int brinessValue = 0;

    private String deviceType;
    private ToggleButton togglebutton_time1, togglebutton_time2, togglebutton_time3, togglebutton_time4,
            togglebutton_time5, togglebutton_time6, togglebutton_time7;
    CheckBox cbxSleepSW;

    private TextView tv_sleepsw;
    private boolean skipSleepSw;
    private boolean is24H;
    private boolean isShowBattery;
    private boolean isShowDate;
    private boolean isVertical;
    private int showdateType;
    private int synPushType;
    private int ringMode;
    private int ringValue;

    private Spinner inActInterSpn;
    /**
     * Static sleep times are shared across instances and sent as single bytes in case 9.
     */
    private static int sleep_bedTimeH, sleep_bedTimeM, sleep_awakeTimeH, sleep_awakeTimeM;

    private boolean isInactivitySwON;
    private String inactivity_weeks;
    private int inactivity_interval;
    private int inactivity_start;

    private int inactivity_end;
    private boolean mIsBind;

    private String unit;
    private boolean needSynUnit;

    private BluetoothLeService mBluetoothLeService;
    private int[] brights, timeform;

    private boolean isNeedGetVersion;

    private ServiceConnection mServiceConnection;

    private BroadcastReceiver mGattUpdateReceiver;

	private ImageView[] brightImgs;
	
    /**
     * Enables or disables only the inactivity controls; the sleep checkbox is not touched.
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

    private void changeBrightImg() {

        // brights and brightImgs need at least five entries. Entry 0 uses the left image, entry 4
        // the right and the rest the middle. Values other than 0 or 1 leave that image unchanged.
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

    private void initInActivityStatus() {
        isInactivitySwON = (Boolean) ConfigHelper.getSharePref(
                PublicData.appContext2, "setting", "INACTIVITY_SW_KEY", 4);

        this.set_inactivitysw(isInactivitySwON);

        inactivity_interval = (Integer) ConfigHelper.getSharePref(
                PublicData.appContext2, "setting", "INACTIVITY_INTERVAL_KEY", 2);
        // Stored intervals below 15, including an unset 0, are raised to 15 so the spinner index
        // below is never negative.
        if (inactivity_interval < 15) {
            inactivity_interval = 15;
        }
        // Spinner position is interval/15 - 1, so 15 maps to 0, 30 to 1 and 60 to 3. Values that
        // are not a multiple of 15 truncate, so 20 also selects 0.
        inActInterSpn.setSelection((inactivity_interval / 15) - 1);

        inactivity_start = (Integer) ConfigHelper.getSharePref(
                PublicData.appContext2, "setting", "INACTIVITY_START_KEY", 2);
        // Times are minutes since midnight. Anything below 1 counts as unset and becomes 600
        // (10:00). A stored midnight, 0, is therefore also replaced.
        if (inactivity_start < 1) {
            inactivity_start = 600;
        }
        tv_start.setText(String.format("%02d", inactivity_start / 60) + ":"
                + String.format("%02d", inactivity_start % 60));

        inactivity_end = (Integer) ConfigHelper.getSharePref(
                PublicData.appContext2, "setting", "INACTIVITY_END_KEY", 2);
        // Same rule as the start time; the fallback is 1200 (20:00).
        if (inactivity_end < 1) {
            inactivity_end = 1200;
        }
        tv_end.setText(String.format("%02d", inactivity_end / 60) + ":"
                + String.format("%02d", inactivity_end % 60));

        inactivity_weeks = (String) ConfigHelper
                .getSharePref(PublicData.appContext2, "setting",
                        "INACTIVITY_WEEKS_KEY", 1);
        // The pattern must be exactly seven characters, where char i drives togglebutton_time(i+1)
        // and only '1' means on. Anything else resets every day to off.
        if (inactivity_weeks == null || inactivity_weeks.length() != 7) {
            inactivity_weeks = "0000000";
        }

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
     * skipSleepSw is raised only around the programmatic setChecked calls.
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
        // setTextSize takes scaled pixels; labels longer than 20 characters drop from 18 to 14.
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
     * mIsBind is set before binding is requested. The receiver is registered with the service's
     * own filter so GATT updates reach this screen.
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


    private byte[] SynTimeToZefit() {

        Calendar mCal = Calendar.getInstance();
        int mYear = mCal.get(Calendar.YEAR);
        // The year goes out low byte first, so a year of 0x07E8 is sent as 0xE8 then 0x07.
        // Calendar.MONTH is zero-based, hence the +1, so the first month is sent as 1.
        byte[] a = new byte[]{0x6e, 0x01, 0x0e, (byte)mYear, (byte)(mYear >> 8),
                (byte) (mCal.get(java.util.Calendar.MONTH) + 1),
                (byte) mCal.get(java.util.Calendar.DAY_OF_MONTH),
                (byte) mCal.get(java.util.Calendar.HOUR_OF_DAY),
                (byte) mCal.get(java.util.Calendar.MINUTE),
                (byte) mCal.get(java.util.Calendar.SECOND),
                (byte) 0x8f};
        return a;

    }

    private void sendOrderToDevice(int type) {
        // Nothing is sent or persisted while the service reference is null. Apart from the raw
        // table in case 6, every order is framed as 0x6e, 0x01, command, data..., 0x8f.
        if (this.mBluetoothLeService != null) {
            byte[] message = null;
            // This local hides the field of the same name. Cases 16 to 18 call equals on it, so
            // the "heightunit" pref must not be null when they run.
            String unit = (String) ConfigHelper.getSharePref(this, "setting",
                    "heightunit", 1);

            Logger.d("AdvancedActivity", "unit,needsys:" + unit + ","
                    + needSynUnit);
            switch (type) {
                case 0:
                    message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x02,
                            (byte) 0x03, (byte) 0x8f};
                    break;
                case 1:
                    message = SynTimeToZefit();
                    break;
                case 2:
                    Logger.i("AdvancedActivity", "is24H : " + is24H + " isshowdate : " + isShowDate + " isshowbattery : " + isShowBattery + " isvertical : " + isVertical);
                    message = getTimeorderBytes(this, is24H, isShowDate, isShowBattery, isVertical, showdateType);
                    break;


                case 4:
                    // Only a synPushType of 1 sends 0x09; every other value sends 0x00.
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



                case 8:
                {

                    // The brightness is persisted before the frame is built, so the pref holds it
                    // even if the send does not reach the device.
                    ConfigHelper.setSharePref(this, "setting", "BRIGHTNESS_KEY", brinessValue);
                    message = new byte[]{0x6e, 0x01, (byte) 51, (byte) brinessValue, (byte) 0x8f};
                }

                break;
            case 9:
                // deviceType must be set before this case, since both branches dereference it.
                // "BASIC" and "TIME" use command 54 and all others use 32. When auto sleep is off,
                // the four time bytes are sent as zeros.
                boolean is_sleepON = (Boolean) ConfigHelper.getSharePref(this, "setting", "AUTOSLEEP_KEY", 4);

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

            case 10:
                int inacFlag = 0;
                isInactivitySwON = cbx_inactivitysw.isChecked();
                StringBuilder sb = new StringBuilder();

                // Bit 0x80 carries the master switch and bits 0x01..0x40 carry toggle 1..7. The
                // same toggles rebuild inactivity_weeks in the order initInActivityStatus reads
                // it. For example, switch on with toggles 1 and 7 gives 0x80|0x01|0x40 = 0xC1 and
                // "1000001".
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


                // Frame layout: the bitmask, then the interval as one byte (so it must stay within
                // 0..255), then start and end split into hour and minute. For example, a start of
                // 600 goes out as 10, 0.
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
            case 14:
                ConfigHelper.setSharePref(this, "setting", "RINGMODE_KEY", ringMode);

                message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x32, (byte) ringMode, (byte) 0x8f};

                break;
            case 15:
                ConfigHelper.setSharePref(this, "setting", "VOLUE_KEY", ringValue);
                message = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x2e, (byte) ringValue, (byte) 0x8f};
                break;



            case 16:


                timeform[0] = (Integer) ConfigHelper.getSharePref(this, "setting", "TIME_FORMAT", 2);

                if (unit.equals("0"))
                    timeform[0] += 2;


                byte[] bytes = {(byte) 0x6e, (byte) 0x01, 0x34, (byte) timeform[0], (byte) 0x8f};

                byte[] bytes1 = {(byte) 0x6e, (byte) 0x01, 0x24, (byte) timeform[0], (byte) 0x8f};



                ConfigHelper.setSharePref(this, "setting", "TIME_FORMAT", 0);

                ((Integer) ConfigHelper.getSharePref(this, "setting", "TIME_FORMAT", 2)).intValue();


                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x1a, (byte) 0xff, (byte) 0x8f};


                break;

            case 17:
                // Adds to whatever timeform[0] already holds, so the result depends on an earlier
                // load such as case 16.
                if (unit.equals("0"))
                    timeform[0] = timeform[0] + 1;

                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x34, (byte) timeform[0], (byte) 0x8f};

                break;


            case 18:
                // timeform[1] is always 1 here; timeform[2] is 1 only when the unit pref is "0".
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
                // Cases 21 and 22 differ only in the last data byte, 1 versus 0.
                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x23,(byte) 0,0,(byte) 1, (byte) 0x8f };


                break;
            case 22:
                message = new byte[]{(byte) 0x6e, (byte) 0x01, 0x23,(byte) 0,0,(byte) 0, (byte) 0x8f };

                break;

            default:
                break;
            }
            // When isNeedGetVersion is set, whatever order was built above is replaced by the same
            // frame as type 0. For types with no case here, message stays null unless this flag is
            // set.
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
     * battery. isshowWUDate 1 sets bit 3 and 2 sets bit 4; any other value sets neither. For
     * example, 12-hour, km, date, battery and type 1 give 1|4|8|0x20 = 0x2D.
     */
    public static byte[] getTimeorderBytesWithUnit(Context context, boolean is24H, boolean isShowDate, boolean isShowBattery, boolean isVertical, int isshowWUDate, boolean isKm) {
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

        switch (isshowWUDate) {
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

        bytes = new byte[]{(byte) 0x6e, (byte) 0x01, 0x1a, (byte) atime,
                (byte) 0x8f};
        return bytes;
    }

    /**
     * Maps the display options to one value for command 0x39. Horizontal with battery ignores
     * isShowDate (4 for 24-hour, 3 for 12-hour). Without battery it gives 6, 2, 5 or 1. Vertical
     * ignores battery and gives 9, 10, 7 or 8. Every combination is covered, so the result is
     * never null.
     */
    public static byte[] getTimeorderBytes(Context mContext, boolean is24H, boolean isShowDate, boolean isShowBattery, boolean isVertical, int isshowWUDate) {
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



}
