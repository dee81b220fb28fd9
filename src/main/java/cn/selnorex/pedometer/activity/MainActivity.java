/*
 * Shows today's steps, calories, distance, active minutes and sleep as ring views. Each figure
 * comes from a cached shared-preference total, or from the local database when that total is zero,
 * and a background thread refreshes it from the server at start, after upload broadcasts and when
 * the date changes. The activity binds the Bluetooth LE service, listens to its GATT broadcasts,
 * and sends sleep-switch commands to the bound device once the user confirms a dialog. Worker
 * threads and a five-second status timer report through mHandler, which does the view work on the
 * main thread. Worker runnables also compare app and firmware versions with the server and can
 * start a firmware download and update screen.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.UI.CircleDataView;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.DownloadSportDataService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
	 * exists.
	 */
	public static MainActivity instance = null;
	private final static String TAG = "MainActivity";

	/**
	 * Posted 500 ms after firstSync starts a sync; the handler answers it by opening the
	 * confirm-sync dialog.
	 */
	final static int SYN_NOW = 0x12E;// 立即同步存储的数据

	/**
	 * Sent by SetSleepTimeRunnable when the server accepts the sleep settings; the handler then
	 * reloads the toggle from preferences.
	 */
	final static int SYN_SLEEPSW_OK = 0x10000;// 睡眠开关设置成功

	//REDRAW_BOUNDSTAUTS 刷新绑定状态
	final static int REDRAW_BOUNDSTAUTS = 0x9992;

	/**
	 * Request code for the system enable-Bluetooth dialog; onActivityResult resets the sleep
	 * toggle from preferences when it returns, and the handler does the same if this value arrives
	 * as a message.
	 */
	private final static int REQUEST_ENABLE_BT = 0x9991;

	//GetSport_DataOK  获取服务器，数据成功
	final static int GETSERVER_SPORTDATAOK = 0x9993;

	//GetSport_DataFail  获取服务器，数据失败
	private final static int GETSERVER_SPORTDATAFAIL = 0x9994;

	//GETSERVER_SLEEPDATAOK  获取服务器，数据成功
	final static int GETSERVER_SLEEPDATAOK = 0x9995;

	//GETSERVER_SLEEPDATAFAIL  获取服务器，数据失败
	private final static int GETSERVER_SLEEPDATAFAIL = 0x9996;

	/**
	 * Used both as the request code for the firmware-update screen and as a handler message that
	 * reruns the firmware version check.
	 */
	private final int UPDATESUCCESS = 0x15B3;

	//SYN_DEVICE_OK  发送命令成功
	final static int SYN_DEVICE_OK = 0x9997;

	//SYN_DEVICE_FAIL  发送命令失败
	final static int SYN_DEVICE_FAIL = 0x9998;

	/**
	 * Handled by showing a connection-timeout toast.
	 */
	final static int SYN_DEVICE_TIMEOUT = 0x9999;

	private final static int SYN_MAX_TIMEOUT = 15000 ;

	/**
	 * Posted by getCloudSleepData when the server returns an empty data list; the handler closes
	 * the DialogUtil dialog.
	 */
	final static int HIDDEN_DIALOG = 0x10001;// 隐藏对话框

	/**********************Sleep mode*************************************/
	final static int SLEEP_MODE_OFF =0x64;//关闭
	/**
	 * These two values are also handler message codes, posted when mRecData receives the
	 * sleep-mode-on or sleep-mode-off broadcast, and they set the toggle to match.
	 */
	final static int SLEEP_MODE_ON =0x6F;//开启

	private DrawerLayout drawerLayout = null;
	private ImageButton imgbtnMenu = null, imgbtnSync = null;
	private LinearLayout stepsLayout = null, caloriesLayout = null, distanceLayout = null, sleepOrActivityLayout = null,sleepSwitchLayout = null ,problemLayout = null;
	private CircleDataView stepView = null, caluView = null, distanView = null,
			bedView = null , activityView = null, playView = null;
	private TextView tvPlay = null, tvBond = null;
	private ImageView imgPlay = null, imgBond = null;
	private boolean isInSleepMode = false;
	private final SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
	private final SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
	final SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
	/********************* 菜单相关 *************************/
	private ListView menulistview = null;
	private MenuAdapter menuAdapter;

	private CloudDataService cloudDataService = null;
	/**
	 * True from bindLeService until onDestroy; onDestroy unbinds the service and unregisters the
	 * GATT receiver only while it is true.
	 */
	private boolean mIsBind = false;

	/**
	 * Chooses the frame sendOrderToDevice builds: 0 sends the bed and wake times from
	 * getSleepOnBytes, 1 sends one of two fixed switch frames.
	 */
	private int orderType = 0; // 0 for on/off sleepmode ; 1 for 开关键

	/**
	 * Polls binding and connection state (see initView); cancelled in onDestroy.
	 */
	private Timer timer;
	/**
	 * Reread in onCreate, onStart and onRestart; the value "L28H" puts the activity ring in the
	 * fourth tile and the sleep ring in the sixth.
	 */
	String deviceType;
	ToggleButton tgbt_sleep;
	TextView tv_sleeptime;
	private TextView problemTextView;

	long beginTime ; //入睡时间
	long pastTime ;
	/**
	 * Stays false until the user confirms a sync dialog; until then mGattUpdateReceiver runs only
	 * its firmware-check step and ignores device data.
	 */
	boolean needResponse = false;
	private boolean isToKen = false;

	// bluetooth
	private BluetoothLeService mBluetoothLeService;

	/**
	 * These two flags keep the app and firmware update dialogs apart: while the app dialog is up,
	 * a firmware prompt is held back and then shown when the app dialog is dismissed.
	 */
	private boolean isShowFrmUpdate ;
	private boolean showAppUpdate;
	/**
	 * 当前数据
	 */
	private int dayCalors = 0;
	/**
	 * Written by the SycGetData worker thread from the server's daily totals.
	 */
	private int daySteps = 0;
	private float dayDistance = 0.0f;
	private int dayActiSec = 0;

	/**
	 * Shown by firstSync while a sync runs, and dismissed when mRecData receives the
	 * upload-service-destroy broadcast.
	 */
	ProgressDialog sync_prog_dialog = null;
	/**
	 * Holds the firmware prompt from showFmDialog so that the next version check can dismiss it
	 * before checking again.
	 */
	private AlertDialog dialog = null;

	/********************* 检查升级 *******************************************/

	private boolean checkVersionFlag = false;
	Runnable checkAPPVersionRunnable = new Runnable() {
		public void run() {
			// Runs on its own thread, started from onCreate, because it makes a blocking HTTP
			// request.
			Logger.d(TAG, "--GetNewAPP---");

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(MainActivity.this, R.raw.server);
			Properties props = pu.getPropsObj();
			String url = props.getProperty("server.newapp.check",
					"http://test.vendor.example/common/api/check_version");

			// If the package lookup fails, version stays "" and splits into one empty part, so its
			// part count cannot match a dotted server version and no update is offered.
			String version = "";
			int buildCode = 0;
			try {
				ApplicationInfo appInfo = getPackageManager()
						.getApplicationInfo(getPackageName(),
								PackageManager.GET_META_DATA);
				// The local version is versionName plus the buildCode meta-data value, e.g.
				// versionName "1.2" and buildCode 5 give "1.2.5".
				buildCode = appInfo.metaData.getInt("buildCode", 0);
				version = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName
						+ "." + buildCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String params = "deviceType=L50A&deviceName=L50A&version="
					+ version;

			// A particular server.custom value in the raw server properties swaps in different
			// device parameters for the request.
			if (props.getProperty("server.custom", "").equals("shaoxing")) {
				params = "deviceType=L50sxAndroid&deviceName=L50sxAndroid&version="
						+ version;
			}

			url = url + "?" + params;

			Logger.d(TAG, "请求地址：" + url);

			HttpUtil httpUtil = new HttpUtil();
			int respondStatus = httpUtil.httpGetReq(url);
			String respondBody = httpUtil.httpResponseResult;

			Logger.i(TAG, "respondStatus:" + respondStatus);
			Logger.i(TAG, "respondBody:" + respondBody);

			HttpResDataService httpResDataService = new HttpResDataService(
					getApplicationContext());
			// commonParse is given code "22" for this request; only a result of 0 continues, and
			// any other result falls to the default branch with no effect.
			int commonResult = httpResDataService.commonParse(respondStatus,
					respondBody, "22");

			switch (commonResult) {
			case 0:
				// After a successful parse, the server's app version is read back from the
				// SERVER_APP_VERSION preference.
				String newVersion = (String) ConfigHelper.getSharePref(MainActivity.this,
						"setting", "SERVER_APP_VERSION", ConfigHelper.DATA_STRING);
				Logger.i(TAG, "旧版本是 : " + version + "   新版本是 : " + newVersion);

				try {
					// Both versions are compared part by part as integers. For "1.2.5" against
					// "1.3.0", 1 equals 1 and 2 is less than 3, so an update is offered. Versions
					// with different part counts are not compared at all. A non-numeric part
					// throws NumberFormatException, which the catch below logs.
					String[] versions = version.split("\\.");
					String[] newVersions = newVersion.split("\\.");
					boolean isNeedUpdate = false;

					if (versions.length == newVersions.length) {
						for (int j = 0; j < versions.length; j++) {
							if (Integer.parseInt(versions[j]) < Integer
									.parseInt(newVersions[j])) {
								isNeedUpdate = true;
								break;
							} else if (Integer.parseInt(versions[j]) > Integer
									.parseInt(newVersions[j])) {
								// A higher local part ends the comparison without an update, so
								// later parts cannot override an earlier difference.
								break;
							}
						}

					}
					if (isNeedUpdate) {
						// The dialog is built on the UI thread because this runnable runs on a
						// worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								showAppUpdate = true;
								AlertDialog.Builder builder = new AlertDialog.Builder(
										MainActivity.this)
										.setTitle(R.string.os_hint_title)
										.setIcon(R.drawable.ic_launcher)
										.setMessage(R.string.app_update)
										.setOnDismissListener(new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(
													DialogInterface dialog) {
												// If a firmware prompt was held back while this
												// dialog was open, it is shown now and the flag is
												// cleared.
												if (isShowFrmUpdate) {
													showFmDialog();
													isShowFrmUpdate = false;
												}
												showAppUpdate = false;
											}
										})
										.setPositiveButton(
												getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												});
								builder.create().show();
							}
						});
					} else {
						Logger.i(TAG,
								"没有最新的版本,不需要升级...!!!F");
					}

				} catch (Exception e) {
					Logger.i(TAG,
							"版本号有误，无法比较是否应该升级...!!!");
				}

				break;
			default:
				// net has problems.
				break;
			}
		}
	};

	Runnable checkFirmwareVersionRunnable = new Runnable() {
		// Runs on a worker thread, started from the GATT receiver, onResume or an UPDATESUCCESS
		// message. It sends the stored firmware version as "major.minor" with code "21". It
		// prompts only when the server version is newer, the stored version is not 0.0, and
		// SERVER_UPDATETYPE is "1".
		public void run() {
			Logger.d(TAG, "--GetNewAPP---");
			if (mBluetoothLeService != null)
				Logger.i(TAG, "is connect : "+BluetoothLeService.isConnected);

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			// The device's current firmware version is read from preferences; onActivityResult
			// updates it after a successful firmware update.
			int majorVer = (int) ConfigHelper.getSharePref(MainActivity.this,
					"setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
			int minorVer = (int) ConfigHelper.getSharePref(MainActivity.this,
					"setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);


			PropertiesUtil pu = new PropertiesUtil();

			pu.initResRawPropFile(MainActivity.this, R.raw.server);
			Properties props = pu.getPropsObj();
			String url = props.getProperty("server.newapp.check",
					"http://test.vendor.example/common/api/check_version");

			String params = "deviceType=L50A&deviceName=L50A&version="
					+ majorVer + "." + minorVer;

			if (props.getProperty("server.custom", "").equals("shaoxing")) {
				params = "deviceType=L50A&deviceName=L50sx&version="
						+ majorVer + "." + minorVer;
			}

			url = url + "?" + params;

			Logger.d(TAG, "请求地址：" + url);

			HttpUtil httpUtil = new HttpUtil();
			int respondStatus = httpUtil.httpGetReq(url);
			String respondBody = httpUtil.httpResponseResult;

			Logger.i(TAG, "respondStatus:" + respondStatus);
			Logger.i(TAG, "respondBody:" + respondBody);

			HttpResDataService httpResDataService = new HttpResDataService(
					getApplicationContext());
			int commonResult = httpResDataService.commonParse(respondStatus,
					respondBody, "21");

			switch (commonResult) {
			case 0:

				String updateType = (String) ConfigHelper.getSharePref(MainActivity.this,
						"setting", "SERVER_UPDATETYPE", ConfigHelper.DATA_STRING);

				String version = (String) ConfigHelper.getSharePref(MainActivity.this,
						"setting", "SERVER_VERSION", ConfigHelper.DATA_STRING);
				Logger.i(TAG, "旧版本是 : " + majorVer + "."+ minorVer +"   新版本是 : " + version +" updateType : "+updateType);

				try {
					// The (majorVer > 0 || minorVer > 0) test skips the prompt while the stored
					// version is 0.0, e.g. major 0 and minor 0 never prompt, whatever the server
					// reports.
					if (CommonUtil.isNewerVersion(version, majorVer, minorVer) && (majorVer > 0 || minorVer > 0)) {
						if(updateType.equals("1")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// If the app update dialog is still showing, the firmware
									// prompt is only flagged here, and that dialog's dismiss
									// listener shows it later.
									if(showAppUpdate){
										isShowFrmUpdate = true;
									}
									else {
										showFmDialog();
									}
								}
							});
						}
					} else {
						Logger.i(TAG, "没有最新的版本,不需要升级...!!!F");
					}

				} catch (Exception e) {
					Logger.i(TAG, "版本号有误，无法比较是否应该升级...!!!");
				}

				break;
			default:
				// net has problems.
				break;
			}
		}
	};

	/**
	 * Progress dialog for the firmware download; onStop and onPause dismiss it too, so it does not
	 * outlast the visible screen.
	 */
	ProgressDialog progressDialog = null;
	Runnable GetUpdateZip = new Runnable() {
		// Started on a new thread from the firmware prompt's OK button. It shows progress on the
		// UI thread and downloads the SERVER_UPDATEURL file into the app's files directory as
		// application.zip. On HTTP 200 it opens DfuUpdateFirmware for result UPDATESUCCESS; on any
		// other code or an exception it shows a network-error toast. The finally block dismisses
		// the progress dialog on every path, including the success return.
		public void run() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog = DialogUtil.showMsg(MainActivity.this,
								getString(R.string.get_firversioning));
						if (progressDialog != null) {
							progressDialog.show();
						}
					}
				});

				String urlStr = (String) ConfigHelper.getSharePref(MainActivity.this,
						"setting", "SERVER_UPDATEURL", ConfigHelper.DATA_STRING);
				Logger.i(TAG, "下载Application.zip的url : " + urlStr);
				try {
					URL url = new URL(urlStr);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					int code = conn.getResponseCode();

					Logger.i(TAG, "code : " + code);
					if (code == 200) {

						File file = new File(getApplicationContext()
								.getFilesDir(), "application.zip");
						// Any earlier application.zip is deleted first, so the update screen never
						// reads a leftover file.
						if (file.exists()) {
							file.delete();
						}
						InputStream input = conn.getInputStream();
						file.createNewFile();
						FileOutputStream output = new FileOutputStream(file);

						// The body is copied in 4 KB chunks until read returns -1 at end of
						// stream.
						byte[] buffer = new byte[4 * 1024]; // buffer for reading from the file
						int readSize = 0;

						while ((readSize = input.read(buffer)) != -1) {
							output.write(buffer, 0, readSize);
						}
						output.flush();
						output.close();
						Logger.i(TAG, "下载Application.zip成功!!!");
						// The update screen gets the service, the zip name and the starting step
						// through PublicData rather than through the intent.
						PublicData.tmpBluetoothLeService = mBluetoothLeService;
						PublicData.nordicZipName = "application.zip";
						PublicData.updateStep = 1;
						Intent intent = new Intent(MainActivity.this,
								DfuUpdateFirmware.class);
						startActivityForResult(intent, UPDATESUCCESS);
						return;
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								Toast.makeText(MainActivity.this,
										getString(R.string.NetWorkError),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(MainActivity.this,
									getString(R.string.NetWorkError),
									Toast.LENGTH_SHORT).show();
						}
					});
					Logger.e(e);
				}
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// mBluetoothLeService arrives here asynchronously after bindService, and is set back to
		// null on disconnect, so code that uses it checks for null first.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Logger.i(TAG, "DISCONNECT...");
		}
	};

	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Registered in bindLeService with the service's intent filter. The first block runs
		// whether or not a sync is pending: the first services-discovered broadcast seen while
		// checkVersionFlag is true and a device is bound clears the flag and starts one firmware
		// check if the network is up. After that, onResume takes over re-checking.
		public void onReceive(Context context, Intent intent) {
			String pedometerMac = (String) ConfigHelper.getSharePref(MainActivity.this,
					"setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
			if (checkVersionFlag && !TextUtils.isEmpty(pedometerMac)
					&& "cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
							.equals(intent.getAction())) {
				checkVersionFlag = false;
				if (httputil.isNetworkConnected()) {
					new Thread(checkFirmwareVersionRunnable).start();
				}
			}

			// Everything below runs only after the user has confirmed a sync dialog.
			if (!needResponse) {
				Logger.d(TAG, "--Not Need Response");
				return;
			}

			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Logger.d(TAG, "Connected......................");
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Logger.d(TAG, "DisConnected......................");
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Logger.d(TAG, "DISCOVERD......................");// 已经发现UUID
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {// 发现接收到数据
				// The raw reply bytes go to parseBytesArray, which decides whether they answer a
				// command.
				final byte[] bytes = intent
						.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));

				parseBytesArray(bytes);
			}
		}
	};

	// 解析设备对同步命令的回复
	private void parseBytesArray(byte[] bytes) {
		// Two reply shapes are accepted. The first has six bytes, with 0x6e at index 0, 0x01 at
		// index 2, 0x36 or 0x20 at index 3 and the status at index 4. The second has eight bytes,
		// starting 0x6e, 0x01, 0x1e, with the status at index 3. A status of 0 means success and
		// any other value means failure. Replies of other lengths or prefixes produce no message.
		if (bytes.length == 6 && bytes[0] == (byte)0x6e && bytes[2] == 0x01 && (bytes[3]==(byte)0x36 || bytes[3] == 0x20)) {
			Message msg = Message.obtain();
			if (bytes[4] == 0x00) {
				msg.what = SYN_DEVICE_OK;
				// Only a successful six-byte reply saves the toggle's current state as the
				// confirmed switch value, which later commands and getSleepSWStatus read back.
				ConfigHelper.setSharePref(this,
						"setting", "AUTOSLEEP_SW_ITEM_KEY",
						tgbt_sleep.isChecked());

			}else{
				msg.what = SYN_DEVICE_FAIL;
			}

			// Only the what code is sent, and the handler runs it on the main thread, where toasts
			// and toggle changes are allowed.
			mHandler.sendEmptyMessage(msg.what);
		}

		if(bytes.length == 8 && bytes[0] == (byte)0x6e && bytes[1] == 0x01 && bytes[2] == 0x1e ){
			Message msg = Message.obtain();
			if (bytes[3] == 0x00) {
				msg.what = SYN_DEVICE_OK;

			}else{
				msg.what = SYN_DEVICE_FAIL;

			}

			mHandler.sendEmptyMessage(msg.what);
		}

	}

	private void sendOrderToDevice(int _index) {
		// Returns without sending if the service is not bound yet.
		if(mBluetoothLeService == null) return;
		byte [] bytes = null;
		switch(_index)
		{
			case 0://更新睡眠开关状态
				bytes = getSleepOnBytes();
				break;
			case 1://设置开关键
			     // Index 1 picks one of two fixed frames based on the saved switch preference
			     // rather than on the toggle itself.
			     boolean is_sleepON = (boolean)ConfigHelper.getSharePref(this, "setting",
						    "AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
				if(is_sleepON){
					bytes = new byte[]{0x6E,0x01,0x20,0x40,0x00,0x00,0x00,(byte)0x8f};
				}else{
					bytes = new byte[]{0x6E,0x01,0x20,0x20,0x00,0x00,0x00,(byte)0x8f};
				}
				break;
		}
		mBluetoothLeService.sendDataToPedometer(bytes);
		Logger.w(TAG, "要发送的命令是="+ NumberUtils.bytes2HexString(bytes));
		PrintfUtils.printfSendMsg(TAG,bytes);
	}

	private byte [] getSleepOnBytes() {

		// Defaults are 23:00 for bed and 07:00 for wake. They apply when reading the preferences
		// throws or when any of the four stored values is negative; in the negative case all four
		// are replaced.
		int sleep_bedTimeH = 23, sleep_bedTimeM = 00;
		int sleep_awakeTimeH = 7, sleep_awakeTimeM = 00;
		try {
			sleep_bedTimeH = (int)ConfigHelper.getSharePref(MainActivity.this,
					"setting",
					"SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);

			sleep_bedTimeM = (int)ConfigHelper.getSharePref(MainActivity.this,
					"setting",
					"SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);

			sleep_awakeTimeH = (int)ConfigHelper.getSharePref(MainActivity.this,
					"setting",
					"SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);

			sleep_awakeTimeM = (int)ConfigHelper.getSharePref(MainActivity.this,
					"setting",
					"SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);

		}catch (Exception e){
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 00;
			sleep_awakeTimeH = 7;
		}
		if(sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0)
		{
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 00;
			sleep_awakeTimeH = 7;
			sleep_awakeTimeM = 00;
		}
		byte [] bytes = null;
		boolean is_sleepON = (boolean)ConfigHelper.getSharePref(this, "setting",
				"AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
		// When the switch is on, the four times go into bytes 3 to 6. For example, bed 22:30 and
		// wake 6:45 give 6E 01 20 16 1E 06 2D 8F. When it is off, those four bytes are zero.
		if(is_sleepON){
			bytes = new byte[]{0x6E,0x01,0x20,(byte)sleep_bedTimeH,(byte)sleep_bedTimeM,
					(byte)sleep_awakeTimeH,(byte)sleep_awakeTimeM,(byte)0x8f};
		}else{
			bytes = new byte[]{0x6E,0x01,0x20, 0x00,0x00,0x00,0x00,(byte)0x8f};
		}
		return bytes;
	}

	private void confirmSynToDevice() {
		// The Yes button sets needResponse so that replies get parsed, then checks the adapter.
		// With no adapter it shows a toast. With the adapter off it asks the system to enable it.
		// Otherwise it sends frame type 0 if connected, or only starts a connection to the saved
		// MAC_KEY address. The No button resets the toggle from preferences.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int id) {
						needResponse = true;
						// 此处可以发送蓝牙消息
						final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager
								.getAdapter();

						// Ensures Bluetooth is available on the device and it is enabled. If not,
						// displays a dialog requesting user permission to enable Bluetooth.
						if (mBluetoothAdapter == null) {
							Toast.makeText(MainActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();

						}else if (!mBluetoothAdapter.isEnabled()) {
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
						} else {
							orderType = 0;
							if (mBluetoothLeService != null) {
								String mac = (String) ConfigHelper.getSharePref(MainActivity.this,
										"setting",
										"MAC_KEY",
										ConfigHelper.DATA_STRING);
								if (BluetoothLeService.isConnected) {
									sendOrderToDevice(orderType);
								} else {
									// In this branch the command is not sent; the method only
									// starts the connection.
									mBluetoothLeService.connect(mac, MainActivity.this,true);
								}

							}
						}

					}
				});
		builder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getSleepSWStatus();
					}
				});
		builder.setMessage(getString(R.string.synPedometer)).setTitle(
				getString(R.string.tips));
		builder.create().show();

	}

	private void startSleep() {
		// Follows the same flow as confirmSynToDevice but sends frame type 1. onClick opens it
		// after the toggle has already flipped, so the No button flips it back and saves that
		// restored state.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int id) {
						needResponse = true;
						// 此处可以发送蓝牙消息
						final BluetoothManager bluetoothManager =
								(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                        // Ensures Bluetooth is available on the device and it is enabled. If not,
                        // displays a dialog requesting user permission to enable Bluetooth.
						if (mBluetoothAdapter == null) {
							Toast.makeText(MainActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();

						}else if (!mBluetoothAdapter.isEnabled()) {
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
						} else {
							orderType = 1;
							if (mBluetoothLeService != null) {
								String mac = (String) ConfigHelper.getSharePref(MainActivity.this,
										"setting",
										"MAC_KEY",
										ConfigHelper.DATA_STRING);
								if (BluetoothLeService.isConnected) {
									sendOrderToDevice(orderType);
									Logger.e(TAG, "===>>tgbt_sleep isChecked : "+tgbt_sleep.isChecked());

								} else {
									mBluetoothLeService.connect(mac, MainActivity.this,true);
								}

							}
						}

					}
				});
		builder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						tgbt_sleep.setChecked(!tgbt_sleep.isChecked());

						ConfigHelper.setSharePref(MainActivity.this,
								"setting",
								"AUTOSLEEP_SW_ITEM_KEY",
								tgbt_sleep.isChecked());
					}
				});
		builder.setMessage(getString(R.string.synPedometer)).setTitle(
				getString(R.string.tips));
		builder.create().show();
	}

	final void getSleepSWStatus() {
		// Resets the toggle to the saved switch value, undoing any flip the user made that was not
		// confirmed.
		tgbt_sleep.setChecked((boolean) ConfigHelper.getSharePref(this,
				"setting", "AUTOSLEEP_SW_ITEM_KEY",
				ConfigHelper.DATA_BOOLEAN));

	}

	/**
	 * Created in onCreate on the main thread. Worker threads, the status timer and the broadcast
	 * receivers route all UI changes through it.
	 */
	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. deviceType must be read before CreateDataView branches on it,
		// initView must create the layouts before CreateDataView adds views to them, and clearData
		// zeros the cached totals before the first reFreshViewValus so that the first values shown
		// come from the database.
		super.onCreate(savedInstanceState);
		// The connection flag is reset so the status timer shows "not connected" until the service
		// reports a connection.
		BluetoothLeService.isConnected = false;
		instance = this;
		setContentView(R.layout.activity_main_activity);

		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(this, R.raw.server);
		// The server.custom property is copied into PublicData for use elsewhere; a default
		// applies when the property is absent.
		PublicData.serverCustom = pu.getPropsObj().getProperty("server.custom", "hengbao");
		Logger.i(TAG, "custom : " + PublicData.serverCustom);


		TextView view = (TextView) findViewById(R.id.title);
		//设置语言
		PublicData.setCurrentLang(this);
		PublicData.InitDragListData(getApplicationContext());
		SynBlueToothDataService.isInAutoSynMode = false;

		deviceType = (String) ConfigHelper.getSharePref(this,
				"setting", "CURRENT_BIND_DEVICE_ITEM",
				ConfigHelper.DATA_STRING);
		PublicData.selectDeviceName = deviceType;


		bindLeService();
		CommonUtil.updateGobalcontext(this);
		PublicData.SAVE_IMG_PATH = getFilesDir().toString();
		initView();
		setOnClickLs();
		CreateDataView();
		  Logger.i("test-main", "oncreate ... refreshviewvalues");
		clearData();
		reFreshViewValus();

		IntentFilter intentf = DownloadSportDataService
				.makeDownloadIntentFilter();
		intentf.addAction("cn.selnorex.pedometer.service.UPLOAD_DATA_OK");
		intentf.addAction("relogin.selnorex.cn.l28h");
		intentf.addAction("cn.selnorex.pedometer.service.UPLOAD_SERVICE_DESTROY");
		intentf.addAction("cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_ON");//SLEEP_MODE
		intentf.addAction("cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_OFF");
		// mRecData is unregistered in onDestroy.
		registerReceiver(mRecData, intentf);

		httputil = new HttpUtil(this);
		new Thread(checkAPPVersionRunnable).start();

		new Thread(updateDatas).start();

		// Arms the one-time firmware check that mGattUpdateReceiver runs on the first
		// services-discovered broadcast.
		checkVersionFlag = true;

	   Object beginSleep = ConfigHelper.getSharePref(this, "setting", "BEGIN_SYNSLEEPDATE", ConfigHelper.DATA_LONG);
		if(beginSleep!=null)
		{
			// Loads the stored start of the sleep sync range into PublicData, but only when the
			// preference returned a value.
			PublicData.synSleep_date_begin = (long)beginSleep;
		}

		mHandler = new Handler() {
			// After its own switch, each message is also passed to MainActivityHandler, so a code
			// this switch does not handle can still be acted on there.
			final MainActivityHandler actions = new MainActivityHandler(MainActivity.this);
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case SYN_NOW:
						try {
							confirmSynToDevice();
						} catch (Exception e) {
							Logger.e(e);
						}
						break;

					case GETSERVER_SPORTDATAOK:
						updatSportData();
						break;
					case GETSERVER_SPORTDATAFAIL:
						DialogUtil.showMsg(MainActivity.this,
								getString(R.string.syn_fail));
						break;
					case SYN_DEVICE_OK:
						Toast.makeText(MainActivity.this,
								getString(R.string.synok), Toast.LENGTH_SHORT)
								.show();
						break;
					case SYN_DEVICE_TIMEOUT:
						Toast.makeText(MainActivity.this, getString(R.string.hint_connection_timeout), Toast.LENGTH_SHORT).show();
						break;
					case SYN_DEVICE_FAIL:
						Toast.makeText(MainActivity.this,
								getString(R.string.syn_fail),
								Toast.LENGTH_SHORT).show();
						// A failed command or a failed server save flips the toggle back to undo
						// the user's change.
						tgbt_sleep.setChecked(!tgbt_sleep.isChecked());
						break;
					case REDRAW_BOUNDSTAUTS:
						showBoundStatus(msg.arg1);
						changeDeviceImg();
						break;

					case REQUEST_ENABLE_BT://发送了系统打开蓝牙的请求
							getSleepSWStatus();
						break;

					case HIDDEN_DIALOG:
						DialogUtil.dismiss();
						break;
					case SYN_SLEEPSW_OK:
						boolean isSleepOn =  (boolean)ConfigHelper.getSharePref(MainActivity.this, "setting",
								"AUTOSLEEP_SW_ITEM_KEY", ConfigHelper.DATA_BOOLEAN);
						tgbt_sleep.setChecked(isSleepOn);
						break;

					case GETSERVER_SLEEPDATAOK:
						break;
					case GETSERVER_SLEEPDATAFAIL:
						DialogUtil.showMsg(MainActivity.this,
								getString(R.string.syn_fail));
						break;

					case UPDATESUCCESS:
						if (mBluetoothLeService != null)
							Logger.i(TAG, "is connect : "+BluetoothLeService.isConnected);
						if(httputil.isNetworkConnected()) {
							new Thread(checkFirmwareVersionRunnable).start();
						}
						break;

					case SLEEP_MODE_OFF:
						Logger.e(TAG, "==>>HANDLER_MSG: SLEEP_MODE_OFF");
						tgbt_sleep.setChecked(false);
						break;
					case SLEEP_MODE_ON:
						Logger.e(TAG, "==>>HANDLER_MSG: SLEEP_MODE_ON");
						tgbt_sleep.setChecked(true);
						break;
				}
				actions.handleMessage(msg);
			}
		};
		// Called only after mHandler exists, because SycGetData posts its results to it.
		getServerSportData();

		/*******************************************************
		 * 监听屏幕长短亮
		 ******************************************************/
		filter.addAction(Intent.ACTION_SCREEN_OFF); // 屏幕灭屏广播
		// mScreenStateReceiver uses these actions to keep PublicData.isScreenOn current; it is
		// unregistered in onDestroy.
		filter.addAction(Intent.ACTION_SCREEN_ON); // 屏幕亮屏广播
		filter.addAction(Intent.ACTION_USER_PRESENT); // 屏幕解锁广播
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); // 当长按电源键弹出“关机”对话或者锁屏时系统会发出这个广播
		Logger.d(TAG, "registerReceiver");
		registerReceiver(mScreenStateReceiver, filter);
		/*************************************************************************************/
		Set<String> debuggableApps = new HashSet<>();
		// Logs every installed package name and collects those whose FLAG_DEBUGGABLE bit is set.
		List<ApplicationInfo> allApps = this.getBaseContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		for(ApplicationInfo app : allApps)
		{
			String appName = app.packageName;
            Logger.e("app",appName);
			if( (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE )
			{
				debuggableApps.add(appName);
				Logger.e("debug app",appName);
			}
		}
        // firstSync has to run after mHandler is created, because it posts SYN_NOW with a delay.
        firstSync();

		// 启动推送消息服务
		Intent intent2 = new Intent(this, MyPushMsgService.class);
		// The push message service started here is stopped in onDestroy.
		startService(intent2);

	}

	//显示下载对话框.
	private void showFmDialog() {
		// The dialog is kept in the dialog field so later version checks can dismiss it. OK starts
		// GetUpdateZip on a new thread.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.os_hint_title)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(R.string.must_update_frimware)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								Logger.i(TAG, "强制升级...");
								new Thread(GetUpdateZip).start();
							}
						});
		dialog = builder.create();
		dialog.show();
	}

	private void clearData(){
		// A zero in these cached totals means no cached value, so reFreshViewValus falls back to
		// the database for each figure.
		ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYSTEP", 0);
		ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYDIS", 0.f);
		ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYCAL", 0);
		ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYMINS", 0);

		ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYSLEEP", 0f);

	}

	private void firstSync() {

		// 此处可以发送蓝牙消息
		HttpUtil httpUtil = new HttpUtil(this);
		// Without a network it shows an error dialog and returns. With the network up but
		// Bluetooth off it only shows a toast. When a device is bound, it stops
		// SynBlueToothDataService, posts SYN_NOW after 500 ms to open the confirm dialog, and
		// shows the syncing dialog. When no device is bound it does nothing.
		if (!httpUtil.isNetworkConnected()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.os_hint_title);
			builder.setMessage(R.string.NetWorkError);
			builder.setPositiveButton(getString(android.R.string.ok), null);
			builder.show();
			return;
		}
		else {
			final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(this,
						getResources().getString(R.string.open_bluetooth_device), Toast.LENGTH_LONG).show();
			} else {

				PublicData.BindingPedometer = PublicData.isBindingPedometer(this);
				if (PublicData.BindingPedometer) {
					Logger.d(TAG, "start new SynBlueData Service");

					Intent intent = new Intent(getApplicationContext(), SynBlueToothDataService.class);
					Logger.d(TAG, "Stop  SynBlueData Service");
					stopService(intent);

					mHandler.sendEmptyMessageDelayed(SYN_NOW, 500);

					sync_prog_dialog = DialogUtil.syncing(this);
					sync_prog_dialog.show();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// 停止推送消息服务
		Intent intent = new Intent(this, MyPushMsgService.class);
		stopService(intent);

		unregisterReceiver(mScreenStateReceiver);

		instance = null;
		if (mIsBind) {
			Logger.d(TAG, "STOP bind servcie / unreg recver");
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if(mBluetoothLeService!=null)
				mBluetoothLeService.close();
			mBluetoothLeService = null;
			mIsBind = false;
		}

		unregisterReceiver(mRecData);
		if(sleepTimer!=null)
		{
			sleepTimer.cancel();
			sleepTimer = null;
		}
		if(timer!=null)
		{
			timer.cancel();
			timer = null;
		}

		super.onDestroy();
	}

	private void updatSportData() {

	}

	private void getServerSportData() {

		// Each call starts a new worker thread. Overlapping calls run in parallel and write the
		// same fields and preferences.
		SycGetData syngetdata = new SycGetData();
		syngetdata.start();

	}

	/**
	 * 为控件设置监听器
	 */
	private void setOnClickLs() {

		// The fourth tile's listener is set again in CreateDataView and changeLayoutView, because
		// those methods swap the views inside it.
		stepsLayout.setOnClickListener(this);
		caloriesLayout.setOnClickListener(this);
		distanceLayout.setOnClickListener(this);
		sleepOrActivityLayout.setOnClickListener(this);
		problemLayout.setOnClickListener(this);

	}

	/**********************************
	 * 测量组件
	 * 跳转到具体的界面
	 ************************************/
	@Override
	public void onClick(View v) {

		HttpUtil httpUtil = null;
		Intent intent = new Intent(MainActivity.this,
				DetailDataViewActivity.class);
		// The sleep toggle has already flipped by the time this runs. Without a network it is
		// flipped back and an error dialog is shown; with a bound device startSleep asks for
		// confirmation; otherwise the toggle is reset from preferences. Each tile opens the detail
		// screen with TIMETYPE 1 and a VIEWTYPE that matches the database type codes used in this
		// class: 3 steps, 4 calories, 5 distance, 6 sleep. For "L28H" the fourth tile holds the
		// activity ring and sends 7.
		switch (v.getId()) {
			case R.id.sleep_tgbutton:

				httpUtil = new HttpUtil(this);
				if (!httpUtil.isNetworkConnected()) {

					tgbt_sleep.setChecked(!tgbt_sleep.isChecked());

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(R.string.os_hint_title);
					builder.setMessage(R.string.NetWorkError);
					builder.setPositiveButton(getString(android.R.string.ok), null);
					builder.show();
					return;
				}

				PublicData.BindingPedometer = PublicData.isBindingPedometer(this);
				if(PublicData.BindingPedometer)
				{
					startSleep();
				}
				else
				{
					getSleepSWStatus();
				}

				break;
			case R.id.llview01:
				intent.putExtra("VIEWTYPE", 3);
				intent.putExtra("TIMETYPE", 1);
				startActivity(intent);
				break;
			case R.id.llview02:
				intent.putExtra("VIEWTYPE", 4);
				intent.putExtra("TIMETYPE", 1);
				startActivity(intent);
				break;
			case R.id.llview03:
				intent.putExtra("VIEWTYPE", 5);
				intent.putExtra("TIMETYPE", 1);
				startActivity(intent);
				break;

			case R.id.llview04:
				if(deviceType.equals("L28H"))
				{
					intent.putExtra("VIEWTYPE", 7);
					intent.putExtra("TIMETYPE", 1);
					startActivity(intent);
				}
				else
				{
					intent.putExtra("VIEWTYPE", 6);
					intent.putExtra("TIMETYPE", 1);
					startActivity(intent);
				}
				break;
			case R.id.llview06:
				Intent problemIntent = new Intent(MainActivity.this,
						ProblemActivity.class);
				startActivity(problemIntent);
				break;

		}
	}


	public void bindLeService() {
		// The flag is set before binding so that onDestroy undoes both the binding and the
		// receiver registration. With BIND_AUTO_CREATE the service is created if needed, but
		// mBluetoothLeService stays null until onServiceConnected runs.
		mIsBind = true;
		Logger.d(TAG, "bind le Service");

		Intent gattServiceIntent = new Intent(MainActivity.this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}


	/**
	 * Created in onCreate and used by the GATT receiver, mHandler and onResume to check network
	 * state.
	 */
	private HttpUtil httputil;
	public void sendLargeData(byte[] data) {
		// Splits data into its first 20 bytes and the rest, and logs each part in hex. The input
		// must hold at least 20 bytes, or the remainder array size is negative and the allocation
		// throws.
		int MAX_PACKET_SIZE = 20;
		if (data != null) {
			Logger.d(TAG, "cur data size:" + data.length + " using sendLargeData ..");
			byte[] sendLargePacket = null;
			sendLargePacket = new byte[data.length - 20];
			System.arraycopy(data, MAX_PACKET_SIZE, sendLargePacket, 0, data.length - MAX_PACKET_SIZE);
			byte[] sendByte = new byte[20];
			System.arraycopy(data, 0, sendByte, 0, MAX_PACKET_SIZE);
			Logger.d(TAG, "Need send  packetData :" + NumberUtils.binaryToHexString(data));
			Logger.d(TAG, "send first packetData :" + NumberUtils.binaryToHexString(sendByte));

			Logger.d(TAG, "leave sendLargePacket data is :" + NumberUtils.binaryToHexString(sendLargePacket));
		}
	}

	/*************************************************
	 * 目的: 获取指定日期的云端睡眠数据
	 ****************************************************/
	public void getCloudSleepData(Calendar calendar) {
		// Runs on the SycGetData worker thread. The query covers one day in milliseconds:
		// getTimesMorning seconds times 1000 up to the same plus 86400 seconds. For example,
		// 1700000000 gives 1700000000000 to 1700086400000. zoneoffset is 0, so no shift is
		// applied.
		Logger.d(TAG, "---------进入获取云端睡眠数据" + new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
		long unixTimestamp_start = 0L;
		long unixTimestamp_end = 0L;
		TimeZone tz = TimeZone.getDefault();
		tz.getRawOffset();
		int zoneoffset = 0;
		Calendar c = Calendar.getInstance();
		c.setTime(calendar.getTime());
		unixTimestamp_start = TimesrUtils.getTimesMorning(c) * 1000L + zoneoffset;
		unixTimestamp_end = (TimesrUtils.getTimesMorning(c) + 86400) * 1000L + zoneoffset;

		Logger.e(TAG, "===>>unixTimestamp_start = " + unixTimestamp_start + ", unixTimestamp_end = " + unixTimestamp_end);
		Logger.e(TAG, "===>>unixTimestamp_start: "+NumberUtils.timeStamp2format(unixTimestamp_start/1000)+ ", unixTimestamp_end: "+NumberUtils.timeStamp2format(unixTimestamp_end/1000));
		HttpUtil httpUtil = new HttpUtil(this);
		String reqUrl, reqParams, respondBody = "";
		int respondStatus = -1;

		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(this, R.raw.server);
		Properties props = pu.getPropsObj();

		if (httpUtil.isNetworkConnected()) {
			Logger.d(TAG, ">>11111有网络");
			String type = "L50";
			String userId = (String) ConfigHelper.getCommonSharePref(
					PublicData.appContext,
					"setting",
					"CURRENT_USERID_ITEM",
					ConfigHelper.DATA_STRING);
			reqUrl = props.getProperty("server.get.sleep.total.data", "http://host.example/vendor/api/sleep/total");
			reqParams = "personId=" + userId + "&deviceType=" + type + "&startDate=" + unixTimestamp_start + "&endDate=" + unixTimestamp_end + "&qryType=" + "1";
			reqUrl = reqUrl + "?" + reqParams;
			Logger.d(TAG, "get cloud sleep url:" + reqUrl);
			respondStatus = httpUtil.httpGetReq(reqUrl);
			respondBody = httpUtil.httpResponseResult;
			Logger.d(TAG, "==========respondBody:" + respondBody);
			Logger.d(TAG, "--------respondStatus:" + respondStatus);

			try {
				if (respondStatus != 0) {// 说明网络异常
					// A non-zero HTTP status is posted with the status itself as the message code.
					mHandler.obtainMessage(respondStatus, "Fail!").sendToTarget();
				} else {
					// The body must contain the keys result, message and data before it is parsed
					// as JSON.
					if (respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1 && respondBody.indexOf("\"data\"") != -1) {
						JSONObject jsonObj = new JSONObject(respondBody);
						String result = jsonObj.getString("result");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						String curday = sdf.format(calendar.getTime());
						if ("0".equals(result)) {
							JSONArray jsonArray = jsonObj
									.getJSONArray("data");
							Logger.d(TAG, ">>jsonArray Length:" + jsonArray.length());
							if (jsonArray == null || "".equals(jsonArray) || jsonArray.length() <= 0) {
								Logger.d(TAG, "==>>HIDDEN_DIALOG!1");
								mHandler.obtainMessage(HIDDEN_DIALOG, "HIDDEN_DIALOG").sendToTarget();
							} else {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject json = jsonArray.getJSONObject(i);
									// Only entries whose days value equals the requested day
									// formatted as yyyyMMdd are used.
									if (json.getString("days").equals(curday)) {
										if (!json.isNull("sleepDuration")) {
											double sleepDuration = json.getDouble("sleepDuration") ;
											double awakeDuration = json.getDouble("awakeDuration");
											double lightDuration = json.getDouble("lightDuration");
											double deepDuration = json.getDouble("deepDuration");
											// The four durations are summed. For example,
											// 300+20+200+100 gives 620, which is cached as
											// TEMP_DAYSLEEP, and 620*60 = 37200 is saved as
											// database type 6 at the day's start. reFreshViewValus
											// gets 37200 for the ring from either source.
											double totalSleep = sleepDuration + awakeDuration + lightDuration + deepDuration;
											Logger.i(TAG,"sleepDuration:" + sleepDuration + "---醒着:" + awakeDuration + "---轻睡:" + lightDuration + "---深睡:" + deepDuration);

											ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYSLEEP", (float)totalSleep);
											DBService dbService = new DBService(getApplicationContext());
											dbService.saveDayData(6,TimesrUtils.getTimesMorning(calendar)*1000L,((float)totalSleep*60.f));
											mHandler.obtainMessage(GETSERVER_SLEEPDATAOK, "operation success!").sendToTarget();
										}
									}
								}
							}
						} else {
							Logger.d(TAG, "==>>HIDDEN_DIALOG!2");
						}
					} else {
						Logger.d(TAG, "==>>HIDDEN_DIALOG!3");
					}

				}
			} catch (JSONException e) {
				Logger.e(e);
				// Codes 3 and 4 are raw message values for a JSON error and for no network; this
				// switch has no case for them, so only MainActivityHandler sees them.
				mHandler.obtainMessage(3, "JSONException!").sendToTarget();
			}
		} else {
			mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
		}
		Logger.d(TAG, ">>respondBody:" + respondBody);
	}

	// 初始化控件
	private void initView() {
		// Must run before CreateDataView, which adds ring views into these layouts, and before
		// setOnClickLs, which uses them.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawlayout1);
		stepsLayout = (LinearLayout) findViewById(R.id.llview01);
		caloriesLayout = (LinearLayout) findViewById(R.id.llview02);
		distanceLayout = (LinearLayout) findViewById(R.id.llview03);
		sleepOrActivityLayout = (LinearLayout) findViewById(R.id.llview04);
		sleepSwitchLayout = (LinearLayout) findViewById(R.id.llview05);
		problemLayout = (LinearLayout) findViewById(R.id.llview06);
		imgPlay = (ImageView) findViewById(R.id.img_play);
		imgBond = (ImageView) findViewById(R.id.img_bond);
		tvPlay = (TextView) findViewById(R.id.tv_playStatus);
		tvBond = (TextView) findViewById(R.id.tv_boundstatus);
		imgbtnMenu = (ImageButton) this.findViewById(R.id.btn_menu);
		imgbtnSync = (ImageButton) this.findViewById(R.id.btn_sync);
		menulistview = (ListView) this.findViewById(R.id.menulist);
		tgbt_sleep = (ToggleButton)findViewById(R.id.sleep_tgbutton);
		tv_sleeptime = (TextView)findViewById(R.id.tv_sleeptime);
		menulistview.setOnItemClickListener(this);
		//点击事件
		tgbt_sleep.setOnClickListener(this);
		/*********************** 为菜单设置适配器 *****************************************/
		menuAdapter = new MenuAdapter(this);
		menulistview.setAdapter(menuAdapter);
		imgbtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.LEFT);

			}
		});
		imgbtnSync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sync button repeats the startup sync flow, including its network and
				// Bluetooth checks.
				firstSync();
			}
		});
       //定时获取绑定状态
		timer = new Timer();
		// Every 5 seconds after a 1 second delay, the status is worked out: 0 for no bound device,
		// 1 for bound but not connected, 2 for connected. It runs on the Timer thread, so it posts
		// to mHandler for the view changes. The null check is needed because the timer starts in
		// initView, before onCreate assigns mHandler.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean isbound = PublicData.isBindingPedometer(PublicData.appContext, false);
				Message message = Message.obtain();
				message.what = REDRAW_BOUNDSTAUTS;
				if (!isbound) {
					message.arg1 = 0;
				} else if (!BluetoothLeService.isConnected) {
					message.arg1 = 1;
				} else {
					message.arg1 = 2;
				}

				if (mHandler != null) {
					mHandler.sendMessage(message);
				}
			}

		}, 1000, 5000);

	}

	private void CreateDataView() {
		Logger.d(TAG, "==>>CreateDataView()");
		// The second float is each ring's maximum: 10000 steps, 600 calories, 21 distance, 100
		// activity and 8 sleep.
		stepView = new CircleDataView(this, 0, 10000.0f, 0);// 步数
		caluView = new CircleDataView(this, 0, 600.0f, 1);// 卡路里
		distanView = new CircleDataView(this, 0, 21.0f, 2);// 距离
		activityView = new CircleDataView(this, 0f, 100.0f, 3);// 活动时间
		bedView = new CircleDataView(this, 0, 8.0f, 4);// 睡眠

		// One LayoutParams object is shared by all five rings.
		ViewGroup.LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		stepView.setLayoutParams(layoutParams);
		caluView.setLayoutParams(layoutParams);
		distanView.setLayoutParams(layoutParams);
		activityView.setLayoutParams(layoutParams);
		bedView.setLayoutParams(layoutParams);
		stepsLayout.addView(stepView);
		caloriesLayout.addView(caluView);
		distanceLayout.addView(distanView);

		Logger.i(TAG, "==>>deviceType: " + deviceType);
		// For "L28H" the fourth tile shows activity and the sixth shows sleep. For any other type,
		// the fourth tile shows sleep and the sixth shows a welcome text. This runs once on a
		// fresh layout, so only the fourth tile is cleared here.
		if(deviceType.equals("L28H")) {
			sleepOrActivityLayout.removeAllViews();
			sleepOrActivityLayout.addView(activityView);
			sleepOrActivityLayout.setOnClickListener(this);
			problemLayout.addView(bedView);
			problemLayout.setOnClickListener(this);

		}
		else {
			sleepOrActivityLayout.removeAllViews();
			sleepOrActivityLayout.addView(bedView);
			sleepOrActivityLayout.setOnClickListener(this);

			problemTextView = new TextView(this);
			problemTextView.setText("欢迎使用\n悦动手环");
			problemTextView.setTextSize(24);
			problemTextView.setGravity(Gravity.CENTER);
			problemTextView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			problemLayout.addView(problemTextView);
			problemLayout.setOnClickListener(this);

		}
		// Goals are applied after the rings exist, because reFreshGoals sets them on every ring.
		reFreshGoals();

	}

	private void changeLayoutView() {
		Logger.i(TAG, "==>>deviceType: " + deviceType);
		// Both tiles are cleared before views are added, and the order detaches bedView from
		// whichever tile held it before. Adding a view that still has a parent throws
		// IllegalStateException.
		if(deviceType.equals("L28H")) {
			sleepOrActivityLayout.removeAllViews();
			sleepOrActivityLayout.addView(activityView);
			sleepOrActivityLayout.setOnClickListener(this);

			problemLayout.removeAllViews();
			problemLayout.addView(bedView);
			problemLayout.setOnClickListener(this);
		}
		else {

			problemLayout.removeAllViews();
			problemTextView = new TextView(this);
			problemTextView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			problemTextView.setText("欢迎使用\n悦动手环");
			problemTextView.setTextSize(24);
			problemLayout.addView(problemTextView);
			problemTextView.setGravity(Gravity.CENTER);
			problemLayout.setOnClickListener(this);

			sleepOrActivityLayout.removeAllViews();
			sleepOrActivityLayout.addView(bedView);
			sleepOrActivityLayout.setOnClickListener(this);
		}
	}

	final void reFreshViewValus() {

		boolean isKm = (boolean)ConfigHelper.getSharePref(this, "setting",
				"is_cent_kilometers_key",
				ConfigHelper.DATA_BOOLEAN);
		// set unit info
		String unit = (String)ConfigHelper.getSharePref(this, "setting",
				"UNIT_KEY",
				ConfigHelper.DATA_STRING);

		// A missing or empty unit is treated as "0", which shows the kilometre label; any other
		// value shows the feet/miles label.
		if (unit == null || unit.equals("")) {
			unit = "0";
		}
		Logger.e(TAG, "==>>unit: " + unit);
		distanView.setButtomDesc(getString(unit.equals("0") ? R.string.km: R.string.feetmiles).toUpperCase());

		// get steps info

		DBService dbService = new DBService(this);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String curDay = sdf.format(System.currentTimeMillis());
		String startTime = curDay + " 00:00:00";
		String endTime = curDay + " 23:59:59";

		// Each figure uses the cached preference total when it is non-zero, otherwise today's
		// database sum from 00:00:00 to 23:59:59.
		int steps = (int)ConfigHelper.getSharePref(PublicData.appContext,"setting", "TEMP_DAYSTEP", ConfigHelper.DATA_INT);
		Logger.i(TAG, "steps ConfigHelper"+steps);

    if (steps == 0) {
        steps = (int) dbService.getDayData(3,
                startTime, endTime)[0];
		Logger.i(TAG, "steps getDayData"+steps);

	}
		float dis = (float)ConfigHelper.getSharePref(PublicData.appContext,"setting", "TEMP_DAYDIS", ConfigHelper.DATA_FLOAT);
		if(dis == 0){
			dis = (int) dbService.getDayData(5,
					startTime, endTime)[0];
		}
		int calors = (int)ConfigHelper.getSharePref(PublicData.appContext,"setting", "TEMP_DAYCAL", ConfigHelper.DATA_INT);
		if(calors == 0){
			calors = (int) dbService.getDayData(4,
					startTime, endTime)[0];
		}
		int mins = (int)ConfigHelper.getSharePref(PublicData.appContext, "setting","TEMP_DAYMINS", ConfigHelper.DATA_INT);
		// The cached active value is divided by 60 for the ring, e.g. 1800 becomes 30.
		mins = mins / 60;
		float sleep = (float)ConfigHelper.getSharePref(PublicData.appContext, "setting","TEMP_DAYSLEEP",ConfigHelper.DATA_FLOAT);
		Logger.i(TAG, "steps sleep:"+sleep);
		if (sleep == 0) {
			sleep = dbService.getDayData(6,
					startTime, endTime)[0];
			Logger.i(TAG, "steps sleep2:"+sleep);

			// A database sleep value is divided by 60 here and multiplied by 60 again below, so
			// 37200 from the database and 620 from the cache both put 37200 on the ring.
			sleep = sleep / 60f;
		}

		stepView.setCurval(steps);
		caluView.setCurval(calors);

		Logger.i("test-main", "reFreshViewValus ---- steps : "+steps+"   dis : "+dis +"   calors : "+calors+"   sleep : "+sleep);


		Logger.i("test-main", "---dis:"+dis/100f);
		Logger.i("MainActivity", "sleep : "+sleep);

		// The distance ring is filled from the step count through StepToM, not from the distance
		// total.
		distanView.setCurval(CommonUtil.StepToM(steps));
		Logger.i("MainActivity", "--->reFreshViewValus(): dis*0.62137f/1000L = " + 0.62137f*dis/1000f);

		bedView.setCurval(sleep * 60);
		activityView.setCurval(mins);

		Logger.i("MainActivity", "--->reFreshViewValus(): isKm = " + isKm+", dis = "+dis+", dis/100L = "+dis/100f);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the enable-Bluetooth request returns, whatever the result, the toggle is reset to
		// the saved switch value.
		if (requestCode == REQUEST_ENABLE_BT) {
			getSleepSWStatus();
		}

		if (requestCode == UPDATESUCCESS && resultCode == RESULT_OK) {
			//给个升级成功提示，并且更新本次记录
			String version =(String) ConfigHelper.getSharePref(MainActivity.this,
					"setting", "SERVER_VERSION",
					ConfigHelper.DATA_STRING);
			// After a successful update the server version becomes the stored device version, e.g.
			// "2.7" stores major 2 and minor 7. The next firmware check compares against that. The
			// version needs at least two dot-separated numeric parts, or parsing throws.
			int majorVer = Integer.parseInt(version.split("\\.")[0]);
			int minorVer  = Integer.parseInt(version.split("\\.")[1]);
			ConfigHelper.setSharePref(MainActivity.this,
					"setting", "CURRENT_VER_MAJOR_ITEM", majorVer);
			ConfigHelper.setSharePref(MainActivity.this,
					"setting", "CURRENT_VER_MINOR_ITEM", minorVer);
			Toast.makeText(MainActivity.this,
					R.string.dfu_success, Toast.LENGTH_SHORT).show();
		}
	}

	Timer sleepTimer;
	/*************************************************
	 * 目的: 刷新各项目标值
	 ****************************************************/
	private void reFreshGoals() {
		Logger.d(TAG, "==>>reFreshGoals()");
		Logger.i("test-goal", "value : "+(int)ConfigHelper.getSharePref(this, "setting",
				"total_target_sleep_key",
				ConfigHelper.DATA_INT));
		// Each goal comes straight from preferences. The sleep goal is multiplied by 60 to match
		// the ring's scale, e.g. 8 becomes 480.
		stepView.setGoalval((int)ConfigHelper.getSharePref(this, "setting",
				"total_target_steps_key",
				ConfigHelper.DATA_INT));
		caluView.setGoalval((int)ConfigHelper.getSharePref(this, "setting",
				"total_target_calories_key",
				ConfigHelper.DATA_INT));
		activityView.setGoalval((int)ConfigHelper.getSharePref(this, "setting",
				"total_target_active_minutes_key",
				ConfigHelper.DATA_INT));
		distanView.setGoalval((int)ConfigHelper.getSharePref(this, "setting",
				"total_target_distance_key",
				ConfigHelper.DATA_INT));
		bedView.setGoalval((int)ConfigHelper.getSharePref(this, "setting",
				"total_target_sleep_key",
				ConfigHelper.DATA_INT)*60);
	}

	final void showBoundStatus(int i) {

		// Codes 0, 1 and 2 come from the status timer; any other value changes nothing. Code 1
		// leaves imgBond's visibility as it was.
		switch (i) {
			case 0: {
				// 未建关联
				imgPlay.setImageResource(R.drawable.play_unbind);
				tvBond.setText(R.string.bound_unbound);
				tvPlay.setText(R.string.link);
				imgBond.setVisibility(View.VISIBLE);
				imgBond.setImageResource(R.drawable.img_unbind);
				break;
			}
			case 1: {
				// 意外断线
				imgPlay.setImageResource(R.drawable.play_no);
				tvBond.setText(R.string.bound_disconnnect);
				tvPlay.setText(R.string.link);
				imgBond.setImageResource(R.drawable.img_logo);

				break;
			}

			case 2: {
				// 连接
				imgPlay.setImageResource(R.drawable.play_ok);
				tvBond.setText(R.string.bound_connnected);
				tvPlay.setText(R.string.link);
				imgBond.setVisibility(View.VISIBLE);
				imgBond.setImageResource(R.drawable.img_logo);

				break;
			}
		}
	}


	private void changeDeviceImg(){
		// The handler calls this right after showBoundStatus, so for a known device type its label
		// and image replace the ones set there. An empty type shows "LINK" with the unbound image,
		// and an unknown type keeps what showBoundStatus set.
		String deviceType = (String) ConfigHelper.getSharePref(this,
				"setting", "CURRENT_BIND_DEVICE_ITEM",
				ConfigHelper.DATA_STRING);
		Logger.i(TAG,"device type : "+deviceType);
		if(deviceType.equals("L28H")){
			tvPlay.setText("L28H");
			imgBond.setImageResource(R.drawable.bond_ok);
		}else if(deviceType.equals("TOUCH")){
			tvPlay.setText("TOUCH");
			imgBond.setImageResource(R.drawable.bond_ok_l30d);
		}else if(deviceType.equals("TIME")){
			tvPlay.setText("TIME");
			imgBond.setImageResource(R.drawable.bond_ok_w01);
		}else if(deviceType.equals("BASIC")){
			tvPlay.setText("BASIC");
			imgBond.setImageResource(R.drawable.bond_ok_l28t);
		}else if(deviceType.equals("")){
			tvPlay.setText("LINK");
			imgBond.setImageResource(R.drawable.img_unbind);
		}
	}



	@Override
	protected void onStart() {
		super.onStart();
		// Rereads the bound device type each time the screen becomes visible, since other screens
		// can change the binding.
		deviceType = (String) ConfigHelper.getSharePref(this,
				"setting", "CURRENT_BIND_DEVICE_ITEM",
				ConfigHelper.DATA_STRING);
	}

	@Override
	protected void onRestart() {

		// Runs when returning from another screen. It rereads the device type and rebuilds the
		// tiles, goals and values, so changes made elsewhere show up. super.onRestart is called
		// last.
		deviceType = (String) ConfigHelper.getSharePref(this,
				"setting", "CURRENT_BIND_DEVICE_ITEM",
				ConfigHelper.DATA_STRING);
		changeLayoutView();
		reFreshGoals();
		  Logger.i("test-main", "onrestart refreshviewvalues");
		reFreshViewValus();

		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String pedometerMac = (String) ConfigHelper.getSharePref(MainActivity.this,
				"setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
		// Once the first firmware check has run, each resume with a bound, connected device and a
		// network starts another check.
		if (!checkVersionFlag && !TextUtils.isEmpty(pedometerMac) && BluetoothLeService.isConnected && httputil.isNetworkConnected()) {
			Logger.i(TAG, "用户在主界面不升级，现在再次发送升级请求...!!!");

			new Thread(checkFirmwareVersionRunnable).start();
		}
	}


	public BluetoothLeService getmBluetoothLeService() {
		return mBluetoothLeService;
	}


	@Override
	protected void onStop() {
		super.onStop();
		// The download progress dialog is dismissed whenever the screen stops or pauses.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private final BroadcastReceiver mRecData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is checked separately. Upload success fetches the server totals again.
			// The relogin action closes the Bluetooth service and finishes. The upload service
			// ending closes the sync dialog. The two sleep-mode actions are forwarded to mHandler,
			// which sets the toggle.
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.selnorex.pedometer.service.UPLOAD_DATA_OK".equals(action)) {
				getServerSportData();
			}

			if ("relogin.selnorex.cn.l28h".equals(action)) {
				mBluetoothLeService.real_close();
				finish();
			}

			if ("cn.selnorex.pedometer.service.UPLOAD_SERVICE_DESTROY".equals(action)) {
				if (sync_prog_dialog != null) {
					sync_prog_dialog.dismiss();
				}
			}

			if("cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_ON".equals(action))
			{
				mHandler.sendEmptyMessage(SLEEP_MODE_ON);
			}
			if("cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_OFF".equals(action))
			{
				mHandler.sendEmptyMessage(SLEEP_MODE_OFF);
			}
		}
	};



	public void play_onclick(View view) {
		// Opens device setup only when isBindingPedometer reports a bound device; otherwise it
		// does nothing.
		if (PublicData.isBindingPedometer(this,true)) {
			Intent intent = new Intent(this, SetUpDeviceActivity1.class);
			startActivity(intent);
		} else {
			return;
		}
	}

	private void confirm_exit() {
		// The Yes button fully closes the Bluetooth service and then finishes the activity; the No
		// button only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(R.string.ExitApp);
		builder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(new Runnable() {
							public void run() {
								mBluetoothLeService.real_close();
								finish();
							}
						});
					}
				});
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the open drawer and returns false. Otherwise it asks for confirmation and
		// returns true, so the default back handling does not finish the activity. Other keys go
		// to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 判断是不是返回键
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
				return false;
			} else {
				confirm_exit();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**************************************************
	 * 菜单选项
	 **************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

		// Positions 0 to 6 follow the order of menuicoList and the menuitems string array. Each
		// item closes the drawer and then opens its screen with a slide animation.
		switch (position) {
			// 设置
			case 0: {
				drawerLayout.closeDrawers();
				Intent intent = new Intent(this, SetUpDeviceActivity1.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			}
			case 1: {
				drawerLayout.closeDrawers();
				Intent intent = new Intent(this, RemindsActivity1.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			}
			case 2: {
				drawerLayout.closeDrawers();
				Intent intent = new Intent(this, GoalsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			}
			case 3: {
				drawerLayout.closeDrawers();
				Intent intent = new Intent(this, AdvancedActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			}
			case 4: {
				drawerLayout.closeDrawers();
				Intent intent = new Intent(this, BaseSettingActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			}
			case 5: {
				drawerLayout.closeDrawers();
				Intent intent = new Intent(this, CityCardActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			}
			case 6: {
				drawerLayout.closeDrawers();
				Intent intent = new Intent(this, BankCardActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			}
		}

	}

	/**
	 * The list length comes from the menuitems string array, and the icon for each row comes from
	 * menuicoList at the same index, so that array needs an icon for every entry.
	 */
	private class MenuAdapter extends BaseAdapter {
		private Context context;
		private String[] menuTextList = null;
		private int[] menuicoList = null;

		public MenuAdapter(Context context) {
			this.context = context;
			menuTextList = context.getResources().getStringArray(
					R.array.menuitems);
			menuicoList = new int[] { R.drawable.menu_pair,
					R.drawable.menu_reminders, R.drawable.menu_goal,R.drawable.menu_appsettings,R.drawable.menu_userset,R.drawable.citycard,R.drawable.bankcard};
		}

		@Override
		public int getCount() {
			return menuTextList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row view is reused when the list provides one; a new row is inflated only
		 * when convertView is null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(
						context.getResources().getLayout(R.layout.menuview),
						parent, false);
			} else {
				view = convertView;
			}
			TextView tv = (TextView) view.findViewById(R.id.menuText);
			ImageView img = (ImageView) view.findViewById(R.id.menuico);
			tv.setText(menuTextList[position]);
			img.setImageResource(menuicoList[position]);
			return view;
		}

	}

	// 日期变化时重新获取服务器数据
	Runnable updateDatas = new Runnable() {
		@Override
		public void run() {
			// Checks once a second until the activity is destroyed. The first pass only records
			// today's date; when the formatted day changes, e.g. just after midnight, the server
			// totals are fetched again. An interrupt ends the loop.
			while (!isDestroyed()) {
				String nowDate = mysdf.format(new Date(System.currentTimeMillis()));
				if (lastTime == "") {
					lastTime = nowDate;
				} else {
					if (!lastTime.equals(nowDate)) {
						Logger.i("test-main", "时间有修改，需要获取服务器数据!!!");
						getServerSportData();
						lastTime = nowDate;
					}
				}
				try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
			}
		}
	};

	/**
	 * An empty string means no date has been recorded yet.
	 */
	private String lastTime = "";
	private SimpleDateFormat mysdf = new SimpleDateFormat("yyyy-MM-dd");

	private class SycGetData extends Thread {
		/**
		 * POSTs the watch id, type, today's range and user id. A non-zero status is posted as its
		 * own message code. When result is "0", the cached totals are zeroed first, so a reply
		 * without steps, cal and dist leaves zeros. A complete reply caches steps, distance and
		 * calories, saves them as database types 3, 5 and 4, records the sync date and posts
		 * GETSERVER_SPORTDATAOK. Sleep is fetched at the end.
		 */
		public void run() {
			Logger.i("test-main", "syngetdata...");
			Logger.d(TAG, "--->SycGetData()");
			Calendar acurCal = Calendar.getInstance();
			String rst = null;
			HttpUtil httpUtil = new HttpUtil(PublicData.appContext);

			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(PublicData.appContext, R.raw.server);
			Properties props = pu.getPropsObj();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String curDay = sdf.format(acurCal.getTime());
			daySteps = 0;
			dayCalors = 0;
			dayDistance = 0;
			String watchId = (String) ConfigHelper.getSharePref(
					PublicData.appContext,
					"setting",
					PublicData.CURRENT_BIND_ID_ITEM,
					ConfigHelper.DATA_STRING);
			String type = "L50";
			String startTime = curDay + " 00:00:00";
			String endTime = curDay + " 23:59:59";

			String userId = (String) ConfigHelper.getCommonSharePref(
					PublicData.appContext,
					"setting",
					"CURRENT_USERID_ITEM",
					ConfigHelper.DATA_STRING);

			String reqMethod = "POST";
			String reqUrl = props.getProperty("server.get.sport.data",
					"http://test.vendor.example/sport/api/get_sport_total");
			String reqParams = "watchId=" + watchId + "&watchType=" + type
					+ "&startTime=" + startTime + "&endTime=" + endTime
					+ "&queryType=" + "1" + "&userId=" + userId;

			int respondStatus = httpUtil.httpReq(reqMethod, reqUrl, reqParams);
			rst = httpUtil.httpResponseResult;
			Logger.i("test-main", "stime : "+startTime +"  etime : "+ endTime);

			Logger.i("test-main", "rst : "+rst);

			try {
				if (respondStatus != 0) {// 说明网络异常
					mHandler.obtainMessage(respondStatus, "Fail!")
							.sendToTarget();
				} else {
					if (rst.indexOf("\"result\"") != -1
							&& rst.indexOf("\"message\"") != -1
							&& rst.indexOf("\"data\"") != -1) {

						JSONObject jsonObj = new JSONObject(rst);
						String result = jsonObj.getString("result");
						if ("0".equals(result)) {

							Logger.d("test-data", "query success!");

							// 其中data下为一个json结构体
							String data = jsonObj.getString("data");
							Logger.i(TAG, ">>data:" + data);
							// The data value is taken to be a one-element JSON array as text, and
							// its outer brackets are stripped, e.g. [{"steps":1200,...}] becomes
							// {"steps":1200,...}.
							String mData = data.substring(1, data.length() - 1);
							Logger.d(TAG, ">>mdata:" + mData);
							ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYSTEP", 0);
							ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYDIS", 0.f);
							ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYCAL", 0);
							ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYMINS", 0);
							// An empty data value leaves the cached totals at zero, so the screen
							// falls back to database values.
							if (mData != null && !"".equals(mData)) {
								JSONObject json = new JSONObject(mData);
								if (!json.isNull("steps")
										&& !json.isNull("cal")
										&& !json.isNull("dist")) {
									daySteps = json.getInt("steps");
									double dayCalories = json.getDouble("cal");
									dayCalors = (int) dayCalories;
									dayDistance = (float) json.getDouble("dist");

									Logger.i(TAG, "获得云端步数:" + daySteps + "---卡路里:" + dayCalors +"---距离:" + dayDistance);
									ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYSTEP", daySteps);
									ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYDIS", dayDistance);
									ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYCAL", dayCalors);
									ConfigHelper.setSharePref(PublicData.appContext, "setting", "TEMP_DAYMINS", dayActiSec);
									DBService dbService = new DBService(getApplicationContext());
									final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
									long startTimeL = 0;
									try {
										 startTimeL =  format.parse(startTime).getTime();
										dbService.saveDayData(4,startTimeL,dayCalors);
										dbService.saveDayData(5,startTimeL,dayDistance);
										dbService.saveDayData(3,startTimeL,daySteps);
									} catch (ParseException e) {
										Logger.e(e);
									}
									final String lastDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
									Logger.i("test-main", "SycGetData ---- steps : "+daySteps+"   dis : "+dayDistance +"   calors : "+dayCalors);

									ConfigHelper.setSharePref(PublicData.appContext, "setting", "lastsynced_total_date_key", lastDate);
									Logger.d("test-data", "save success!");
									SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
									String todayText = sdf0.format(new Date());
									String calendarText = sdf0.format(acurCal.getTime());
									Logger.i(TAG, "<<===========str0:" + todayText + "|str1:" + calendarText);
									mHandler.obtainMessage(GETSERVER_SPORTDATAOK, "operation success!").sendToTarget();

								}
							}
						} else {
							getCloudSleepData(Calendar.getInstance());
							// A non-zero result or a body without the three keys shows the
							// sync-failure dialog through the handler.
							mHandler.obtainMessage(GETSERVER_SPORTDATAFAIL, "HIDDEN_DIALOG").sendToTarget();
						}
					} else {
						getCloudSleepData(Calendar.getInstance());
						mHandler.obtainMessage(GETSERVER_SPORTDATAFAIL, "HIDDEN_DIALOG").sendToTarget();
					}

				}
			} catch (JSONException e) {
				Logger.e(e);
				mHandler.obtainMessage(GETSERVER_SPORTDATAFAIL, "JSONException!").sendToTarget();
			}
			getCloudSleepData(Calendar.getInstance()); //获取云端sleep数据显示到sleeptime控件上
			super.run();
		}
	}

	/**
	 * Filled with the screen actions in onCreate before mScreenStateReceiver is registered.
	 */
	final IntentFilter filter = new IntentFilter();

	BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "onReceive");
			// Only screen on and screen off change PublicData.isScreenOn; unlock and system-dialog
			// actions are only logged.
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				Logger.d(TAG, "screen on");
				PublicData.isScreenOn = true;
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Logger.d(TAG, "screen off");
				PublicData.isScreenOn = false;
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				Logger.d(TAG, "screen unlock");
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
				Logger.i(TAG, " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
				// android.intent.action.CLOSE_SYSTEM_DIALOGS： 长按Home键或者activity切换键
			}
		}
	};

	Runnable SetSleepTimeRunnable = new Runnable() {

		@Override
		public void run() {
			// Posts the bed and wake times as HH:mm together with the toggle state as status 1 or
			// 0. Times use the same defaults and negative-value handling as getSleepOnBytes. A
			// zero result from commonParse with code "200" posts SYN_SLEEPSW_OK; any other result
			// posts SYN_DEVICE_FAIL, which shows a toast and flips the toggle back.
			Logger.d(TAG, "--SetSleepTimeRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(MainActivity.this, R.raw.server);
			Properties props = pu.getPropsObj();
			String url = props.getProperty("server.set_sleeptime", "http://app.vendor.example/vendor/api/sport-info/target/set");
			String method = "post";

			String uid = (String) ConfigHelper.getCommonSharePref(
					MainActivity.this, "setting",
					"CURRENT_USERID_ITEM",
					ConfigHelper.DATA_STRING);
			String watchId = ConfigHelper.GetBind_DN(MainActivity.this);
			Logger.d(TAG, "请求地址：" + url);


			int sleep_bedTimeH = 23, sleep_bedTimeM = 00;
			int sleep_awakeTimeH = 7, sleep_awakeTimeM = 00;

			try {
				sleep_bedTimeH = (int)ConfigHelper.getSharePref(MainActivity.this,
						"setting",
						"SLEEP_BEDTIMEH_KEY", ConfigHelper.DATA_INT);

				sleep_bedTimeM = (int)ConfigHelper.getSharePref(MainActivity.this,
						"setting",
						"SLEEP_BEDTIMEM_KEY", ConfigHelper.DATA_INT);

				sleep_awakeTimeH = (int)ConfigHelper.getSharePref(MainActivity.this,
						"setting",
						"SLEEP_AWAKETIMEH_KEY", ConfigHelper.DATA_INT);

				sleep_awakeTimeM = (int)ConfigHelper.getSharePref(MainActivity.this,
						"setting",
						"SLEEP_AWAKETIMEM_KEY", ConfigHelper.DATA_INT);

			}catch (Exception e){
				sleep_bedTimeH = 23;
				sleep_bedTimeM = 00;
				sleep_awakeTimeH = 7;
			}
			if(sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0)
			{
				sleep_bedTimeH = 23;
				sleep_bedTimeM = 00;
				sleep_awakeTimeH = 7;
				sleep_awakeTimeM = 00;
			}
			String switch_status;
			if (tgbt_sleep.isChecked()) {
				switch_status = "1";
			} else {
				switch_status = "0";
			}
			// %02d pads each part to two digits, e.g. bed 23:00 and wake 7:05 give startTime=23:00
			// and endTime=07:05.
			String params = "userId=" + uid + "&watchId=" + watchId + "&startTime=" + String.format("%02d",sleep_bedTimeH) + ":"
					+ String.format("%02d",sleep_bedTimeM) + "&endTime=" + String.format("%02d",sleep_awakeTimeH) + ":"
					+ String.format("%02d",sleep_awakeTimeM) + "&status=" + switch_status;
			Logger.d(TAG, "请求Params：" + params);

			HttpUtil mHttpUtil = new HttpUtil(MainActivity.this);
			int respondStatus = mHttpUtil.httpReq(method, url, params);
			// 返回响应的体
			String respondBody = mHttpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(
					getApplicationContext());
			int commonResult = httpResDataService.commonParse(respondStatus,
					respondBody, "200");

			Logger.i(TAG,"------------->>>:"+commonResult);
			switch (commonResult) {
				case 0:
					mHandler.sendEmptyMessage(SYN_SLEEPSW_OK);
					break;
				default:
					mHandler.sendEmptyMessage(SYN_DEVICE_FAIL);

					break;
			}

		}
	};


}
