/*
 * Runs one pedometer sync over Bluetooth LE as a started service. initService binds
 * BluetoothLeService and registers a receiver for its GATT broadcasts. The connection callback
 * connects to the MAC stored in preferences, and after service discovery the current command is
 * sent. Each reply frame passes through parseBytesArray, which picks the next command. orderType
 * is the state shared by the receiver, the parser, the save tasks and the sender. Detail records
 * are buffered in lists and written to DBService by AsyncTasks before the device is told to delete
 * them. CANCEL ends the run and starts UploadDataService.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.model.SportsData;
import cn.selnorex.pedometer.model.SportsEveryDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SynBlueToothDataService extends Service {

	/**
	 * Public static flag, true from initService until onDestroy, so other components can see that
	 * a sync run is under way.
	 */
	public static boolean isInAutoSynMode = false;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
	private List<SportsData> mGetPedometerSportsDataList; // 计步器里数据缓存
	private List<SleepData> mGetPedometerSleepDataList; // 计步器里睡眠数据缓存
	/**
	 * Snapshot of the stored sports records, taken once in initService. isUniqueSportData compares
	 * against it only, not against records received in this run.
	 */
	private List<SportsData> mSportsDataListFromDb; // android设备里运动数据缓存
	/**
	 * Sleep records left after dropping consecutive repeats of the same type and timestamp. They
	 * are saved as cache data, apart from mGetPedometerSleepDataList, which keeps every record.
	 */
	private List<SleepData> mLocalSleepDataList;
	private DBService dbService;
	private DBService2 dbService2;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private boolean mConnected = false;
	private boolean mServiceDiscovered = false;
	private boolean isReaded = false;
	private boolean isSynSportDataFinish = false;

	/**
	 * Announced totals from the count frames, plus per-run counters of received frames. All four
	 * are reset in initService and compared when the device reports the end of a detail transfer.
	 */
	private int sportdata_count = 0;
	private int sleepdata_count = 0;
	private int cursport_count = 0;
	private int cursleep_count = 0;
	/**
	 * Sum of GATT timeouts and disconnects in this run. The 21st one posts CANCEL.
	 */
	private int bleErrorCount = 0;
	private String mDeviceAddress = "";
	/**
	 * Hourly sums of new sport records, keyed by date and hour. They are flushed to the DB when
	 * the sport detail transfer ends.
	 */
	private List<SportDataCache> mSportDataCacheList;
	int battery = 0;
	/**
	 * Current step of the command sequence. It starts at 8, and each parsed reply sets the next
	 * value before sending it. Timeouts and reconnects resend whatever value it holds.
	 */
	private int orderType = 0;
	private int retValue = 0;
	private static final int UNFINISH_CLOSE = 1111;
	private static final int FINISH_CLOSE = 1112;
	private int finishValue = -1;
	/**
	 * Stays -1 until a realtime info frame sets it to 1. CANCEL uses it to tell a run that got the
	 * day's totals from one that got nothing.
	 */
	private int isfinishTotal = -1;
	private boolean mIsBind = false;
	private boolean isSaveData = false;
	private boolean isBack = false;
	/**
	 * Both flags are true while no detail frame of that kind has arrived. A detail frame clears
	 * its flag, and the end-of-transfer feedback reads it to decide whether there is anything to
	 * save.
	 */
	private boolean isGetSportsDataFinished = true;
	private boolean isGetSleepDataFinished = true;
	private int TotalStepCount = 0;
	private int totalStep = 0;
	private double totaldis = 0;
	private int totalCal = 0;
	private int currentSteps;
	private int currentSleeps;
	/**
	 * Step length in centimetres, set in the realtime info branch. steps * stepLength / 100 gives
	 * metres.
	 */
	private int stepLength = 0;
	private static final String TAG = "SynBlueToothDataService";
	private long lastTimeStamp = 0;
	private String lastDate;
	private String lastTime;

	private static final long SPLASHTIME = 1000 * 3;

	private static final int STOPSPLASH = 0;
	private static final int RESULT_DATA_LOADED = 333;
	private static final int SPORTS_DATA_LOADED = 11333;
	private static final int SLEEP_DATA_LOADED = 11222;
	private static final int CANCEL = 9999;
	public static final String CURRENT_SLEEP_MODE_ON = "cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_ON";
	public static final String CURRENT_SLEEP_MODE_OFF = "cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_OFF";
	private static final int SLEEP_MODE_ON = 111;
	private static final int SLEEP_MODE_OFF = 100;

	private HttpUtil httpUtil = new HttpUtil();
	/**
	 * Last sleep record added to mLocalSleepDataList, used to drop consecutive repeats. It starts
	 * as type 0 at timestamp 0.
	 */
	private SleepData lastRecvSleepData;

	private int sportFrameCount;
	private int otherCount;
	
	/**
	 * Queues STOPSPLASH, so the service stops itself SPLASHTIME (3 s) later.
	 */
	private void sendDelayedMsg() {
		Message message = new Message();
		message.what = STOPSPLASH;
		mHandler.sendMessageDelayed(message, SPLASHTIME);
	}

	/**
	 * A Handler built without a Looper uses the thread that creates it, the main thread here.
	 * stopSelf and the broadcasts below therefore run there, whichever callback posted the
	 * message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				Logger.d(TAG, "<<===>>STOPSPLASH");
				Logger.i(TAG, "isSaveData=" + isSaveData);
				Intent intent2 = new Intent();
				Logger.d(TAG, "stopsplash");
				SynBlueToothDataService.this.stopSelf();
				break;
			// Posted 60 s after initService. It ends the run at whatever step orderType has
			// reached, without starting the upload that CANCEL starts.
			case UNFINISH_CLOSE:
				Logger.d(TAG, "<<==UNFINISH_CLOSE-- finishValue:"
						+ finishValue);
				SimpleDateFormat sbf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Logger.d(TAG, ">>>>end:" + sbf.format(new Date())
						+ "||---->orderType:" + orderType);
				Logger.d(TAG, "UNfinish_close");
				SynBlueToothDataService.this.stopSelf();
				break;
			case FINISH_CLOSE:
				Logger.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
				Logger.i(TAG, "<<===>>isSaveData=" + isSaveData);
				Logger.d(
						TAG,
						"<<===>>finish接收到的运动条数："
								+ mGetPedometerSportsDataList.size());

				Intent intent_finish = new Intent();
				// IS_FINISH_DATA is 1 when the device has sent the end-of-sport-detail feedback
				// (0x04) in this run, 0 otherwise.
				if (isSynSportDataFinish == true) {
					intent_finish.putExtra("IS_FINISH_DATA", 1);
				} else {
					intent_finish.putExtra("IS_FINISH_DATA", 0);
				}
				Logger.d(TAG, "finish_close");
				SynBlueToothDataService.this.stopSelf();
				break;
			// SLEEP_MODE_ON and SLEEP_MODE_OFF only relay the device's sleep-mode state as app
			// broadcasts under the public action strings.
			case SLEEP_MODE_ON:
				Intent sleep_intent = new Intent(CURRENT_SLEEP_MODE_ON);
				SynBlueToothDataService.this.sendBroadcast(sleep_intent);
				break;

			case SLEEP_MODE_OFF:
				Intent sleep_intent2 = new Intent(CURRENT_SLEEP_MODE_OFF);
				SynBlueToothDataService.this.sendBroadcast(sleep_intent2);
				break;

			// Both normal completion and the error exits end here.
			case CANCEL:
				Logger.d(TAG, "<<===handleMessage-->CANCEL");
				Intent data2 = new Intent();
				// Only when the sport detail transfer finished are the sync date, time and battery
				// level written to the setting preferences. lastTime and battery come from the
				// battery frame.
				if (isSynSportDataFinish == true) {
					data2.putExtra("IS_FINISH_DATA", 1);
					
					String today = new SimpleDateFormat("yyyy-MM-dd")
							.format(new Date());
					
					ConfigHelper.setSharePref(SynBlueToothDataService.this,
							"setting",
							"lastsynced_total_date_key",
							today );
					ConfigHelper.setSharePref(SynBlueToothDataService.this,
							"setting",
							"top_hint_lastsynced_date_key",
							today);
					ConfigHelper.setSharePref(SynBlueToothDataService.this,
							"setting",
							"top_hint_lastsynced_time_key",
							lastTime);
					ConfigHelper.setSharePref(SynBlueToothDataService.this,
							"setting",
							"top_hint_battery_key",
							battery);
				} else {
					// With isfinishTotal at 1 the realtime totals arrived, giving 0. With nothing
					// received it stays -1.
					if (isfinishTotal > 0) {
						data2.putExtra("IS_FINISH_DATA", 0);
					} else {
						data2.putExtra("IS_FINISH_DATA", -1);
					}
				}

				Logger.d(TAG, "Cancel...._close");

				// The upload service is started after every CANCEL, whether the sequence completed
				// or not.
				Intent intent = new Intent(getApplicationContext(),
						UploadDataService.class);
				SynBlueToothDataService.this.startService(intent);
				Logger.d(TAG, "start Upload db service");
				SynBlueToothDataService.this.stopSelf();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the time-sync command: header 0x6E 0x01, command 0x0E, the year as two bytes low byte
	 * first, then month, day, hour, minute and second, and tail 0x8F. Calendar months count from
	 * 0, hence the +1: March gives MONTH 2 and byte value 3.
	 */
	private byte[] SynTimeToZefit() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		return new byte[] { 0x6E, 0x01, 0x0E, (byte) year, (byte) (year >> 8),
				(byte) (calendar.get(Calendar.MONTH) + 1),
				(byte) calendar.get(Calendar.DAY_OF_MONTH),
				(byte) calendar.get(Calendar.HOUR_OF_DAY),
				(byte) calendar.get(Calendar.MINUTE),
				(byte) calendar.get(Calendar.SECOND), (byte) 0x8f };
	}

	/**
	 * Returns null, so clients can start this service but not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "SynBlue..Service OnCreate");
		initService();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	private void initService() {
		Logger.d(TAG, "--->initService");
		// Both global flags stay set until onDestroy clears them.
		PublicData.isSynningSportData = true;
		isInAutoSynMode = true;
		mServiceDiscovered = false;
		httpUtil = new HttpUtil(this);
		mDeviceAddress = (String) ConfigHelper.getSharePref(this,
				"setting",
				"MAC_KEY",
				ConfigHelper.DATA_STRING);
		Logger.i(TAG, "mac=" + mDeviceAddress);

		this.dbService = new DBService(this);
		this.dbService2 = new DBService2(this);

		// Command 8 opens every run. Its 0x17 feedback then leads to command 1.
		orderType = 8;
		this.mGetPedometerSportsDataList = new ArrayList<SportsData>();
		this.mSportsDataListFromDb = new ArrayList<SportsData>();
		this.mSportDataCacheList = new ArrayList<SportDataCache>();
		mSportDataCacheList.clear();
		this.mLocalSleepDataList = new ArrayList<SleepData>();
		this.mGetPedometerSleepDataList = new ArrayList<SleepData>();
		lastRecvSleepData = new SleepData(0, 0);
		// Replaces the empty list created above with the stored sports records. This is read only
		// by isUniqueSportData.
		this.mSportsDataListFromDb = this.dbService.getAllSportsDataList();

		SimpleDateFormat sbf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Logger.d(TAG, ">>>>start:" + sbf.format(new Date()));
		// Time limit for the whole run: after 60 s, UNFINISH_CLOSE stops the service even if the
		// sequence is still waiting for a reply.
		mHandler.sendEmptyMessageDelayed(SynBlueToothDataService.UNFINISH_CLOSE, 60000);

		sportdata_count = 0;
		sleepdata_count = 0;
		cursport_count = 0;
		cursleep_count = 0;

		// Binding comes last. The connection callback starts connecting, and frames can arrive
		// once the receiver is registered, so the lists and counters above must exist first.
		bindLeService();
	}

	@Override
	public void onDestroy() {
		PublicData.isSynningSportData = false;
		isInAutoSynMode = false;
		Logger.w(TAG, "SynBlueService onDestroy()-->");
		// mIsBind guards unbindService and unregisterReceiver together, as bindLeService did both.
		// Unbinding or unregistering what is not registered throws.
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);

			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Connecting starts here, not in bindLeService, because the service object only exists
			// once binding completes. Results of connect come back later as GATT broadcasts.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			mBluetoothLeService.NeedSynTime=false;
			Logger.d(TAG, "connnect dev :" + mDeviceAddress);
			mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
			Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService="+ mBluetoothLeService);
		}

		public void onServiceDisconnected(ComponentName name) {
			Logger.d(TAG, "<<===>>onServiceDisconnected");
			// With the reference null, the receiver and the save tasks skip their reconnects, and
			// getGattServiceAndSendData sends nothing.
			mBluetoothLeService = null;
		}
	};

	public void bindLeService() {
		Logger.d(TAG, "bind Service..");
		// Set before bindService so that onDestroy undoes the bind and the receiver registration
		// even if the connection never completes.
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(this.mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Each branch compares the full action string delivered through
			// BluetoothLeService.makeGattUpdateIntentFilter.
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			 if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {
				// Bluetooth connect timeout
				bleErrorCount++;
				Logger.d(TAG, "<<====蓝牙超时次数total:" + bleErrorCount);
				if (bleErrorCount > 20) {
					mHandler.sendEmptyMessage(SynBlueToothDataService.CANCEL);
				}
				// Resends the current command, so a lost request is retried without moving the
				// sequence on.
				sendOrderToDevice(orderType);
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Bluetooth disconnect
				Logger.d(TAG, "<<===>>蓝牙断开");
				mConnected = false;
				mServiceDiscovered = false;
				bleErrorCount++;
				Logger.d(TAG, "<<====蓝牙断开次数total:" + bleErrorCount);
				Logger.w(TAG, "<<===>>isGetSportsDataFinished=" + isGetSportsDataFinished + " | SportsDataList=" + mGetPedometerSportsDataList);
				Logger.w(TAG, "<<===>>isGetSleepDataFinished=" + isGetSleepDataFinished + " | SleepDataList=" + mGetPedometerSleepDataList);
				Logger.d(TAG, "<<===>>没有待保存的运动和睡眠数据，进入重连！");
				Logger.d(TAG, "<<====total22:" + bleErrorCount);

				// Disconnects share bleErrorCount with timeouts. Nothing resets it during a run,
				// so 21 failures of either kind in total end it.
				if (bleErrorCount > 20) {
					mHandler.sendEmptyMessage(SynBlueToothDataService.CANCEL);
				}
				// A reconnect leads to a new service discovery, which resends orderType. This is
				// how a save task that finished while disconnected gets its delete command out.
				if (mBluetoothLeService != null) {
					Logger.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
					mBluetoothLeService.NeedSynTime=false;
					boolean result1 = mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
					Logger.d(TAG, "<<===>>result1:" + result1
							+ " orderType=" + orderType);
				}
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Discovered GATT Services
				Logger.d(TAG,"service Discovered..");
				
				BluetoothLeService.SendTimeOut = true;
				mConnected = true;
				mServiceDiscovered = true;
				// Waits 1200 ms between service discovery and the first write. The Runnable sends
				// whatever orderType holds when it runs, not when it was posted.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getGattServiceAndSendData();
					}
				}, 1200);
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// Get data available
				mConnected = true;
				finishValue = -1;
				byte[] recvData = intent
						.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,"获取到的数据：" + NumberUtils.bytes2HexString(recvData));
				PrintfUtils.printfRevMsg(TAG, recvData);
				Logger.d(TAG,"<<==data length is " + recvData.length);
				parseBytesArray(recvData);
		 	}else{
		 		
				// Any other action the filter delivers is also handled as a data frame from the
				// same extra.
				finishValue = -1;
				byte[] recvData = intent
						.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,"获取到的数据111：" + NumberUtils.bytes2HexString(recvData));
				
				PrintfUtils.printfRevMsg(TAG, recvData);
				parseBytesArray(recvData);
		 	}
		}
	};

	private static final long TIME_PERIOD = 60000;

	/**
	 * Sends nothing when the LE service binding is gone. mGattPedometerService is fetched and
	 * logged, while the write itself goes through sendOrderToDevice.
	 */
	private void getGattServiceAndSendData() {

		if (mBluetoothLeService != null) {
			mGattPedometerService = mBluetoothLeService.getPedometerGattService();
			Logger.i(
					TAG,
					"mGattPedometerService = " + (mGattPedometerService != null)
							+ "   Ch_1 = " + mWriteCharacteristic
							+ "   Ch_2 = " + mNotifyCharacteristic);
			sendOrderToDevice(orderType);
		}

	}

	/**
	 * Builds the notification-settings command. Each enabled preference sets one bit of byte 3:
	 * call 0x01, missed call 0x02, SMS 0x04, email 0x08, the SOCSW key 0x10, the CALSW key 0x20
	 * and anti-lost 0x40. With call and SMS on, byte 3 becomes 0x05.
	 */
	private byte[] synNotification() {
		byte[] data = { (byte) 0x6E, (byte) 0x01, (byte) 0x21, (byte) 0x41,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x8F };

		boolean callsw = (Boolean) ConfigHelper.getSharePref(this,
				"setting",
				"NOTI_CALLSW_ITEM_KEY",
				ConfigHelper.DATA_BOOLEAN);
		boolean missedsw = (Boolean) ConfigHelper.getSharePref(this,
				"setting",
				"NOTI_MISCALLSW_ITEM_KEY",
				ConfigHelper.DATA_BOOLEAN);
		boolean sms = (Boolean) ConfigHelper.getSharePref(this,
				"setting",
				"NOTI_SMSSW_ITEM_KEY",
				ConfigHelper.DATA_BOOLEAN);
		boolean email = (Boolean) ConfigHelper.getSharePref(this,
				"setting",
				"NOTI_EMAILSW_ITEM_KEY",
				ConfigHelper.DATA_BOOLEAN);
		boolean weixin = (Boolean) ConfigHelper.getSharePref(this,
				"setting",
				"NOTI_SOCSW_ITEM_KEY",
				ConfigHelper.DATA_BOOLEAN);
		boolean qq = (Boolean) ConfigHelper.getSharePref(this,
				"setting",
				"NOTI_CALSW_ITEM_KEY",
				ConfigHelper.DATA_BOOLEAN);
		boolean antilost = (Boolean) ConfigHelper.getSharePref(this,
				"setting",
				"NOTI_ANTILOST_SW_ITEM_KEY",
				ConfigHelper.DATA_BOOLEAN);
		Logger.d(TAG,
				"getNOtiBytes  original data :" + callsw + missedsw + sms
						+ email + weixin + qq + antilost);
		byte i = 0;
		if (callsw) {
			i |= 0x01;
		}
		if (missedsw) {
			i |= 0x02;
		}
		if (sms) {
			i |= 0x04;
		}
		if (email) {
			i |= 0x08;
		}
		if (weixin) {
			i |= 0x10;
		}
		if (qq) {
			i |= 0x20;
		}
		if (antilost) {
			i |= 0x40;
		}
		data[3] = i;
		return data;
	}

	/**
	 * Maps a step number to its fixed command frame and hands it to BluetoothLeService. The
	 * parameter, not the field, picks the frame, so a call such as sendOrderToDevice(14) leaves
	 * the field orderType unchanged. Nothing is sent while MyPushMsgService.isPushingMsg is set.
	 * In that case the step goes out again only on a later timeout or reconnect.
	 */
	private void sendOrderToDevice(int orderType) {
		Logger.e(TAG, "==>>MyPushMsgService.isPushingMsg: " + MyPushMsgService.isPushingMsg);
		if (!MyPushMsgService.isPushingMsg) {
			finishValue = -1;
			if (mBluetoothLeService != null) {
				Logger.i(TAG, "--------------------------------------------orderType : "+ orderType);
				byte[] message = null;
				switch (orderType) {
				case 0:
					break;
				case 1:
					message = new byte[] { 0x6E, 0x01, 0x08, 0x01, (byte) 0x8F };
					break;
				case 2:
					message = new byte[] { 0x6E, 0x01, 0x12, 0x01, (byte) 0x8F };
					break;
				case 3:
					message = new byte[] { 0x6E, 0x01, 0x15, 0x02, (byte) 0x8F };
					break;
				case 4:
					message = new byte[] { 0x6E, 0x01, 0x16, 0x01, (byte) 0x8F };
					break;
				case 5:
					// A new sport detail request marks the transfer unfinished until its 0x04
					// feedback arrives.
					isSynSportDataFinish = false;
					message = new byte[] { 0x6E, 0x01, 0x04, 0x01, (byte) 0x8F };
					break;
				case 6:
					message = new byte[] { 0x6E, 0x01, 0x03, 0x01, (byte) 0x8F };
					break;
				case 7:
					message = new byte[] { 0x6E, 0x01, 0x0D, 0x01, (byte) 0x8F };
					break;
				case 8:
					message = new byte[] { 0x6E, 0x01, (byte) 0x17, 0x04,
							(byte) 0x8F };
					break;
				case 9:
					message = new byte[] { 0x6E, 0x01, (byte) 0x17, 0x01,
							(byte) 0x8F };
					break;
				case 10:
					message = new byte[] { 0x6E, 0x01, (byte) 0x17, 0x02,
							(byte) 0x8F };
					break;
				case 11:
					message = new byte[] { 0x6E, 0x01, (byte) 0x15, 0x01,
							(byte) 0x8F };
					break;
				case 12:
					message = new byte[] { 0x6E, 0x01, (byte) 0x15, 0x02,
							(byte) 0x8F };
					break;
				case 13:
					message = new byte[] { 0x6E, 0x01, (byte) 0x20,
							(byte) 0x80, 0x00, 0x00, 0x00, (byte) 0x8F };
					break;
				case 14:
					message = SynTimeToZefit();
					break;
				case 15:
					message = synNotification();
				default:
					break;
				}
				if (mBluetoothLeService != null)
					mBluetoothLeService.sendDataToPedometer(message);
				Logger.w(TAG,"要发送的命令是=" + NumberUtils.bytes2HexString(message));
				PrintfUtils.printfSendMsg(TAG, message);
			}
		}
	}

	/**
	 * Every recognised frame sets orderType to the next step and sends it. The transitions here
	 * are: 8 then 1, personal info then 11, not in sleep mode then 12, realtime info then 13,
	 * battery then 7, sport count then 5, sport finished then save and 9, delete ok then 2, sleep
	 * count then 4, sleep finished then save and 10, delete ok then 14. Failed sleep checks go
	 * to 14 too; 14 is followed by 15, then CANCEL.
	 */
	private void parseBytesArray(byte bytes[]) {

		// A frame is parsed only when it starts with 0x6E 0x01 and ends with 0x8F; anything else
		// reaches only the final log line. Inside, the frame kind is chosen by its length together
		// with bytes[2].
		if ((bytes.length > 0 && bytes[0] == 0x6E))
			if ((bytes[1] == 0x01)
					&& (bytes[bytes.length - 1] == (byte) 0x8f)) {// check header and tail
				if ((bytes.length == 5) && (bytes[2] == 0x00)) {// Battery

					finishValue = 0;
					// Each unit of byte 3 is 5 percent, capped at 100: a value of 12 gives 60, and
					// 25 gives 125, which is clamped to 100.
					battery = 5 * bytes[3];
					if (battery > 100) {
						battery = 100;
					}
					// The time the battery frame arrived is kept, and CANCEL stores lastTime as
					// the last sync time.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					lastDate = sdf.format(new Date());
					SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");
					lastTime = sdf_time.format(new Date());
					for (int i = 0; i < bytes.length; i++) {
						Logger.i(TAG, ">>>RS-电量bytes[" + i + "]:"
								+ bytes[i]);
					}
					orderType = 7;
					sendOrderToDevice(orderType);

				} else if (bytes.length == 6
						&& bytes[2] == 0x01) {// command result feedback

					finishValue = 0;
					// Feedback to the 0x17 commands. A zero status advances by the command that
					// was sent: 8 to 1, 9 to 2, 10 to 14 (time sync). A nonzero status cancels.
					if (bytes[3] == 23) {
						if (bytes[4] == 0) {
							switch (orderType) {

							case 8:
								Logger.d(TAG, "set manual delete data success!");
								orderType = 1;
								sendOrderToDevice(orderType);
								break;
							case 9:
								Logger.d(TAG, "manual delete sportdata success!");
								orderType = 2;
								sendOrderToDevice(orderType);
								break;
							case 10:
								Logger.d(TAG, "manual delete sleepdata success!");
								orderType = 14;
								sendOrderToDevice(orderType);
								break;
							default:
								orderType = 1;
								sendOrderToDevice(orderType);
								break;
							}
						} else {
							Logger.d(TAG, "set manual delete data Fail, cursend Order :" + orderType);
							mHandler.sendEmptyMessage(CANCEL);
						}
					} else if (bytes[3] == 0x04) {// Sport Detail Data Synchronization finished
						// Set on any 0x04 feedback, whatever its status byte holds.
						isSynSportDataFinish = true;
						Logger.d(TAG, "==>>运动详细数据情况："+ mGetPedometerSportsDataList.size());
						if (bytes[4] == 0x00) {
							
								// The hourly cache is written synchronously, before the count
								// check, so its sums are stored even when the check below cancels.
								dbService.saveSportsCacheData(mSportDataCacheList);
								mSportDataCacheList.clear();
							Logger.d(TAG,"后台线程启动-->要保存运动的数据条数="+ mGetPedometerSportsDataList.size() + "<--");
							if (this.isGetSportsDataFinished == false) {
								// sportFrameCount goes up for every sport detail frame, including ones
								// dropped by the 1 s check, while cursport_count counts only the
								// kept ones. The match with the device-announced sportdata_count
								// uses sportFrameCount. On a mismatch the sync is cancelled, and neither the
								// detail list is saved nor the device asked to delete.
								if (this.sportFrameCount == sportdata_count) {
									Logger.d(TAG, "cursport:" + this.cursport_count
											+ "count:" + this.sportFrameCount
											+ "  sportdata_count："
											+ this.sportdata_count + "  equal.. ");
									// The task saves on a background thread, clears
									// mGetPedometerSportsDataList and sends command 9 from
									// onPostExecute.
									new DBSaveSportsDataTask().execute(this.mGetPedometerSportsDataList);
									this.isGetSportsDataFinished = true;
								} else {
									Logger.d(TAG, "cursport:" + this.cursport_count
											+ "  sportdata_count："
											+ this.sportdata_count + " not  equal !!! ");
									mHandler.sendEmptyMessage(CANCEL);
								}
							} else {
								// No detail frames arrived in this run, so nothing is saved or
								// deleted and the sequence moves to step 2, which the sleep count
								// frame answers.
								orderType = 2;
								sendOrderToDevice(orderType);
							}
						} else {
							if (bytes[4] == 0x04) {
								Logger.d(TAG,
										"======<<没有运动详细数据，马上获取睡眠详细数据111>>========");
								orderType = 2;
								sendOrderToDevice(orderType);
							} else {
								Logger.d(TAG,
										"======<<没有运动详细数据，马上获取睡眠详细数据222>>========");
								orderType = 2;
								sendOrderToDevice(orderType);
							}
						}
					} else if (bytes[3] == 22) {// Get Sleep Detail
																								// Data
						for (int i = 0; i < bytes.length; i++) {
							Logger.i(TAG, "<<===>>|>>>RS-猎取睡眠详细数据bytes[" + i + "]:"+ bytes[i]);
						}

						// Set on any feedback with byte 3 equal to 22, whatever its status byte
						// holds.
						this.isGetSleepDataFinished = true;
						if (bytes[4] == 0x00) {

							Logger.d(TAG,"<<===>>后台线程启动-->要保存的睡眠数据条数="+ mGetPedometerSleepDataList.size() + "<--");
							// cursleep_count also counts the frames whose type byte is 0x12, which
							// are not stored. Those frames are therefore part of this comparison
							// with the announced total.
							if (this.cursleep_count == this.sleepdata_count) {
								Logger.d(TAG,"cursleep_count:" + cursleep_count+ "  sleepcount:" + sleepdata_count+ "  is equal");
								
								for (SleepData sleepdata : mLocalSleepDataList) {
									Logger.i(TAG, "要保存的睡眠数据:"+ sleepdata.toString());
								}
								// The deduplicated cache list is written before the task starts,
								// and cleared here on the main thread.
								dbService.saveSleepCacheDataList(mLocalSleepDataList);
								mLocalSleepDataList.clear();
								new DBSaveSleepDataTask().execute(this.mGetPedometerSleepDataList);
							} else {
								Logger.d(TAG, "cursleep_count:"+ cursleep_count + "  sleepcount:"+ sleepdata_count + "  Not equal !!");
								// On a count mismatch, nothing is saved or deleted and the
								// sequence goes to time sync (14). The field orderType keeps its
								// earlier value.
								sendOrderToDevice(14);
							}
						} else {
							sendOrderToDevice(14);
						}
					} else if (bytes[3] == 14) {// Time sync feedback

						// Time sync feedback leads to the notification-settings command (15). Its
						// feedback (33) then ends the run.
						orderType = 15;
						sendOrderToDevice(orderType);

					} else if (bytes[3] == 33) {// notification sync

							mHandler.sendEmptyMessage(CANCEL);

					}
				} else if (bytes.length == 12
						&& bytes[2] == 8) {// personal information

					// issex 0 is stored as true in SEX_OLD_ITEM, and the height is read from byte
					// 8. Both are written for the realtime info branch, which comes later in the
					// sequence and turns them into a step length.
					byte[] temp = new byte[1];
					temp[0] = bytes[3];
					int issex = NumberUtils.byteToInt(temp);
					boolean sex = false;
					if (issex == 0) {
						sex = true;
					} else {
						sex = false;
					}
					temp[0] = bytes[8];
					int height = NumberUtils.byteToInt(temp);
					Logger.d(TAG, "<<issex:" + issex + "|bytes[3]:"
							+ bytes[3] + "|bytes[8]:"
							+ bytes[8] + "|height:" + height);

					ConfigHelper.setSharePref(this,
							"setting",
							"SEX_OLD_ITEM", sex);
					ConfigHelper.setSharePref(this,
							"setting",
							"HEIGHT_OLD_ITEM", height);
					orderType = 11;
					sendOrderToDevice(orderType);

				} else if (bytes.length == 8
						&& bytes[2] == 13) {// sports count
					// Bytes 3 to 6 hold the announced number of sport records. It is checked
					// against sportFrameCount when the transfer ends.
					this.sportdata_count = NumberUtils.byteReverseToInt(new byte[] {
							bytes[3], bytes[4],bytes[5], bytes[6] });
					Logger.d(TAG, "sport data count:" + sportdata_count);
					orderType = 5;
					sendOrderToDevice(orderType);

				} else if (bytes.length == 8
						&& bytes[2] == 16) {// sleep count
					this.sleepdata_count = NumberUtils.byteReverseToInt(new byte[] {
							bytes[3], bytes[4],bytes[5], bytes[6] });
					Logger.d(TAG, "sleep data count:" + sleepdata_count);
					orderType = 4;
					sendOrderToDevice(orderType);
				} else if (bytes.length == 20
						&& bytes[2] == 10) {// realtime info

					finishValue = 0;
					boolean sex = false;
					sex = (Boolean) ConfigHelper.getSharePref(this,
							"setting",
							"SEX_OLD_ITEM",
							ConfigHelper.DATA_BOOLEAN);
					String info_height = (String) ConfigHelper.getSharePref(this,
							"setting",
							"info_height",
							ConfigHelper.DATA_STRING);
					int oldheight = (Integer) ConfigHelper.getSharePref(this,
							"setting",
							"HEIGHT_OLD_ITEM",
							ConfigHelper.DATA_INT);
					Logger.d(TAG, "<<===height-old:" +oldheight);

					// The fixed defaults apply when the info_height preference is empty. Otherwise
					// the step length comes from the height stored from the personal info frame.
					// For example, a height of 170 with sex true gives (int) 70.55 = 70; 160 with
					// sex false gives (int) 66.08 = 66.
					int height = oldheight;
					if (sex) {
						if ("".equals(info_height)) {
							stepLength = 70;
						} else {
							stepLength = (int) (height * 0.415);
						}
					} else {
						if ("".equals(info_height)) {
							stepLength = 66;
						} else {
							stepLength = (int) (height * 0.413);
						}
					}

					// Field layout of this frame: energy in bytes 3 to 6, calories in 7 to 10,
					// steps in 11 to 14 and goal in 15 to 18, each read as four bytes.
					currentSteps = NumberUtils.byteReverseToInt(new byte[] {
							bytes[11], bytes[12],bytes[13], bytes[14] });
					Logger.d(TAG, "汇总数据 steps :" + currentSteps);
					Logger.d("test-data", "汇总数据 steps :" + currentSteps);

					SportsEveryDate datas = new SportsEveryDate();
					Calendar calendar = Calendar.getInstance();
					datas.date_time_stamp = TimesrUtils
							.getTimesMorning(calendar);// 时间戳需转换零点的时间戳
					datas.date_steps = currentSteps;
					datas.date_cal = NumberUtils.byteReverseToInt(new byte[] {
							bytes[7], bytes[8],bytes[9], bytes[10] });
					datas.date_energy = NumberUtils.byteReverseToInt(new byte[] {
							bytes[3], bytes[4],bytes[5], bytes[6] });
					datas.date_goal_energy = NumberUtils.byteReverseToInt(new byte[] {
							bytes[15], bytes[16],bytes[17], bytes[18] });

					Logger.i(TAG, "SportsEveryDate=" + datas);

					// Integer arithmetic throughout: 10000 steps at 70 cm give 700000 / 100 = 7000
					// metres.
					int distance = currentSteps * stepLength / 100;
					Logger.w(TAG, "计算得到的距离是 : " + distance + "米");
					// The day's totals are stored under the cur_* keys of the setting preferences.
					ConfigHelper.setSharePref(this, "setting",
							"cur_steps_total", currentSteps);
					ConfigHelper.setSharePref(this, "setting",
							"cur_calories_total", datas.date_cal);
					ConfigHelper.setSharePref(this, "setting",
							"cur_dis_total", distance);

					this.totalStep = currentSteps;
					this.totaldis = distance;
					this.totalCal = datas.date_cal;

					Logger.i(TAG, "---汇总数据 卡路里:" + bleErrorCount);
					this.isfinishTotal = 1;
					orderType = 13;
					sendOrderToDevice(orderType);

				} else if (bytes.length == 9
						&& bytes[2] == 14) {// sleep detail data

					finishValue = 0;
					Logger.i(TAG, ">>RS收到睡眠详细数据-->1");
					for (int i = 0; i < bytes.length; i++) {
						Logger.i(TAG, ">>>RS-收到睡眠详细数据bytes[" + i + "]:"
								+ bytes[i]);
					}
					// Counted before the 0x12 check, so preparation frames raise the counter too.
					this.cursleep_count += 1;
					Logger.d(TAG, "cursleep count :" + cursleep_count);

					// Frames of type 0x12 return here, before isGetSleepDataFinished is cleared or
					// anything is stored.
					if (bytes[3] == (byte) 0x12) {
						Logger.d(TAG, "prep.. SleepTime Set");
						return;
					}
					this.isGetSleepDataFinished = false;

					SleepData tmp = new SleepData();
					// The top bit of byte 3 is masked off, so 0x83 gives sleep type 3.
					byte b = (byte) (bytes[3] & 0x7f);
					byte[] sleeptype = { b };
					tmp.sleep_type = NumberUtils.byteToInt(sleeptype);

					long timeStamp = NumberUtils.byteReverseToInt(new byte[] { bytes[4],
							bytes[5], bytes[6],bytes[7] });
					// 东八区转换
					long sleeptime = timeStamp + 3600 * 8;
					tmp.sleep_time_stamp = timeStamp;
					Logger.i(TAG, "上次睡眠类型:" + this.lastRecvSleepData.sleep_type + "---上次睡眠时间:"+NumberUtils.timeStamp2format(lastRecvSleepData.sleep_time_stamp));
					Logger.i(TAG, "这次睡眠类型:" + tmp.sleep_type + "---这次睡眠时间:"+NumberUtils.timeStamp2format(tmp.sleep_time_stamp));
					// 与上次数据重复时不加入本地睡眠列表
					if(tmp.sleep_type==this.lastRecvSleepData.sleep_type&&tmp.sleep_time_stamp==this.lastRecvSleepData.sleep_time_stamp){
						Logger.i(TAG, "--->parse: sleep_type = last type = " + tmp.sleep_type);
					}else{
						Logger.i(TAG, "--->parse: sleep_type = " + tmp.sleep_type);
						mLocalSleepDataList.add(new SleepData(tmp.sleep_type, tmp.sleep_time_stamp));
						this.lastRecvSleepData.sleep_type=tmp.sleep_type;
						this.lastRecvSleepData.sleep_time_stamp=tmp.sleep_time_stamp;
					}
					mGetPedometerSleepDataList.add(tmp);

				} else if (bytes.length == 23
						&& bytes[2] == 4) {// sport detail

					finishValue = 0;
					Logger.i(TAG, ">>RS收到运动详细数据-->1");
					for (int i = 0; i < bytes.length; i++) {

						Logger.i(TAG, ">>>RS-收到运动详细数据bytes[" + i + "]:"
								+ bytes[i]);
					}

					isGetSportsDataFinished = false;
					Logger.d(TAG, "<<==>>当前读第" + (this.sportFrameCount + 1) + " 条运动数据");
					// Counts every sport detail frame, kept or dropped by the time check below.
					this.sportFrameCount += 1;

					SportsData tmp = new SportsData();
					// Every record is stored as type 1. Bytes 4 to 19 give the timestamp, steps,
					// calories and total time, four bytes each.
					tmp.sport_type = 1;
					tmp.sport_time_stamp = NumberUtils.byteReverseToInt(new byte[] {
							bytes[4], bytes[5],bytes[6], bytes[7] });
					tmp.sport_steps = NumberUtils.byteReverseToInt(new byte[] {
							bytes[8], bytes[9],bytes[10], bytes[11] });
					tmp.sport_cal = NumberUtils.byteReverseToInt(new byte[] {
							bytes[12], bytes[13],bytes[14], bytes[15] });
					tmp.sport_timeTotal = NumberUtils
							.byteReverseToInt(new byte[] {
									bytes[16], bytes[17],
									bytes[18], bytes[19] });

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String date = sdf.format(new Date(lastTimeStamp));
					Logger.i(TAG, "lastTimeStamp : "+ lastTimeStamp + "---- lastRealTime : "+ date+ "----sportTimeStamp : "+ tmp.sport_time_stamp);

					// A record is kept only when its timestamp is more than 1 s away from
					// lastTimeStamp. lastTimeStamp starts at 0 and then holds the timestamp of the
					// record before, kept or dropped.
					if (Math.abs(tmp.sport_time_stamp - lastTimeStamp) > 1) {
						lastTimeStamp = tmp.sport_time_stamp;
						mGetPedometerSportsDataList.add(tmp);
						cursport_count += 1;
						Logger.d(TAG, "cursportData Count :" + cursport_count);

						// Every kept record goes to the detail list, but only those whose
						// timestamp is not in the stored snapshot feed the hourly cache. The step
						// length is passed in metres, so 70 cm becomes 0.7.
						if (isUniqueSportData(tmp))
							saveSportDataToCache(tmp,
									this.stepLength / 100f);

						SimpleDateFormat sdf2 = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Logger.i(TAG, ">>RS运动时间mSportsData.sport_time_stamp:"
								+ tmp.sport_time_stamp);
						// Reassembles bytes 4 to 7 with the lowest byte first, for the log only.
						// Bytes 0x10 0x00 0x00 0x00 give 16. The * 1000 turns these seconds into
						// the milliseconds Date expects.
						long value = ((bytes[4] & 0xff) | ((bytes[5] & 0xff) << 8)
								| ((bytes[6] & 0xff) << 16) | ((bytes[7] & 0xff) << 24));
						Logger.d(TAG, ">>RS运动时间value:" + value + " | format:"+ sdf2.format(new Date(value * 1000)));
						Logger.i(TAG,
								">>RS收到运动详细数据-->2" + " time="
								+ sdf2.format(new Date(
										tmp.sport_time_stamp * 1000))
										+ " steps="
										+ String.valueOf(tmp.sport_steps)
										+ " energy="
										+ String.valueOf(tmp.sport_energy)
										+ " cal="
										+ String.valueOf(tmp.sport_cal));
						// Running sum of the steps in kept records.
						this.TotalStepCount += tmp.sport_steps;
					} else {
						Logger.d(TAG, "two record time less than 2s"+ this.lastTimeStamp + ","+ tmp.sport_time_stamp);
						lastTimeStamp = tmp.sport_time_stamp;
					}
					if ((bytes[3] & 0x80) == 0) {// There is more data
					}

				} else if ((bytes.length == 10 && bytes[2] == 25)) {// Get All Statistics
				} else if (bytes.length == 5
						&& bytes[2] == 27) {// sleep mode
					// In sleep mode the run ends right away through CANCEL. orderType is
					// incremented but not sent.
					if (bytes[3] == 0x01) {
						Logger.d(TAG, "device in sleep Mode....");
						mHandler.sendEmptyMessage(SLEEP_MODE_ON);
						mHandler.sendEmptyMessage(CANCEL);
						orderType++;
					} else {
						Logger.d(TAG, "device Not in sleep Mode....");
						mHandler.sendEmptyMessage(SLEEP_MODE_OFF);
						// Not in sleep mode: the sequence continues with step 12, which the
						// realtime info frame answers.
						orderType = 12;
						sendOrderToDevice(orderType);
					}
				}
			}
		Logger.d(TAG, "<<==finishValue:"+finishValue);
	}



	/**
	 * Linear scan: a record is new when no stored record has the same sport_time_stamp. A null or
	 * empty snapshot makes every record new.
	 */
	private boolean isUniqueSportData(SportsData newData) {
		if (mSportsDataListFromDb == null
				|| mSportsDataListFromDb.size() == 0) {
			return true;
		} else {
			boolean unique = true;
			for (SportsData mData : mSportsDataListFromDb) {
				if (newData.sport_time_stamp == mData.sport_time_stamp) {
					unique = false;
					break;
				}
			}
			return unique;
		}
	}

	/**
	 * Saves the received sport records on a background thread, then moves the sequence to the
	 * delete step 9 on the main thread.
	 */
	private class DBSaveSportsDataTask extends AsyncTask<List<SportsData>, Integer, List<SportsData>> {



		@Override
		protected synchronized List<SportsData> doInBackground(List<SportsData>... params) {
					Logger.d(TAG, "<<===>>进入保存运动数据线程1");
			Logger.d(TAG, "<<===>>Sport->[doInBackground]");
			isSaveData = true;
			isReaded = true;
			// An empty or null list saves nothing, but onPostExecute still sends or queues command
			// 9.
			if ((params[0] != null) && (params[0].size() > 0)) {
				Logger.w(TAG,"<<===>>保存的运动数据条数=" + params[0].size());

				dbService.saveSportsDataList(params[0]);

				mGetPedometerSportsDataList.clear();
			}
			return null;
		}



		@Override
		protected void onProgressUpdate(Integer... values) {
			Logger.d(TAG, "<<===>>Sport->[onProgressUpdate]");
			Logger.i(TAG, ">>>>323" + values[0]);

		}

		@Override
		protected void onCancelled() {
			Logger.d(TAG, "<<===>>Sport->[onCancelled]");
			super.onCancelled();

		}

		@Override
		protected void onPostExecute(List<SportsData> result) {
			Logger.d(TAG, "<<===>>Sport->[onPostExecute]");
			Logger.d(TAG, "<<===>>mConnected:" + mConnected);
			// If the link dropped while saving, orderType is set to 9 and a reconnect starts. The
			// next service discovery then sends 9 through getGattServiceAndSendData.
			if (!mConnected) {

				if (mBluetoothLeService != null) {
					Logger.d(TAG,"<<===>>mDeviceAddress:" + mDeviceAddress);
					mBluetoothLeService.NeedSynTime=false;
					Logger.d(TAG,"save data success! ,now del sport data, "+ "Bluetooth Disconnected...,reconnect.");
					orderType = 9;
					boolean result1 = mBluetoothLeService.connect(
							mDeviceAddress, getApplicationContext(), false);
					Logger.d(TAG, "<<===>>result1:" + result1+ " orderType=" + orderType);
				}
			} else {
				orderType = 9;
				Logger.d(TAG, "save data success! ,now del sport data");
				sendOrderToDevice(orderType);
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Saves the received sleep records on a background thread, then moves the sequence to the
	 * sleep delete step 10.
	 */
	private class DBSaveSleepDataTask extends
			AsyncTask<List<SleepData>, Integer, List<SleepData>> {

		@Override
		protected synchronized List<SleepData> doInBackground(List<SleepData>... params) {
			Logger.d(TAG, "<<===>>Sleep->[doInBackground]");
			isSaveData = true;
			// As with sport data, an empty list saves nothing, yet onPostExecute still goes to
			// step 10.
			if ((params[0] != null) && (params[0].size() > 0)) {
				Logger.w(TAG, "保存的睡眠数据条数=" + params[0].size());
				dbService.saveSleepDataList(params[0]);
				dbService.saveSleepCacheDataList(mLocalSleepDataList);
				mLocalSleepDataList.clear();
				mGetPedometerSleepDataList.clear();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Logger.d(TAG, "<<===>>Sleep->[onProgressUpdate]");
			Logger.i(TAG, "" + values[0]);
		}

		@Override
		protected void onCancelled() {
			Logger.d(TAG, "<<===>>Sleep->[onCancelled]");
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<SleepData> result) {
			Logger.d(TAG, "<<===>>Sleep->[onPostExecute]");
			Logger.d(TAG, "<<===>>mConnected:" + mConnected);
			// When disconnected, step 10 waits for the reconnect and the following service
			// discovery. When connected, it is sent at once.
			if (!mConnected) {
				if (mBluetoothLeService != null) {
					Logger.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
					orderType = 10;
					mBluetoothLeService.NeedSynTime=false;
					boolean result1 = mBluetoothLeService.connect(
							mDeviceAddress, getApplicationContext(), false);
					Logger.d(TAG, "<<===>>result1:" + result1 + " orderType="
							+ orderType);
				}
			} else {
				Logger.d(TAG, "save sleep data ok ,now delete sleepdata!");
				orderType = 10;

				sendOrderToDevice(orderType);

			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Adds one sport record to the hourly bucket for its date and hour, creating the bucket when
	 * none matches. Distance is steps times the step length in metres: 500 steps at 0.7 give
	 * 350.0.
	 */
	private void saveSportDataToCache(SportsData mSportsData,
			float mStepLength) {
		Logger.d(TAG, "--->saveSportDataToCache()");
		boolean find = false;
		long offsetTimestamp = mSportsData.sport_time_stamp + 28800L;
		long timesstamp = mSportsData.sport_time_stamp;
		 // The date and hour keys come from TimesrUtils applied to the raw record timestamp.
		 long date = TimesrUtils.getUnixDate( timesstamp );
		 int hour = TimesrUtils.getUnixHours(timesstamp);
		 Logger.d( "data-cache" , "timesstamp,date,hour :"+mSportsData.sport_time_stamp+","
				 				+date+","+hour);
		 
		 // At most one bucket matches a date and hour pair, since new ones are added only when the
		 // loop finds none. The loop stops at the first match.
		 for ( SportDataCache mSportCache : mSportDataCacheList ){
			 if( mSportCache.sportDataDate == date &&  
					mSportCache.sportDataHour == hour ){
				 find = true;
				 mSportCache.sportDataSteps += mSportsData.sport_steps;
				 mSportCache.sportDataDis += mSportsData.sport_steps * mStepLength;
				 mSportCache.sportDataCal += mSportsData.sport_cal;
				 Logger.d( "data-cache" , "update record");
				 break;
			 }
		 }
		 // The first record of an hour creates its bucket with that record's steps, calories and
		 // distance.
		 if ( find == false ){
			 SportDataCache spCache = new SportDataCache(date, hour, 
					mSportsData.sport_steps, mSportsData.sport_cal,
					mSportsData.sport_steps * mStepLength);
			 mSportDataCacheList.add(spCache);
			 Logger.d( "data-cache" , "add a record");
		 }	
	}
}
