/*
 * Runs a short Bluetooth sync with the paired pedometer. It binds BluetoothLeService, asks it to
 * connect to the MAC stored in the "setting" preferences, and listens for the service's GATT
 * broadcasts. Once services are discovered it sends the command held in orderType (1, today's
 * activity). parseBytesArray then handles each reply: it updates the battery or step views and may
 * send the next command. A 20-byte activity reply is saved as today's SportsEveryDate through
 * DBService2, after which a delayed STOPSPLASH message closes the screen and reports
 * RESULT_DATA_LOADED. The handler, the receiver and the service connection all run on the main
 * thread and share the activity's fields.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportsData;
import cn.selnorex.pedometer.model.SportsEveryDate;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService2;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SynDataActivity2 extends BaseActivity {
    /**
     * 定义返回标记
     */
    private static final int RESULT_DATA_LOADED = 333;
    /**
     * 未完成时关闭
     */
    private static final int UNFINISH_CLOSE = 1111;
    /**
     * 关闭
     */
    private static final int FINISH_CLOSE = 1112;
    /**
     * 睡眠数据加载
     */
    private static final int SLEEP_DATA_LOADED = 11222;
    /**
     * 运动数据加载
     */
    private static final int SPORTS_DATA_LOADED = 11333;
    /**
     * 大约等待15秒
     */
    private static final long TIME_PERIOD = 15 * 1000;
    /**
     * 定义Handler的相关变量
     */
    private static final int STOPSPLASH = 0;
    /**
     * Delay before STOPSPLASH closes the screen; sendDelayedMsg starts it only after a day record
     * has been saved, so the final step percentage stays visible for about three seconds.
     */
    private static final long SPLASHTIME = 3000;
    private static final String TAG = "SynDataActivity2";
    /**
     * 电量文本
     */
    private TextView textview_battery;
    /**
     * 我的步数
     */
    private TextView textview_today_steps;
    /**
     * 连接标识
     */
    private boolean mConnected = false;
    /**
     * 命令类型
     */
    private int orderType = 0;
    /**
     * 返回值
     */
    private int retValue = 0;
    /**
     * 获取到的运动数据
     */
    private List<SportsData> mGetPedometerSportsDataList;
    /**
     * 获取到的睡眠数据
     */
    private List<SleepData> mGetPedometerSleepDataList;

    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; both send paths return early
     * while it is null, so no command reaches the device before binding completes.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Fetched from the service each time services are discovered; in this class it is only stored
     * and logged.
     */
    private BluetoothGattService mGattPedometerService;

    private BluetoothGattCharacteristic mWriteCharacteristic;

    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * Peripheral MAC read from the "setting" preferences in initView; the handler's reconnect
     * dialogs reuse it.
     */
    private String mDeviceAddress;
    /**
     * 服务绑定标识
     */
    private boolean mIsBind = false;

    /**
     * Step total from the latest 20-byte activity reply, used for the percentage text and for the
     * saved record.
     */
    private int currentSteps;
    /**
     * 进度条
     */
    private ProgressBar progress_horizontal;
    /**
     * 同步提示文本
     */
    private TextView tv_syndata;
    /**
     * 数据数据库操作类
     */
    private DBService2 dbService;
    /**
     * 是否保存数据
     */
    private boolean isSaveData = false;
    /**
     * 是否获取运动数据
     */
    private boolean isGetSportsDataFinished = true;
    /**
     * 是否获取睡眠数据
     */
    private boolean isGetSleepDataFinished = true;

    /**
     * Created on the main thread, so every case runs there. STOPSPLASH is the normal exit after a
     * save, the two *_DATA_LOADED cases ask whether to reconnect or close, and UNFINISH_CLOSE and
     * FINISH_CLOSE close the screen.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SLEEP_DATA_LOADED:
                    AlertDialog.Builder builder = new AlertDialog.Builder(SynDataActivity2.this);
                    builder.setTitle("");
                    builder.setMessage("获取睡眠详细数据意外中断，要继续获取吗？");
                    builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Yes repeats the connect call made in onServiceConnected, with the
                            // stored address.
                            mBluetoothLeService.connect(mDeviceAddress, SynDataActivity2.this, true);
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
                    builder.show();
                    break;
                case SPORTS_DATA_LOADED:
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(SynDataActivity2.this);
                    builder2.setTitle("");
                    builder2.setMessage("获取运动详细数据意外中断，要继续获取吗？");
                    builder2.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mBluetoothLeService.connect(mDeviceAddress, SynDataActivity2.this, true);
                        }
                    });
                    builder2.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
                    builder2.show();
                    break;
                // Toasts and finishes only while orderType is below 2. There is no break, so every
                // UNFINISH_CLOSE also runs the FINISH_CLOSE code below.
                case UNFINISH_CLOSE:
                    if (orderType < 2) {
                        Toast.makeText(SynDataActivity2.this, R.string.make_sure_zefit, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                case FINISH_CLOSE:
                    // The result is set only after parseBytesArray has written a record, and it is
                    // set before finish because a result set after finish is not delivered to the
                    // caller.
                    if (isSaveData) {
                        Logger.i(TAG, "isSaveData=" + isSaveData);
                        SynDataActivity2.this.setResult(RESULT_DATA_LOADED, new Intent());
                    }
                    finish();
                    break;
                // Posted by sendDelayedMsg; it closes the screen the same way FINISH_CLOSE does.
                case STOPSPLASH:
                    if (isSaveData) {
                        Logger.i(TAG, "isSaveData=" + isSaveData);
                        SynDataActivity2.this.setResult(RESULT_DATA_LOADED, new Intent());
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Nothing removes earlier STOPSPLASH messages, so each activity reply that reaches
     * parseBytesArray queues its own delayed close.
     */
    private void sendDelayedMsg() {
        Message msg = new Message();
        msg.what = STOPSPLASH;
        mHandler.sendMessageDelayed(msg, SPLASHTIME);
    }

    /**
     * Bound in bindLeService. As soon as the service is available it starts the connection, and
     * the resulting GATT events arrive through mGattUpdateReceiver.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast expects the service's LocalBinder, that is, a service running in this
            // process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.connect(mDeviceAddress, SynDataActivity2.this, true);
            Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service connection is lost unexpectedly; clearing the reference
            // makes the send paths return early.
            mBluetoothLeService = null;
        }
    };
    /**
     * 监听广播
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        // Dispatches on the broadcast action. The action strings have to match the ones
        // BluetoothLeService broadcasts and that makeGattUpdateIntentFilter registers, or the
        // broadcasts never reach this receiver.
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {

                mConnected = true;

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {

                mConnected = false;

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Services are ready, so the first command is written here; the rest of the
                // exchange is driven by the replies in parseBytesArray.
                getGattServiceAndSendData();

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {

                byte[] recvData = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(recvData));
                parseBytesArray(recvData);
            } else {
                // Any other action that passes the filter is also treated as carrying device bytes
                // in the same extra.
                byte[] recvData = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据111：" + NumberUtils.bytes2HexString(recvData));
                parseBytesArray(recvData);
            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syn_data_view);
        //设置点外部不能关闭
        setFinishOnTouchOutside(false);
        initView();
    }

    /**
     * Looks up the views, reads the MAC and opens DBService2 before binding. orderType and the
     * lists are set right after bindLeService, and that still comes before any service or
     * broadcast callback, because those are delivered on the main thread once onCreate has
     * returned.
     */
    private void initView() {
        textview_battery = (TextView) findViewById(R.id.textview_battery);
        textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
        tv_syndata = (TextView) findViewById(R.id.tv_syndata);
        progress_horizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
        //获取地址
        mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
        Logger.i(TAG, "mac=" + mDeviceAddress);
        //打开数据库
        dbService = new DBService2(this);
        //绑定蓝牙服务
        bindLeService();
        //设置指令类型
        orderType = 1;
        //设置睡眠数据
        mGetPedometerSleepDataList = new ArrayList<SleepData>();
        //设置运动数据
        mGetPedometerSportsDataList = new ArrayList<SportsData>();
    }

    @Override
    public void onResume() {
        Logger.w(TAG, "onResume()-->");
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        // Unbinding and unregistering are guarded by the flag that bindLeService sets, so both are
        // undone together, and resetting the flag keeps them from being undone twice.
        if (mIsBind) {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onDestroy();
    }

    /**
     * Sets mIsBind first, binds with BIND_AUTO_CREATE so the service is created if it isn't
     * running, then registers the receiver; onDestroy reverses both calls.
     */
    public void bindLeService() {

        mIsBind = true;

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    /**
     * 解析
     *
     * @param bytes
     */
    private void parseBytesArray(byte[] bytes) {
        // Replies are matched by length, by byte 0 being 0x6E and by byte 2: a 5-byte reply ending
        // 0x8F is battery, a 6-byte reply has byte 2 equal to 1, and a 20-byte reply has byte 2
        // equal to 0x0F. That last value is the same as the command byte of order 1. The checks
        // are independent ifs, so an array that matches none is ignored.
        Logger.d(TAG, "===>>parseBytesArray");
        Logger.d(TAG, "===>>bytes.length:" + bytes.length);
        Logger.d(TAG, "===>>获取到的bytes:" + NumberUtils.bytes2HexString(bytes));
        // Battery reply: the level is byte 3 times 5, capped at 100. For example, 18 gives 90% and
        // 21 gives 105, shown as 100%. Then today's activity (command 1) is asked for.
        if (bytes.length == 5 && bytes[0] == 0x6E && bytes[2] == 0 && bytes[4] == (byte) 0x8F) { //电量
            int batteryPower = bytes[3] * 5;//换算
            if (batteryPower > 100) batteryPower = 100;
            textview_battery.setText(batteryPower + "%");
            retValue = 1;
            orderType = 1;
            sendOrderToDevice(orderType);
        }
        // Sends command 1 only while retValue is still 0. retValue is then set to 1, as the
        // battery reply also does, so later replies of this shape send nothing.
        if (bytes.length == 6 && bytes[0] == 0x6E && bytes[2] == 1) {
            if (retValue == 0) {
                orderType = 1;
                sendOrderToDevice(orderType);
            }
            retValue = 1;
        }
        // Each field is a four-byte group read through byteReverseToInt: bytes 3–6 go to
        // date_energy, 7–10 to date_cal, 11–14 to the step count and 15–18 to date_goal_energy.
        if (bytes.length == 20 && bytes[0] == 0x6E && bytes[2] == 0x0F && bytes[19] == (byte) 0x8F) {
            currentSteps = NumberUtils.byteReverseToInt(new byte[]{bytes[11], bytes[12], bytes[13], bytes[14]});
            //读取目标步数
            int targetSteps = 7000;
            // A stored target of zero or less keeps the default of 7000, which also keeps the
            // division below from being by zero.
            int shpStep = (int) ConfigHelper.getSharePref(this, "setting", "total_target_steps_key", ConfigHelper.DATA_INT);
            if (shpStep > 0) targetSteps = shpStep;
            // Integer percentage of the target. For example, 3500 steps with a target of 7000
            // gives 350000 / 7000 = 50. Above the target it goes past 100: 8400 steps gives 120.
            textview_today_steps.setText((getString(R.string.today_steps1) + " " + (currentSteps * 100) / targetSteps + "% " + getString(R.string.today_steps2)));
            SportsEveryDate mData = new SportsEveryDate();
            Calendar calendar = Calendar.getInstance();
            // The record is stamped with the start of today from TimesrUtils.getTimesMorning, so
            // every sync on the same day writes the same timestamp.
            mData.date_time_stamp = TimesrUtils.getTimesMorning(calendar);
            mData.date_steps = currentSteps;
            mData.date_cal = NumberUtils.byteReverseToInt(new byte[]{bytes[7], bytes[8], bytes[9], bytes[10]});
            mData.date_energy = NumberUtils.byteReverseToInt(new byte[]{bytes[3], bytes[4], bytes[5], bytes[6]});
            mData.date_goal_energy = NumberUtils.byteReverseToInt(new byte[]{bytes[15], bytes[16], bytes[17], bytes[18]});
            Logger.i(TAG, "SportsEveryDate=" + mData);
            dbService.saveSportsEveryDate(mData);
            // Marks that a record was written, so the closing handler cases report
            // RESULT_DATA_LOADED.
            isSaveData = true;
            // Hides the progress UI and schedules the delayed close; this branch sends no further
            // command.
            progress_horizontal.setVisibility(View.GONE);
            tv_syndata.setVisibility(View.GONE);
            sendDelayedMsg();
        }

    }

    /**
     * 获取连接请求,发送命令给设备
     */
    private void getGattServiceAndSendData() {
        // Returns quietly until onServiceConnected has supplied the service.
        if (mBluetoothLeService == null) {
            return;
        }

        mGattPedometerService = mBluetoothLeService.getPedometerGattService();
        Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService + " Ch_1=" + mWriteCharacteristic + " Ch_2=" + mNotifyCharacteristic);

        // Sends whatever orderType holds; initView sets it to 1, so discovery starts the activity
        // query.
        sendOrderToDevice(orderType);
    }

    /**
     * 发送命令给设备
     *
     * @param orderType
     */

    private void sendOrderToDevice(int orderType) {
        // The orderType parameter hides the field, so the switch uses the value passed in. Every
        // frame starts with 0x6E, 0x01 and a command byte, and ends with 0x8F.
        if (mBluetoothLeService == null) {
            return;
        }
        Logger.i(TAG, "b================b>>>orderType:" + orderType);
        byte[] bytes = null;
        Calendar calendar = Calendar.getInstance();
        // All date and time bytes come from the single Calendar read above, so they describe one
        // instant.
        switch (orderType) {
            case 1: //获取设备里的活动信息
                bytes = new byte[]{0x6E, 0x01, 0x0F, 0x01, (byte) 0x8F};

                break;
            case 11: //获取计步器配置信息
                // Takes single bytes of intToByteArray's result: two for the year, then the month
                // (+1 because Calendar.MONTH counts from 0) and the day, followed by the fixed
                // values 170, 50 and 50.
                bytes = new byte[]{0x6E, 0x01, 0x0B, 0x00,
                        NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3], // year
                        NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
                        NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3], // month
                        NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],//day
                        NumberUtils.intToByteArray(170)[3],
                        NumberUtils.intToByteArray(50)[3],
                        NumberUtils.intToByteArray(50)[3],
                        (byte) 0x8F};
                break;
            case 21: // 设置时间

                // Same date encoding as command 11, followed by hour (24-hour clock), minute and
                // second.
                bytes = new byte[]{0x6E, 0x01, 0x15,
                        NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3], // year
                        NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
                        NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3], // month
                        NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3], // day
                        NumberUtils.intToByteArray(calendar.get(Calendar.HOUR_OF_DAY))[3], // hours
                        NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3], // min
                        NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3], // sec
                        (byte) 0x8F};
                SimpleDateFormat sdf;
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Logger.i(TAG, "当前时间=" + sdf.format(calendar.getTime()));
                break;
            case 23://设置当天运动目标阶段
                // Uses the 20-byte frame built by setStepsTargetOrder.
                bytes = setStepsTargetOrder();
                break;
            case 2: //发送设备电量查询指令
                bytes = new byte[]{0x6E, 0x01, 0x1B, 0x01, (byte) 0x8F};
                break;
            case 49: //发送设备语言查询指令
                bytes = new byte[]{0x6E, 0x01, 0x31, 0x01, (byte) 0x8F};
                break;
            case 24: //发送设备状态查询指令
                bytes = new byte[]{0x6E, 0x01, 0x18, 0x01, (byte) 0x8F};
                break;
            case 6: //获取今天详细运动数据——发送指令
                bytes = new byte[]{0x6E, 0x01, 0x06, 0x01, (byte) 0x8F};
                break;
            case 4: //获取日期——发送指令
                bytes = new byte[]{0x6E, 0x01, 0x04, 0x01, (byte) 0x8F};
                break;
            default:
                break;
        }
        mBluetoothLeService.sendDataToPedometer(bytes);
        Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));
    }

    /**
     * Builds a 20-byte frame: the header 0x6E, 0x01, 0x17, two eight-byte stage fields at indices
     * 3–10 and 11–18, then 0x8F. As written, both stage fields are sent as zeros.
     */
    private byte[] setStepsTargetOrder() {

        byte[] order = new byte[]{0x6E, 0x01, 0x17,

                0x00, 0x00, 0x00, 0x00, // 一阶段
                0x00, 0x00, 0x00, 0x00,

                0x00, 0x00, 0x00, 0x00, // 二阶段
                0x00, 0x00, 0x00, 0x00,

                (byte) 0x8F};

        int totalTargetSteps = 0;

        if (totalTargetSteps == 0) {
            order[3] = 0x00;
            order[4] = 0x00;
            order[5] = 0x00;
            order[6] = 0x00;

            order[7] = 0x00;
            order[8] = 0x00;
            order[9] = 0x00;
            order[10] = 0x00;

            order[11] = 0x00;
            order[12] = 0x00;
            order[13] = 0x00;
            order[14] = 0x00;

            order[15] = 0x00;
            order[16] = 0x00;
            order[17] = 0x00;
            order[18] = 0x00;

        }

        return order;
    }
}
