package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l11.selnorex.pedometer.activity.R;
import java.util.Random;

/**
 * Settings screen that sends time format, call and SMS push, brightness, sleep time and inactivity
 * settings to the bound device and handles each reply in mhander. A setting is only stored in
 * preferences once the device confirms it; on failure the UI is rolled back.
 */
public class AdvancedActivity extends BaseActivity {


    private boolean isVertical;

    private boolean is24H;
    private boolean isShowDate;
    private boolean isShowBattery;

    private boolean is_callpush;
    private boolean is_smspush;
    private int gpush_type;

    private ToggleButton tog_callpush;
    private ToggleButton tog_smspush;

    private BluetoothLeService mBluetoothLeService;
    private boolean mIsBind;
    private HttpUtil mHttpUtil;
    /**
     * True when no request is waiting for an answer. Timeout messages are acted on only while this
     * is false, so a late timeout cannot undo a reply that already arrived.
     */
    private boolean isAlreadyReturn;
    private String unit;
    private Boolean IsSyning;

    private AlertDialog.Builder builder;
    private Boolean isSynTimeFormatSuccess;
    private int setupType;

    /**
     * Static, so these values are shared by every instance of the activity and outlive it. The
     * success handler reads them back after the request finishes.
     */
    private static int sleep_awakeTimeH;
    private static int sleep_awakeTimeM;
    private static int sleep_bedTimeH;
    private static int sleep_bedTimeM;
    private static int brinessValue = 0;

    private boolean cbAutoSleep;
    CheckBox cbxSleepSW;
    private CheckBox cbx_inactivitysw;
    private TextView tv_awakeTime;
    private TextView tv_bedTime;
    private TextView tv_save;

    private int inactivity_interval;
    private int inactivity_start;
    private int inactivity_end;
    private String inactivity_weeks;

    private Handler mhander;

    private Boolean isSynPushData;
    /**
     * Tag of the request currently in flight. Timeout messages carry it in arg1 and are ignored
     * unless it matches.
     */
    private int Randomcode;
    private Random rand;
    private String mDeviceAddress;
    private String deviceType;

    Runnable SetSleepTimeRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advanced_view);

        // A type code of 1 makes getSharePref return a String here, and 4 returns a Boolean below;
        // each cast must match the code used.
        deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", 1);
        unit = (String) ConfigHelper.getSharePref(this, "setting", "UNIT_KEY", 1);

        mHttpUtil = new HttpUtil(this);

        findView();

        init();

        setupType = 0;

        // The fixed seed makes the sequence of request codes the same on every launch.
        rand = new Random(25L);
        Logger.d("AdvancedActivity", "-------->Resume");
        bindLeService();
        is_callpush = (Boolean) ConfigHelper.getSharePref(this, "setting", "is_call_push", 4);
        is_smspush = (Boolean) ConfigHelper.getSharePref(this, "setting", "is_sms_push", 4);
        Logger.d("AdvancedActivity", "<<<==is_push:" + is_callpush);
        tog_callpush.setChecked(is_callpush);
        tog_smspush.setChecked(is_smspush);

        // Start in the idle state: no dialog, no pending reply, not syncing. Any timeout that
        // arrives before the first request is then dropped.
        closeProgressDiag();
        isAlreadyReturn = true;
        IsSyning = false;
        // Handles the results of the settings sync with the device
        mhander = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every result is ignored while the service is not bound, including successes. The
                // toggles and preferences then stay as they were.
                if (mIsBind) {
                    Logger.d("AdvancedActivity", "msg.what:" + msg.what);
                    switch (msg.what) {
                        case 666:
                            mBluetoothLeService.disconnect();
                            break;

                        // time format
                        case 4641:
                            Logger.i("AdvancedActivity", "-----------syntime...........OK");
                            isSynPushData = false;
                            // In the vertical branch the key is the hour mode plus "_v", then "_d"
                            // when the date is shown. For example, vertical, 24-hour with date
                            // gives "24_v_d". initTimeFormat reads this key to rebuild the UI.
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
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "12_d_b");
                                    else
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "24_d_b");
                                } else {
                                    if (is24H && isShowDate)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "12_d");
                                    else if (is24H && !isShowDate)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "12");
                                    else if (!is24H && isShowDate)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "24_d");
                                    else if (!is24H && !isShowBattery)
                                        ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "time_format_key", "24");
                                }
                            }

                            // Every result path closes the BLE connection, so each setting change
                            // opens a fresh one.
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            // Marks the request answered so the matching timeout (4643) no longer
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

                        case 4642:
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

                        case 4643:
                            // Timeout for a time-format request. It only counts if it belongs to
                            // the current request and no reply has come yet. A stale timeout from
                            // an earlier request would otherwise reset the UI over a newer result.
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
                        case 4644:
                            // The toggle was already flipped by the user before sending. Only now
                            // is its new state written to preferences, for the switch named by
                            // gpush_type (1 means call, anything else means SMS).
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

                        case 4645:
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
                        case 4646:
                            // Same rollback as 4645, but only for the timeout of the current,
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
                        case 4648:
                            isSynPushData = false;
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = true;

                            // The brightness shown and stored is the value that was sent, kept in
                            // the static field until the device accepts it.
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
                        case 4649:
                            isSynPushData = false;
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = true;

                            // Zero-padded to HH:MM; for example, hour 7 and minute 5 become
                            // "07:05".
                            tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":" + String.format("%02d", sleep_awakeTimeM));
                            tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":" + String.format("%02d", sleep_bedTimeM));
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEH_KEY", sleep_awakeTimeH);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "SLEEP_AWAKETIMEM_KEY", sleep_awakeTimeM);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEH_KEY", sleep_bedTimeH);
                            ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "SLEEP_BEDTIMEM_KEY", sleep_bedTimeM);
                            // The auto-sleep switch is stored together with the times, so both
                            // reflect what the device accepted.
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
                        case 4657:
                        case 4659:
                            // Both codes share this rollback and act only on a timeout for the
                            // current request. The stored switch value is the inverse of the
                            // checkbox, so the user's change is undone in preferences.
                            if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                IsSyning = false;
                                isAlreadyReturn = true;
                                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_SW_ITEM_KEY", cbxSleepSW.isChecked() ? false : true);

                                // Restores the auto-sleep state held before the change and pushes
                                // it back into the UI.
                                boolean isAutoSleep = cbAutoSleep;
                                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "AUTOSLEEP_KEY", cbAutoSleep);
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

                        case 4658:
                            // Starts the sleep-time runnable on a worker thread so the Bluetooth
                            // work does not block the UI thread that runs this handler.
                            new Thread(SetSleepTimeRunnable).start();
                            break;

                        case 4661:
                        case 4662:
                            // These failures only close the connection and report. Nothing is
                            // rolled back, because nothing was stored before sending.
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
                        case 4663:
                            isAlreadyReturn = true;
                            IsSyning = false;

                            // The inactivity values are saved only after the device confirms. The
                            // fields hold what the user entered before Save was pressed.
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

                            // Leaves edit mode: the button reads "edit" again and the inputs are
                            // switched to not clickable.
                            tv_save.setText(getResources().getString(R.string.edit));
                            setClickAble(false);
                            break;
                        default:
                            break;
                    }
                }
            }

        };
        // Address of the bound device, read as a String (type code 1).
        mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);

        setListeners();
    }
}
