/*
 * Pairs a band. onCreate starts a Bluetooth LE scan that mStopScan ends after SCAN_PERIOD, and
 * each result whose name contains PublicData.selectDeviceName is added once to the on-screen list.
 * Tapping an entry stops the scan, and BindRunnable posts the userId and the band's watch id to
 * the server on a worker thread. mHandler then either stores the MAC, name, device type and watch
 * id and sets the PublicData bind flags, or shows an error and leaves the list up for another try.
 */
package cn.selnorex.pedometer.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 配对向导: 搜索手环, 列出找到的手环, 绑定选中的那个 (服务器绑定, 再保存MAC、设备类型和手环ID)
 */
public class DeviceSearchingActivity extends BaseActivity {
	private static final String TAG = "DeviceSearchingActivity";
	/**
	 * Scan length in milliseconds, which is 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;
	private static final int BindingSuccess = 4810;
	private static final int BindingFail = 4811;
	private static final int NetWorkError = 4812;

	private ProgressBar pb_searching;
	private TextView tv_search_hint;
	private ArrayAdapter<String> mListAdapter;
	/**
	 * mDevices, mWatchIds and the adapter rows are appended together, so one list index refers to
	 * the same band in all three; bind(position) relies on this.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private final List<String> mWatchIds = new ArrayList<String>();
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning = false;
	private BluetoothDevice mBindDevice;
	private String mBindWatchId;
	private HttpUtil mHttpUtil;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every result ends the binding wait, so the progress bar is hidden before any case is
			// handled.
			pb_searching.setVisibility(View.GONE);
			switch (msg.what) {
			case BindingSuccess:
				ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "MAC_KEY", mBindDevice.getAddress());
				ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "DEVICE_NAME", mBindDevice.getName());
				ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_BIND_DEVICE_ITEM", PublicData.selectDeviceName);
				ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", PublicData.CURRENT_BIND_ID_ITEM, mBindWatchId);
				PublicData.bindDeviceName = PublicData.selectDeviceName;
				PublicData.BindingPedometer = true;
				Toast.makeText(DeviceSearchingActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case BindingFail:
			case NetWorkError:
				tv_search_hint.setText(R.string.device_choose_band);
				DialogUtil.commonDialog(DeviceSearchingActivity.this, getString(R.string.tips),
						getString(msg.what == BindingFail ? R.string.setting_failed : R.string.NetWorkError));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_searching_view);
		((TextView) findViewById(R.id.title)).setText(R.string.setup_device);
		pb_searching = (ProgressBar) findViewById(R.id.pb_searching);
		tv_search_hint = (TextView) findViewById(R.id.tv_search_hint);
		ListView lv_devices = (ListView) findViewById(R.id.lv_devices);
		mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lv_devices.setAdapter(mListAdapter);
		lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				bind(position);
			}
		});
		mHttpUtil = new HttpUtil(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		scanLeDevice(true);
	}

	@Override
	protected void onDestroy() {
		scanLeDevice(false);
		// Drops a pending mStopScan and any late bind result, so neither touches the finished
		// activity.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private final Runnable mStopScan = new Runnable() {
		public void run() {
			scanLeDevice(false);
			tv_search_hint.setText(mDevices.isEmpty() ? R.string.device_none_found : R.string.device_choose_band);
		}
	};

	private void scanLeDevice(boolean enable) {
		// With no Bluetooth adapter nothing starts and mScanning stays false. mScanning takes
		// startLeScan's result, so the stop branch runs only for a scan that really started, and
		// only once.
		if (enable && mBluetoothAdapter != null) {
			// mStopScan is posted first; stopping early through the else branch removes it.
			mHandler.postDelayed(mStopScan, SCAN_PERIOD);
			mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
			pb_searching.setVisibility(View.VISIBLE);
			tv_search_hint.setText(R.string.device_searching_band);
		} else if (mScanning) {
			mScanning = false;
			mHandler.removeCallbacks(mStopScan);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			pb_searching.setVisibility(View.GONE);
		}
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			// The scan callback is not guaranteed to run on the main thread, so the list and
			// adapter updates are moved onto the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					String name = device.getName();
					// 只列出所选型号的手环
					if (name == null || !name.contains(PublicData.selectDeviceName) || mDevices.contains(device)) {
						return;
					}
					Logger.i(TAG, "found " + name + " " + device.getAddress());
					mDevices.add(device);
					// The watch id is read from the advertisement bytes and kept for the server
					// bind.
					mWatchIds.add(BluetoothLeService.watchId(scanRecord));
					mListAdapter.add(name + "  " + device.getAddress());
				}
			});
		}
	};

	private void bind(int position) {
		// Stops scanning before binding, which also cancels the pending mStopScan.
		scanLeDevice(false);
		mBindDevice = mDevices.get(position);
		mBindWatchId = mWatchIds.get(position);
		pb_searching.setVisibility(View.VISIBLE);
		tv_search_hint.setText(R.string.device_binding);
		new Thread(BindRunnable).start();
	}

	/**
	 * 绑定线程: 向服务器登记 userId 和手环ID
	 */
	Runnable BindRunnable = new Runnable() {
		@Override
		public void run() {
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
			String url = pu.getPropsObj().getProperty("server.bind.address");
			String uid = (String) ConfigHelper.getCommonSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String params = "userId=" + uid + "&watchId=" + mBindWatchId;
			Logger.d(TAG, "bind " + url + " " + params);
			int respondStatus = mHttpUtil.httpReq("post", url, params);
			int resultCode = new HttpResDataService(getApplicationContext()).commonParse(respondStatus, mHttpUtil.httpResponseResult, "4");
			Logger.i(TAG, "bind result " + resultCode);
			if (resultCode == 0) {
				mHandler.sendEmptyMessage(BindingSuccess);
			} else if (resultCode == 1 || resultCode == 7782 || resultCode == 7795) {
				mHandler.sendEmptyMessage(BindingFail);
			} else {
				mHandler.sendEmptyMessage(NetWorkError);
			}
		}
	};

	/**
	 * 回到上一页
	 * @param view
	 */
	public void btn_return_clicked(View view) {
		// Going back returns to the TurnOnZefit step instead of just closing this screen.
		startActivity(new Intent(this, TurnOnZefit.class));
		finish();
	}
}
