/*
 * Settings screen for a bound pedometer: it shows the stored watch ID and firmware version, opens
 * the pairing, removal and reset screens, rewrites the device's watch ID over Bluetooth LE, and
 * checks for, downloads and starts firmware updates. It binds BluetoothLeService in onCreate and
 * registers mGattUpdateReceiver; device replies come back as broadcasts, which parseBytesArray
 * turns into Handler messages. Network work runs on plain threads (GetNewAPP, GetUpdateZip,
 * UploadFwVerRunnable), which post message codes to mHandler so dialogs and the update activity
 * start on the UI thread. Version numbers and IDs are shared through the "setting" preferences via
 * ConfigHelper.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/****
 * 新的带返回功能的设置界面
 */
public class SetUpDeviceActivity1 extends BaseActivity {
	private static final String TAG = "SetUpDeviceActivity1";
	private RelativeLayout layout_addnew;// 添加设备
	private RelativeLayout layout_remove;// 删除设备
	private RelativeLayout layout_debug;//
	private RelativeLayout layout_set_up_deveice;//
	private RelativeLayout layout_writeWatchID;
	private ScrollView sv_main;
	private ScrollView sv_watchid;
	private Handler mHandler;
	TextView title;
	private BluetoothLeService mBluetoothLeService;// 绑定的服务
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattService mGattPedometerService;
	private TextView top_title_battery;
	private TextView top_title_time;
	private Button btn_bind = null;// 连接按钮
	private Button btn_unbind = null;// 注销按钮
	private String mDeviceAddress;// 设备地址
	/**
	 * Pending command for sendOrderToDevice; 0 means "rewrite watch ID". It is kept here so the
	 * command can be sent later, once the service reports discovered GATT services.
	 */
	private int orderType = 0;
	/**
	 * True between bindLeService and onDestroy; it keeps onDestroy from unbinding or unregistering
	 * twice, or unbinding when nothing was bound.
	 */
	private boolean mIsBind = false;
	private boolean mConnected = false;// 是否连接上
	private TextView tv_bind;// 连接按钮
	private TextView tv_watchid;// 设备watchID
	private TextView tv_fwversion;// 设备固件版本
	private TextView tv_watchid1;// 设备watchID
	private TextView tv_fwversion1;// 设备固件版本
	private TextView tv_update;
	// 用于升级固件
	private HttpUtil mHttpUtil = null;
	AlertDialog.Builder builder = null;
	// 是否需要响应接收数据
	private boolean needRespond = false;
	private RelativeLayout layout_reset;// 重置设备
	private RelativeLayout layout_imei;// imei
	private RelativeLayout layout_update;// 固件更新
	/**
	 * The 20-character ID the user typed; it is kept until the command is actually sent, which may
	 * be after a reconnect.
	 */
	private String sWatchID = "";
	/**
	 * Shared by the UI-thread handler, which creates it, and the worker threads, which dismiss
	 * whichever dialog is current.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_up_device_view1);
		initView();
		// bindService
		bindLeService();

		// Every UI step of the update flow runs here. Worker threads send only message codes, so
		// dialogs, toasts and the activity start happen on the main thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Posted by GetNewAPP before its HTTP request, so the progress dialog covers the
				// version check.
				case GET_FIRVERSIONING:
					progressDialog = DialogUtil.showMsg(SetUpDeviceActivity1.this, getString(R.string.get_firversioning));
					if (progressDialog != null) {
						progressDialog.show();
					}
					break;
				// Posted only when GetNewAPP finds a newer server version; `version` was set by
				// that thread just before. Confirming starts the zip download on a new thread.
				case ISUPDATE:
					AlertDialog.Builder builder = new AlertDialog.Builder(SetUpDeviceActivity1.this);
					builder.setMessage(getString(R.string.update_hint) + version + getString(R.string.update_hint1));

					builder.setNegativeButton(getString(android.R.string.no), null);
					builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(GetUpdateZip).start();
						}
					});
					builder.show();
					break;
				// Posted by GetUpdateZip after application.zip is saved in the files directory.
				// The bound service and the file name are passed through PublicData statics, and
				// the request code UPDATESUCCESS lets onActivityResult store the new version when
				// the update activity returns RESULT_OK.
				case UPDATEZIP_OK:
					PublicData.tmpBluetoothLeService = mBluetoothLeService;
					PublicData.nordicZipName = "application.zip";
					PublicData.updateStep = 1;
					Intent intent = new Intent(SetUpDeviceActivity1.this, DfuUpdateFirmware.class);
					startActivityForResult(intent, UPDATESUCCESS);
					break;
				case UPDATEING:
					progressDialog = DialogUtil.updateing(SetUpDeviceActivity1.this);
					if (progressDialog != null) {
						progressDialog.show();
					}
					break;
				case CHANGEID_OK:
					Toast.makeText(SetUpDeviceActivity1.this, "ReWrite WatchID Success!", Toast.LENGTH_LONG).show();
					break;
				case CHANGEID_FAIL:
					Toast.makeText(SetUpDeviceActivity1.this, "ReWrite WatchID FAIL!", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		mHttpUtil = new HttpUtil(this);
	}

	/****
	 * 绑定蓝牙服务
	 */
	public void bindLeService() {
		// Set before binding so onDestroy releases the binding and the receiver even if the
		// service never connects.
		mIsBind = true;
		Logger.d(TAG, "bind le Service");
		// 开始绑定服务
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if needed. mBluetoothLeService stays null until
		// onServiceConnected runs, so the callers below check it for null first.
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// 注册接受服务发回的数据
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	/****
	 * 绑定服务
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			// The cast works only because the service is bound in-process and returns its
			// LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so the null checks in the click handler and sendOrderToDevice skip sending
			// while the service is gone.
			mBluetoothLeService = null;
			Logger.i(TAG, "DISCONNECT...");
		}
	};

	/***
	 * 解析发送过来的数据
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All actions, connect and disconnect included, are dropped while no watch-ID reply is
			// awaited.
			if (!needRespond) {
				Logger.d(TAG, "--Not Need Response");
				return;
			}
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Logger.d(TAG, "Connected......................");
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Logger.d(TAG, "DisConnected......................");
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Covers the case where the device was not connected: the OK handler only calls
				// connect, and the pending order (orderType, sWatchID) goes out here once services
				// are discovered.
				Logger.d(TAG, "DISCOVERD......................");
				// 服务发现后发送待发命令
				sendOrderToDevice(orderType);
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// Raw notification bytes from the device; they are only parsed, never written
				// back.
				byte[] bytes = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");

				Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
				parseBytesArray(bytes);
			}
		}
	};

	/**
	 * Newest server firmware version string such as "2.5". GetNewAPP writes it from the
	 * preferences, and the ISUPDATE message puts it in the prompt.
	 */
	private String version = "";
	/**
	 * Handler message codes (UPDATEZIP_OK, GET_FIRVERSIONING, ISUPDATE, UPDATEING, CHANGEID_OK,
	 * CHANGEID_FAIL) and activity request codes (UPDATESUCCESS, REQUEST_ENABLE_BT). The values in
	 * each group must stay distinct, because the switch and onActivityResult branch on them.
	 */
	private static final int UPDATEZIP_OK = 1111;
	private static final int GET_FIRVERSIONING = 0x8ae;
	private static final int ISUPDATE = 0xd05;
	private static final int UPDATEING = 0x115C;
	private final int UPDATESUCCESS = 5555;
	private static final int NetWorkError = 0x12D6;
	private static final int UnbindingSuccess = 4820;
	private static final int UnbindingFail = 4821;
	private static final int REQUEST_ENABLE_BT = 3111;
	private static final int CHANGEID_OK = 554553;
	private static final int CHANGEID_FAIL = 554560;
	
	private void parseBytesArray(byte[] bytes) {
		Message msg;
		// Matches the 6-byte reply described above getChangeIDBytes: 110 is 0x6E, and -7 is 0xF9
		// read as a signed byte. bytes[4] is the status byte; any other frame is ignored and
		// needRespond stays set.
		if (bytes.length == 6 && bytes[0] == 110 && bytes[2] == 1 && bytes[3] == -7) {

			msg = Message.obtain();
			// Cleared before the result is posted, so later broadcasts are ignored until the user
			// starts another rewrite.
			needRespond = false;
			switch (bytes[4]) {
			case 0:
				mHandler.sendEmptyMessage(CHANGEID_OK);
				break;
			default:
				mHandler.sendEmptyMessage(CHANGEID_FAIL);
				break;
			}
		}
	}

	/***
	 * 发送命令到设备
	 * 
	 * @param orderType
	 *            命令类型，用来确定要发送哪条命令
	 */
	private void sendOrderToDevice(int orderType) {
		// Does nothing while the service is unbound. Only type 0 builds a frame; for any other
		// type order stays null.
		if (mBluetoothLeService != null) {

			byte[] order = null;

			switch (orderType) {
			case 0:// 修改watchID
				order = getChangeIDBytes(sWatchID);
				break;
			}
			mBluetoothLeService.sendDataToPedometer(order);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(order));
		}
	}

	/** Click Listener **/
	private View.OnClickListener layoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_setup_new:
				// With a stored bound ID the user goes to the device screen; with none, the
				// selected device name is cleared and pairing starts from the Bluetooth screen.
				String watchId = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);

				Intent intent3;
				if (watchId != null && !"".equals(watchId)) {
					intent3 = new Intent(SetUpDeviceActivity1.this, SetUpDeviceActivity.class);
				} else {
					PublicData.selectDeviceName = "";
					intent3 = new Intent(SetUpDeviceActivity1.this, TurnOnBluetoothActivity.class);
				}
				startActivity(intent3);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case R.id.layout_update1:
			case R.id.layout_update:
				// Update check. It needs network first, then a Bluetooth adapter, then Bluetooth
				// enabled, because the DFU step later uses the bound BLE service.
				HttpUtil mHttpUtil1 = new HttpUtil(SetUpDeviceActivity1.this);
				// 判断网络是否可用
				if (!mHttpUtil1.isNetworkConnected()) {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(SetUpDeviceActivity1.this);
					builder2.setIcon(R.drawable.ic_launcher);
					builder2.setTitle(R.string.os_hint_title);
					builder2.setMessage(R.string.NetWorkError);
					builder2.setPositiveButton(getString(android.R.string.ok), null);
					builder2.show();
					return;
				}
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					Toast.makeText(SetUpDeviceActivity1.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
					return;
				}
				// When Bluetooth is off the user is asked to enable it, and the version check does
				// not start in this pass; a cancel is reported in onActivityResult.
				if (!mBluetoothAdapter.isEnabled()) {
					final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				} else {
					// 开始新线程查询网络是否有新版本
					new Thread(GetNewAPP).start();
				}
				break;
			case R.id.layout_remove:
				Intent intent1 = new Intent(SetUpDeviceActivity1.this, SetUpDeviceActivity.class);
				startActivity(intent1);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case R.id.layout_reset:// 重置设备
				Intent intent = new Intent(SetUpDeviceActivity1.this, ReSetDeviceActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_debug:
				showInfo(1);
				break;
			case R.id.layout_changeID:
				final EditText inputServer = new EditText(SetUpDeviceActivity1.this);
				inputServer.setText("");
				AlertDialog.Builder builder1 = new AlertDialog.Builder(SetUpDeviceActivity1.this);
				builder1.setTitle("ReWrite Device WatchID").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer).setNegativeButton("Cancel", null);
				builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both checks are needed: 20 characters must also be 20 bytes in the
						// platform charset. For example, a 20-character input with one multi-byte
						// character gives more than 20 bytes and is rejected, so the ID fills the
						// 20-byte slot in getChangeIDBytes exactly.
						if (inputServer.getText().length() == 20 && inputServer.getText().toString().getBytes().length == 20) {
							if (mBluetoothLeService != null) {
								sWatchID = inputServer.getText().toString();
								needRespond = true;
								
								// If the link is up the frame goes out now. Otherwise connect uses
								// the MAC stored under "MAC_KEY", and the receiver sends the frame
								// after service discovery.
								if (BluetoothLeService.isConnected) {
									orderType = 0;
									sendOrderToDevice(orderType);
								} else {
									String mAddress = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
									mBluetoothLeService.connect(mAddress, SetUpDeviceActivity1.this, true);
								}
							}
						} else {
							Toast.makeText(SetUpDeviceActivity1.this, "WatchID Length must be 20!", Toast.LENGTH_LONG).show();
						}
					}
				});
				builder1.show();
				break;
			}
		}
	};
	// 获取网络最新版本
	Runnable GetNewAPP = new Runnable() {
		@Override
		public void run() {
			Logger.d(TAG, "--GetNewAPP---");
			// 显示正在获取版本
			mHandler.sendEmptyMessage(GET_FIRVERSIONING);
			int resultCode = 0;
			// Runs off the UI thread because of the blocking HTTP call. The installed firmware
			// version is read as two ints from the preferences.
			int CURRENT_VER_MAJOR_ITEM = (Integer) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
			int CURRENT_VER_MINOR_ITEM = (Integer) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(SetUpDeviceActivity1.this, R.raw.server);
			Properties props = pu.getPropsObj();

			String url = props.getProperty("server.newapp.check", "http://test.fashioncomm.com/common/api/check_version");
			// With major 1 and minor 3 the query ends in "&version=1.3". The device type and name
			// are fixed strings unless the raw server properties select the custom build below.
			String params = "deviceType=L50A&deviceName=L50A" + "&version=" + CURRENT_VER_MAJOR_ITEM + "." + CURRENT_VER_MINOR_ITEM;
			// "server.custom" from res/raw/server defaults to "", so only an explicit "shaoxing"
			// changes deviceName.
			if (props.getProperty("server.custom", "").equals("shaoxing")) {
				params = "deviceType=L50A&deviceName=L50sx" + "&version=" + CURRENT_VER_MAJOR_ITEM + "." + CURRENT_VER_MINOR_ITEM;
			}
			url = url + "?" + params;
			Logger.d(TAG, "" + url);
			HttpUtil httpUtil = new HttpUtil();
			int respondStatus = httpUtil.httpGetReq(url);
			String respondBody = httpUtil.httpResponseResult;
			Logger.i(TAG, "respondStatus:" + respondStatus);
			Logger.i(TAG, "respondBody:" + respondBody);
			HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
			// 得到请求的结果
			resultCode = httpResDataService.commonParse(respondStatus, respondBody, "21");
			// The dialog is dismissed from this worker thread; it may still be null if the UI
			// thread has not handled GET_FIRVERSIONING yet.
			if (progressDialog != null) {
				// 消失
				progressDialog.dismiss();
			}
			Logger.i(TAG, "" + resultCode);
			switch (resultCode) {
			case 0:// 请求成功
				version = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "SERVER_VERSION", ConfigHelper.DATA_STRING);
				String SERVER_UPDATETYPE = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "SERVER_UPDATETYPE", ConfigHelper.DATA_STRING);
				String SERVER_UPDATEURL = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "SERVER_UPDATEURL", ConfigHelper.DATA_STRING);
				Logger.i(TAG, "old : " + CURRENT_VER_MAJOR_ITEM + "." + CURRENT_VER_MINOR_ITEM + "   new : " + version);
				version.compareTo(CURRENT_VER_MAJOR_ITEM + "." + CURRENT_VER_MINOR_ITEM);
				int newer = 0;
				// Which version is newer is decided only by CommonUtil.isNewerVersion; the
				// compareTo line above has no effect on it.
				if (CommonUtil.isNewerVersion(version, CURRENT_VER_MAJOR_ITEM, CURRENT_VER_MINOR_ITEM)) {
					newer = 1;
				}
				Logger.i(TAG, "" + newer);
				if (newer == 1) {
					mHandler.sendEmptyMessage(ISUPDATE);
				} else {
					// Toasts need the main thread, so they are posted with runOnUiThread rather
					// than through mHandler.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SetUpDeviceActivity1.this, getString(R.string.the_new_version), Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;

			default:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SetUpDeviceActivity1.this, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
					}
				});
				break;
			}
		}
	};
	// 更新程序 下载zip的更新包
	Runnable GetUpdateZip = new Runnable() {
		@Override
		public void run() {
			// 显示正在下载
			mHandler.sendEmptyMessage(UPDATEING);
			// The download URL was saved in the preferences during the version check, so this
			// runnable relies on GetNewAPP having succeeded first.
			String SERVER_UPDATEURL = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "SERVER_UPDATEURL", ConfigHelper.DATA_STRING);
			Logger.i(TAG, "下载Application.zip的url : " + SERVER_UPDATEURL);
			try {
				URL url = new URL(SERVER_UPDATEURL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				int code = conn.getResponseCode();
				Logger.i(TAG, "code : " + code);
				if (code == HttpURLConnection.HTTP_OK) {
					// Any earlier application.zip in internal files is deleted first so the new
					// download never mixes with old bytes. The name must match
					// PublicData.nordicZipName set in the UPDATEZIP_OK case.
					File file = new File(getApplicationContext().getFilesDir(), "application.zip");
					if (file.exists()) {
						file.delete();
					}
					InputStream is = conn.getInputStream();
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);

					// The body is copied in 4 KB chunks until read returns -1 at end of stream;
					// only the bytes actually read (len) are written each pass.
					byte[] b = new byte[1024 * 4];
					int len = 0;
					while ((len = is.read(b)) != -1) {
						fos.write(b, 0, len);
					}
					fos.flush();
					fos.close();

					Logger.i(TAG, "下载Application.zip成功!!!");
					if (progressDialog != null) {
						// 消失
						progressDialog.dismiss();
					}
					// 发送更新程序
					mHandler.sendEmptyMessage(UPDATEZIP_OK);
				} else {
					// Any status other than 200 keeps the old file deleted, skips the DFU step and
					// shows the network-error toast.
					if (progressDialog != null) {
						// 消失
						progressDialog.dismiss();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SetUpDeviceActivity1.this, getString(R.string.NetWorkError), Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (MalformedURLException e) {
				Logger.e(e);
			} catch (Exception e) {
				Logger.e(e);
			}finally{
				// Runs on success, failure and exceptions, so a progress dialog is never left open
				// by this thread.
				if (progressDialog != null) {
					// 消失
					progressDialog.dismiss();
				}
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A refused Bluetooth request only shows a toast; that branch does not call super.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else {
			if (requestCode == UPDATESUCCESS && resultCode == Activity.RESULT_OK) {
				// 获取新的版本号
				String version = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "SERVER_VERSION", ConfigHelper.DATA_STRING);
				// SERVER_VERSION must have the form "major.minor": "2.5" splits into 2 and 5,
				// which become the stored installed version and the displayed text. A value
				// without a dot would throw here.
				int CURRENT_VER_MAJOR_ITEM = Integer.parseInt(version.split("\\.")[0]);
				int CURRENT_VER_MINOR_ITEM = Integer.parseInt(version.split("\\.")[1]);
				ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", CURRENT_VER_MAJOR_ITEM);
				ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", CURRENT_VER_MINOR_ITEM);
				tv_fwversion.setText(version);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 29字节: 6E 01 F9 00 00 00, watchID (20字节), 00 00 8F; 手环应答 6E 01 01 F9 状态 8F
	private byte[] getChangeIDBytes(String sid) {
		// Frame layout, 29 bytes in all: 6 header bytes at 0..5, the ID at 6..25, 3 trailer bytes
		// at 26..28.
		int FRAME_BEGIN_LENGTH = 6;
		byte[] FRAME_BEGIN = new byte[] { 0x6E, 0x01, (byte) 0xF9, 0x00, 0x00, 0x00 };
		byte[] FRAME_END = new byte[] { 0x00, 0x00, (byte) 0x8F };
		int FRAME_END_LENGTH = 3;
		int ID_LENGTH = 20;
		byte[] result = null;
		// A null ID yields a null frame rather than an empty one.
		if (sid == null) {
			return result;
		}
		result = new byte[FRAME_BEGIN_LENGTH + FRAME_END_LENGTH + ID_LENGTH];
		System.arraycopy(FRAME_BEGIN, 0, result, 0, 6);
		// 26 = 6 header bytes + 20 ID bytes; the trailer fills the last three bytes.
		System.arraycopy(FRAME_END, 0, result, 26, 3);
		// IDs longer than 20 bytes are cut to 20; shorter ones leave the rest of the slot as zero
		// bytes from array creation.
		System.arraycopy(sid.getBytes(), 0, result, 6, sid.getBytes().length <= ID_LENGTH ? sid.getBytes().length : ID_LENGTH);
		return result;
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.device_searching);
		layout_addnew = (RelativeLayout) findViewById(R.id.layout_setup_new);
		tv_bind = (TextView) findViewById(R.id.tv_bind);
		layout_remove = (RelativeLayout) findViewById(R.id.layout_remove);
		layout_debug = (RelativeLayout) findViewById(R.id.layout_debug);
		layout_writeWatchID = (RelativeLayout) findViewById(R.id.layout_changeID);
		sv_main = (ScrollView) findViewById(R.id.sv_main);
		sv_watchid = (ScrollView) findViewById(R.id.sv_idinfo);
		tv_watchid = (TextView) findViewById(R.id.tv_imi_id);
		tv_fwversion = (TextView) findViewById(R.id.tv_fireware_ver);
		tv_watchid1 = (TextView) findViewById(R.id.tv_imi_id1);
		tv_fwversion1 = (TextView) findViewById(R.id.tv_fireware_ver1);
		tv_update = (TextView) findViewById(R.id.tv_update);
		layout_addnew.setOnClickListener(layoutClickListener);
		layout_remove.setOnClickListener(layoutClickListener);
		layout_debug.setOnClickListener(layoutClickListener);
		layout_writeWatchID.setOnClickListener(layoutClickListener);
		layout_reset = (RelativeLayout) findViewById(R.id.layout_reset);
		layout_reset.setOnClickListener(layoutClickListener);
		layout_imei = (RelativeLayout) findViewById(R.id.layout_imei);
		layout_update = (RelativeLayout) findViewById(R.id.layout_update);
		// The second update row is hidden, so the visible update entries are layout_update and
		// tv_update.
		findViewById(R.id.layout_update1).setVisibility(View.GONE);
		layout_update.setOnClickListener(layoutClickListener);
		tv_update.setOnClickListener(layoutClickListener);
		// 默认显示debug信息
		showInfo(1);
		String CURRENT_BIND_DEVICE_ITEM = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
	}

	// 显示debug信息
	private void showInfo(int kinds) {
		// kinds 0 restores the main menu title and list; kinds 1 shows the stored debug info. Any
		// other value changes nothing.
		if (kinds == 0) {
			title.setText(R.string.device_searching);
			sv_watchid.setVisibility(View.GONE);
			sv_main.setVisibility(View.VISIBLE);
		} else if (kinds == 1) {
			title.setText(R.string.debuginfo);
			// 从本地读取watchid和固件信息
			String watchId = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
			// Only a full 20-character ID is shown; anything else shows blank.
			if (watchId.length() == 20) {
				tv_watchid.setText(watchId);
			} else {
				tv_watchid.setText("");
			}
			int majorVer = (Integer) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
			int minorVer = (Integer) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
			// A version of 0.0 or below is treated as unknown and shown blank; otherwise
			// "major.minor", e.g. 2 and 5 give "2.5".
			if (majorVer <= 0 && minorVer <= 0) {
				tv_fwversion.setText("");
			} else {
				tv_fwversion.setText(String.valueOf(majorVer) + "." + String.format("%d", minorVer));
			}
			sv_main.setVisibility(View.VISIBLE);
		}
	}

	/*******
	 * 监听手机返回键 finish当前页面 返回上一个页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed (returns true) so the slide-right exit animation replaces the
		// default back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*****
	 * 根据所传的信息判断当前设备是否是绑定设备
	 */
	private void testBinding() {
		// The "result" extra of the launching intent takes precedence: "REG" shows the bind button
		// whatever PublicData.BindingPedometer says; otherwise the flag picks bind or unbind.
		String result = "";
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			result = b.getString("result");
		}
		Logger.d(TAG, "=========BindingPedometer flag:" + PublicData.BindingPedometer);
		Logger.d(TAG, "=========result flag:" + result);
		// if bind device
		if ("REG".equals(result)) {
			btn_unbind.setVisibility(View.GONE);
			btn_bind.setVisibility(View.VISIBLE);
		} else if (!PublicData.BindingPedometer) {
			btn_unbind.setVisibility(View.GONE);
			btn_bind.setVisibility(View.VISIBLE);
		} else {
			btn_unbind.setVisibility(View.VISIBLE);
			btn_bind.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		// 设置设备ID
		String watchId = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
		// Runs on every return to the screen and writes the stored ID and version without the
		// length and zero filters used in showInfo, so it overrides what initView displayed.
		tv_watchid.setText(watchId);
		int majorVer = (Integer) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
		int minorVer = (Integer) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
		tv_fwversion.setText(majorVer + "." + minorVer);
		// Bound devices get the reset, IMEI and update rows, and each resume uploads the ID and
		// firmware version; unbound devices hide those rows.
		if (PublicData.isBindingPedometer(this, false)) {
			tv_bind.setText(R.string.binding_unpair);
			layout_reset.setVisibility(RelativeLayout.VISIBLE);// 显示重置设备、imei
			layout_imei.setVisibility(RelativeLayout.VISIBLE);
			layout_update.setVisibility(RelativeLayout.VISIBLE);
			// 上传watchid和固件版本
			new Thread(UploadFwVerRunnable).start();
		} else {
			tv_bind.setText(R.string.binddevice);
			layout_reset.setVisibility(RelativeLayout.GONE);// 隐藏重置设备、imei
			layout_imei.setVisibility(RelativeLayout.GONE);
			layout_update.setVisibility(RelativeLayout.GONE);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	// 点击返回按钮
	public void btn_return_clicked(View v) {
		// When sv_main is hidden the first press brings the main list back through showInfo(0);
		// otherwise it leaves the screen.
		if (sv_main.getVisibility() == View.GONE) {
			showInfo(0);
		} else {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}

	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		// Skipped when nothing was bound, so unbindService and unregisterReceiver are not called
		// for a connection or receiver that was never registered. The service is also closed here.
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
		super.onDestroy();
	}

	// 上传固件版本和设备id
	Runnable UploadFwVerRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.d(TAG, "---UploadFwVerRunnable---");

			int resultCode = 0;
			// 从本地读取watchid和固件
			String watchId = (String) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
			int majorVer = (Integer) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
			int minorVer = (Integer) ConfigHelper.getSharePref(SetUpDeviceActivity1.this, "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);

			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(SetUpDeviceActivity1.this, R.raw.server);
			String url = pu.getPropsObj().getProperty("server.uploadFwVer", "");
			Logger.d(TAG, "" + url);
			String method = "post";
			// With ID X and version 2.5 the body is "watchId=X&firmwareVersion=2.5"; the values
			// are concatenated without URL encoding.
			String params = "watchId=" + watchId + "&firmwareVersion=" + majorVer + "." + minorVer;
			Logger.d(TAG, "upload firmWare Ver " + "" + "params: " + params);
			int respondStatus = mHttpUtil.httpReq(method, url, params);
			String respondBody = mHttpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
			// 得到请求的结果
			resultCode = httpResDataService.commonParse(respondStatus, respondBody, "100");
			Logger.i(TAG, "" + resultCode);
			switch (resultCode) {
			case 0:
				Logger.e(TAG, "upload FirmWare Version Sucessful!");
				break;
			// Each failure code is forwarded to mHandler with the code as `what` and a short
			// description as `obj`; unlisted codes use -4 with the IOException text.
			case -4:// IO错误
				mHandler.obtainMessage(-4, "IOException!").sendToTarget();
				break;
			case -3:
				mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
				break;
			case -2:
				mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
				break;
			case -1:// 服务器没有响应
				mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
				break;
			case 2:
				mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
				break;
			case 3:
				mHandler.obtainMessage(3, "JSONException!").sendToTarget();
				break;
			default:
				mHandler.obtainMessage(-4, "IOException!").sendToTarget();
			}
		}
	};
}
