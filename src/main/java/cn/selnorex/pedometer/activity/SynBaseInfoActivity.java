/*
 * Reads the user's profile from intent extras, binds to BluetoothLeService and connects to the
 * pedometer whose address is stored in the "setting" preferences. Once the service broadcasts that
 * GATT services were discovered, it sends the command chosen by orderType, and parses device
 * replies that arrive as broadcasts. An acknowledgement frame with status 0 finishes the activity
 * with RESULT_DATA_LOADED. A non-zero status, the 10-second timeout or the back key finishes it
 * without setting a result. Binding and receiver registration happen together in bindLeService and
 * are undone together in onDestroy, guarded by mIsBind.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SynBaseInfoActivity extends BaseActivity {
	
	private static final String TAG = "SynBaseInfoActivity";
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private boolean mConnected = false;
	private TextView textview_battery;
	private TextView textview_today_steps;
	private TextView tv_syndata;
	private ProgressBar progress_horizontal;
	/**
	 * Selects the command sendOrderToDevice builds: 1 sends personal info and 2 sends the display
	 * settings; any other value builds no command.
	 */
	private int orderType = 1;
	private BluetoothGattService mGattPedometerService;
	private BluetoothGattCharacteristic mWriteCharacteristic, mNotifyCharacteristic;
	private int retValue = 0;
	/**
	 * Set in bindLeService and cleared in onDestroy, so unbinding, unregistering the receiver and
	 * closing the service happen at most once and only after a bind.
	 */
	private boolean mIsBind = false;
	private String sex;
	private int height;
	private int weight;
	private int year;
	private int month;
	private int day;
	private int unit;
	private String time_format;// 时间格式
	
	/**
	 * Result code handed back to the caller on SUCCESS or STOPSPLASH; FINISH_CLOSE finishes
	 * without it.
	 */
	private static final int RESULT_DATA_LOADED = 333;// 数据加载完成
	private final static long SPLASHTIME = 3000;
	private static final int STOPSPLASH = 0;
	private static final int SUCCESS = 1111;
	private static final int FINISH_CLOSE = 1112; // 关闭
	/**
	 * Delay of the FINISH_CLOSE message posted in initView, so the screen closes after 10 s if no
	 * successful acknowledgement arrives first.
	 */
	private static final long TIME_PERIOD = 10000;// 10s

	/**
	 * Handler on the main thread that turns reply outcomes and the timeout into finishing the
	 * activity; SUCCESS and STOPSPLASH attach an empty Intent with RESULT_DATA_LOADED.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				setResult(RESULT_DATA_LOADED, new Intent());
				finish();
				break;
			case STOPSPLASH:
				Logger.d(TAG, "<<===>>STOPSPLASH");
				setResult(RESULT_DATA_LOADED, new Intent());
				finish();
				break;
			case FINISH_CLOSE:
				Logger.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
				finish();
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn_data_view);
		// Touching outside does not dismiss the screen; only the handler messages or the back key
		// end it.
		setFinishOnTouchOutside(false);
		Logger.d(TAG, "--->onCreate()");
		
		sex = getIntent().getStringExtra("sex");
		String sheight = getIntent().getStringExtra("height");
		// Only an empty string is replaced by the default here; other text goes straight to the
		// parser.
		if ("".equals(sheight)) {
			sheight = "170";
		}
		// Height is parsed as a float and truncated, so "172.8" becomes 172.
		height = (int) Float.parseFloat(sheight);
		String sweight = getIntent().getStringExtra("weight");
		Logger.d(TAG, "<<==sweight11:" + sweight);
		if ("".equals(sweight)) {
			sweight = "75";
		}
		
		// Weight is held in hundredths of a unit, rounded: "75" gives 7500 and "70.5" gives 7050.
		weight = Math.round(Float.parseFloat(sweight) * 100);
		Logger.d(TAG, "<<==sweight22:" + sweight);
		
		String syear = getIntent().getStringExtra("year");
		// Missing birthday parts default to 1988-01-01.
		if ("".equals(syear)) {
			syear = "1988";
		}
		year = Integer.parseInt(syear);
		String smonth = getIntent().getStringExtra("month");
		if ("".equals(smonth)) {
			smonth = "1";
		}
		month = Integer.parseInt(smonth);
		
		String sday = getIntent().getStringExtra("day");
		if ("".equals(sday)) {
			sday = "1";
		}
		day = Integer.parseInt(sday);
		// Unit falls back to 1 when the extra is absent.
		unit = getIntent().getIntExtra("unit", 1);
		
		
		// This copy is only logged in sendOrderToDevice; SetDisPlayUnit reads the preference again
		// itself.
		time_format = (String) ConfigHelper.getSharePref(SynBaseInfoActivity.this, "setting",
				"time_format_key", ConfigHelper.DATA_STRING);
		initView();
	}
	
	private void initView(){
		textview_battery = (TextView) findViewById(R.id.textview_battery);
		textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
		tv_syndata = (TextView) findViewById(R.id.tv_syndata);
		progress_horizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
		// Address that onServiceConnected later passes to connect.
		mDeviceAddress = (String) ConfigHelper.getSharePref(SynBaseInfoActivity.this, "setting",
				"MAC_KEY", ConfigHelper.DATA_STRING);
		
		Logger.i(TAG, "mac="+mDeviceAddress);
		
		bindLeService();
		
		// The first command sent after service discovery is the personal-info frame.
		orderType = 1;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());		
		Logger.d(TAG, ">>>>start:"+date);
				
		mHandler.sendEmptyMessageDelayed(FINISH_CLOSE, TIME_PERIOD);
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
	
	public void bindLeService() {
		mIsBind = true;
		Intent gattServiceIntent = new Intent(SynBaseInfoActivity.this,BluetoothLeService.class);
		// The connection callback arrives later on the main thread, so the receiver registered
		// next is already listening before connect is called.
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		//注册广播接收器
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to the service's LocalBinder to get the service instance
			// directly.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			BluetoothLeService.NeedSynTime = false;
			// Connection progress is reported back through the broadcasts handled by
			// mGattUpdateReceiver.
			mBluetoothLeService.connect(mDeviceAddress, SynBaseInfoActivity.this, true);
			Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService="+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Logger.d(TAG, "<<===>>onServiceDisconnected");
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// While SynBlueToothDataService.isInAutoSynMode is set every broadcast is ignored, so
			// no command is sent and only the timeout or back key closes the screen.
			if (SynBlueToothDataService.isInAutoSynMode) {
				Logger.d(TAG, "In AutoSynMode.... exit...");
				return;
			} else {
				Logger.i(TAG, "BroadcastReceiver.action=" + action);
				if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
					mConnected = true;
				} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
					Logger.d(TAG, "<<===>>222222222222222222222222");
					Logger.d(TAG, "<<===>>蓝牙断开");
					mConnected = false;
				} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					Logger.d(TAG, "<<===>>333");
					Logger.d(TAG, "====>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
					// Service discovery is the trigger for sending the command, since the device
					// can only be written after its services are known.
					sendOrderToDevice(orderType); // 开始发送数据
				}  else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
					final byte[] recvData = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
					Logger.e(TAG, "获取到的数据："+NumberUtils.bytes2HexString(recvData));
					parseBytesArray(recvData);
				}else {
					final byte[] recvData = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
					Logger.e(TAG, "获取到的数据111："+NumberUtils.bytes2HexString(recvData));
					parseBytesArray(recvData);
				}
			}

		}
	};

	/**
	 * 解析返回的数组
	 * @param byteArray
	 */
	private void parseBytesArray(byte[] byteArray) {
		Logger.d(TAG, "<<==>>进入解析数据");
		// Acknowledgement frame: exactly 6 bytes, header 0x6e 0x01 0x01, command id in byte 3,
		// status in byte 4 and 0x8f at the end; id 0x07 answers the personal-info command and
		// status 0 means success.
		if (byteArray.length == 6  && byteArray[0] == 0x6e && byteArray[1] == 0x01 && byteArray[2] == 0x01 && byteArray[3] == 0x07
				&& byteArray[5] == (byte) 0x8f) {
			if (byteArray[4] == 0x00) {
				Logger.d(TAG, "<<==>>设置个人信息操作成功");
				mHandler.sendEmptyMessage(SUCCESS);
			} else {
				mHandler.sendEmptyMessage(FINISH_CLOSE);
			}
		}
		
		// Same frame layout with command id 0x1a; status 0 again means success, anything else
		// closes without a result.
		if (byteArray.length == 6  && byteArray[0] == 0x6e && byteArray[1] == 0x01 && byteArray[2] == 0x01 && byteArray[3] == 0x1a
				&& byteArray[5] == (byte) 0x8f) {
			if (byteArray[4] == 0x00) {
				Logger.d(TAG, "<<==>>设置单位操作成功");
				mHandler.sendEmptyMessage(SUCCESS);
			} else {
				mHandler.sendEmptyMessage(FINISH_CLOSE);
			}
		}
	}

	/**
	 * 同步个人信息。
	 * 顺序：性别-生日-身高-体重
	 */
	private byte[] getSynPerSonData() {
		// Twelve-byte template; bytes 3 to 10 are overwritten below, while the header 0x6e 0x01
		// 0x07 and the last two bytes are sent as they are.
		byte[] data = new byte[] { 0x6e, 0x01, 0x07, 0x00, 0x07, (byte) 0xba, 0x08, 0x02, (byte) 0xaa, 0x58, 0x1b, (byte) 0x8f };

		try {
			Logger.d(TAG, "<<==sex:" + sex);
			Logger.d(TAG, "<<==height:" + height);
			Logger.d(TAG, "<<==weight:" + weight);
			Logger.d(TAG, "<<==year:" + year);
			Logger.d(TAG, "<<==month:" + month);
			Logger.d(TAG, "<<==day:" + day);
			// Sex "0" is sent as 0; any other value, null included, is sent as 1.
			if ("0".equals(sex)) {
				data[3] = 0x00;
			} else {
				data[3] = 0x01;
			}
			// Out-of-range values are replaced by defaults and written back to the fields, so the
			// frame never carries a height outside 50 to 280.
			if (height < 50 || height > 280) {
				height = 170;
			}
			// Weight is in hundredths, so the accepted range is 20.00 to 400.00; for example 7050
			// stays as is, 1500 becomes 7500.
			if (weight < 20 * 100 || weight > 400 * 100) {
				weight = 75 * 100;
			}
			if (year < 1900) {
				year = 2014;
			}
			if (month < 1 || month > 12) {
				month = 1;
			}
			if (day < 1 || day > 31) {
				day = 1;
			}

			// Year and weight are each written as two bytes, taken from element 3 and then element
			// 2 of the array that NumberUtils.intToByteArray returns.
			data[4] = NumberUtils.intToByteArray(year)[3];
			data[5] = NumberUtils.intToByteArray(year)[2];
			data[6] = (byte) month;
			data[7] = (byte) day;
			// The cast keeps the low 8 bits, so a height of 170 is sent as 0xaa.
			data[8] = (byte) height;
			data[9] = NumberUtils.intToByteArray(weight)[3];
			data[10] = NumberUtils.intToByteArray(weight)[2];
		
			Logger.d(TAG, NumberUtils.binaryToHexString(data));
		} catch (Exception e) {
			Logger.d(TAG, "-----------Exception");
		}
		
		return data;
	}

	private void getGattServiceAndSendData() {
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();
		Logger.i(TAG, "mGattPedometerService="+ mGattPedometerService + " Ch_1=" + mWriteCharacteristic + " Ch_2=" + mNotifyCharacteristic);
		
		// 发送命令。
		sendOrderToDevice(orderType);
	}
	
	private void sendOrderToDevice(int orderType) {
		Logger.d(TAG, "<<==time_format:" + time_format);
		Logger.d(TAG, "<<==unit:" + unit);
		// With no bound service, for example after onServiceDisconnected, nothing is sent and the
		// timeout closes the screen.
		if (mBluetoothLeService != null) {
			byte[] orderByte = null;
			switch (orderType) {
				case 1:
					orderByte = getSynPerSonData();
					break;
				case 2:
					orderByte = SetDisPlayUnit();
					break;
				default:
					break;
			}
			mBluetoothLeService.sendDataToPedometer(orderByte);
			Logger.w(TAG, "要发送的命令是="+ NumberUtils.bytes2HexString(orderByte));
		}
	}
	
	private byte[] SetDisPlayUnit() {
		boolean is24H = false;
		boolean isShowDate = false;
		boolean isShowBattery = false;
		boolean isVertical = false;
		// This local copy shadows the field, so the preference is read fresh each time the frame
		// is built.
		String time_format = (String) ConfigHelper.getSharePref(this, "setting",
				"time_format_key", ConfigHelper.DATA_STRING);

		// The date type comes from the application context's preferences and is handed through to
		// the frame builder unchanged.
		int dateType = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting",
				"DATE_TYPE_ITEM_KEY", ConfigHelper.DATA_INT);

		// The prefix gives 12- or 24-hour time, "_d" turns on the date, "_b" the battery and "_v"
		// vertical layout; an unmatched value leaves every flag false, the same as "12".
		if ("12".equals(time_format)) {
			is24H = false;
			isShowDate = false;
			isShowBattery = false;
		} else if ("24".equals(time_format)) {
			is24H = true;
			isShowDate = false;
			isShowBattery = false;
		} else if ("24_d".equals(time_format)) {
			is24H = true;
			isShowDate = true;
			isShowBattery = false;
		} else if ("24_d_b".equals(time_format)) {
			is24H = true;
			isShowDate = true;
			isShowBattery = true;
		} else if ("12_d".equals(time_format)) {
			is24H = false;
			isShowDate = true;
			isShowBattery = false;
		}  else if ("12_d_b".equals(time_format)) {
			is24H = false;
			isShowDate = true;
			isShowBattery = true;
		} else if ("12_v".equals(time_format)) {
			is24H = false;
			isShowDate = false;
			isVertical = true;
			isShowBattery = false;
		} else if ("24_v".equals(time_format)) {
			is24H = true;
			isShowDate = false;
			isVertical = true;
			isShowBattery = false;
		} else if ("12_v_d".equals(time_format)) {
			is24H = false;
			isShowDate = true;
			isVertical = true;
			isShowBattery = false;
		} else if ("24_v_d".equals(time_format)) {
			is24H = true;
			isShowDate = true;
			isVertical = true;
			isShowBattery = false;
		}

		if (unit == 0) {
			// 公制
		} else {
			// 英制
		}
		// AdvancedActivity.getTimeorderBytes builds the frame from the four flags and the date
		// type; unit does not change the bytes.
		byte[] temp = AdvancedActivity.getTimeorderBytes(this, is24H, isShowDate, isShowBattery, isVertical, dateType);
		Logger.d(TAG, "now set device Unit : data :" + NumberUtils.binaryToHexString(temp));
		return temp;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and closes through the handler without a result; other keys get
		// the default handling.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.d(TAG, "<<=>>KEYCODE_BACK");
			mHandler.sendEmptyMessage(FINISH_CLOSE);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
