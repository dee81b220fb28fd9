/*
 * Shows seven notification switches for a paired pedometer and sends each change to the device
 * over Bluetooth LE and then to a server, keeping the change only if both accept it. Toggling a
 * switch stores its state in a field, records which switch moved in curSynType, connects through
 * the bound BluetoothLeService and arms an 18 second timeout. Once services are discovered, the
 * receiver sends an eight-byte command that holds all seven states as a bitmask. A device reply
 * with a zero status byte starts a worker thread that POSTs the same states. Its result, a device
 * rejection or the timeout reaches mHandler tagged with the Randomcode token of the attempt. On
 * success mHandler saves only the moved switch to shared preferences; on failure it flips that
 * checkbox back with needHandler cleared, so the flip starts no new sync.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.List;
import java.util.Random;

public class NotificationActivity extends BaseActivity {

    private final String TAG = "NotificationActivity";

    private TextView tv_title;
    private TextView top_title_time;
    private TextView top_title_battery;
    private ImageButton btn_left1;
    private ImageButton btn_left2;

    /**
     * Tells which switch the current attempt belongs to: 1 call, 2 missed call, 3 sms, 4 email, 5
     * social, 6 calendar, 7 anti-lost, and 0 for none. It is static, so every instance of this
     * activity shares it, and onCreate resets it.
     */
    private static int curSynType = 0;

    private CheckBox noti_call_btn;
    private CheckBox noti_sms_btn;
    private CheckBox noti_email_btn;
    private CheckBox noti_missed_btn;
    private CheckBox noti_soc_btn;
    private CheckBox noti_cal_btn;
    private CheckBox noti_anti_btn;

    /**
     * Holds the current state of each switch. The values start from shared preferences and follow
     * each checkbox change. Together they form both the device bitmask and the server status
     * string, but only the toggled one is saved back after a success.
     */
    private boolean is_call_on = false;
    private boolean is_miscall_on = false;
    private boolean is_sms_on = false;
    private boolean is_email_on = false;
    private boolean is_soc_on = false;
    private boolean is_cal_on = false;
    private boolean is_antilost_on = false;

    private ScrollView sv_scrollpushView;
    private ScrollView sv_advanced;
    private ScrollView sv_dateformat;
    private ScrollView sv_lengthunits;
    private ScrollView sv_timeformat;
    private ScrollView sv_weightunits;
    private boolean isSetPush = false;

    private EditText reset_email;
    final int SynTimeTypeOK = 4641;
    final int SYnTimeTypeError = 4642;
    final int SYnTimeTIMEOUT = 4643;

    final int SynPushTypeOK = 4644;
    final int SynPushTypeERROR = 4645;
    /**
     * Message codes for mHandler. SynNotiSW_TIMEOUT covers every failure path: no answer in time,
     * a device rejection or a server error. SynNotiSW_OK means both the device and the server
     * accepted.
     */
    final int SynNotiSW_TIMEOUT = 12838;
    final int SynNotiSW_OK = 12839;

    /**
     * Cleared only around the programmatic setChecked calls in mHandler, so reverting a switch
     * updates its boolean but starts no other sync.
     */
    private boolean needHandler = true;
    private Boolean isSynTimeFormatSuccess = false;
    private Boolean isSynPushData = false;
    private Boolean IsSyning = false;

    /**
     * Command kind that sendOrderToDevice builds once services are discovered; only 1, the
     * notification switch command, builds a payload.
     */
    private int orderType = 1;
    private int retValue = 0;

    private final static int REQUEST_ENABLE_BT = 1111;
    private Handler mHandler = null;
    /**
     * Token source for sync attempts. onCreate seeds it with the constant 25, so each instance
     * draws the same token sequence. Every token is in 0..9999, and only equality with the latest
     * one matters.
     */
    private Random rand = null;
    private int Randomcode = 0;
    /**
     * Gate for mGattUpdateReceiver. A switch change sets it and onPause clears it, so broadcasts
     * that arrive while paused or before any toggle are ignored.
     */
    private boolean Needresponse = false;
    /**
     * True from bindLeService until onDestroy. mHandler drops every message while it is false, so
     * late worker results or the delayed timeout do nothing after teardown.
     */
    private boolean mIsBind = false;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog.Builder builder = null;
    /**
     * Milliseconds before an unanswered attempt counts as failed.
     */
    private static final long MAXSYNTIME = 18000L;

    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattService mGattPedometerService;
    private String mDeviceAddress;
    /**
     * isNeedConnect makes the command go out once per attempt, on the first services-discovered
     * broadcast. isAlreadyReturn lets only the first result of an attempt be handled.
     */
    private boolean isNeedConnect = false;
    private boolean isAlreadyReturn = false;
    private boolean isNeedGetVersion = true;// 默认需要获取版本
    private HttpUtil httpUtil = null;
    private String deviceType;//设备类型

    private SwitchCheckedListener switchListener = new SwitchCheckedListener();

    /**
     * Shared by all seven checkboxes. It first records the new state and which switch moved, even
     * while needHandler is false, and then starts a sync attempt only if the LE service is bound.
     */
    private class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logger.d(TAG, "on checked.." + isChecked);
            switch (buttonView.getId()) {

                case R.id.noti_call_btn:
                    curSynType = 1;
                    if (isChecked) {
                        is_call_on = true;
                    } else {
                        is_call_on = false;
                    }
                    break;

                case R.id.noti_missed_btn:
                    curSynType = 2;
                    if (isChecked) {
                        is_miscall_on = true;
                    } else {
                        is_miscall_on = false;
                    }
                    break;
                case R.id.btn_sleepsw:
                    curSynType = 3;
                    if (isChecked) {
                        is_sms_on = true;
                    } else {
                        is_sms_on = false;
                    }
                    break;
                case R.id.noti_email_btn:
                    curSynType = 4;
                    if (isChecked) {
                        is_email_on = true;
                    } else {
                        is_email_on = false;
                    }
                    break;
                case R.id.noti_social_btn:
                    curSynType = 5;
                    if (isChecked) {
                        is_soc_on = true;
                    } else {
                        is_soc_on = false;
                    }
                    break;
                case R.id.noti_cal_btn:
                    curSynType = 6;
                    if (isChecked) {
                        is_cal_on = true;
                    } else {
                        is_cal_on = false;
                    }
                    break;
                case R.id.noti_anti_btn:
                    curSynType = 7;
                    if (isChecked) {
                        is_antilost_on = true;
                    } else {
                        is_antilost_on = false;
                    }
                    break;
                default:
                    break;
            }
            // With no bound service the boolean changes, but nothing is sent, saved or reverted.
            if (mBluetoothLeService != null) {
                if (!needHandler) {
                    Logger.d(TAG, "No need deal with this..");
                } else {
                    showProgressDiag(getString(R.string.syndata));
                    // Resets state for the new attempt. Needresponse opens the receiver,
                    // isNeedConnect lets the next services-discovered broadcast send the command,
                    // and isAlreadyReturn reopens result handling.
                    orderType = 1;
                    Needresponse = true;
                    isNeedConnect = true;
                    isAlreadyReturn = false;
                    mDeviceAddress = (String) ConfigHelper.getSharePref(NotificationActivity.this,
                            "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                    BluetoothLeService.NeedSynTime = false;
                    mBluetoothLeService.connect(mDeviceAddress, NotificationActivity.this, true);
                    // A fresh token means a message still queued from an earlier attempt no longer
                    // matches. The timeout carries this token and fires after MAXSYNTIME, 18 s.
                    Randomcode = rand.nextInt(10000);
                    Message msg = Message.obtain();
                    msg.arg1 = Randomcode;
                    msg.what = SynNotiSW_TIMEOUT;
                    mHandler.sendMessageDelayed(msg, MAXSYNTIME);
                }
            }
        }
    }

    /**
     * Order matters here. init sets the checkboxes from preferences before any listener is
     * attached, so loading them starts no sync. mHandler is assigned in this same main-thread
     * call, before any service-connection or broadcast callback can run on that thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        // deviceType picks the command byte in getNotiSwBytes.
        deviceType = (String) ConfigHelper.getSharePref(NotificationActivity.this,
                "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
        httpUtil = new HttpUtil(PublicData.appContext);
        curSynType = 0;
        findView();
        init();
        rand = new Random(25);
        bindLeService();

        // Opens the system notification-access settings screen when some activity resolves that
        // action; this pauses the activity until the user comes back.
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            startActivity(intent);
        }
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // After onDestroy clears mIsBind, every message is dropped here.
                if (!mIsBind) {
                    return;
                }
                switch (msg.what) {

                    case SynNotiSW_TIMEOUT: {
                        // Every attempt stores a fresh Randomcode and tags its messages with it in
                        // arg1. Only a message that carries the current token is acted on, so a
                        // message left from an earlier attempt is dropped here. The 18 s timeout
                        // still queued after a result is dropped by isAlreadyReturn or by the new
                        // token a device rejection picks.
                        if (msg.arg1 == Randomcode) {
                            if (isAlreadyReturn) {
                                return;
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = false;
                            closeProgressDiag();
                            // revert the switch the user just toggled
                            switch (curSynType) {
                                case 1:
                                    // needHandler is false only for this setChecked call. The
                                    // listener therefore flips is_call_on back and records
                                    // curSynType 1 again, but sends nothing. The cases below work
                                    // the same way for their own switch.
                                    needHandler = false;
                                    noti_call_btn.setChecked(!noti_call_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 2:
                                    needHandler = false;
                                    noti_missed_btn.setChecked(!noti_missed_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 3:
                                    needHandler = false;
                                    noti_sms_btn.setChecked(!noti_sms_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 4:
                                    needHandler = false;
                                    noti_email_btn.setChecked(!noti_email_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 5:
                                    needHandler = false;
                                    noti_soc_btn.setChecked(!noti_soc_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 6:
                                    needHandler = false;
                                    noti_cal_btn.setChecked(!noti_cal_btn.isChecked());
                                    needHandler = true;
                                    break;
                                case 7:
                                    needHandler = false;
                                    noti_anti_btn.setChecked(!noti_anti_btn.isChecked());
                                    needHandler = true;
                                    break;
                                default:
                                    break;
                            }
                            // The same failure dialog is shown for a timeout, a device rejection
                            // and a server failure.
                            builder = new AlertDialog.Builder(NotificationActivity.this);
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.setting_failed);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();

                        }
                    }
                    break;

                    case SynNotiSW_OK: {

                        if (msg.arg1 == Randomcode) {
                            if (isAlreadyReturn) {
                                return;
                            }
                            // The LE link is closed once both the device and the server have
                            // accepted.
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.close();
                            }
                            isAlreadyReturn = true;
                            IsSyning = false;
                            isSynTimeFormatSuccess = true;
                            closeProgressDiag();
                            // Only the switch of this attempt is saved. For example, curSynType 3
                            // writes is_sms_on under NOTI_SMSSW_ITEM_KEY.
                            switch (curSynType) {
                                case 1:
                                    ConfigHelper.setSharePref(NotificationActivity.this, "setting",
                                            "NOTI_CALLSW_ITEM_KEY", is_call_on);
                                    break;
                                case 2:
                                    ConfigHelper.setSharePref(NotificationActivity.this, "setting",
                                            "NOTI_MISCALLSW_ITEM_KEY", is_miscall_on);
                                    break;
                                case 3:
                                    ConfigHelper.setSharePref(NotificationActivity.this, "setting",
                                            "NOTI_SMSSW_ITEM_KEY", is_sms_on);
                                    break;
                                case 4:
                                    ConfigHelper.setSharePref(NotificationActivity.this, "setting",
                                            "NOTI_EMAILSW_ITEM_KEY", is_email_on);
                                    break;
                                case 5:
                                    ConfigHelper.setSharePref(NotificationActivity.this, "setting",
                                            "NOTI_SOCSW_ITEM_KEY", is_soc_on);
                                    break;
                                case 6:
                                    ConfigHelper.setSharePref(NotificationActivity.this, "setting",
                                            "NOTI_CALSW_ITEM_KEY", is_cal_on);
                                    break;
                                case 7:
                                    ConfigHelper.setSharePref(NotificationActivity.this, "setting",
                                            "NOTI_ANTILOST_SW_ITEM_KEY", is_antilost_on);
                                    break;
                                default:
                                    break;
                            }
                            builder = new AlertDialog.Builder(NotificationActivity.this);
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.success);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                        }
                    }
                    break;

                    default:
                        break;
                }
            }

        };

        mDeviceAddress = (String) ConfigHelper.getSharePref(NotificationActivity.this, "setting",
                "MAC_KEY", ConfigHelper.DATA_STRING);
        // Attaches the same listener that init already set; each checkbox still ends up with one
        // listener.
        setListeners();
    }

    /**
     * The SMS checkbox is the view with id btn_sleepsw, which the listener maps to curSynType 3.
     */
    private void findView() {
        tv_title = (TextView) findViewById(R.id.title);
        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);
        btn_left1 = (ImageButton) findViewById(R.id.btn_left1);
        btn_left2 = (ImageButton) findViewById(R.id.btn_left2);
        noti_missed_btn = (CheckBox) findViewById(R.id.noti_missed_btn);
        noti_call_btn = (CheckBox) findViewById(R.id.noti_call_btn);
        noti_sms_btn = (CheckBox) findViewById(R.id.btn_sleepsw);
        noti_email_btn = (CheckBox) findViewById(R.id.noti_email_btn);
        noti_soc_btn = (CheckBox) findViewById(R.id.noti_social_btn);
        noti_cal_btn = (CheckBox) findViewById(R.id.noti_cal_btn);
        noti_anti_btn = (CheckBox) findViewById(R.id.noti_anti_btn);
    }

    /**
     * Reads the seven saved states, casting each result to Boolean, and shows them on the
     * checkboxes before any listener is attached.
     */
    private void init() {
        tv_title.setText(R.string.notice_title);

        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);

        is_call_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_CALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_miscall_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_MISCALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_sms_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_SMSSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_email_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_EMAILSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_soc_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_SOCSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_cal_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_CALSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
        is_antilost_on = (Boolean) ConfigHelper.getSharePref(this, "setting",
                "NOTI_ANTILOST_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);

        noti_call_btn.setChecked(is_call_on);
        noti_missed_btn.setChecked(is_miscall_on);
        noti_sms_btn.setChecked(is_sms_on);
        noti_email_btn.setChecked(is_email_on);
        noti_soc_btn.setChecked(is_soc_on);
        noti_cal_btn.setChecked(is_cal_on);
        noti_anti_btn.setChecked(is_antilost_on);

        setListeners();
    }

    /**
     * setOnCheckedChangeListener replaces any earlier listener, so calling this more than once
     * leaves a single switchListener on each box.
     */
    public void setListeners() {

        noti_call_btn.setOnCheckedChangeListener(switchListener);
        noti_missed_btn.setOnCheckedChangeListener(switchListener);
        noti_sms_btn.setOnCheckedChangeListener(switchListener);
        noti_email_btn.setOnCheckedChangeListener(switchListener);
        noti_soc_btn.setOnCheckedChangeListener(switchListener);
        noti_cal_btn.setOnCheckedChangeListener(switchListener);
        noti_anti_btn.setOnCheckedChangeListener(switchListener);
    }

    /**
     * Finishes the activity for btn_left1; any other view id does nothing.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int viewId = v.getId();
            switch (viewId) {

                case R.id.btn_left1:
                    finish();
                    break;
            }

        }
    }

    @Override
    public void onStart() {
        Logger.d(TAG, "-------->Start");
        super.onStart();
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "-------->Pause");
        // With this cleared, the receiver ignores Bluetooth broadcasts until the next switch
        // change.
        Needresponse = false;
        Logger.d(TAG, "--NeedResponse is false");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown runs only if bindLeService ran. Clearing mIsBind makes mHandler ignore anything
        // still queued, including the 18 s timeout and worker results.
        if (mIsBind) {
            Logger.d(TAG, "STOP bind servcie / unreg recver");
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        Logger.d(TAG, "----------->Destroy");
        super.onDestroy();

    }

    @Override
    public void onResume() {
        Logger.d(TAG, "-------->Resume");
        // Any attempt still open when the activity paused is treated as finished here. Its dialog
        // is closed and isAlreadyReturn is set, so a later OK or timeout message for it is dropped
        // and the checkbox keeps its current state.
        closeProgressDiag();
        isAlreadyReturn = true;
        IsSyning = false;
        super.onResume();
    }

    /**
     * Finishes the activity.
     */
    public void btn_return1_clicked(View view) {
        Logger.d(TAG, ">>>>>>>>>>>return1");
        finish();

    }

    /**
     * Restores the title bar buttons to the state init sets.
     */
    public void btn_return2_clicked(View view) {
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);

    }

    @Override
    public void onStop() {
        Logger.d(TAG, "STOP...................");
        super.onStop();

    }

    /**
     * On binding, this connects to the saved MAC and calls sendOrderToDevice(1) right after
     * connect, without waiting for services-discovered. Needresponse is not set here, so replies
     * are ignored unless a switch change has opened the gate.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + (mBluetoothLeService != null));
            if (mBluetoothLeService != null) {
                mDeviceAddress = (String) ConfigHelper.getSharePref(NotificationActivity.this,
                        "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                BluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress, NotificationActivity.this, true);
                sendOrderToDevice(1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // From here on, switch changes update their fields but start no sync.
            mBluetoothLeService = null;
            Logger.i(TAG, "DISCONNECT...");
        }
    };

    public void bindLeService() {
        // Set before binding, so onDestroy undoes both the binding and this receiver registration.
        mIsBind = true;
        Intent gattServiceIntent = new Intent(NotificationActivity.this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());

    }

    /**
     * Runs on the main thread. Connect and disconnect are only logged, services-discovered sends
     * the pending command once per attempt, and data-available passes the reply bytes to
     * parseBytesArray.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Needresponse) {
                Logger.d(TAG, "--Not Need Response");
                return;
            }
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Logger.d(TAG, "Connected......................");

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Logger.d(TAG, "DisConnected......................");

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Logger.d(TAG, "DISCOVERD......................");
                Logger.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                if (isNeedConnect) {
                    isNeedConnect = false;
                    // This resets the field retValue; the worker thread uses its own local of the
                    // same name.
                    retValue = 0;
                    Logger.d(TAG, "<<<==orderType:" + orderType);
                    sendOrderToDevice(orderType);
                }

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] value = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(value));
                PrintfUtils.printfRevMsg(TAG, value);
                parseBytesArray(value);
            }

        }
    };

    /**
     * Builds the payload for orderType and hands it to the service; nothing is sent while the
     * service is unbound.
     */
    private void sendOrderToDevice(int orderType) {
        Logger.i(TAG, "sendordertodevice : " + orderType);
        byte[] btarray = null;
        if (mBluetoothLeService != null) {
            switch (orderType) {
                case 1:
                    btarray = getNotiSwBytes();
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(btarray);
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(btarray));
            PrintfUtils.printfSendMsg(TAG, btarray);
        }
    }

    /**
     * Builds the eight-byte switch command. Byte 2 is 0xb4 for BASIC or TIME devices and 0x21 for
     * any other type, the same values parseBytesArray accepts at index 3 of the reply. The
     * placeholder in byte 3 is replaced by a bitmask: call 0x01, missed 0x02, sms 0x04, email
     * 0x08, social 0x10, calendar 0x20, anti-lost 0x40. For example, call and sms on give
     * 0x01|0x04 = 0x05, and all seven give 0x7f.
     */
    private byte[] getNotiSwBytes() {
        byte[] swCmd = null;

        if (deviceType.equals("BASIC") || (deviceType.equals("TIME"))) {
            swCmd = new byte[]{0x6e, 1, (byte) 0xb4, 0x41, 0x00, 0x00, 0x00, (byte) 0x8f};
        } else {
            swCmd = new byte[]{0x6e, 1, 0x21, 0x41, 0x00, 0x00, 0x00, (byte) 0x8f};
        }

        byte value = 0x00;
        Logger.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on + is_sms_on + is_email_on
                + is_soc_on + is_cal_on + is_antilost_on);

        if (is_call_on) {
            // Plain assignment works here because value is still 0x00 at this point.
            value = 0x01;
        }
        if (is_miscall_on) {
            value |= 0x02;
        }

        if (is_sms_on) {
            value |= 0x04;
        }
        if (is_email_on) {
            value |= 0x08;
        }
        if (is_soc_on) {
            value |= 0x10;
        }
        if (is_cal_on) {
            value |= 0x20;
        }
        if (is_antilost_on) {
            value |= 0x40;
        }
        swCmd[3] = value;
        return swCmd;
    }

    /**
     * Only a six-byte reply that begins 0x6e 0x01 0x01 and has either command byte at index 3
     * counts as the answer. Anything else is ignored, and the attempt waits for its timeout. Index
     * 4 is the status: 0 accepts the new states, and any other value fails the attempt.
     */
    private void parseBytesArray(byte[] value) {
        if (value.length == 6 && value[0] == 0x6e && value[1] == 0x01 && value[2] == 0x01) {
            if (value[3] == (byte) 0xb4 || value[3] == (byte) 0x21) {
                if (value[4] == 0) {
                    // The HTTP call runs off the main thread. Its outcome comes back to mHandler,
                    // which changes views and shows dialogs.
                    new Thread(SetNotiSwRunnable).start();
                } else {
                    // The failure is posted at once rather than after MAXSYNTIME.
                    Message msg = Message.obtain();
                    Randomcode = rand.nextInt(10000);
                    msg.what = SynNotiSW_TIMEOUT;
                    msg.arg1 = Randomcode;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    // uploads the notification switch states to the server
    Runnable SetNotiSwRunnable = new Runnable() {

        // Runs on a worker thread and only reports back through mHandler messages, never touching
        // views.
        @Override
        public void run() {
            Logger.d(TAG, "--Set NotiSwRunable---");
            // The result is tagged with the token of the attempt that started this upload, so a
            // later attempt's token is left alone and this result cannot be taken for it.
            final int code = Randomcode;

            // The endpoint comes from the server.set_notisw property in the raw server properties
            // file, with a built-in default URL.
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(NotificationActivity.this, R.raw.server);
            String reqUrl = pu.getPropsObj().getProperty("server.set_notisw",
                    "http://server.example/api/sport-info/target/");
            Logger.d(TAG, "请求地址：" + reqUrl);

            String userId = (String) ConfigHelper.getCommonSharePref(NotificationActivity.this,
                    "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

            //绑定设备dn
            String bindDN = ConfigHelper.GetBind_DN(NotificationActivity.this);
            //通知开关状态
            String notiSw = getNotiSwStatus();
            // Form body, for example status=1010000 when only call and sms are on.
            String reqParam = "userId=" + userId
                    + "&watchId=" + bindDN
                    + "&status=" + notiSw;//消息推送状态

            Logger.d(TAG, "请求Params：" + reqParam);

            String reqType = "POST";

            // httpReq returns the status code and leaves the response body in httpResponseResult.
            int respCode = httpUtil.httpReq(reqType, reqUrl, reqParam);
            String respMsg = httpUtil.httpResponseResult;// 获取返回数据

            // 解析返回数据
            HttpResDataService httpResponseParse = new HttpResDataService(NotificationActivity.this);

            // This local shadows the field retValue. commonParse results 0 and 1 count as success;
            // any other value, or an exception, falls through to the failure block below.
            int retValue = 1;
            try {
                retValue = httpResponseParse.commonParse(respCode, respMsg, "200");
                Logger.i(TAG, "------------->>>:" + retValue);

                switch (retValue) {
                    case 0:
                    case 1:
                        Logger.d(TAG, "upload setnoti successful  !  " + respMsg);
                        // 成功
                        Message msg = Message.obtain();
                        msg.what = SynNotiSW_OK;
                        msg.arg1 = code;
                        mHandler.sendMessage(msg);
                        return;

                    default:
                        break;
                }
            } catch (Exception e) {
                // 业务出错
            }
            {
                // 失败
                Message msg = Message.obtain();
                msg.what = SynNotiSW_TIMEOUT;
                msg.arg1 = code;
                mHandler.sendMessage(msg);
            }
        }

        // Seven characters, each 1 or 0, in the same order as the bitmask bits from lowest upward.
        // For example, only missed call and calendar on give 0100010.
        private String getNotiSwStatus() {
            StringBuilder stringBuilder = new StringBuilder();
            if (is_call_on) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            if (is_miscall_on) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            if (is_sms_on) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            if (is_email_on) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            if (is_soc_on) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            if (is_cal_on) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            if (is_antilost_on) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            // call,missCall,sms,email,soc,cal,antilost
            return stringBuilder.toString();
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
        // A cancelled result for REQUEST_ENABLE_BT shows the open_bluetooth_device toast; every
        // other result goes to the superclass.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dismisses the dialog but keeps the instance, so showProgressDiag can reuse it.
     */
    private void closeProgressDiag() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Creates the dialog once, indeterminate and cancelable, and only reshows it afterwards.
     * Because msg is used only on creation, later calls keep the first message. A touch outside
     * the dialog does not dismiss it.
     */
    private void showProgressDiag(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, null, msg, true, true);
        } else {
            mProgressDialog.show();
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
    }
}
