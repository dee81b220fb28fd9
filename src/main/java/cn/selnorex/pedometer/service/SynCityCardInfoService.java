/*
 * Runs a short-lived background service that reads a transit card's number, balance and
 * transaction records from a paired Bluetooth LE device, then stores them in preferences. On
 * creation it binds to BluetoothLeService and connects to the saved device address. Commands go
 * out through sendOrderToDevice using the current orderType, and replies arrive as broadcasts that
 * parseBytesArray decodes. parseBytesArray advances orderType through steps 1 to 4, sending each
 * next command, and keeps multi-packet progress in shared fields between broadcasts. Outcomes are
 * posted to mHandler, which broadcasts success, failure, disconnection or timeout and stops the
 * service; a 60-second timer armed at start ends the run in any case.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class SynCityCardInfoService extends Service
{
    private  static final String TAG = "SynCityCardInfoService";

    /**
     * Set when the binder connection arrives and cleared on disconnect; sendOrderToDevice and
     * getGattServiceAndSendData do nothing while it is null.
     */
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattService mGattPedometerService;
    /**
     * Timeouts and disconnects share this counter; once it passes 20 the run is cancelled or
     * reported as disconnected.
     */
    private int bleErrorCount = 0 ;//蓝牙异常次数
    private String mDeviceAddress = "";
    private boolean mConnected = false;
    /**
     * Current step: 1 card number, 2 balance, 3 first record batch, 4 second record batch. The
     * same value is resent on GATT timeouts and on some replies, so it must always name the step
     * still waiting for an answer.
     */
    private int orderType = 1;                  //标记的命令类型
    private boolean mIsBind = false;

    // 广播常量
    public final static String CITYCARD_DISCONNECTED = "cn.selnorex.pedometer.service.CITYCARD_DISCONNECTED";
    /**
     * Along with CITYCARD_DISCONNECTED, these are the actions mHandler broadcasts to report how a
     * sync ended.
     */
    public final static String CITYCARD_SUCCESS = "cn.selnorex.pedometer.service.CITYCARD_SUCCESS";
    public final static String CITYCARD_FAILD = "cn.selnorex.pedometer.service.CITYCARD_FAILD";
    public final static String CITYCARD_TIMEOUT = "cn.selnorex.pedometer.service.CITYCARD_TIMEOUT";

    private String records = "";                //记录
    /**
     * Raised by the record counts parsed from the device and lowered for each discarded
     * zero-amount entry; saveSharePref stores records only when it is above zero.
     */
    private int recordCount = 0;                //记录条数
    /**
     * Set to 1 between the two card-number packets, so an 18-byte packet is accepted as the second
     * half.
     */
    private int isContinueReadCardNo = 0;       //是否继续读取卡号
    private int isContinueReadRecords = 0;      //是否继续读取交易记录
    /**
     * Packets already copied into recordBytes; it also gives the 20-byte offset where the next
     * packet is placed.
     */
    private int recRecordsCount = 0;            //已接收的记录数据包数
    /**
     * Expected size of the final record packet, so a short packet can be recognised as the end of
     * the batch.
     */
    private int lastPackLen = 0;                //最后一个数据包的长度
    private byte[] recordBytes = null;          //交易记录
    private String cardNumber = "";             //卡号
    private String money = "";                  //金额

    private String[] allRecords = null;
    /**
     * Holds entries as "date;sign;amount&" across both record batches; saveSharePref splits it on
     * '&'.
     */
    private StringBuffer allRecordsText = new StringBuffer();   //保存该手环所有的记录

    private static final long TIME_PERIOD = 60000; // 一卡通同步时间60S
    /**
     * Message codes for mHandler; CANCEL and FAILD are handled the same way and both broadcast the
     * failure action.
     */
    private static final int UNFINISH_CLOSE = 1111;// 60秒后关闭服务
    private static final int FINISH_CLOSE = 1112; // 完成
    private static final int SUCCESS = 111111; // 成功
    private static final int FAILD = 222222; // 失败
    private static final int DISCONNECTED = 333333; //连接失败
    private static final int CANCEL = 9999;        //取消同步
    /**
     * The no-argument Handler uses the looper of the thread that constructs the service. Each
     * branch except UNFINISH_CLOSE removes the pending timeout before stopping, so a later timeout
     * broadcast cannot follow a final result.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case UNFINISH_CLOSE:
                    Logger.d(TAG, "同步时间超过60秒，不管有没有同步完，直接退出!!!");
                    // 发送广播(提示超时)
                    Intent intent1 = new Intent(CITYCARD_TIMEOUT);
                    sendBroadcast(intent1);
                    stopSelf(); //停止服务
                    break;

                case FINISH_CLOSE:
                    Logger.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
                    mHandler.removeMessages(UNFINISH_CLOSE);
                    stopSelf();
                    break;

                case CANCEL:
                case FAILD:
                    mHandler.removeMessages(UNFINISH_CLOSE);
                    // 发送广播(提示失败)
                    Intent intent2 = new Intent(CITYCARD_FAILD);
                    sendBroadcast(intent2);
                    stopSelf();
                    break;

                case SUCCESS:
                    // 保存一卡通信息
                    saveSharePref();
                    mHandler.removeMessages(UNFINISH_CLOSE);
                    // 发送广播(提示成功)
                    Intent intent3 = new Intent(CITYCARD_SUCCESS);
                    sendBroadcast(intent3);
                    stopSelf();
                    break;

                case DISCONNECTED:
                    mHandler.removeMessages(UNFINISH_CLOSE);
                    // 发送广播(提示断开)
                    Intent intent4 = new Intent(CITYCARD_DISCONNECTED);
                    sendBroadcast(intent4);
                    stopSelf();
                    break;
            }

        };
    };

    /**
     * Writes the card number and balance to the "setting" preferences, wipes old record keys, then
     * stores up to ten records. It ends by saving the sync time as "yyyy-MM-dd HH:mm" in the
     * device's default time zone.
     */
    private void saveSharePref() {
        Logger.i(TAG, "保存记录...");
        //保存卡号
        ConfigHelper.setSharePref(SynCityCardInfoService.this, "setting", "citycard_cardnumber", cardNumber);
        //保存余额
        ConfigHelper.setSharePref(SynCityCardInfoService.this, "setting", "citycard_money", money);

        clearRecords();

        //保存该手环保存的交易记录
        if (recordCount > 0) {
            // String.split drops trailing empty strings, so "a&b&" yields two entries, not three.
            allRecords = allRecordsText.toString().split("&");
            Logger.i(TAG, "总记录长度 : " + allRecords.length + "  记录的长度 : " + recordCount);
            Logger.i(TAG, "记录详情 : " + allRecordsText);
            // Every entry starts with a zero-padded "yyyy-MM-dd,HH:mm:ss" stamp, so a reverse
            // string comparison puts the newest records first; entries with the same stamp are
            // then ordered by the sign and amount text.
            Arrays.sort(allRecords, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return rhs.compareTo(lhs);
                }
            });
            for (int i = 0; i < allRecords.length; i++) {
                Logger.i(TAG, "第" + (i + 1) + "笔记录 :   " + allRecords[i]);
                // All records are logged, but only the ten newest are stored, under
                // citycard_records1 to citycard_records10.
                if (i < 10){
                    ConfigHelper.setSharePref(SynCityCardInfoService.this, "setting", "citycard_records" + (i + 1), allRecords[i]);
                }
            }
        }

        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis()));
        //保存最近同步时间
        ConfigHelper.setSharePref(SynCityCardInfoService.this, "setting", "citycard_lastsynctime", dateTime);
    }

    /**
     * Sorts a fixed sample array with the same descending comparator as saveSharePref and logs the
     * result, showing the order that comparator gives.
     */
    private void test() {
        String[] test = {"2015-11-26,16:16:16;+;50.00", "2015-11-20,16:16:16;+;100.00", "2015-11-20,16:16:16;-;500.00", "2015-11-27,16:16:17;-;70.0", "2015-11-25,16:16:16;+;20.00", "2015-11-20,16:16:16;-;100.00", "2015-11-20,16:16:16;+;600.00"};
        Arrays.sort(test, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });

        for (String str : test) {
            Logger.i(TAG, "---" + str);
        }

    }

    private void clearRecords() {
        //清空以前保存的交易记录
        Logger.i(TAG, "清空以前的交易记录...");
        // Deletes keys 1 through 99, well past the ten that saveSharePref writes, so no stale
        // record survives from an earlier sync. This runs even when no new records are saved.
        for (int i = 1; i < 100; i++) {
            ConfigHelper.delSharePref(SynCityCardInfoService.this, "setting", "citycard_records" + i);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.d(TAG, "SynCityCardInfoService...OnCreate");
        initService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reads the device MAC from preferences, resets the sequence state to step 1, arms the
     * 60-second timeout and binds the Bluetooth service. The first command is sent only after GATT
     * service discovery is broadcast.
     */
    private void initService()
    {
        Logger.d(TAG,"--->initService");
        //获取mac
        mDeviceAddress = (String)ConfigHelper.getSharePref(this,"setting","MAC_KEY",ConfigHelper.DATA_STRING);
        Logger.i(TAG,"mac="+mDeviceAddress);
        orderType = 1;
        recordCount = 0;
        // 一卡通业务
        isContinueReadCardNo = 0;       //是否继续读取卡号
        isContinueReadRecords = 0;      //是否继续读取交易记录
        recRecordsCount = 0;            //已接收的记录数据包数
        lastPackLen = 0;
        mHandler.sendEmptyMessageDelayed(UNFINISH_CLOSE, TIME_PERIOD);
        bindLeService();
    }

    /*
	 * 把数字转为2位的字符串
	 */
    private String fillZero(int data) {
        // Pads single digits, e.g. 7 gives "07" and 12 gives "12"; values of 100 or more are
        // returned as they are.
        return data < 10 ? "0" + data : "" + data;
    }

    /**
     * 向固件发送命令
     */
    private void sendOrderToDevice(int orderType) {

        Logger.i(TAG, "orderType : " + orderType);

        if (mBluetoothLeService != null) {

            byte[] sendOrder = null;
            switch (orderType) {
                case 1:// 读取卡号
                    sendOrder = new byte[] { 110, 1, 52, 2, -113 };
                    break;
                case 2:// 获取卡余额
                    sendOrder = new byte[] { 110, 1, 53, 2, -113 };
                    break;
                case 3:// 获取交易记录1
                    sendOrder = new byte[] { 110, 1, 55, 2, 5, 0, 3, 2, 0, 0, -113 };
                    break;
                case 4:// 获取交易记录2
                    sendOrder = new byte[] { 110, 1, 55, 2, 5, 0, 3, 4, 0, 0, -113 };
                    break;
            }

            mBluetoothLeService.sendDataToPedometer(sendOrder);

            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(sendOrder));
            PrintfUtils.printfSendMsg(TAG, sendOrder);

        }
    }

    /*
     * BCD字节转十进制2位
     */
    private int bcdToInt(byte b) {
        String hexStr = "0123456789ABCDEF";
        String digits = hexStr.charAt((b & 0xF0) >> 4) + "" + hexStr.charAt(((b & 0x0F)));
        return Integer.valueOf(digits);
    }

    /*
	 * 获取交易记录
	 */
    private void getRecords(byte[] datasrc, int recordnum, int index) {

        for (int i = 0; i < recordnum; i++) {

            char flag = '*';
            int tmpindex = index + i * 13;
            int year = bcdToInt(datasrc[tmpindex + 0]) + 2000;
            int month = bcdToInt(datasrc[tmpindex + 1]);
            int day = bcdToInt(datasrc[tmpindex + 2]);
            int hour = bcdToInt(datasrc[tmpindex + 3]);
            int minute = bcdToInt(datasrc[tmpindex + 4]);
            int second = bcdToInt(datasrc[tmpindex + 5]);

            String date = year + "-" + fillZero(month) + "-" + fillZero(day)
                    + "," + fillZero(hour) + ":" + fillZero(minute) + ":"
                    + fillZero(second);

            date = date + ";";

            /** 流水类型 */
            if (datasrc[tmpindex + 12] == 6) {
                flag = '-';
                date = date + flag + ";";
            } else if (datasrc[tmpindex + 12] == 2) {
                flag = '+';
                date = date + flag + ";";
            } else if (datasrc[tmpindex + 12] == 9) {
                flag = '-';
                date = date + flag + ";";
            } else {
                flag = '*';
                date = date + flag + ";";
            }

            /** 交易金额*/
            long amount = bcdToInt(datasrc[tmpindex + 6])
                    * 10000000000L + bcdToInt(datasrc[tmpindex + 7])
                    * 100000000 + bcdToInt(datasrc[tmpindex + 8])
                    * 1000000 + bcdToInt(datasrc[tmpindex + 9])
                    * 10000 + bcdToInt(datasrc[tmpindex + 10])
                    * 100 + bcdToInt(datasrc[tmpindex + 11]) * 1;

            //发现钱为0.00元的记录，丢弃，并且总记录数减一
            if (amount == 0) {
                Logger.i(TAG, "发现0.00元记录，丢弃，并且总记录数减一");
                // The caller has already added the batch's full record count, so each discarded
                // entry is subtracted here to keep recordCount matched with the stored entries.
                recordCount--;
            } else {

                /** 金额 */
                date = date + amount / 100 + "." + String.format("%02d", amount % 100);

                Logger.i(TAG, "交易记录:" + date);

                allRecordsText.append(date + "&");
            }
        }
    }

    /*
	 * 获取交易金额
	 */
    private String getMoney(byte[] datasrc, int index, int end) {
        long tmpindex = 0;
        int n = 0;
        long amount = 0;

        for (tmpindex = index; tmpindex < end + 1; tmpindex++) {
            long amountValuetmp = (datasrc[(int) tmpindex] & 0x000000FF);
            amount += amountValuetmp << n;
            n += 8;
        }

        Logger.w(TAG,"解析后的金额为 : " + amount / 100 + "." + amount % 100);

        return amount / 100 + "." + String.format("%02d", amount % 100);
    }

    /**
     * 解析接收到的数据
     */
    private void parseBytesArray(byte[] datas) {

        byte[] bytes = datas;
        if(bytes != null)
        {
            Logger.d(TAG, "<<==>>进入解析数据,数据长度是:" + bytes.length);

            if (bytes[0] == 110 && bytes[1] == 1) {// 公交卡卡号和记录
                // The first card-number packet fills cardNo[0..19]; the rest comes in a separate
                // 18-byte packet handled further down.
                if (bytes.length == 20 && bytes[2] == 0x1E) { // 第一次读卡号,卡号没有读完
                    isContinueReadCardNo = 1;
                    System.arraycopy(bytes, 0, cardNo, 0, bytes.length);
                    Logger.i(TAG, "第一次读取卡号,还未读完...");
                } else if(bytes.length == 10 && bytes[2] == 0x1F && bytes[9] == -113) {
                    Logger.i(TAG, "正在读取余额...");
                    // The balance sits in bytes 3 to 8 of the 10-byte reply; the next step is the
                    // first record batch.
                    money = getMoney(bytes, 3, 8);
                    Logger.d(TAG, "<<==>>获取一卡通余额为:"+money);
                    Logger.i(TAG, "余额已读完，准备读交易记录...");
                    orderType = 3;
                    sendOrderToDevice(orderType);

                } else if (bytes.length == 20 && bytes[2] == 0x21) { // 交易记录的第一个数据包
                    isContinueReadRecords = 1;
                    recRecordsCount = 1;
                    // 要读取数据的总长度 = 数据记录长度字节 + 6
                    int len = bytes[4] & 0xff;
                    int total = len + 6;
                    // A total below 20 cannot hold even this first packet, so copying it would
                    // overrun recordBytes.
                    if (total < bytes.length) {
                        Logger.i(TAG, "接收到的交易记录长度错误，同步失败!!!");
                        isContinueReadRecords = 0;
                        mHandler.sendEmptyMessage(FAILD);
                        return;
                    }
                    // 最后一个数据包的长度
                    lastPackLen = total % 20 == 0 ? 20 : total % 20;
                    recordBytes = new byte[total];
                    System.arraycopy(bytes, 0, recordBytes, 0, bytes.length);
                    Logger.i(TAG, "当前接收到第" + recRecordsCount + "条记录!!!");
                    Logger.i(TAG, "数据总长度:"+total+"   最后一条记录长度:"+lastPackLen);
                } else if(bytes[2] == 0x21 && bytes[bytes.length - 2] == 0 && bytes[bytes.length - 3] == 0 && bytes[bytes.length - 4] == 0) {

                    if (orderType == 4) {
                        mHandler.sendEmptyMessage(SUCCESS);
                    } else {

                        isContinueReadRecords = 0;
                        recordBytes = null;
                        lastPackLen = 0;
                        recRecordsCount = 0;
                        Logger.i(TAG, "没有交易记录1,继续获取交易记录2!!!");
                        orderType = 4;
                        sendOrderToDevice(orderType);
                    }
                } else if(bytes.length == 19 && bytes[2] == 0x20 && bytes[18] == -113){     //单条交易记录
                    if(bytes[3] == 0){
                        Logger.i(TAG,"进入解析交易记录");
                    }else if (bytes[3] == 1){
                        Logger.i(TAG, "交易记录已完成读取!!!");
                        mHandler.sendEmptyMessage(SUCCESS);
                        return;
                    }

                    int year = (bytes[11] & 0xff) + ((bytes[12] & 0xff) << 8);
                    int month = (bytes[13] & 0xff);
                    int day = (bytes[14] & 0xff);
                    int hour = (bytes[15] & 0xff);
                    int minute = (bytes[16] & 0xff);
                    int second = (bytes[17] & 0xff);

                    Logger.i(TAG, year + "年" + month + "月" + day + "日 " + hour + "时" + minute + "分" + second + "秒");

                    String date = year + "-" + fillZero(month) + "-" + fillZero(day)
                            + "," + fillZero(hour) + ":" + fillZero(minute) + ":"
                            + fillZero(second);

                    date = date + ";";

                    records = date;

                    if (bytes[10] == (byte) 2) {
                        records += "+;";
                    } else if (bytes[10] == (byte) 6) {
                        records += "-;";
                    }else if (bytes[10] == (byte) 9) {
                        records += "-;";
                    }

                    records += getMoney(bytes, 4, 9);
                    recordCount += 1;
                    allRecordsText.append(records + "&");

                    Logger.d(TAG,"<<==>>获取一卡通记录————————第"+recordCount+"条交易记录:"+records);
                } else if(bytes.length == 6 && bytes[2] == 0x01){
                    // A 6-byte reply with these values in bytes 4 and 5 is treated as a
                    // device-side failure.
                    if (bytes[5] == (byte)0x8F && bytes[4] == 0x01) {
                        mHandler.sendEmptyMessage(FAILD);
                        return;
                    }

                }

            } else if (isContinueReadCardNo == 1 && bytes.length == 18
                    && bytes[17] == -113) { // 第二次读取卡号,卡号读完了
                isContinueReadCardNo = 0;
                // The second part lands at offset 20 and fills cardNo up to index 37. Digits are
                // read from index 3 until a zero byte, and each byte minus '0' is appended as a
                // number.
                System.arraycopy(bytes, 0, cardNo, 20, bytes.length);
                Logger.i(TAG, "第二次读取卡号，已读完!!!");

                String tmpCardNo = "";
                for (int i = 3; i < 37; i++) {
                    if (cardNo[i] == 0)
                        break;
                    tmpCardNo += cardNo[i] - 0x30;
                }
                cardNumber = tmpCardNo;
                Logger.d(TAG, "<<==>>获取一卡通卡号为:"+tmpCardNo);
                Logger.i(TAG, "卡号已读完，准备读余额...");
                orderType = 2;
                sendOrderToDevice(orderType);

            } else if( isContinueReadRecords == 1 &&
                    (bytes.length == 20 || bytes.length == lastPackLen))
            { // 交易记录的后续数据包
                // Checks the packet fits before copying, so an extra or oversized packet cancels
                // the run instead of throwing from System.arraycopy.
                if (recordBytes == null || recRecordsCount * 20 + bytes.length > recordBytes.length) {
                    isContinueReadRecords = 0;
                    Logger.i(TAG, "接收到的交易记录长度错误，同步失败!!!");
                    mHandler.sendEmptyMessage(CANCEL);
                    return;
                }
                System.arraycopy(bytes, 0, recordBytes, recRecordsCount * 20,
                        bytes.length);
                recRecordsCount++;

                Logger.i(TAG, "当前接收到第" + recRecordsCount + "条记录!!!");

                // When lastPackLen is 20, every full packet matches here, so the -113 last byte is
                // what tells the final packet apart.
                if(bytes.length == lastPackLen)
                {

                    //最后一条数据
                    if(bytes[lastPackLen-1] == -113)
                    {
                        isContinueReadRecords = 0;
                        Logger.i(TAG, NumberUtils.binaryToHexString(recordBytes));
                        int recordsTotalLen = (recordBytes[4] & 0xff) + 6;
                        //数据记录长度校验
                        if((recRecordsCount - 1) * 20 + lastPackLen != recordsTotalLen)
                        {
                            // 同步失败
                            Logger.i(TAG, "接收到的交易记录长度错误，同步失败!!!");
                            mHandler.sendEmptyMessage(CANCEL);
                            return;
                        }

                        // Records start at offset 8 and take 13 bytes each, e.g. a count byte of 4
                        // needs 8 + 52 = 60 bytes. This check is made before getRecords reads
                        // them.
                        if (8 + (recordBytes[5] & 0xff) * 13 > recordBytes.length)
                        {
                            Logger.i(TAG, "接收到的交易记录长度错误，同步失败!!!");
                            mHandler.sendEmptyMessage(FAILD);
                            return;
                        }

                        recordCount += (recordBytes[5] & 0xff);
                        try{
                            getRecords(recordBytes, (recordBytes[5] & 0xff), 8);
                        }catch (Exception e){
                            Logger.i(TAG, "-------------有异常 : " + e.toString());
                            mHandler.sendEmptyMessage(FAILD);
                            return;
                        }

                        // After batch 1 the packet state is reset so the batch-2 header starts a
                        // fresh buffer. After batch 2 the sync succeeds.
                        if (orderType == 3) {
                            isContinueReadRecords = 0;
                            recordBytes = null;
                            lastPackLen = 0;
                            recRecordsCount = 0;
                            Logger.i(TAG, "获取交易记录1完毕,继续获取交易记录2!!!");
                            orderType = 4;
                            sendOrderToDevice(orderType);

                        } else if (orderType == 4) {
                            // 同步成功
                            mHandler.sendEmptyMessage(SUCCESS);

                        } else {
                            mHandler.sendEmptyMessage(FAILD);
                        }

                    }
                }
            }


            // This runs after the branches above for any packet starting with 110 and having 4 in
            // bytes[2], and resends the command for the current step.
            if(bytes[0] == 110 && bytes[2] == 4)
                sendOrderToDevice(orderType);

        }
    }

    /**
     * 绑定BLE广播服务
     */
    public void bindLeService()
    {
        Logger.d(TAG,"bind Service..");
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this,BluetoothLeService.class);
        bindService(gattServiceIntent,mServiceConnection,BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver,BluetoothLeService.makeGattUpdateIntentFilter());
    }

    /**
     * 获取蓝牙服务连接实例
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service)
        {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // NeedSynTime is static, so turning it off applies to every user of BluetoothLeService
            // in the process, not only this sync.
            BluetoothLeService.NeedSynTime = false; //不同步配置数据
            Logger.d(TAG,"connnect dev :"+mDeviceAddress);
            mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
            Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Logger.d(TAG, "<<===>>onServiceDisconnected");
            mBluetoothLeService = null;
        }
    };


    // 蓝牙过程中的广播接收者
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
            { // 连接成功
                mConnected = true;
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action))
            { // 超时
                bleErrorCount++;
                Logger.d(TAG, "<<====蓝牙超时次数total:"+bleErrorCount);
                if(bleErrorCount > 20)
                    mHandler.sendEmptyMessage(CANCEL);
                // The resend happens even when CANCEL has just been posted, because the handler
                // message runs later.
                sendOrderToDevice(orderType);// 给固件发送数据
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
            { // 断开
                Logger.d(TAG, "<<===>>蓝牙断开");
                mConnected = false;
                bleErrorCount++;
                Logger.d(TAG, "<<====蓝牙断开次数total:"+bleErrorCount);
                if(bleErrorCount > 20)
                    mHandler.sendEmptyMessage(DISCONNECTED);

                if (mBluetoothLeService != null)
                {
                    Logger.d(TAG,"<<===>>mDeviceAddress:"+mDeviceAddress);
                    mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);// 建立连接
                }
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            { // 服务发现完成,获取特征对象
                Logger.d(TAG,"service Discovered..");
                // The current command is sent 1200 ms after discovery instead of at once.
                BluetoothLeService.SendTimeOut = true;
                mConnected = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGattServiceAndSendData();
                    }
                },1200);
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
            {
                mConnected = true;
                byte[] byteArrayExtra = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据："+NumberUtils.bytes2HexString(byteArrayExtra));
                PrintfUtils.printfRevMsg(TAG,byteArrayExtra);
                Logger.d(TAG, "<<==data length is "+byteArrayExtra.length);
                parseBytesArray(byteArrayExtra);
            } else {
                // Any other matched action is parsed as well; parseBytesArray ignores a null
                // payload.
                byte[] byteArrayExtra = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据111："+NumberUtils.bytes2HexString(byteArrayExtra));
                parseBytesArray(byteArrayExtra);
            }

        }
    };


    
    /**
     * After a reconnect this resumes the current step rather than starting over, because orderType
     * is left as it was.
     */
    private void getGattServiceAndSendData()
    {
        if (mBluetoothLeService != null) {
            mGattPedometerService = mBluetoothLeService
                    .getPedometerGattService();
            sendOrderToDevice(orderType);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so this service can be started but not bound.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Unbinds, unregisters and closes the Bluetooth connection only if bindLeService ran.
        // Removing the timeout keeps a stopped service from broadcasting CITYCARD_TIMEOUT later.
        if(mIsBind)
        {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if(mBluetoothLeService != null)
                mBluetoothLeService.close();
            mBluetoothLeService = null;
            mIsBind = false;
        }
        mHandler.removeMessages(UNFINISH_CLOSE);
        Logger.i(TAG,"Destroy......");
        super.onDestroy();
    }


    /**
     * Holds both card-number packets, 20 plus 18 bytes, so 40 bytes leave room for the copy at
     * offset 20.
     */
    byte[] cardNo = new byte[40];
}
