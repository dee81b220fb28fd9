/*
 * Runs in the background, watches the SMS database, phone call state and broadcast notification
 * events, and forwards alerts about them to a paired BLE device through a bound
 * BluetoothLeService. Each trigger stores a pending order code through setSendIndex. If the device
 * is already connected, that order is sent at once; otherwise a connect is started and the
 * SERVICES_DISCOVERED broadcast sends it later while isNeedConnect is set. SMS messages go through
 * a queue and are sent one part at a time (name, content, time, reminder), each step started by a
 * device reply parsed in parseBytesArray. A one-second Timer expires stale orders after 8 s and
 * can restart SynBlueToothDataService. Several static flags (isPushingMsg, isNeedConnect,
 * lastCallstateTimeStamp) are shared with the sync code.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ContactUtils;
import cn.selnorex.pedometer.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most counters and flags are static, so their values are shared with other classes that read the
 * public ones. They also outlive a destroyed instance and carry over into the next one.
 */
public class MyPushMsgService extends Service {
    private static final String TAG = "MyPushMsgService";
    /**
     * Sentinel for "no pending order". The Timer resets sendOrderIndex to this value after 8 s
     * without a new order. It fails the sendOrderIndex >= -1 test in the notification branch, so
     * an expired order is never resent from there.
     */
    private static final int NO_RESPOND = -3;
    /**
     * True while an SMS push is active. It is set when a new SMS is handled. It is cleared by the
     * checkPushMsg countdown after 60 idle ticks, by ACTION_GATT_TIMEOUT, when the SMS queue
     * drains, and when a call arrives during a sync.
     */
    public static boolean isPushingMsg = false;
    private static int misCallnum = 0;
    /**
     * Last unread SMS/MMS count seen. onCreate sets it as a baseline, so messages that were
     * already unread don't trigger a push. The observer only acts when a fresh count differs from
     * it.
     */
    private static int unReadsmsNum = 0;
    private static int subversion = 0;
    /**
     * Order code that sendOrderToDevice will build. 0 is the call name, 2 a missed call, 5 an SMS,
     * 9/10/11 the mail/calendar/social counts, 12 a clear-call message, and 13/14 the confirmation
     * counts.
     */
    private static int sendOrderIndex = NO_RESPOND;
    /**
     * Previous call state, kept so the listener can recognise a RINGING to IDLE transition as a
     * missed call.
     */
    private static int lastetState = 0;
    /**
     * Category totals rebuilt by refreshMsgCount from the per-app counters below. Orders 9, 10 and
     * 11 send them as a single byte each.
     */
    private static int mailMsgCount = 0;
    private static int calMsgCount = 0;
    private static int socMsgCount = 0;

    /**
     * Per-app notification counters. Each new-notification broadcast that matches an app
     * increments its counter by one. A delete broadcast for that app resets it to zero.
     */
    private static int gmailCount = 0;
    private static int outlookcount = 0;
    private static String callingNO;
    private static String CallingName;
    private static int qqmailCount = 0;
    private static int mail139Count = 0;
    private static int netmailCount = 0;
    private static int sinamailCount = 0;
    private static int wpsmailCount = 0;
    private static int yahoomailCount = 0;
    private static int androidCalCount = 0;
    private static int gCalCount = 0;
    private static int qqLiteCount = 0;
    private static int qqCount = 0;
    private static int facebCount = 0;
    private static int twitterCount = 0;
    private static int whatAppCount = 0;
    private static int weixiCount = 0;
    private static int lineCount = 0;
    private static int skype1Count = 0;
    private static int skype2Count = 0;
    private static int instCount = 0;
    private static String smsTime;
    private static String smsName;
    private static String smsText;
    private static String smsNO;
    /**
     * Used in two ways: as the number of one-second ticks before checkPushMsg gives up, and as the
     * number of seconds between sync-health checks in the Timer.
     */
    private static final int AUTOSYN_INTERVAL = 60;
    /**
     * When true, the next SERVICES_DISCOVERED broadcast sends sendOrderIndex and clears the flag,
     * so a reconnect delivers the pending order only once. It is also cleared whenever a send goes
     * through MainActivity's channel.
     */
    public static boolean isNeedConnect = false;
    /**
     * When true, the observer shows a toast with the new unread count and the message body.
     */
    private static boolean showDebugToast = false;
    /**
     * Time of the last sync-health check. onCreate backdates it by 50 s, so the first restart
     * check can pass roughly 11 s after start instead of 61 s.
     */
    private static long lastSyncCheckTimeStamp = 0;
    /**
     * Time of the last call-state change that was processed. Changes arriving less than 500 ms
     * after it are skipped, and 0 means none has been processed yet.
     */
    public static long lastCallstateTimeStamp = 0;

    private MyCallListener customPhoneListener;
    private BluetoothLeService mBluetoothLeService;
    private TelephonyManager tm;

    /**
     * Number and contact name from the latest ringing call. getCallNameBytes and the missed-call
     * send use the name when it is non-empty and fall back to the number otherwise.
     */
    private String gLastCallNo = "";
    private String gLastName = "";

    /**
     * 监控短信数据库，主要是对已读短信的监控
     */
    private final ContentObserver mSmsMmsObserver = new SmsMmsContentObserver();

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * service. The missed-call delay and the checkPushMsg ticks run through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Reloaded from the MAC_KEY preference before each connect, so a changed pairing is picked up
     * on the next push.
     */
    private String mDeviceAddress = "";
    private boolean isIncomeCall = true;
    /**
     * Newest unread SMS read by getSmsFromPhone. Order 5 copies it into the queue. It becomes null
     * when no unread inbox message dated in the last 30 s exists, and order 5 then sends nothing.
     */
    private Msginfo curMsg = new Msginfo();
    private int sendOrderType = 0;
    /**
     * Device data packets are parsed only while this is true. Each push path sets it to true
     * before sending.
     */
    private boolean Needresponse = true;


    /**
     * 1/0 switches loaded from preferences. getPhoneStatus fills only the call, missed-call and
     * SMS switches; the notification branch reads the email, social and calendar switches
     * separately.
     */
    private int isEnablesms = 0, isEnableCall = 0, isEnableMiscall = 0,
            isEnableemail = 0, isEnableschedule = 0, isEnablesocial = 0;

    /**
     * @category 蓝牙连接状态
     */
    private boolean mConnected = false;

    private int orderType = 1;
    /**
     * Timestamp of the last setSendIndex call. The Timer compares against it to expire the pending
     * order after 8 s.
     */
    private long recentSetTime = 0;
    /**
     * FIFO queue of SMS messages waiting to be sent, where null means no send chain is running.
     * The first add creates the list and starts SendSMSName; later adds only append. The chain
     * then drains the queue from device replies and sets it back to null once it is empty.
     */
    private LinkedList<SMSInfo> smss = null;

    /**
     * SMS whose parts are currently being sent. SendSMSName takes it from the head of smss, and
     * each reply step in parseBytesArray reads it.
     */
    SMSInfo cursmsInfo;
    /**
     * The SMS and missed-call branches run only when this is 2, its initial value, which is the
     * only value the code assigns.
     */
    private int sendSMSWay = 2;


    public MyPushMsgService() {
    }

    /**
     * Returns null, so clients cannot bind to this service; it only runs when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sums the per-app counters into the three category totals. For example, two mail
     * notifications from one app and one from another give mailMsgCount 3. It is called just
     * before a notification order is sent, so the packet carries current totals.
     */
    private void refreshMsgCount() {
        mailMsgCount = gmailCount + outlookcount + qqmailCount + mail139Count
                + sinamailCount + wpsmailCount + yahoomailCount + netmailCount;
        calMsgCount = androidCalCount + gCalCount;
        socMsgCount = qqLiteCount + qqCount + facebCount + twitterCount
                + lineCount + whatAppCount + weixiCount + skype1Count
                + skype2Count + instCount;
    }

    /**
     * Reads three Boolean switches from the "setting" preferences and stores them as 1 or 0. If
     * any read throws, for example when a missing value fails to unbox or has another type, all
     * three switches are turned on rather than left half-updated.
     */
    private void getPhoneStatus() {
        try {
            isEnableCall = (Boolean) (ConfigHelper.getSharePref(
                    getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY",
                    ConfigHelper.DATA_BOOLEAN)) == true ? 1 : 0;
            isEnableMiscall = (Boolean) (ConfigHelper.getSharePref(
                    getApplicationContext(), "setting",
                    "NOTI_MISCALLSW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN)) == true ? 1 : 0;
            isEnablesms = (Boolean) (ConfigHelper.getSharePref(
                    getApplicationContext(), "setting", "NOTI_SMSSW_ITEM_KEY",
                    ConfigHelper.DATA_BOOLEAN)) == true ? 1 : 0;
            Logger.d(TAG, "isEnableCall : " + isEnableCall
                    + "   isEnableMiscall : " + isEnableMiscall
                    + "   isEnablesms : " + isEnablesms);
        } catch (Exception e) {
            // The fallback enables everything, so a preference error never silences call or SMS
            // alerts.
            isEnableMiscall = 1;
            isEnablesms = 1;
            isEnableCall = 1;
        }
    }

    /**
     * Handles 6-byte device replies; null or shorter arrays are ignored. With sendSMSWay 2, one
     * reply advances the SMS step chain and another finishes the current SMS and moves on to the
     * next queued one. Two further replies, checked in every mode, trigger orders 13 and 14.
     */
    private void parseBytesArray(byte[] valueBytes) {
        if (valueBytes == null || valueBytes.length < 6) {
            return;
        }

        if (sendSMSWay == 2) {//ble_sms
            // All six bytes must match exactly. Each match moves sendSMSOrder one step: the name
            // was sent, so send the content (part 1); the content was sent, so send the time (part
            // 2); the time was sent, so send the reminder with the stored unread count.
            if (valueBytes.length == 6 && valueBytes[0] == 0x6e && valueBytes[1] == 0x01 && valueBytes[2] == 0x01
                    && valueBytes[3] == 0x42
                    && valueBytes[4] == 0x00
                    && valueBytes[5] == (byte) 0x8f
                    ) {
                // While sendSMSOrder is -1 none of these branches runs, so a matching reply that
                // arrives with no SMS in progress is ignored.
                if (sendSMSOrder == 0) {
                    Logger.i("test_sms", "短信姓名发送完毕，准备发送短信内容!!!");
                    sendSMSOrder = 1;
                    mBluetoothLeService.sendMisSms(cursmsInfo.content, 1);

                } else if (sendSMSOrder == 1) {
                    Logger.i("test_sms", "短信内容发送完毕，准备发送短信时间!!!");
                    sendSMSOrder = 2;
                    // The receive time is formatted with sdfSMSTime as a 14-digit local-time
                    // string of the form yyyyMMddHHmmss.
                    mBluetoothLeService.sendMisSms(sdfSMSTime.format(cursmsInfo.recvTimeMs), 2);
                } else if (sendSMSOrder == 2) {
                    Logger.i("test_sms", "短信时间发送完毕，准备发送短信提醒!!!");
                    // sendSMSOrder stays at 2 here. The completion reply below is what resets it
                    // and releases the next message.
                    mBluetoothLeService.otherMsgRemind(1, 8, cursmsInfo.mNum);
                }
            }

            // This test leaves bytes 1 and 4 unchecked, so any values there are accepted. It marks
            // the end of one SMS.
            if (valueBytes.length == 6 && valueBytes[0] == 0x6e
                    && valueBytes[2] == 0x01
                    && valueBytes[3] == 0x1d
                    && valueBytes[5] == (byte) 0x8f
                    ) {
                // Resetting the step to -1 before looking at the queue makes sure a late step
                // reply can't resend parts of the finished message.
                sendSMSOrder = -1;
                if (smss != null) {
                    if (smss.size() == 0) {
                        Logger.i("test_sms", "------发送完所有短信!!!");
                        isPushingMsg = false;
                        // Setting the queue to null, not just leaving it empty, means the next new
                        // SMS creates a list and starts the sender again.
                        smss=null;
                    } else {
                        Logger.i("test_sms", "短信提醒发送完毕，准备发送下一条短信!!!---------");
                        // Starts the next message on a new thread. SendSMSName removes the head
                        // and sends its name, which starts the step chain again.
                        new Thread(SendSMSName).start();

                    }
                }
            }
        }


        // An exact match of this reply makes the service send the missed-call count packet (order
        // 13).
        if (valueBytes[0] == 0x6e
                && valueBytes[1] == 0x01
                && valueBytes[2] == 0x01
                && valueBytes[3] == 0x41
                && valueBytes[4] == 0x00
                && valueBytes[5] == (byte) 0x8f
                ) {
            sendOrderToDevice(13);
        }
        // An exact match of this reply makes the service send the SMS count packet (order 14).
        if (valueBytes[0] == 0x6e
                && valueBytes[1] == 0x01
                && valueBytes[2] == 0x01
                && valueBytes[3] == 0x1c
                && valueBytes[4] == 0x00
                && valueBytes[5] == (byte) 0x8f
                ) {
            sendOrderToDevice(14);
        }
    }

    /**
     * Builds and sends the packet for the given order code. Nothing is done while sport data is
     * syncing or while the BLE service is not bound. Orders 0 and 9 to 14 build a byte array that
     * goes to saveSendCache. Orders 2 and 5 pass their data to dedicated BluetoothLeService
     * methods instead.
     */
    public void sendOrderToDevice(int order) {
        //send order data to ble device
        Logger.d(TAG, "sendrorderData:" + order + "   isSynningSportData:" + PublicData.isSynningSportData);
        // This guard is why saveSendCache can dereference mBluetoothLeService without checking it.
        if (!PublicData.isSynningSportData && mBluetoothLeService != null) {

            byte[] packageStart = null;
            switch (order) {
                case 0:
                    // 56-byte packet carrying the caller's name or number.
                    packageStart = getCallNameBytes();
                    break;
                case 2:
                    // 发送未接来电
                    if (sendSMSWay == 2) {

                        // The missed-call text is the contact name when one is known, otherwise
                        // the number. For example, an unknown caller from a number of digits sends
                        // those digits.
                        String tmpName = "";
                        if (gLastName == null || gLastName.length() == 0
                                || gLastName.equals("")) {
                            tmpName = gLastCallNo;
                        } else {
                            tmpName = gLastName;
                        }

                        Logger.i(TAG, "miss call name : " + tmpName);
                        // MainActivity's BLE service is preferred when it holds a GATT, and
                        // isNeedConnect is cleared so a later discovery does not send the order
                        // again.
                        if (MainActivity.instance != null && MainActivity.instance.getmBluetoothLeService().getGatt() != null) {

                            isNeedConnect = false;
                            MainActivity.instance.getmBluetoothLeService().sendMisCall(tmpName);

                        } else if (mBluetoothLeService.getGatt() != null) {
                            mBluetoothLeService.sendMisCall(tmpName);

                        }
                    }
                    break;
                case 5:// 发送短信通知
                    // mNum is a field shared with other orders. Here it holds the current unread
                    // count, which is stored in the queued SMSInfo and later sent by the reminder
                    // step.
                    mNum = 0;
                    mNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
                    Logger.e(TAG, "==>>准备发送短信,短信条数:" + mNum);
                    Logger.i("test_sms","===>curMsg : " + (curMsg != null) + " --->mBluetoothLeService : " + (mBluetoothLeService != null));
                    Logger.i("test_sms", "sendSMSWay : " + sendSMSWay);
                    if (mBluetoothLeService != null && curMsg != null) {
                        if (sendSMSWay == 2) {
                            SMSInfo smsInfo = new SMSInfo();
                            smsInfo.name = curMsg.name;
                            smsInfo.phoneNo = curMsg.phoneNo;
                            smsInfo.content = curMsg.content;
                            smsInfo.recvTimeMs = curMsg.recvTimeMs;
                            smsInfo.mNum = mNum;
                            Logger.i(TAG, "新的短信，姓名:" + smsInfo.name + "  号码:" + smsInfo.phoneNo + "  内容:" + smsInfo.content + "  时间:" + smsInfo.recvTimeMs + "  条数:" + smsInfo.mNum);

                            Logger.i("test_sms", smsInfo.toString());

                            // Only the first message in a chain starts SendSMSName. While a chain
                            // is running, new messages are appended and picked up by the
                            // completion reply in parseBytesArray.
                            if (smss == null) {
                                smss = new LinkedList<>();
                                smss.addLast(smsInfo);
                                Logger.i("test_sms","------发第一条短信!!!");
                                new Thread(SendSMSName).start();
                            } else {
                                smss.addLast(smsInfo);
                            }
                        }
                    } else {
                        // With no bound service or no current message, the method returns before
                        // saveSendCache is reached.
                        return;
                    }
                    break;
                case 9:
                    // The count is cast to a byte, so values above 255 wrap. For example, 300
                    // notifications are sent as 44, and 128 to 255 become negative byte values.
                    mNum = mailMsgCount;
                    Logger.i(TAG, "邮件数量:" + mNum);
                    // Orders 9, 10 and 11 build seven-byte packets that differ only in byte 4,
                    // with the category total in byte 5.
                    packageStart = new byte[]{0x6e, 0x01, 0x1d, 0x01, 0x01,
                            (byte) mNum, (byte) 0x8f};
                    break;
                case 10:
                    mNum = calMsgCount;
                    packageStart = new byte[]{0x6e, 0x01, 0x1d, 0x01, 0x04,
                            (byte) mNum, (byte) 0x8f};
                    break;
                case 11:
                    mNum = socMsgCount;
                    packageStart = new byte[]{0x6e, 0x01, 0x1d, 0x01, 0x20,
                            (byte) mNum, (byte) 0x8f};
                    break;
                case 12:// 清除来电通知
                    packageStart = new byte[]{0x6e, 0x01, 0x1d, 0x02, 0x40,
                            0x01, (byte) 0x8f};
                    break;
                case 13:// 确认未接来电（在短信确认回应后发送）
                    // Queries the phone's unanswered-call count for the packet.
                    mNum = ContactUtils
                            .UpdateUnAnsweredCalls(getApplicationContext());
                    Logger.i(TAG, "未接来电数量:" + mNum);

                    // A count of 0 is raised to 1, so this packet always reports at least one
                    // missed call.
                    if (mNum == 0) {
                        mNum = 1;
                    }
                    packageStart = new byte[]{0x6e, 0x01, 0x1d, 0x01, 0x02,
                            (byte) mNum, (byte) 0x8f};
                    break;
                case 14:// 确认短信（在短信确认回应后发送）
                    // Unlike order 13, the count byte here is fixed at 1 and is not read from the
                    // phone.
                    packageStart = new byte[]{0x6e, 0x01, 0x1d, 0x01, 0x10, 1, (byte) 0x8f};
                    break;

            }

            // Shared send step for the orders that built a packet above.
            saveSendCache(packageStart);
        }
    }

    /**
     * Writes the packet to the first channel that has a GATT. If neither MainActivity's service
     * nor this service has one, the packet is dropped without a retry.
     */
    private void saveSendCache(byte[] packageStart) {
        // 主界面的通道可用时优先通过主界面发送
        Logger.i(TAG, "mBluetoothLeService.getGatt():" + (mBluetoothLeService.getGatt() != null));
        // Sending through MainActivity also clears isNeedConnect, so this service won't send the
        // order again when its own connection is discovered.
        if (MainActivity.instance != null && MainActivity.instance.getmBluetoothLeService().getGatt() != null) {

            isNeedConnect = false;
            MainActivity.instance.getmBluetoothLeService().sendLargeBytes(packageStart);

        } else if (mBluetoothLeService.getGatt() != null) {
            mBluetoothLeService.sendLargeBytes(packageStart);
        }
    }

    /**
     * Builds the 56-byte incoming-call packet. Three fixed leading bytes are followed by the name
     * bytes from index 3 (at most 51), with zeros up to the last two fixed bytes. The name falls
     * back to gLastCallNo when gLastName is null or empty.
     */
    private byte[] getCallNameBytes() {
        Logger.d(TAG, "--->getCallNameBytes()");
        String name = "";
        if (gLastName == null || gLastName.length() == 0 || gLastName.equals("")) {
            name = gLastCallNo;
        } else {
            name = gLastName;
        }
        Logger.i(TAG, "===>>gLastName: " + gLastName);
        Logger.i(TAG, "===>>sendName: " + name);

        // A new array is zero-filled, so the unused space after a short name stays 0.
        byte[] mbyte = new byte[56];
        mbyte[0] = 0x6e;
        mbyte[1] = 0x01;
        mbyte[2] = 0x1c;

        // 发送来电通知
        int needlen = name.getBytes().length;
        Logger.i(TAG, "发送的姓名是:" + name);

        // String.getBytes() uses the platform default charset, which is UTF-8 on Android, so a
        // character of Chinese text takes three bytes.
        byte[] temp = name.getBytes();
        // The limit is 51 because indices 3 to 53 are free before the two closing bytes. For
        // example, 17 Chinese characters take exactly 51 bytes, while 18 (54 bytes) are cut to 51,
        // and a cut can split a multibyte character.
        if (needlen > 51) {
            needlen = 51;
        }
        System.arraycopy(temp, 0, mbyte, 3, needlen);

        // The last two bytes are written after the copy, and the 51-byte limit keeps the name from
        // reaching them.
        mbyte[mbyte.length - 2] = 0x00;
        mbyte[mbyte.length - 1] = (byte) 0x8f;
        Logger.i(TAG, "name : " + name);
        return mbyte;
    }


    /**
     * Result of bindService in bindLeService.
     */
    private boolean isBind = false;
    /**
     * Binds BluetoothLeService with BIND_AUTO_CREATE; mServiceConnection stores the service and
     * starts a connect to the saved MAC once it is bound. It also registers mGattUpdateReceiver
     * for the GATT actions plus the two notification actions. onDestroy undoes both.
     */
    public void bindLeService() {
        Intent gattServiceIntent = new Intent(getApplicationContext(),
                BluetoothLeService.class);
        isBind=bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // The GATT filter is extended so one receiver handles both the BLE events and the
        // new/removed notification broadcasts.
        IntentFilter intent = BluetoothLeService.makeGattUpdateIntentFilter();
        intent.addAction("com.selnorex.new_notification_l50a");
        intent.addAction("com.selnorex.del_notification_l50a");
        registerReceiver(mGattUpdateReceiver,intent);
    }

    /**
     * Sends order 12 after a call ends or is answered, if the call switch is on, either at once or
     * after connecting. Any exception, such as an unbound service or a missing preference, is
     * swallowed, so this call never fails for the listener.
     */
    private void hideCallingICON() {
        Logger.e(TAG, "==>>hideCallingICON");
        try {
            boolean is_callpush = (Boolean) (ConfigHelper.getSharePref(
                    getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY",
                    ConfigHelper.DATA_BOOLEAN));
            if (is_callpush == false) {
                Logger.d(TAG, "call notification disable");
            } else {

                // Setting these flags before connecting lets SERVICES_DISCOVERED send order 12 if
                // the device was not connected.
                isNeedConnect = true;
                Needresponse = true;
                String mDeviceAddress = (String) ConfigHelper.getSharePref(
                        getApplicationContext(), "setting", "MAC_KEY",
                        ConfigHelper.DATA_STRING);

                mBluetoothLeService.NeedSynTime = false;
                // Setting the order here also restarts its 8-second validity window.
                setSendIndex(12);
                if (mBluetoothLeService.isConnected) {
                    Logger.d(TAG, "already connected ...");
                    sendOrderToDevice(sendOrderIndex);
                } else {
                    Logger.d(TAG, "need connected ...");
                    mBluetoothLeService.connect(mDeviceAddress,
                            getApplicationContext(), false);
                }
            }
        } catch (Exception e) {

        }
    }

    private class SmsMmsContentObserver extends ContentObserver {

        /**
         * The Handler is created on the thread that builds the service, so onChange runs on that
         * thread.
         */
        public SmsMmsContentObserver() {
            super(new Handler());
        }

        /**
         * Does nothing when the SMS switch is off or the unread count is unchanged. During a sync,
         * the message is queued and sendSMSDelay waits for the sync to end. Otherwise the service
         * sets order 5 and sends it now or after a connect. A drop in the count, such as after
         * reading a message, also enters this path, but curMsg is then null unless an unread SMS
         * arrived within the last 30 s.
         */
        @Override
        public void onChange(boolean selfChange) {
            Logger.i(TAG, "sms : isSynningSportData : " + PublicData.isSynningSportData + "  isInAutoSynMode : " + SynBlueToothDataService.isInAutoSynMode);
            getPhoneStatus();
            // The switches are re-read on every change, so toggling the setting takes effect
            // without restarting the service.
            if ( isEnablesms == 0) {
                return;
            }

            int mNum = 0;
            mNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
            Logger.w(TAG, "短信 mNum :" + mNum + "---unReadsmsNum : " + unReadsmsNum);

            // Comparing against the stored count filters out database changes that don't change
            // the unread total.
            if (mNum != unReadsmsNum) {
                // While a sync runs, the send is deferred. Only the first queued message starts
                // sendSMSDelay; later ones are appended to the same queue.
                if (PublicData.isSynningSportData || SynBlueToothDataService.isInAutoSynMode) {

                    SMSInfo newsms = getSmsInfoFromPhone();
                    if (newsms != null) {
                        newsms.mNum=mNum;
                        if (smss == null) {
                            smss = new LinkedList<SMSInfo>();
                            smss.add(newsms);
                            new Thread(sendSMSDelay).start();
                        } else {
                            smss.add(newsms);
                        }
                    }
                    Logger.i(TAG, "现在处于同步状态，短信等待同步结束后再发送，条数：" + (smss == null ? 0 : smss.size()));
                    // The count is updated before returning, so the same change is not queued a
                    // second time.
                    unReadsmsNum = mNum;
                    return;
                }
                // checkFlag makes a running checkPushMsg restart its 60-tick countdown. A new
                // countdown thread is started only when none is running.
                checkFlag = true;
                isPushingMsg = true;
                //启动短信时间检测多线程，用来初始化isPushingMsg
                if (!isCheckPushMsgThreadRunning) {
                    new Thread(checkPushMsg).start();
                }
                // Reads the newest unread inbox SMS from the last 30 s; case 5 copies it into the
                // queue.
                curMsg = getSmsFromPhone();
                Logger.i("test_sms", "--->curMsg    " + (curMsg != null));
                if (showDebugToast) {
                    Toast
                            .makeText(
                                    getApplicationContext(),
                                    "  新短信数：" + mNum + ","
                                            + curMsg.content,
                                    Toast.LENGTH_LONG).show();
                }
                sendOrderType = 2;
                // Order 5 is valid for 8 s. If no connection has been discovered by then, the
                // Timer resets it to NO_RESPOND.
                setSendIndex(5);
                if (mBluetoothLeService != null) {

                    isNeedConnect = true;
                    Needresponse = true;

                    String mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                    mBluetoothLeService.NeedSynTime = false;
                    // When already connected, the order is sent now. Otherwise isNeedConnect, set
                    // above, makes the SERVICES_DISCOVERED broadcast send it later.
                    if (mBluetoothLeService.isConnected) {
                        Logger.d(TAG, "already connected ...");
                        sendOrderToDevice(sendOrderIndex);
                    } else {
                        Logger.d(TAG, "need connected ...");

                        mBluetoothLeService.NeedSynTime = false;
                        mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
                    }
                }
                Logger.e(TAG, "------未读短信---" + mNum + "," + unReadsmsNum);
                unReadsmsNum = mNum;
                super.onChange(selfChange);
            }
        }

    }

    /**
     * Turns call-state changes into device alerts. RINGING sends the caller's name (order 0), IDLE
     * and OFFHOOK send order 12, and a RINGING to IDLE change also schedules a missed-call alert
     * (order 2).
     */
    class MyCallListener extends PhoneStateListener {
        private static final String TAG = "MyPushMsgService";
        private String lastCallNo;
        private Context context;

        public MyCallListener(Context context) {
            this.context = context;
        }

        /**
         * Changes arriving within 500 ms of the last processed one are dropped. The timestamp is
         * only updated after the call switches pass, so disabled calls never start the debounce
         * window.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.d(TAG, "--->onCallStateChanged()");
            // abs makes the interval positive even if the system clock was moved back.
            long interval = Math.abs(System.currentTimeMillis() - lastCallstateTimeStamp);
            Logger.i(TAG, "--------interval : " + interval + "  now : " + System.currentTimeMillis() + "   last : " + lastCallstateTimeStamp);
            // 与上次状态变化间隔过短时忽略
            if (lastCallstateTimeStamp == 0 || interval >= 500) {
                // Both switches must be off for the change to be ignored; either one alone keeps
                // processing going.
                getPhoneStatus();
                if (isEnableCall == 0 && isEnableMiscall == 0) {
                    return;
                }
                Logger.i(TAG, "---isSynningSportData : " + PublicData.isSynningSportData + "   isInAutoSynMode : " + SynBlueToothDataService.isInAutoSynMode);
                // A call during a manual or automatic sync stops SynBlueToothDataService, clears
                // both sync flags and isPushingMsg, and broadcasts UPLOAD_SERVICE_DESTROY. This
                // frees the BLE link for the call alert.
                if (PublicData.isSynningSportData || SynBlueToothDataService.isInAutoSynMode) {
                    Logger.i(TAG, "现在是自动同步或手动同步，准备停止同步，发送来电提醒!!!");
                    Intent intent = new Intent(MyPushMsgService.this, SynBlueToothDataService.class);
                    stopService(intent);
                    PublicData.isSynningSportData = false;
                    SynBlueToothDataService.isInAutoSynMode = false;
                    isPushingMsg = false;
                    Intent i = new Intent("cn.selnorex.pedometer.service.UPLOAD_SERVICE_DESTROY");
                    sendBroadcast(i);
                }

                // The debounce window starts only after the sync has been stopped.
                lastCallstateTimeStamp = System.currentTimeMillis();

                Log.v(TAG, "<<==CallListener call state changed : "
                        + incomingNumber);

                Logger.i(TAG, "isSynningSportData : " + PublicData.isSynningSportData + "  isInAutoSynMode : " + SynBlueToothDataService.isInAutoSynMode);

                if (PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode) {
                    return;
                }

                Logger.d(TAG, "<<==state:" + state + "  " + lastCallNo);

                // A call that rang and then went idle without an OFFHOOK in between was not
                // answered. An answered call goes RINGING, OFFHOOK, IDLE and never reaches this
                // branch.
                if (lastetState == TelephonyManager.CALL_STATE_RINGING
                        && state == TelephonyManager.CALL_STATE_IDLE) {
                    try {
                        // The name lookup here is only logged; the missed-call text comes from
                        // gLastName, stored during RINGING.
                        String name = getContactNameByNumber(context, lastCallNo);
                        Logger.d(TAG, "===>>0name: " + name);
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                    lastetState = state;

                    // The missed-call send waits 1000 ms, or 3000 ms when
                    // mBluetoothLeService.checkIsS3() returns true.
                    int delay = 1000;
                    if (mBluetoothLeService.checkIsS3()) {
                        Logger.i(TAG, "三星手机...");
                        delay = 3000;
                    }
                    // Only the missed-call switch gates this alert; the call switch is checked
                    // separately in hideCallingICON.
                    if (isEnableMiscall == 1) {
                        // The runnable runs later on mHandler. Because IDLE also calls
                        // hideCallingICON below, order 12 goes first and this runnable later
                        // replaces it with order 2.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (mBluetoothLeService == null) {
                                    Logger.d(TAG, "xxxxxxxmBlueToothService is Null");
                                }
                                isNeedConnect = true;
                                Needresponse = true;
                                mDeviceAddress = (String) ConfigHelper.getSharePref(
                                        getApplicationContext(), "setting",
                                        "MAC_KEY", ConfigHelper.DATA_STRING);
                                mBluetoothLeService.NeedSynTime = false;

                                // Order 2 sends the missed-call name through sendMisCall rather
                                // than saveSendCache.
                                setSendIndex(2);
                                if (mBluetoothLeService.isConnected) {
                                    Logger.d(TAG, "already connected ...");
                                    sendOrderToDevice(sendOrderIndex);
                                } else {
                                    Logger.d(TAG, "need connected ...");
                                    mBluetoothLeService.connect(mDeviceAddress,
                                            getApplicationContext(), false);
                                }
                            }
                        }, delay);
                    }
                }

                // The state is recorded before the switch, so the next change is compared against
                // this one.
                lastetState = state;
                switch (state) {
                    // Both IDLE and OFFHOOK send order 12 through hideCallingICON when the call
                    // switch is on.
                    case TelephonyManager.CALL_STATE_IDLE:// 无任何状态时
                        hideCallingICON();
                        Logger.d(TAG, "call notification     IDLE");
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:// 接起电话时
                        Logger.d(TAG, "call notification    OOFHOK");
                        hideCallingICON();
                        Logger.d(TAG, "<<==OFFHOOK");
                        break;
                    // Stores the caller's number and contact name in gLastCallNo and gLastName. If
                    // call push is enabled, it sends order 0 (the name packet) now or after a
                    // connect.
                    case TelephonyManager.CALL_STATE_RINGING:// 电话进来时
                        try {
                            lastCallNo = incomingNumber;
                        } catch (Exception e) {
                            lastCallNo = "00000000000";
                        }


                        String name = "";
                        try {
                            name = getContactNameByNumber(context, lastCallNo);
                            Logger.d(TAG, "===>>1name: " + name);
                        } catch (Exception e) {
                            Logger.e(e);
                        }

                        // The number is kept only if it has more than two characters and contains
                        // digits only. Otherwise it becomes eleven zeros, so "+123456", an empty
                        // string or null all become 00000000000. The contact name was looked up
                        // before this replacement.
                        if (lastCallNo == null || lastCallNo.length() <= 2
                                || !lastCallNo.matches("[0-9]+")) {
                            lastCallNo = "00000000000";
                        }
                        if (lastCallNo != null && lastCallNo.length() > 2) {
                            gLastCallNo = lastCallNo;
                            gLastName = name;

                            // Unlike getPhoneStatus, this read is not wrapped in try, so a missing
                            // or non-Boolean value throws out of the listener.
                            boolean is_callpush = (Boolean) ConfigHelper.getSharePref(
                                    context, "setting", "NOTI_CALLSW_ITEM_KEY",
                                    ConfigHelper.DATA_BOOLEAN);
                            if (is_callpush == false) {
                                Logger.d(TAG, "call notification disable");
                                break;
                            } else { // 来电处理
                                Logger.d(TAG, "incoming call"
                                        + incomingNumber
                                        + " , now connect bluetooth device..");
                                gLastCallNo = lastCallNo;
                                // gLastName ends up as the contact name, or as an empty string
                                // when none was found, in which case getCallNameBytes sends the
                                // number.
                                if (name == null || name.length() <= 0) {
                                    name = "";
                                } else {
                                    gLastName = name;
                                    Logger.d(TAG, "incoming name is "
                                            + gLastName);
                                }
                                gLastName = name;

                                isNeedConnect = true;
                                Needresponse = true;
                                isIncomeCall = true;
                                String mDeviceAddress = (String) ConfigHelper
                                        .getSharePref(
                                                context,
                                                "setting",
                                                "MAC_KEY",
                                                ConfigHelper.DATA_STRING);
                                mBluetoothLeService.NeedSynTime = false;
                                // Order 0 makes sendOrderToDevice build the 56-byte name packet
                                // from gLastName and gLastCallNo.
                                setSendIndex(0);
                                Logger.i(TAG, "--->mBluetoothLeService:" + (mBluetoothLeService != null));
                                if (mBluetoothLeService.isConnected) {
                                    Logger.d(TAG, "already connected ...");
                                    sendOrderToDevice(sendOrderIndex);
                                } else {
                                    Logger.d(TAG, "need connected ...");

                                    mBluetoothLeService.connect(mDeviceAddress,
                                            getApplicationContext(), false);
                                }

                            }

                        }
                        Logger.d(TAG, "<<==RINGING");
                        break;
                }
            } else {
                Logger.d(TAG, "state change interval too fast, Skip...");
            }

        }

    }

    // 获取最新的那条记录
    private static final String SMS_ADDRESS_COLUMN = "address";
    /**
     * Column names from the SMS content provider; the person column is queried but not read.
     */
    private static final String PERSON_COLUMN = "person";
    private static final String CONTENT_COLUMN = "body";
    private static final String DATE_COLUMN = "date";
    private Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    /**
     * All four columns are requested; getSmsFromPhone reads address, body and date by name.
     */
    private static final String[] projection = new String[]{
            SMS_ADDRESS_COLUMN, PERSON_COLUMN, CONTENT_COLUMN, DATE_COLUMN};

    /**
     * Holds the SMS fields read by getSmsFromPhone. The packet counts are 1 or 2, depending on
     * whether the name or body is longer than 57 bytes.
     */
    class Msginfo {
        public String name;
        public String phoneNo;
        public String content;
        public long recvTimeMs;
        public int nameindex = 1;
        public int namePacketCount = 1;
        public int contentindex = 1;
        public int contentPacketCount = 1;


        @Override
        public String toString() {
            return "name: " + name + ", phoneNo: " + phoneNo + ", content: "
                    + content + ", recvTimeMs; "
                    + recvTimeMs + "(" + NumberUtils.timeStamp2format(recvTimeMs/1000)+")";
        }
    }

    /**
     * Must use the same observer instance that registerObserver registered.
     */
    private void unregisterObserver() {
        getContentResolver().unregisterContentObserver(mSmsMmsObserver);
    }

    private void registerObserver() {
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, mSmsMmsObserver);
    }

    private void initReceiver() {

    }

    private void unReceiver() {

    }

    /**
     * Every order change records the time, which starts an 8-second window after which the Timer
     * resets the order to NO_RESPOND.
     */
    private void setSendIndex(int index) {
        recentSetTime = System.currentTimeMillis();
        sendOrderIndex = index;
    }

    /**
     * Returns the newest unread received SMS dated in the last 30 s, or null when the cursor is
     * null, no row matches, or any exception occurs. The name comes from the contact lookup, which
     * returns null when no contact matches.
     */
    public Msginfo getSmsFromPhone() {
        Msginfo msg = new Msginfo();
        try {
            ContentResolver cr = getContentResolver();
            // type 1 limits the query to received messages and read 0 to unread ones. The date
            // bound is now minus 30 000 ms, so with now at T only rows with date > T - 30000
            // qualify.
            String where = " type = 1 and read = 0 " +
                    " and  date >  " + (System.currentTimeMillis() - 30 * 1000);
            // Sorted by "date desc", so the first row is the newest match.
            Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");

            if (null == cur) {
                msg = null;

            } else if (cur.moveToNext()) {
                SimpleDateFormat normalFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String number = cur.getString(cur.getColumnIndex(SMS_ADDRESS_COLUMN));
                // The placeholder is replaced by the lookup result, which is null for an unknown
                // sender.
                String name = "1";
                try {
                    name = getContactNameByNumber(getApplicationContext(), number);
                } catch (Exception e) {
                    Logger.e(e);
                }
                String body = cur.getString(cur.getColumnIndex(CONTENT_COLUMN));

                normalFormat.format(new Date(cur.getLong(cur.getColumnIndex(DATE_COLUMN))));
                msg.name = name;
                msg.phoneNo = number;
                msg.content = body;
                msg.recvTimeMs = cur.getLong(cur.getColumnIndex(DATE_COLUMN));
                msg.contentindex = 1;
                msg.nameindex = 1;
                // Byte length decides the packet count. For example, a 20-character Chinese name
                // is 60 UTF-8 bytes, which exceeds 57, so it gives 2; a null or shorter value
                // gives 1.
                if(name==null){
                    msg.namePacketCount = 1;
                }else if (name.getBytes().length>57){
                    msg.namePacketCount = 2;
                }else{
                    msg.namePacketCount = 1;
                }
                if(body==null){
                    msg.contentPacketCount = 1;
                }else if(body.getBytes().length>57){
                    msg.contentPacketCount=2;
                }else{
                    msg.contentPacketCount=1;
                }
                Logger.i(TAG, "==>> msg: " + msg);
            } else {
                msg = null;
            }
            // The cursor is closed on both the found and not-found paths.
            if (cur != null) {
                cur.close();
            }
        } catch (Exception e) {
            msg = null;
        }

        return msg;
    }

    /**
     * Instance field used only by parseBytesArray to format receive times, which keeps this
     * non-thread-safe formatter on the receiver's thread.
     */
    SimpleDateFormat sdfSMSTime = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * SMS send step: -1 when idle, 0 after the name, 1 after the content, and 2 after the time.
     * Device replies in parseBytesArray advance it.
     */
    int sendSMSOrder = -1;

    /**
     * Queue entry for one SMS. mNum holds the unread count captured when the entry was queued, and
     * the reminder step sends it.
     */
    class SMSInfo {
        public String name;
        public String phoneNo;
        public String content;
        public long recvTimeMs;
        public int mNum;

        public SMSInfo(String name, String phoneNo, String content, long recvTimeMs) {
            this.name = name;
            this.phoneNo = phoneNo;
            this.content = content;
            this.recvTimeMs = recvTimeMs;
        }

        public SMSInfo() {
        }

        @Override
        public String toString() {
            return "SMSInfo{" +
                    "name='" + name + '\'' +
                    ", phoneNo='" + phoneNo + '\'' +
                    ", content='" + content + '\'' +
                    ", recvTimeMs=" + recvTimeMs +
                    ", mNum="+mNum+
                    '}';
        }
    }


    /**
     * Wraps getSmsFromPhone for the sync-time queue and drops the packet-count fields; it returns
     * null when no recent unread SMS exists.
     */
    public SMSInfo getSmsInfoFromPhone() {

        Msginfo tempMsgInfo = getSmsFromPhone();

        return tempMsgInfo != null ? new SMSInfo(tempMsgInfo.name, tempMsgInfo.phoneNo, tempMsgInfo.content, tempMsgInfo.recvTimeMs) : null;

    }

    /**
     * Starts sending one queued SMS. The queue must be non-empty, which its callers ensure by
     * adding first or by checking size. It sets step 0 and removes the head into cursmsInfo. It
     * then sends the name, or the number when the name is null, as part 0.
     */
    Runnable SendSMSName = new Runnable() {
        @Override
        public void run() {
            Logger.i("test_sms", "=========================>准备发送短信姓名");
            sendSMSOrder = 0;
            for (SMSInfo queued : smss) {
                Logger.i("test_sms", "---"+queued.toString());
            }
            // Removing the head means a message leaves the queue as soon as its send starts.
            cursmsInfo = smss.removeFirst();
            mBluetoothLeService.sendMisSms(cursmsInfo.name != null ? cursmsInfo.name : cursmsInfo.phoneNo, 0);
        }
    };

    /**
     * Shared scratch count written by orders 5, 9, 10, 11 and 13. Queued SMS entries keep their
     * own copy in SMSInfo.mNum.
     */
    int mNum = 0;
    /**
     * 短信延时发送多线程
     */
    Runnable sendSMSDelay = new Runnable() {
        @Override
        public void run() {
            // The loop exits as soon as either flag turns false, so an automatic sync that has
            // stopped releases it even if the other flag is still set.
            while (PublicData.isSynningSportData
                    && SynBlueToothDataService.isInAutoSynMode) {
            }

            Logger.i(TAG, "同步完毕，准备发送短信!!!");
            if (mBluetoothLeService != null) {
                checkFlag = true;
                isPushingMsg = true;

                isNeedConnect = true;
                Needresponse = true;

                mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                // Only one countdown runs at a time; checkFlag makes a running one start again
                // from zero.
                if (!isCheckPushMsgThreadRunning) {
                    new Thread(checkPushMsg).start();
                }
                // Connects only when needed and does not wait for the connection before starting
                // the sender thread.
                if (!mBluetoothLeService.isConnected) {
                    mBluetoothLeService.NeedSynTime = false;
                    mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
                }
                if (smss != null) {
                    new Thread(SendSMSName).start();
                }
            } else {
                // Dropping the queue lets the next SMS create a new one and start a new chain.
                smss = null;
            }
        }
    };

    /**
     * Receives GATT state, device data and notification add/remove events. All of them are ignored
     * during a manual sync, when isSynningSportData is true and auto mode is off.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // During an automatic sync events are still handled; only a manual sync blocks them.
            if (PublicData.isSynningSportData
                    && !SynBlueToothDataService.isInAutoSynMode) {
                return;
            }
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Logger.d(TAG, "Connected......................");
                mConnected = true;

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                Logger.d(TAG, "DisConnected......................");
                mConnected = false;
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {
                // A GATT timeout ends the push, and checkPushMsg stops at its next tick because
                // isPushingMsg is false.
                isPushingMsg = false;
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                Logger.d(TAG, "DISCOVERD......................");
                Logger.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                Logger.d(TAG, "isPushingMsg : " + isPushingMsg);
                // The flag is cleared before sending, so a repeated discovery broadcast does not
                // send the same order twice.
                if (isNeedConnect) {
                    isNeedConnect = false;
                    sendOrderToDevice(sendOrderIndex);
                }
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // Parsing only happens while a push has asked for a response; the bytes are then
                // handed to parseBytesArray.
                if (!Needresponse) {
                    Logger.d(TAG, "--Not Need Response");
                    return;
                }
                final byte[] value = intent
                        .getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                if (value == null) {
                    return;
                }
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(value));
                PrintfUtils.printfRevMsg(TAG, value);
                parseBytesArray(value);

            } else if (intent.getAction().equals(
                    "com.selnorex.new_notification_l50a")) {
                // The event text is matched against package-name substrings in a fixed order, and
                // the first match wins. It increments that app's counter and sets order 9 (mail),
                // 10 (calendar) or 11 (social). Most tests lowercase the event first.
                String event = intent.getStringExtra("event");
                if (event != null) {
                    Logger.d("new-test3", "get event :" + event);
                    if (event.toLowerCase().contains("com.google.android.gm")) {
                        gmailCount++;
                        setSendIndex(9);
                    } else if (event.contains("com.outlook.Z7")) {
                        // This one test compares without lowercasing, so the event must contain
                        // the mixed-case text exactly as written.
                        outlookcount++;
                        setSendIndex(9);
                    } else if (event.toLowerCase().contains(
                            "com.tencent.androidqqmail")) {
                        qqmailCount++;
                        setSendIndex(9);
                    } else if (event.toLowerCase().contains("cn.cj.pe")) {
                        mail139Count++;
                        setSendIndex(9);
                    } else if (event.toLowerCase().contains(
                            "com.netease.mobimail")) {
                        netmailCount++;
                        setSendIndex(9);
                    } else if (event.toLowerCase().contains("com.sina.mail")) {
                        sinamailCount++;
                        setSendIndex(9);
                    } else if (event.toLowerCase().contains(
                            "com.kingsoft.email")) {
                        wpsmailCount++;
                        setSendIndex(9);
                    } else if (event
                            .toLowerCase()
                            .contains("com.yahoo.mobile.client.android.mail")) {
                        yahoomailCount++;
                        setSendIndex(9);
                    } else if (event.toLowerCase().contains(
                            "com.android.calendar") || event.toLowerCase().contains("com.bbk.calendar")
                            || event.toLowerCase().contains(
                            "com.htc.calendar")
                            ) {
                        androidCalCount++;
                        setSendIndex(10);
                    } else if (event.toLowerCase().contains(
                            "com.google.android.calendar")) {
                        gCalCount++;
                        setSendIndex(10);
                    } else if (event.toLowerCase().contains("com.tencent.qqlite")) {
                        qqLiteCount++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains(
                            "com.tencent.mobileqq")) {
                        qqCount++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains(
                            "com.facebook.katana")
                            || event.toLowerCase().contains("com.facebook.orca")) {
                        facebCount++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains("com.twitter.android")) {
                        twitterCount++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains("com.whatsapp")) {
                        whatAppCount++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains("com.tencent.mm")) {
                        weixiCount++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains(
                            "jp.naver.line.android")) {
                        lineCount++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains(
                            "com.skype.android.verizon")) {
                        skype1Count++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains("com.skype.polaris")
                            || event.toLowerCase().contains("com.skype.rover")) {
                        skype2Count++;
                        setSendIndex(11);
                    } else if (event.toLowerCase().contains(
                            "com.instagram.android")) {
                        instCount++;
                        setSendIndex(11);
                    }


                    // An event that matches no app leaves sendOrderIndex as it was. If an order
                    // set within the last 8 s is still pending, it passes this test and may be
                    // sent again. NO_RESPOND (-3) fails the test.
                    if (sendOrderIndex >= -1) {
                        sendOrderType = 3;
                        refreshMsgCount();
                        Logger.d("new-test3", "add noti:  :" + event + ":sendindex :" + sendOrderIndex);
                        boolean is_email_on = false, is_soc_on = false, is_cal_on = false;
                        // The category switches default to false, so if a preference read throws,
                        // no notification packet is sent.
                        try {
                            is_email_on = (Boolean) (ConfigHelper.getSharePref(
                                    getApplicationContext(), "setting", "NOTI_EMAILSW_ITEM_KEY",
                                    ConfigHelper.DATA_BOOLEAN));
                            is_soc_on = (Boolean) (ConfigHelper.getSharePref(
                                    getApplicationContext(), "setting", "NOTI_SOCSW_ITEM_KEY",
                                    ConfigHelper.DATA_BOOLEAN));
                            is_cal_on = (Boolean) (ConfigHelper.getSharePref(
                                    getApplicationContext(), "setting", "NOTI_CALSW_ITEM_KEY",
                                    ConfigHelper.DATA_BOOLEAN));
                            Logger.i(TAG, "===>>is_email: " + is_email_on + ", is_soc_on: " + is_soc_on + ", is_cal_on: " + is_cal_on);
                        } catch (Exception e) {
                        }
                        // Sends only when the pending order's category switch is on. For example,
                        // a first mail notification sets order 9, refreshMsgCount gives
                        // mailMsgCount 1, and with the email switch on a packet with count 1 goes
                        // out.
                        if( (sendOrderIndex == 9 && is_email_on) ||
                            (sendOrderIndex == 10 && is_cal_on) ||
                            (sendOrderIndex == 11 && is_soc_on)){
                            isNeedConnect = true;
                            Needresponse = true;

                            mDeviceAddress = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                            mBluetoothLeService.NeedSynTime = false;
                            mDeviceAddress = (String) ConfigHelper.getSharePref(
                                    getApplicationContext(), "setting", "MAC_KEY",
                                    ConfigHelper.DATA_STRING);
                            if (mBluetoothLeService.isConnected) {
                                Logger.d(TAG, "already connected ...");
                                sendOrderToDevice(sendOrderIndex);
                            } else {
                                Logger.d(TAG, "need connected ...");

                                mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals(
                    "com.selnorex.del_notification_l50a")) {
                // Removing a notification zeroes that app's whole counter, not just one, and sends
                // nothing; the totals change only at the next refreshMsgCount.
                String event = intent.getStringExtra("event");
                if (event != null) {
                    if (event.toLowerCase().contains("com.google.android.gm")) {
                        gmailCount = 0;

                    } else if (event.contains("com.outlook.Z7")) {
                        outlookcount = 0;

                    } else if (event.toLowerCase().contains(
                            "com.tencent.androidqqmail")) {
                        qqmailCount = 0;

                    } else if (event.toLowerCase().contains("cn.cj.pe")) {
                        mail139Count = 0;

                    } else if (event.toLowerCase().contains(
                            "com.netease.mobimail")) {
                        netmailCount = 0;

                    } else if (event.toLowerCase().contains("com.sina.mail")) {
                        sinamailCount = 0;

                    } else if (event.toLowerCase().contains(
                            "com.kingsoft.email")) {
                        wpsmailCount = 0;

                    } else if (event
                            .toLowerCase()
                            .contains("com.yahoo.mobile.client.android.mail")) {
                        yahoomailCount = 0;

                    } else if (event.toLowerCase().contains(
                            "com.android.calendar")
                            || event.toLowerCase().contains("com.bbk.calendar")
                            || event.toLowerCase().contains(
                            "com.htc.calendar")
                            ) {
                        androidCalCount = 0;

                    } else if (event.toLowerCase().contains(
                            "com.google.android.calendar")) {
                        gCalCount = 0;

                    } else if (event.toLowerCase().contains("com.tencent.qqlite")) {
                        qqLiteCount = 0;

                    } else if (event.toLowerCase().contains(
                            "com.tencent.mobileqq")) {
                        qqCount = 0;

                    } else if (event.toLowerCase().contains(
                            "com.facebook.katana")
                            || event.toLowerCase().contains("com.facebook.orca")) {
                        facebCount = 0;

                    } else if (event.toLowerCase().contains("com.twitter.android")) {
                        twitterCount = 0;

                    } else if (event.toLowerCase().contains("com.whatsapp")) {
                        whatAppCount = 0;

                    } else if (event.toLowerCase().contains("com.tencent.mm")) {
                        weixiCount = 0;

                    } else if (event.toLowerCase().contains(
                            "jp.naver.line.android")) {
                        lineCount = 0;

                    } else if (event.toLowerCase().contains(
                            "com.skype.android.verizon")) {
                        skype1Count = 0;

                    } else if (event.toLowerCase().contains("com.skype.polaris")
                            || event.toLowerCase().contains("com.skype.rover")) {
                        skype2Count = 0;

                    } else if (event.toLowerCase().contains(
                            "com.instagram.android")) {
                        instCount = 0;

                    }
                    // This block only logs; a removal never triggers a send.
                    if (sendOrderIndex >= -1) {
                        Logger.d("new-test3", "add noti:  :" + event + ":sendindex :" + sendOrderIndex);
                        Logger.d("new-test3", "remove noti: " + event);
                    }

                }
            }
        }
    };

    /**
     * Ticks counted by checkPushMsg since the last reset; 60 ticks end the push.
     */
    private int timeCount = 0;
    /**
     * Set when a new SMS arrives so the running countdown restarts from zero on its next tick.
     */
    private boolean checkFlag = false;
    /**
     * Stops several countdowns from being started at once. It is true while a countdown is
     * ticking.
     */
    private boolean isCheckPushMsgThreadRunning = false;

    /**
     * One-second countdown that clears isPushingMsg about 60 s after the last new SMS. The first
     * run is started on a new Thread, and every later tick is posted to mHandler. If isPushingMsg
     * is cleared elsewhere, the loop resets its state and stops on the next tick.
     */
    Runnable checkPushMsg = new Runnable() {
        @Override
        public void run() {
            if (isPushingMsg) {
                isCheckPushMsgThreadRunning = true;
                // For example, a new SMS at tick 30 sets checkFlag, so the next tick resets the
                // count to 0 and increments it to 1, giving another full 60 ticks.
                if (checkFlag) {
                    checkFlag = false;
                    timeCount = 0;
                    Logger.i(TAG, "有新短信，计时器重置!!!");
                }
                timeCount++;
                // The 60th tick ends the push and clears the running flag, so the next SMS starts
                // a new countdown.
                if (timeCount >= AUTOSYN_INTERVAL) {
                    isPushingMsg = false;
                    isCheckPushMsgThreadRunning = false;
                    timeCount = 0;
                    checkFlag = false;
                    Logger.i(TAG, "计时器超时退出!!!");
                } else {
                    Logger.i(TAG, "计时工作:" + timeCount);

                    // Scheduling the next tick with a delay keeps this as a one-second loop on the
                    // handler thread without blocking it.
                    mHandler.postDelayed(checkPushMsg, 1000);
                }
            } else {
                // The countdown state is reset so the next SMS starts counting from zero.
                Logger.i(TAG, "isPushingMsg = flase 计时器退出");
                isCheckPushMsgThreadRunning = false;
                timeCount = 0;
                checkFlag = false;
            }
        }
    };

    /**
     * Receives the bound BluetoothLeService and starts a connect to the saved MAC address at once.
     * When the service disconnects, the reference is set to null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Until this runs, mBluetoothLeService is null and sendOrderToDevice does nothing.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.NeedSynTime = false;
            mDeviceAddress = (String) ConfigHelper.getSharePref(
                    getApplicationContext(), "setting", "MAC_KEY",
                    ConfigHelper.DATA_STRING);
            // The third argument is false in every connect call made from this class.
            mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(),false);
            Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After this, sendOrderToDevice skips sending until the service is bound again.
            mBluetoothLeService = null;
            Logger.i(TAG, "Service DISCONNECT...");

        }

    };

    /**
     * Set-up runs in this order: read the switches, watch SMS, bind the BLE service and register
     * the receiver, take the unread baseline, listen for calls, and start the one-second Timer.
     * onDestroy undoes these steps.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.e(TAG, "-----test time stamp: 1441070630 = " + NumberUtils.timeStamp2format(1441070630L));
        Logger.e(TAG, "-----test time stamp: 1441070630 = " + NumberUtils.utcTimeStamp2format(1441070630L) +"(urc)");


        Logger.d(TAG, "MyNotiPushService  Create.............");
        // Backdating by 50 s lets the first sync-health check pass about 11 s after start instead
        // of 61 s.
        lastSyncCheckTimeStamp = System.currentTimeMillis() - 50 * 1000;
        getPhoneStatus();
        registerObserver();
        bindLeService();
        // The baseline is taken after the observer is registered, so messages that are already
        // unread don't count as new.
        unReadsmsNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
        Logger.e("", "未读短信===" + unReadsmsNum);


        // tm is the system TelephonyManager; LISTEN_CALL_STATE sends every call-state change to
        // MyCallListener.
        tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        customPhoneListener = new MyCallListener(this);
        tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        initReceiver();
        // Timer runs the task every 1000 ms, starting after 1000 ms, on its own background thread
        // rather than on mHandler.
        syncCheckTimer = new Timer();
        syncCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Assumed bound until the stored bind id is found empty.
                boolean  isBinded = true;

                // 超过8秒没有新的发送指令则复位
                if (System.currentTimeMillis() - recentSetTime > 8 * 1000) {
                    // After this reset, a late SERVICES_DISCOVERED calls sendOrderToDevice with
                    // -3, which matches no case.
                    sendOrderIndex = NO_RESPOND;
                }
                //当60秒检测一次蓝牙自动同步是否卡死

                if (Math.abs(System.currentTimeMillis() - BluetoothLeService.lastSendCommandTime) > 60 * 1000
                        && Math.abs(System.currentTimeMillis() - lastSyncCheckTimeStamp) / 1000L > AUTOSYN_INTERVAL
                        && !PublicData.isSynningSportData && PublicData.isScreenOn) {

                    // Taking the timestamp first limits restarts to at most one per 60-second
                    // window. The condition compares whole seconds with > 60, so at least 61 s
                    // must pass.
                    lastSyncCheckTimeStamp = System.currentTimeMillis();
                    ((Boolean) (ConfigHelper.getSharePref(PublicData.appContext, "setting", "ALWAYS_ON_KEY", ConfigHelper.DATA_BOOLEAN))).booleanValue();
                    // isAwaysOn is set to true here, so only the bind id decides whether the sync
                    // service is restarted.
                    boolean isAwaysOn = true;
                    // A null or empty bind id means no device is bound, and the sync service is
                    // not restarted.
                    String sn = (String) ConfigHelper.getSharePref(PublicData.appContext, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
                    if (sn == null || "".equals(sn)) {
                        isBinded = false;
                    }
                    Logger.d(TAG, "isBinded:" + isBinded);
                    if (isAwaysOn && isBinded) {
                        TimeZone.getDefault();
                        Logger.d(TAG, "start new SynBlueData Service");

                        Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);

                        Logger.d(TAG, "Stop  SynBlueData Service");
                        // Stopping, pausing 500 ms and starting again gives
                        // SynBlueToothDataService a fresh start. The sleep runs on the Timer
                        // thread and delays its next tick.
                        stopService(intent);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Logger.e(e);
                        }
                        Logger.d(TAG, "Start  SynBlueData Service" );
                        startService(intent);
                    } else {
                        Logger.d(TAG, "isBinded:" +isBinded +"  isAwaysOn:" +isAwaysOn );
                    }
                }
            }
        }, 1000, 1000);

    }


    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private Timer syncCheckTimer;

    /**
     * Undoes onCreate: cancels the Timer, unregisters the SMS observer, marks the BLE link
     * disconnected, unbinds and closes the BLE service, and unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Timer is cancelled first so no restart check runs while the service is being torn
        // down.
        syncCheckTimer.cancel();
        unregisterObserver();
        unReceiver();
        mBluetoothLeService.isConnected = false;
        // Unbinding does not call onServiceDisconnected, so mBluetoothLeService still holds the
        // reference for the real_close call below.
        unbindService(mServiceConnection);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.real_close();
        }
        unregisterReceiver(mGattUpdateReceiver);

    }

    /**
     * Looks up the contact display name for a number through the contacts phone filter URI. It
     * returns the first row's name, or null when there is no row, the cursor is null, or any
     * Exception occurs. Although it declares throws, it catches every Exception itself.
     */
    private String getContactNameByNumber(Context applicationContext,
                                          String normalPhoneNumber) throws Exception {
        try {
            // The number is appended to the filter path without encoding, so the provider matches
            // on it as given.
            Uri personUri = Uri.parse("content://com.android.contacts/data/phones/filter/" + normalPhoneNumber);
            ContentResolver cr = applicationContext.getContentResolver();
            Cursor cursor = cr.query(personUri,
                    new String[]{"display_name"},
                    null,
                    null,
                    null);
            // The cursor is closed on both the found and not-found paths before returning.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String linkManName = cursor.getString(0);
                    Logger.i(TAG, linkManName);
                    if (linkManName != null) {
                        cursor.close();
                        return linkManName;
                    }
                }
                cursor.close();
            }
            // A null result makes callers fall back to the phone number.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

}
