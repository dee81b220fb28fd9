/*
 * Reads a city transit card's number, balance and transaction records from the paired Bluetooth LE
 * device and saves them to the "setting" shared preferences. On create it binds BluetoothLeService
 * and registers a broadcast receiver; once the service is bound it connects to the saved MAC
 * address, and the services-discovered broadcast sends the first request. parseBytesArray then
 * moves orderType from 1 (card number) to 2 (balance) to 3 (records), sending each next request
 * only after the previous reply has been stored. The final record packet posts SUCCESS, which
 * returns a result and closes the screen. A back press or a 10-second delayed message closes it
 * without a result.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 同步城市一卡通的信息(卡号、余额、交易记录)
 */
public class SynCityCardInfoActivity extends Activity {

    private static final String TAG = "SynCityCardInfoActivity";

    /**
     * 返回给调用者的结果码
     */
    private static final int RESULT_DATA_LOADED = 333;

    private static final long SPLASHTIME = 3000;
    private static final int STOPSPLASH = 0;

    /**
     * 成功读取完一卡通信息标识
     */
    private static final int SUCCESS = 1111;
    /**
     * Posted both by the back key and by the delayed timeout from initView; the handler only
     * finishes the activity for it.
     */
    private static final int FINISH_CLOSE = 1112;

    private int retValue = 0;
    /** 是否已绑定服务 */
    private boolean mIsBind = false;

    /** 连接蓝牙服务 */
    private BluetoothLeService mBluetoothLeService;

    /** 连接的设备地址 */
    private String mDeviceAddress;
    /** 是否已连接上 */
    private boolean mConnected = false;


    /** 计步器特征 */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /** 计步器服务 */
    private BluetoothGattService mGattPedometerService;

    private int year;
    private int day;
    private int month;

    private String sex;
    private int weight;
    private int height;
    private int unit;
    private String time_format;
    /**
     * Selects which request sendOrderToDevice builds: 1 for card number, 2 for balance, 3 for
     * records. Any resend repeats the current step, because parseBytesArray advances this value
     * only after a reply is stored.
     */
    private int orderType = 2;
    private static final long TIME_PERIOD = 10000 ;
    /**
     * Holds only the most recently formatted record; each record is written to preferences as soon
     * as it is built.
     */
    private String records = "";
    /**
     * Counts records stored in this run and numbers their preference keys from 1; zero means the
     * next record is the first one.
     */
    private int recordCount = 0;
    /**
     * Set to 1 between the first and second card-number segments, so that an 18-byte packet is
     * accepted as the second segment.
     */
    private int isContinueReadCardNo = 0;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    Intent changeData = new Intent();
                    // Returns result code 333 with an empty intent to the caller, broadcasts a
                    // fixed action for other listeners, then finishes.
                    SynCityCardInfoActivity.this.setResult(RESULT_DATA_LOADED, changeData);
                    SynCityCardInfoActivity.this.sendBroadcast(new Intent("aaa.bbb.ccc"));
                    SynCityCardInfoActivity.this.finish();
                    break;
                case FINISH_CLOSE:
                    Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");

                    SynCityCardInfoActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 功能：用于处理蓝牙服务的生命周期
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // 获取服务对象
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Clears the service's static NeedSynTime flag before connecting, so it already holds
            // that value for the connection this screen opens.
            BluetoothLeService.NeedSynTime = false;
            mBluetoothLeService.connect(mDeviceAddress, SynCityCardInfoActivity.this, true);
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // 服务退出时,需要释放资源
            Log.d(TAG, "<<===>>onServiceDisconnected");
            // With the reference gone, sendOrderToDevice sends nothing until the service is bound
            // again.
            mBluetoothLeService = null;
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView adds content, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syn_data_view);
        // Keeps a touch outside the window from closing the screen while a read is still in
        // progress.
        setFinishOnTouchOutside(false);
        Log.d(TAG, "--->onCreate()");
        initView();
    }

    private void initView(){
        mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
        Logger.i(TAG, "mac=" + mDeviceAddress);
        bindLeService();
        orderType = 1;
        isContinueReadCardNo = 0;
        Log.d(TAG, ">>>>start:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Closes the screen after TIME_PERIOD (10 s) whether or not reading has finished.
        mHandler.sendEmptyMessageDelayed(FINISH_CLOSE, TIME_PERIOD);
        // Resetting the count makes the first record packet of this run clear the old stored
        // records.
        recordCount = 0;
        records = "";
    }

    /**
     * 绑定LE设备
     *
     */
    public void bindLeService() {
        // 绑定蓝牙服务
        mIsBind = true;
        // mIsBind is set here because binding and receiver registration happen together, and
        // onDestroy undoes both only when it is true.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    final private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            // These action strings must match the ones the service broadcasts, or no step of the
            // read ever starts.
            if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "<<===>>222222222222222222222222");
                Log.d(TAG, "<<===>>蓝牙断开");
                mConnected = false;
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "<<===>>333");
                Log.d(TAG, "====>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
                // The first request is sent only after service discovery, using orderType, which
                // initView set to 1.
                sendOrderToDevice(orderType);
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                final byte[] data = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(data));
                parseBytesArray(data);
            } else {
                // Any other action the filter lets through is also parsed as data; a missing extra
                // arrives as null and parseBytesArray ignores it.
                final byte[] data = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据111：" + NumberUtils.bytes2HexString(data));
                parseBytesArray(data);
            }
        }
    };

    byte[] cardNo = new byte[40];
    /**
     * 解析一卡通返回的数据
     */
    private void parseBytesArray(final byte[] value) {
        if (value == null) {
            return;
        }
        Log.d(TAG, "<<==>>进入解析数据,数据长度是:" + value.length);
        // A 0x6e packet whose byte 2 is 0x04 triggers a resend of the current request. The checks
        // below still run on the same packet.
        if (value.length > 2 && value[0] == 0x6e && value[2] == 0x04) {
            sendOrderToDevice(orderType);
        }
        // The first card-number segment must be exactly 20 bytes; it fills cardNo[0..19] and arms
        // the flag for the next segment.
        if (value.length == 20 && value[0] == 0x6e && value[1] == 0x01 && value[2] == 0x1e) {// 卡号，第一段
            isContinueReadCardNo = 1;
            System.arraycopy(value, 0, cardNo, 0, value.length);
            Log.i(TAG, "第一次读取卡号,还未读完...");
        } else if (value.length == 18 && isContinueReadCardNo == 1) {// 第二段
            isContinueReadCardNo = 0;
            System.arraycopy(value, 0, cardNo, 20, value.length);
            Log.i(TAG, "第二次读取卡号，已读完!!!");
            String scard = "";
            // Reads indices 3 to 36 and stops at the first zero byte. Each byte minus 0x30 is
            // appended as an int, so bytes 0x31 0x32 0x00 give "12".
            for (int i = 3; i < 37; i++) {
                if (cardNo[i] == 0) {
                    break;
                }
                scard += cardNo[i] - 0x30;
            }
            ConfigHelper.setSharePref(this, "setting", "citycard_cardnumber", scard);
            Log.d(TAG, "<<==>>获取一卡通卡号为:" + scard);
            Log.i(TAG, "卡号已读完，准备读余额...");
            orderType = 2;
            sendOrderToDevice(orderType);
        }
        // A balance packet must be exactly 10 bytes; bytes 3 to 8 hold the amount.
        if (value.length == 10 && value[0] == 0x6e && value[1] == 0x01 && value[2] == 0x1f) {// 余额
            Log.i(TAG, "正在读取余额...");
            String smoney = getMoney(value, 3, 8);
            ConfigHelper.setSharePref(this, "setting", "citycard_money", smoney);
            Log.d(TAG, "<<==>>获取一卡通余额为:" + smoney);
            Log.i(TAG, "余额已读完，准备读交易记录...");
            orderType = 3;
            sendOrderToDevice(orderType);
        } else if (value.length == 19 && value[0] == 0x6e && value[1] == 0x01 && value[2] == 0x20) {// 交易记录
            // A byte 3 of 0x01 marks the end: the sync time is stored, SUCCESS is posted, and the
            // method returns without saving this packet as a record. Any other value goes on to be
            // parsed as a record.
            if (value[3] == 0x00) {
                Log.i(TAG, "进入解析交易记录");
            } else if (value[3] == 0x01) {
                Log.i(TAG, "交易记录已完成读取!!!");
                String syncTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis()));
                ConfigHelper.setSharePref(this, "setting", "citycard_lastsynctime", syncTime);
                mHandler.sendEmptyMessage(SUCCESS);
                return;
            }
            // On the first record of a run, citycard_records1 to citycard_records10 are deleted so
            // older entries don't mix with new ones.
            if (recordCount == 0) {
                Log.i(TAG, "清空以前的交易记录...");
                for (int i = 1; i < 11; i++) {
                    ConfigHelper.delSharePref(this, "setting", "citycard_records" + i);
                }
            }
            // The year is a little-endian pair: bytes 0x34 and 0x12 give 0x34 + 0x12 * 256 = 4660.
            int year = (value[11] & 0xFF) + (value[12] & 0xFF) * 256;
            int month = value[13] & 0xFF;
            int day = value[14] & 0xFF;
            int hour = value[15] & 0xFF;
            int min = value[16] & 0xFF;
            int sec = value[17] & 0xFF;
            Log.i(TAG, "" + year + "年" + month + "月" + day + "日 " + hour + "时" + min + "分" + sec + "秒");
            // A record is stored as "yyyy-MM-dd,HH:mm:ss;". Then comes "+;" for type 0x02 or "-;"
            // for 0x06, and other types add no sign part. Last comes the amount from bytes 4 to 9.
            records = String.format("%d-%02d-%02d,%02d:%02d:%02d;", year, month, day, hour, min, sec);
            if (value[10] == 0x02) {
                records += "+;";
            } else if (value[10] == 0x06) {
                records += "-;";
            }
            records += getMoney(value, 4, 9);
            recordCount++;
            // Keys run citycard_records1, citycard_records2, and so on, so the record that brings
            // the count to n is stored under key n.
            ConfigHelper.setSharePref(this, "setting", "citycard_records" + (recordCount), records);
            Log.d(TAG, "<<==>>获取一卡通记录————第" + recordCount + "条交易记录:" + records);
        }
    }

    // 小端序读取金额(单位：分)，转换成元
    private String getMoney(byte[] value, int start, int end) {
        // Sums bytes start..end inclusive as a little-endian count of fen, then splits it into
        // yuan and two fen digits. Bytes 0x39 0x30 followed by zeros give 0x3039 = 12345, which
        // returns "123.45"; a value of 5 returns "0.05".
        long smoney = 0;
        for (int i = start, step = 0; i < end + 1; i++, step += 8) {
            smoney += (value[i] & 0xFF) << (step);
        }
        return (smoney / 100) + "." + String.format("%02d", smoney % 100);
    }

    private void sendOrderToDevice(int type) {

        // Before the service is bound nothing is sent. A later services-discovered broadcast or
        // 0x04 packet resends the request.
        if ((mBluetoothLeService != null)) {
            byte[] orderArray = null;

            switch (type) {
                case 1:// 读卡号
                    // The three requests differ only in byte 2: 0x34, 0x35 or 0x36.
                    orderArray = new byte[5];
                    orderArray[0] = 0x6e;
                    orderArray[1] = 0x01;
                    orderArray[2] = 0x34;
                    orderArray[3] = 0x00;
                    orderArray[4] = (byte)0x8f;
                    break;
                case 2:// 读余额
                    orderArray = new byte[5];
                    orderArray[0] = 0x6e;
                    orderArray[1] = 0x01;
                    orderArray[2] = 0x35;
                    orderArray[3] = 0x00;
                    orderArray[4] = (byte)0x8f;
                    break;
                case 3:// 读交易记录
                    orderArray = new byte[5];
                    orderArray[0] = 0x6e;
                    orderArray[1] = 0x01;
                    orderArray[2] = 0x36;
                    orderArray[3] = 0x00;
                    orderArray[4] = (byte)0x8f;
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(orderArray);

            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(orderArray));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "<<=>>KEYCODE_BACK");
            // The back key goes through the same FINISH_CLOSE path. Returning true consumes the
            // event so default back handling doesn't also run.
            mHandler.sendEmptyMessage(FINISH_CLOSE);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 恢复数据时调用
     */
    @Override
    public void onResume() {
        Logger.w(TAG, "onResume()-->");
        super.onResume();
    }

    /***
     * 销毁是调用
     */
    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        // The flag makes unbind and unregister run at most once, and only if bindLeService ran.
        if (mIsBind) {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                // The service is closed before the reference is dropped, since nothing else here
                // can reach it afterwards.
                mBluetoothLeService.close();
            }
            // 释放为空
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onDestroy();
    }

    /***
     * 进入后台时调用
     */
    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }
}
