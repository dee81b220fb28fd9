/*
 * Runs a short-lived service that reads a card's number, balance and transaction records from the
 * saved Bluetooth LE device, stores them in the "setting" shared preferences, and broadcasts how
 * it ended. onCreate calls initService, which resets the counters, arms a 20-second timeout, binds
 * BluetoothLeService and registers the GATT receiver; the binding starts the connection, and
 * service discovery sends the current order. Each data broadcast goes to parseBytesArray, which
 * reassembles multi-packet replies and moves orderType through 1, 2, 3 and 4 by sending the next
 * command. A final message on mHandler broadcasts the result and calls stopSelf, and onDestroy
 * unbinds and unregisters. The order state, reassembly counters and allRecordsText are shared
 * across packets, so replies must arrive in command order.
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

public class SynBankCardInfoService extends Service {
    private static final String TAG = "SynBankCardInfoService";
    public static final String CITYCARD_TIMEOUT = "cn.selnorex.pedometer.service.CITYCARD_TIMEOUT";
    public static final String CITYCARD_FAILD = "cn.selnorex.pedometer.service.CITYCARD_FAILD";
    public static final String CITYCARD_SUCCESS = "cn.selnorex.pedometer.service.CITYCARD_SUCCESS";
    public static final String CITYCARD_DISCONNECTED = "cn.selnorex.pedometer.service.CITYCARD_DISCONNECTED";
    /**
     * bleErrorCount adds up GATT timeouts and disconnects together; orderType is the command that
     * is sent first and resent on retries.
     */
    private int bleErrorCount = 0, orderType = 1;
    private String mDeviceAddress = "";
    private boolean mConnected = false;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattService mGattPedometerService;
    private boolean mIsBind = false;
    private String records = "";
    /**
     * isContinueReadCardNo and isContinueReadRecords are 0/1 flags that mark a reply still waiting
     * for its continuation packet; recRecordsCount counts 20-byte packets already copied into
     * recordBytes, and lastPackLen is the expected size of the final packet.
     */
    private int recordCount = 0, isContinueReadCardNo = 0, isContinueReadRecords = 0, recRecordsCount = 0, lastPackLen = 0;
    private byte[] recordBytes = null;  //完整的一条交易记录
    /**
     * Set to 1 once any record reply arrives, which lets saveSharePref write the parsed record
     * list.
     */
    private int haveRecord = 0;
    private String cardNumber = "";
    private String money = "";
    private String[] allRecords = null;
    /**
     * Each parsed record is appended as "yyyy-MM-dd,HH:mm:ss;sign;amount" followed by "&", and
     * saveSharePref splits on that separator.
     */
    private StringBuffer allRecordsText = new StringBuffer();
    private static final int SUCCESS = 111111;
    private static final int FAILD = 222222;
    private static final int DISCONNECTED = 333333;
    private static final int CANCEL = 9999;
    private static final int UNFINISH_CLOSE = 1111;
    private static final int FINISH_CLOSE = 1112;
    private static final long TIME_PERIOD = 20000L;
    private static String hexStr =  "0123456789ABCDEF";

    /**
     * Every outcome ends here: each message stops the service, and every case except the timeout
     * itself removes the pending timeout so it cannot also fire.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by initService TIME_PERIOD (20000 ms) after start; it only runs if no
                // other terminal message removed it first.
                case UNFINISH_CLOSE:
                    Logger.d(TAG,"同步时间超过60秒，不管有没有同步完，直接退出!!!");
                    Intent intent1 = new Intent(CITYCARD_TIMEOUT);
                    sendBroadcast(intent1);
                    stopSelf();
                    break;
                case FINISH_CLOSE:
                    Logger.d(TAG,"<<===>>>>>>>FINISH_CLOSE");
                    mHandler.removeMessages(UNFINISH_CLOSE);
                    stopSelf();
                    break;
                case CANCEL:
                case FAILD:
                    mHandler.removeMessages(UNFINISH_CLOSE);
                    Intent intent = new Intent(CITYCARD_FAILD);
                    sendBroadcast(intent);
                    stopSelf();
                    break;
                case SUCCESS:
                    // The preferences are written before the success broadcast, so a receiver
                    // reading them at that point sees the new values.
                    saveSharePref();
                    mHandler.removeMessages(UNFINISH_CLOSE);
                	Intent intent2 = new Intent(CITYCARD_SUCCESS);
                	sendBroadcast(intent2);
                    stopSelf();
                    break;
                case DISCONNECTED:
                    mHandler.removeMessages(UNFINISH_CLOSE);
                    Intent intent3 = new Intent(CITYCARD_DISCONNECTED);
                    sendBroadcast(intent3);
                    stopSelf();
                default:
                    break;
            }
        }
    };

    /**
     * Stores the card number and balance, clears record slots 1 to 99, then writes the records
     * newest first as bankcard_records1, 2 and so on, and finally stamps the sync time as
     * "yyyy-MM-dd HH:mm".
     */
    private void saveSharePref(){
        Logger.i(TAG,"保存记录...");
        ConfigHelper.setSharePref(this, "setting", "bankcard_cardnumber", cardNumber);
        ConfigHelper.setSharePref(this, "setting", "bankcard_money", money);
        // The old slots are cleared even when no record arrived, so an empty sync leaves no stale
        // records.
        clearRecords();
        if (haveRecord > 0){
            // The trailing "&" after the last record gives no extra element, because String.split
            // drops trailing empty strings.
            allRecords = allRecordsText.toString().split("&");
            Logger.i(TAG,"总记录长度 : " + allRecords.length + "  记录的长度 : " + recordCount);
            Logger.i(TAG,"记录详情 : " + allRecordsText);
            // Every record starts with a zero-padded "yyyy-MM-dd,HH:mm:ss", so reversed string
            // order is newest first; for example "2015-11-27,16:16:17;-;70.0" sorts before
            // "2015-11-26,16:16:16;+;50.00".
            Arrays.sort(allRecords, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return (rhs.compareTo(lhs));
                }
            });
            for (int i = 0; i < allRecords.length; i++) {
                Logger.i(TAG, "i:" + i + "---" + allRecords[i]);
                ConfigHelper.setSharePref(this, "setting", "bankcard_records" + (i + 1), allRecords[i]);  //设置记录
            }
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String syncTime = formatter.format(new Date(System.currentTimeMillis()));
        ConfigHelper.setSharePref(this, "setting", "bankcard_lastsynctime", syncTime);  //上次同步时间
    }

    /**
     * Sorts a fixed sample list with the same descending comparator as saveSharePref and logs it;
     * nothing in the service calls it.
     */
    private void test(){
        String[] data = {"2015-11-26,16:16:16;+;50.00",
                "2015-11-20,16:16:16;+;100.00",
                "2015-11-20,16:16:16;-;500.00",
                "2015-11-27,16:16:17;-;70.0",
                "2015-11-25,16:16:16;+;20.00",
                "2015-11-20,16:16:16;-;100.00",
                "2015-11-20,16:16:16;+;600.00"};

        Arrays.sort(data, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return (rhs.compareTo(lhs));
            }
        });

        for (String str : data ){
            Logger.i(TAG,"---" + str);
        }
    }

    private void clearRecords(){
        Logger.i(TAG,"清空以前的交易记录...");
        // Deletes keys bankcard_records1 through bankcard_records99; a record at index 100 or
        // above would not be cleared by a later sync.
        for (int i = 1; i < 100; i++) {
            ConfigHelper.delSharePref(this, "setting", "bankcard_records" + i);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG,"SynBankCardInfoService...OnCreate");
        initService();
    }

    private void initService() {
        Logger.d(TAG,"--->initService");
        // The device address comes from the MAC_KEY preference; BluetoothLeService.connect is
        // later called with this value.
        mDeviceAddress = (String) ConfigHelper.getSharePref(this,"setting","MAC_KEY",ConfigHelper.DATA_STRING);
        Logger.i(TAG, "mac=" + mDeviceAddress);
        orderType = 1;
        recordCount = 0;
        isContinueReadCardNo = 0;
        isContinueReadRecords = 0;
        recRecordsCount = 0;
        lastPackLen = 0;
        haveRecord = 0;
        // Arms the overall timeout before binding, so a device that never answers still ends the
        // service with CITYCARD_TIMEOUT.
        mHandler.sendEmptyMessageDelayed(UNFINISH_CLOSE, TIME_PERIOD);
        bindLeService();
    }

    /**
     * Pads to two digits for the date strings: 7 gives "07" and 12 gives "12".
     */
    private String fillZero(int data){
        if (data < 10){
            return "0" + data;
        } else {
            return data + "";
        }
    }

    /**
     * Builds the frame for the given order, which starts with 0x6E and ends with 0x8F, and writes
     * it to the device; it does nothing while the LE service is unbound.
     */
    private void sendOrderToDevice(int orderType){
        Logger.i(TAG,"orderType : " + orderType);
        if (mBluetoothLeService != null) {
            byte[] orderToDevice = null;
            // Orders 3 and 4 differ only in byte 6 (0x04 versus 0x05); parseBytesArray sends 3 and
            // then 4 so that both record lists are read.
            switch (orderType){
                case 1:
                    orderToDevice=new byte[5];
                    orderToDevice[0]= 0x6E;
                    orderToDevice[1]= 0x01;
                    orderToDevice[2]= 0x34;
                    orderToDevice[3]= 0x01;
                    orderToDevice[4]= (byte) 0x8F;
                    break;
                case 2:
                    orderToDevice=new byte[5];
                    orderToDevice[0]= 0x6E;
                    orderToDevice[1]= 0x01;
                    orderToDevice[2]= 0x35;
                    orderToDevice[3]= 0x01;
                    orderToDevice[4]= (byte) 0x8F;
                    break;
                case 3:
                    orderToDevice=new byte[11];
                    orderToDevice[0]= 0x6E;
                    orderToDevice[1]= 0x01;
                    orderToDevice[2]= 0x37;
                    orderToDevice[3]= 0x01;
                    orderToDevice[4]= 0x05;
                    orderToDevice[5]= 0x00;
                    orderToDevice[6]= 0x04;
                    orderToDevice[7]= 0x01;
                    orderToDevice[8]= 0x00;
                    orderToDevice[9]= 0x00;
                    orderToDevice[10]= (byte)0x8F;
                    break;
                case 4:
                    orderToDevice=new byte[11];
                    orderToDevice[0]= 0x6E;
                    orderToDevice[1]= 0x01;
                    orderToDevice[2]= 0x37;
                    orderToDevice[3]= 0x01;
                    orderToDevice[4]= 0x05;
                    orderToDevice[5]= 0x00;
                    orderToDevice[6]= 0x05;
                    orderToDevice[7]= 0x01;
                    orderToDevice[8]= 0x00;
                    orderToDevice[9]= 0x00;
                    orderToDevice[10]= (byte) 0x8F;
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(orderToDevice);
            Logger.w(TAG,"要发送的命令是="+ NumberUtils.bytes2HexString(orderToDevice));
            PrintfUtils.printfSendMsg(TAG,orderToDevice);
        }
    }

    /**
     * Reads the byte's two nibbles as hex digits and parses them as decimal: 0x25 gives "25",
     * which is 25. A nibble above 9 (for example 0x1A) makes Integer.valueOf throw, and the caller
     * of getRecords catches that and fails the sync.
     */
    private int bcdToInt(byte data){ //把BCD编码的字节转成十进制数
        String hexHigh4 = String.valueOf(hexStr.charAt((data & 0xf0) >> 4));  //(& 0xf0)是取byte的高4位
        String hexLow4 = String.valueOf(hexStr.charAt(data & 0x0f));  //(& 0x0f)byte数据的低4位
        return Integer.valueOf(hexHigh4+hexLow4);
    }

    /**
     * Decodes count records of 13 bytes each, starting at recordsOffset: bytes 0 to 5 are a BCD
     * date and time with the year counted from 2000, bytes 6 to 11 are a BCD amount in cents, and
     * byte 12 is the type.
     */
    private void getRecords(byte[] bytes, int count, int recordsOffset){
        for (int i = 0; i < count; i++){
            int yearNum = bcdToInt(bytes[recordsOffset + 0 + i * 13]) + 2000;
            int monthNum = bcdToInt(bytes[recordsOffset + 1 + i * 13]);
            int dayNum = bcdToInt(bytes[recordsOffset + 2 + i * 13]);
            int hourNum = bcdToInt(bytes[recordsOffset + 3 + i * 13]);
            int minuteNum = bcdToInt(bytes[recordsOffset + 4 + i * 13]);
            int secondNun = bcdToInt(bytes[recordsOffset + 5 + i * 13]);
            String time = yearNum + "-" + fillZero(monthNum) + "-" + fillZero(dayNum) + "," + fillZero(hourNum) + ":" + fillZero(minuteNum) + ":" + fillZero(secondNun) + ";";
            
            // Type 0x06 is stored as "-" and 0x02 as "+"; any other type is skipped and
            // recordCount is lowered, so recordCount tracks only stored records.
            if (bytes[recordsOffset + 12 + i * 13] == 0x06){
                time += "-;";
            } else if (bytes[recordsOffset + 12 + i * 13] == 0x02){
                time += "+;";
            } else {
                Logger.i(TAG,"监测到圈提的数据，丢弃,并且总记录数减一");
                recordCount--;
                continue;
            }
    
            // Each BCD byte contributes two decimal digits: amount bytes 00 00 00 00 12 34 give
            // 12*100 + 34 = 1234 cents, which is written as "12.34".
            long money = (bcdToInt(bytes[recordsOffset + 6 + i * 13]) * 10000000000l) + (bcdToInt(bytes[recordsOffset + 7 + i * 13]) * 100000000)
                    + (bcdToInt(bytes[recordsOffset + 8 + i * 13]) * 1000000) + (bcdToInt(bytes[recordsOffset + 9 + i * 13]) * 10000)
                    + (bcdToInt(bytes[recordsOffset + 10 + i * 13]) * 100) + (bcdToInt(bytes[recordsOffset + 11 + i * 13]) * 1);
            // Zero-amount records are skipped and taken off recordCount in the same way as unknown
            // types.
            if (money == 0){
                Logger.i(TAG,"发现0.00元记录，丢弃");
                recordCount--;
                continue;
            }
            time += (money / 100) + "." + String.format("%02d",(money % 100));
            Logger.i(TAG,"解析到的交易记录:" + time);
            allRecordsText.append(time + "&");
        }
        
    }
    
    /**
     * Reads data[from..to] as a little-endian unsigned integer in cents, with the first byte
     * lowest: bytes 10 27 00 00 00 00 give 0x2710 = 10000, returned as "100.00".
     */
    private String getMoney(byte[] data, int from, int to){
        long result = 0;
        for (int i = from, j = 0; i < to + 1; i++, j += 8){
            result += (long)(data[i] & 0xFF) << j;
        }
        Logger.w(TAG,"解析后的金额为 : " + result / 100 + "." + result % 100);
        return (result / 100) + "." + String.format("%02d",(result % 100));
    }
    
    /**
     * Frames that start 6E 01 are matched by length and byte 2 to a reply type; any other frame is
     * treated as a continuation of a card-number or record reply that is still open. Several
     * branches post a terminal message and return, so the final resend check only runs for frames
     * that did not end the sync.
     */
    private void parseBytesArray(byte[] data){
        if (data != null) {
            Logger.d(TAG,"<<==>>进入解析数据,数据长度是:"+data.length);
            if (data.length >= 3 && data[0] == 0x6E && data[1] == 0x01){
                // The first 20 bytes of the card-number reply go to cardNo[0..19], and the 18-byte
                // tail is expected next.
                if (data.length == 20 && data[2] == 0x1e){
                    isContinueReadCardNo = 1;
                    System.arraycopy(data, 0, cardNo, 0, data.length);
                    Logger.i(TAG,"第一次读取卡号,还未读完...");
                } else if (data.length == 10 && data[2] == 0x1f && data[9] == (byte)0x8F){
                    Logger.i(TAG,"正在读取余额...");
                    money = getMoney(data, 3, 8);
                    Logger.d(TAG,"<<==>>获取一卡通余额为:"+money);
                    Logger.i(TAG,"余额已读完，准备读交易记录...");
                    orderType = 3;
                    sendOrderToDevice(orderType);
                } else if (data.length == 20 && data[2] == 0x21){
                    isContinueReadRecords = 1;
                    recRecordsCount = 1;
                    haveRecord = 1;
                    int packLen = (data[4] & 0xff) + 6;
                    // A total under 20 cannot hold the 20 bytes copied next, so the sync fails at
                    // this point.
                    if (packLen < 20) {
                        Logger.i(TAG,"接收到的交易记录长度错误，同步失败!!!");
                        mHandler.sendEmptyMessage(FAILD);
                        return;
                    }
                    lastPackLen = (packLen % 20 == 0 ? 20 : packLen % 20);//最后一包数据的长度
                    recordBytes = new byte[packLen];
                    System.arraycopy(data, 0, recordBytes, 0, 20);
                    Logger.i(TAG,"当前接收到第"+recRecordsCount+"条记录!!!");
                    Logger.i(TAG,"数据总长度:"+packLen + "   最后一条记录长度:" + lastPackLen);
                } else if (data.length >= 4 && data[2] == 0x21 && data[data.length - 2] == 0 && data[data.length - 3] == 0 && data[data.length - 4] == 0){
                    Logger.i(TAG,"没有交易记录...");
                    if (orderType == 4) {
                        mHandler.sendEmptyMessage(SUCCESS);
                    } else {
                        orderType = 4;
                        sendOrderToDevice(orderType);
                    }
                } else if (data.length == 19 && data[2] == 0x20 && data[data.length - 1] == (byte)0x8F){
                    if (data[3] == 0){
                        Logger.i(TAG,"进入解析交易记录");
                    } else if (data[3] == 1){
                        Logger.i(TAG,"交易记录已完成读取!!!");
                        mHandler.sendEmptyMessage(SUCCESS);
                        return;
                    }
                    int yearNum = (data[11] & 0xff) + ((data[12] & 0xff) << 8);
                    int monthNum = (data[13] & 0xff);
                    int dayNum = (data[14] & 0xff);
                    int hourNum = (data[15] & 0xff);
                    int minuteNum = (data[16] & 0xff);
                    int secondNun = (data[17] & 0xff);
                    Logger.i(TAG,yearNum + "年" + monthNum + "月" + dayNum + "日 " + hourNum + "时" + minuteNum + "分" + secondNun + "秒");
                    records = yearNum + "-" + fillZero(monthNum) + "-" + fillZero(dayNum) + "," + fillZero(hourNum) + ":" + fillZero(minuteNum) + ":" + fillZero(secondNun) + ";";
                    // With any type other than 0x02 or 0x06 the record is still stored, but it has
                    // no sign field.
                    if (data[10] == 0x02) {
                        records += "+;";
                    } else if (data[10] == 0x06){
                        records += "-;";
                    }
                    records += getMoney(data,4 , 9);
                    recordCount++;
                    haveRecord = 1;
                    allRecordsText.append(records + "&");
                    Logger.d(TAG,"<<==>>获取一卡通记录————————第"+recordCount+"条交易记录:" + records);
                } else if (data.length == 6 && data[2] == 0x01 && data[5] == (byte)0x8F && data[4] == 0x01){
                    mHandler.sendEmptyMessage(FAILD);
                    return;
                }
            } else {
                // The 18-byte tail is copied to cardNo[20..37]. Digits are taken from index 3 up
                // to the first 0x00 or index 36, each byte minus 0x30 appended as a number, so
                // ASCII "5" (0x35) adds "5".
                if (isContinueReadCardNo == 1 && data.length == 18 && data[17] == (byte)0x8F) {
                    isContinueReadCardNo = 0;
                    System.arraycopy(data, 0, cardNo, 20, data.length);
                    String card = "";
                    Logger.i(TAG,"第二次读取卡号，已读完!!!");
                    for (int i = 3; i < 37; i++) { //从3开始
                        if (cardNo[i] == 0x00)
                            break;
                        card += (cardNo[i] - 0x30);
                    }
                    cardNumber = card;
                    Logger.d(TAG,"<<==>>获取一卡通卡号为:"+card);
                    Logger.i(TAG,"卡号已读完，准备读余额...");
                    orderType = 2;
                    sendOrderToDevice(orderType);
                } else if (isContinueReadRecords == 1 && (data.length == 20 || data.length == lastPackLen)) {
                    // Checks that this packet fits inside the buffer before copying, so a packet
                    // beyond the announced length cancels the sync instead of throwing.
                    if (recordBytes == null || recRecordsCount * 20 + data.length > recordBytes.length) {
                        Logger.i(TAG,"接收到的交易记录长度错误，同步失败!!!");
                        mHandler.sendEmptyMessage(CANCEL);
                        return;
                    }
                    System.arraycopy(data, 0, recordBytes, recRecordsCount * 20, data.length);
                    recRecordsCount++;
                    Logger.i(TAG,"当前接收到第"+recRecordsCount+"条记录!!!");
                    // The packet of final size that ends with 0x8F closes the reply. The total
                    // received, (packets - 1) * 20 + lastPackLen, must equal byte 4 + 6 (32 in the
                    // example above) before the records are decoded.
                    if (data.length == lastPackLen && data[lastPackLen - 1] == (byte) 0x8F){
                        Logger.i(TAG, NumberUtils.binaryToHexString(recordBytes));
                        if ((recRecordsCount - 1) * 20 + lastPackLen == (recordBytes[4] & 0xff) + 6){ //[4]交易记录长度，+6: 0x6E 开始和0x8F结束一共6个有效字节
                            // The announced count is added first, and getRecords then subtracts
                            // each record it skips.
                            recordCount += (recordBytes[5] & 0xff);  //recordBytes[5] 交易记录条数
                            try {
                                getRecords(recordBytes, (recordBytes[5] & 0xff), 8);  //recordBytes[0x08], 前8个字节都是辅助数据
                            } catch (Exception e){
                                Logger.i(TAG,"-------------有异常 : " + e.toString());
                                mHandler.sendEmptyMessage(FAILD);
                                return;
                            }
                        } else {
                            Logger.i(TAG,"接收到的交易记录长度错误，同步失败!!!");
                            mHandler.sendEmptyMessage(CANCEL);
                            return;
                        }
                        
                        // After order 3 the buffer state is reset so the order 4 reply can
                        // reassemble from scratch; after order 4 the sync is finished.
                        if (orderType == 3){
                            isContinueReadRecords = 0;
                            recordBytes = null;
                            lastPackLen = 0;
                            recRecordsCount = 0;
                            Logger.i(TAG,"获取银行卡消费记录完毕,继续获取银行卡圈存记录!!!");
                            orderType = 4;
                            sendOrderToDevice(orderType);
                        } else if (orderType == 4){
                            mHandler.sendEmptyMessage(SUCCESS);
                            return;
                        } else {
                            mHandler.sendEmptyMessage(FAILD);
                            return;
                        }
                    }
                }
            }

            // A frame with 0x04 in byte 2 makes the device resend whatever order is current, so
            // the order state machine stays where it is.
            if (data.length >= 3 && data[0] == 0x6E && data[2] == 0x04) {  //重新发送当前命令
                sendOrderToDevice(orderType);
            }
        }
    }

    /**
     * Holds the two card-number packets, 20 + 18 = 38 bytes, in a 40-byte buffer.
     */
    byte[] cardNo = new byte[40];


    /**
     * Once bound, the service is configured and connected to the saved address; commands are only
     * sent after the services-discovered broadcast.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((cn.selnorex.pedometer.service.BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.NeedSynTime = false;
            Logger.d(TAG,"connnect dev :" + mDeviceAddress);
            mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(),false);
            Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG,"<<===>>onServiceDisconnected");
            mBluetoothLeService = null;
        }

    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            // The action strings must match the ones BluetoothLeService broadcasts; the filter
            // comes from makeGattUpdateIntentFilter in bindLeService.
            if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
            {
                mConnected = true;
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action))
            {
                bleErrorCount++;
                Logger.d(TAG,"<<====蓝牙超时次数total:"+bleErrorCount);
                // Timeouts resend the current order until more than 20 errors have built up in
                // total, and then the sync is cancelled.
                if (bleErrorCount > 20){
                    mHandler.sendEmptyMessage(CANCEL);
                } else {
                    sendOrderToDevice(orderType);
                }
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
            {
                Logger.d(TAG,"<<===>>蓝牙断开");
                mConnected = false;
                bleErrorCount++;
                Logger.d(TAG,"<<====蓝牙断开次数total:"+bleErrorCount);
                // A disconnect also counts toward the shared error total and always tries to
                // reconnect; past 20 errors it also posts DISCONNECTED.
                if (bleErrorCount > 20){
                    mHandler.sendEmptyMessage(DISCONNECTED);
                }
                if (mBluetoothLeService != null){
                    Logger.d(TAG,"<<===>>mDeviceAddress:"+mDeviceAddress);
                    mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(),false);
                }
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                Logger.d(TAG,"service Discovered..");
                BluetoothLeService.SendTimeOut = true;
                mConnected = true;
                // The first command is sent 1200 ms after discovery, and it uses whatever
                // orderType is current, so a reconnect partway through resumes that step.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGattServiceAndSendData();
                    }
                }, 1200);
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
            {
                mConnected = true;
                byte[] data = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
               	Logger.e(TAG,"获取到的数据："+ NumberUtils.bytes2HexString(data));
                PrintfUtils.printfRevMsg(TAG,data);
                Logger.d("SynBankCardInfoService","<<==data length is "+data.length);
                parseBytesArray(data);
            } else {
                byte[] data = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG,"获取到的数据111："+ NumberUtils.bytes2HexString(data));
                parseBytesArray(data);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * mIsBind is set before binding so that onDestroy always undoes both the binding and the
     * receiver registration.
     */
    public void bindLeService()
    {
        Logger.d(TAG,"bind Service..");
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, cn.selnorex.pedometer.service.BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, cn.selnorex.pedometer.service.BluetoothLeService.makeGattUpdateIntentFilter());
    }

    /**
     * Caches the device's GATT service and sends the current order; it does nothing if the binding
     * has not connected yet.
     */
    private void getGattServiceAndSendData()
    {
        if (mBluetoothLeService != null)
        {
            mGattPedometerService = mBluetoothLeService.getPedometerGattService();
            sendOrderToDevice(orderType);
        }
    }

    @Override
    public void onDestroy() {
        // The LE service's close is called before the reference is cleared, and the pending
        // timeout is removed so it cannot fire after destruction.
        if (mIsBind){
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        mHandler.removeMessages(UNFINISH_CLOSE);
        Logger.i(TAG, "Destroy......");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
