/*
 * Screen that puts the pedometer into sleep mode and later wakes it, then shows how long it has
 * been asleep. Opening binds BluetoothLeService and sets orderType to 1. The broadcast receiver
 * sends the current order once the device's services are discovered and hands the first reply to
 * parseBytesArray, which posts a result message to mHandler. mHandler updates the
 * shared-preference start time, the progress dialog and the elapsed-time display. A Timer then
 * refreshes hours and minutes every two seconds, and the wake button repeats the same cycle with
 * orderType 2.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sleep mode setting
 */
public class StartSleepActivity extends BaseActivity {
	private final String TAG = getClass().getName();
	private ImageButton btn_left;

	private TextView tv_title;
	/**
	 * Static flag, true from onCreate until onDestroy, so other code can tell this screen is open.
	 */
	public static boolean isInSleepMode = false;
	private TextView sleep_hour, sleep_min;
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private boolean mIsBind = false;
	private long sleepSeconds = 0;
	/**
	 * Order to send: 1 (enter sleep) is set in bindLeService and 2 (wake) in btn_awake_clicked.
	 * The handler branches on it.
	 */
	private int orderType = 0;
	private AlertDialog.Builder builder = null;
	private boolean isNeedAddTime = false;
	private ProgressDialog mProgressDialog = null;
	private long lastSleepTimeStamp = 0;
	/**
	 * Wait in milliseconds before a pending order is reported as failed.
	 */
	private static final long MAXSYNTIME = 15 * 1000;
	final int SynSleepTIMEOUT = 0x9235;
	final int SynSleepOK = 0x9236;
	final int SynSleepAlreadyIN = 0x9237;
	private Timer timer = null;
	/**
	 * Set when a reply arrives, so a timeout still queued for the same request shows no failure
	 * dialog.
	 */
	private boolean isAlreadyReturn = false;
	/**
	 * Gate for the broadcast receiver, cleared after the first data packet so later packets are
	 * ignored until a new connect or wake request sets it again.
	 */
	private boolean isNeedRespond = true;
	private Random rand = null;
	private int randomcode = 0;
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startsleep_view);
		isInSleepMode = true;
		findView();
		init();

		rand = new Random();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// After unBindLeService clears mIsBind, queued results and timeouts are dropped,
				// so nothing touches the screen during or after destruction.
				if (!mIsBind) {
					return;
				}

				Logger.d(TAG, "msg.what:" + msg.what);

				switch (msg.what) {
					case SynSleepTIMEOUT:
						Logger.d(TAG, "SynSleepTimeout");

						// The random code ties this timeout to the latest showProgressDiag call, so
						// timeouts queued by earlier calls are ignored. isAlreadyReturn stops a
						// timeout that fires after the device has already replied.
						if (msg.arg1 == randomcode && !isAlreadyReturn) {
							closeProgressDiag();
							builder = new AlertDialog.Builder(
									StartSleepActivity.this);
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(
									getString(android.R.string.ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Only a failed start closes the screen. A failed wake
											// leaves it open so the user can retry.
											if (orderType == 1) {
												finish();
											}

										}
									});
							builder.show();
						}

						break;

					case SynSleepOK:
						Logger.d(TAG,
								"startsleepstatus:synokordertype:" + orderType);
						isAlreadyReturn = true;
						// A confirmed start records now as the sleep start, both in memory for the
						// display and in preferences for later sessions.
						if (orderType == 1) {
							closeProgressDiag();
							isNeedAddTime = true;
							lastSleepTimeStamp = System.currentTimeMillis();
							ConfigHelper.setSharePref(PublicData.appContext, "setting", "LAST_SLEEP_TIME_KEY", lastSleepTimeStamp);
						} else if (orderType == 2) {
							// A confirmed wake clears the stored start time, then closes the
							// screen after four seconds.
							ConfigHelper.setSharePref(PublicData.appContext, "setting", "LAST_SLEEP_TIME_KEY", 0);
							mHandler.postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 4000);
						}
						break;

					case SynSleepAlreadyIN:

						Logger.d(TAG,
								"startsleepstatus:synalreadyinordertype:"
										+ orderType);
						isAlreadyReturn = true;
						// The device was already asleep, so the start time saved by an earlier
						// session is reused. If reading it fails or it was cleared to 0, counting
						// restarts from now.
						if (orderType == 1) {

							closeProgressDiag();
							isNeedAddTime = true;
							try {
								lastSleepTimeStamp = (Long) ConfigHelper.getSharePref(PublicData.appContext, "setting", "LAST_SLEEP_TIME_KEY", ConfigHelper.DATA_LONG);
							} catch (Exception e) {
								lastSleepTimeStamp = 0l;
							}
							if (lastSleepTimeStamp <= 0) {
								lastSleepTimeStamp = System.currentTimeMillis();
							}

						} else if (orderType == 2) {
							ConfigHelper.setSharePref(PublicData.appContext, "setting", "LAST_SLEEP_TIME_KEY", 0);
							mHandler.postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 4000);
						}

						break;

					default:
						break;
				}
			}
		};

		setListeners();

		bindLeService();

		// Refresh task, first run after 2 s and then every 2 s. It does nothing until a start
		// reply sets isNeedAddTime.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				if (isNeedAddTime) {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The absolute difference keeps the count non-negative even if the
								// stored start time is later than now. For example, 5000 s gives
								// hours = 1 and mins = 83 % 60 = 23.
								sleepSeconds = (Math.abs(System.currentTimeMillis() - lastSleepTimeStamp)) / 1000;
								int hours = (int) sleepSeconds / 3600;
								int mins = ((int) sleepSeconds / 60) % 60;
								sleep_hour.setText("" + hours);
								sleep_min.setText("" + mins);
							}
						});
					} catch (Exception e) {
					}
				}
			}
		}, 2000, 2000);


		// Shown for the initial sleep order, which is only sent after the service connects and
		// discovery completes.
		showProgressDiag();
	}

	@SuppressWarnings("deprecation")
	private void showProgressDiag() {
		// A fresh random code makes any earlier queued timeout mismatch in the handler, so only
		// the latest request can fail.
		isAlreadyReturn = false;
		Message msg = Message.obtain();
		randomcode = rand.nextInt();
		msg.arg1 = randomcode;
		msg.what = SynSleepTIMEOUT;
		mHandler.sendMessageDelayed(msg, MAXSYNTIME);

		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.loading), true, true);
		} else {
			mProgressDialog.show();
		}

		// Applied on every call, so a reused dialog cannot be dismissed by an outside touch. The
		// back key still cancels it, since the dialog is created cancelable.
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void closeProgressDiag() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();// 关闭ProgressDialog
		}
	}

	private void findView() {

		tv_title = (TextView) findViewById(R.id.title);
		btn_left = (ImageButton) findViewById(R.id.btn_left);
		sleep_hour = (TextView) findViewById(R.id.sleep_hour);
		sleep_min = (TextView) findViewById(R.id.sleep_min);

	}

	public void init() {

		tv_title.setText(getString(R.string.sleep));

	}

	private void bindLeService() {
		// Sleep mode is the first order because the screen is opened to start sleep.
		orderType = 1;
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	// 解绑定蓝牙服务
	private void unBindLeService() {
		if (!mIsBind) {
			return;
		}

		// The receiver and service are released together, matching the pair registered in
		// bindLeService.
		unbindService(mServiceConnection);
		unregisterReceiver(mGattUpdateReceiver);

		if (mBluetoothLeService != null) {
			// Closing the service's connection here means the next screen that binds it must
			// reconnect.
			mBluetoothLeService.close();
		}

		mBluetoothLeService = null;
		mIsBind = false;

	}

	// 向设备发送指令
	private void sendOrderToDevice(int orderType) {

		if (mBluetoothLeService != null) {
			byte[] cmd = null;
			// Each order maps to a fixed 8-byte frame. The frames differ only in their fourth
			// byte.
			switch (orderType) {
				case 1:
					cmd = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x20,
							(byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x8f};
					break;
				case 2:
					cmd = new byte[]{(byte) 0x6e, (byte) 0x01, (byte) 0x20,
							(byte) 0x40, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x8f};
					break;
			}

			mBluetoothLeService.sendDataToPedometer(cmd);
			Logger.w(TAG,
					"要发送的命令是=" + NumberUtils.bytes2HexString(cmd));
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName,
									   IBinder service) {
			// Automatic time sync is turned off for this connection before connecting to the MAC
			// address saved in the "setting" preferences.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			mBluetoothLeService.NeedSynTime = false;
			mDeviceAddress = (String) ConfigHelper.getSharePref(StartSleepActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
			// Reopens the receiver so the reply to this connection is handled.
			isNeedRespond = true;
			mBluetoothLeService.connect(mDeviceAddress,
					StartSleepActivity.this, true);
			Logger.i(TAG,
					"onServiceConnected()-->mBluetoothLeService="
							+ mBluetoothLeService);

		}

		public void onServiceDisconnected(ComponentName componentName) {
			Logger.d(TAG, "<<===>>onServiceDisconnected");
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.i(TAG,
					"BroadcastReceiver.action=" + action + "isNeedRepond:"
							+ isNeedRespond);

			// Broadcasts are skipped while a reply was already consumed or while the background
			// auto-sync mode owns the connection.
			if (!isNeedRespond || SynBlueToothDataService.isInAutoSynMode) {
				Logger.d(TAG,
						"isNeedRespond ||  SynBlueToothDataService.isInAutoSynMode : True");
				return;
			}

			// Connection-state broadcasts are deliberately ignored. A failed connect is reported
			// only by the handler timeout.
			if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)
					|| "cn.l50a.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)
					|| "cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {

			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				BluetoothLeService.SendTimeOut = false;
				// Sends whichever order is current, so one discovery path serves both sleep and
				// wake.
				sendOrderToDevice(orderType);

			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// Cleared before parsing, so only this first packet is handled even if it matches
				// neither reply pattern.
				isNeedRespond = false;
				byte[] data = intent
						.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,
						"获取到的数据：" + NumberUtils.bytes2HexString(data));
				Logger.d(TAG, "<<==data length is "
						+ data.length);

				parseBytesArray(data);

			}
		}
	};

	private void parseBytesArray(byte[] data) {


		// A 6-byte reply matching the fixed bytes at positions 0, 1, 3 and 5 means the order took
		// effect. A 5-byte reply with its own pattern means the device was already in sleep mode.
		// Anything else is ignored and the timeout later reports failure.
		if (data.length == 6 && data[0] == 110 && data[1] == 1 && data[3] == 32
				&& data[5] == (byte) 0x8F) {
			mHandler.sendEmptyMessage(SynSleepOK);
			Logger.d(TAG, "set sucessful");
		} else if (data.length == 5 && data[0] == 110 && data[1] == 1
				&& data[2] == 27 && data[4] == (byte) 0x8F) {
			Logger.d(TAG, "set sucessful,already in sleep Mode");
			mHandler.sendEmptyMessage(SynSleepAlreadyIN);
		}

	}

	@Override
	protected void onDestroy() {
		isInSleepMode = false;
		super.onDestroy();
		// The timer thread must be stopped explicitly, since it is not tied to the activity
		// lifecycle.
		timer.cancel();
		timer = null;
		isNeedRespond = false;
		closeProgressDiag();
		unBindLeService();
	}

	public void btn_awake_clicked(View view) {
		// The timeout is armed before the Bluetooth checks. If Bluetooth is missing or off, the
		// failure dialog still appears after 15 s.
		showProgressDiag();
		System.out.println("onclick awake btn");
		orderType = 2;
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this,
					R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
		} else {
			// With a live link the wake order goes out immediately. Otherwise a reconnect is
			// started and the order is sent from the services-discovered broadcast.
			if (BluetoothLeService.isConnected) {
				isNeedRespond = true;
				sendOrderToDevice(orderType);
			} else {
				isNeedRespond = true;
				mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
				// If the service is not bound yet, no connect is attempted here and the wake
				// request ends in a timeout.
				if (mBluetoothLeService != null)
					mBluetoothLeService.connect(mDeviceAddress, this, true);
			}

		}
	}

	public void setListeners() {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	public void btn_return_clicked(View view) {
		finish();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly and onDestroy unbinds. Returning false reports the key
		// as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
