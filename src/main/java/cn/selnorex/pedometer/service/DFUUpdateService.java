/*
 * Runs the Bluetooth LE GATT link used during a firmware update. connect either scans for a device
 * by name or connects straight to a MAC, and every scan and GATT callback is reposted to the
 * main-looper handler. There the callbacks enable notifications and report progress as broadcasts.
 * One mTimeout runnable guards each wait (scan, connect and, when SendTimeOut is set, each reply);
 * when it fires it closes the link and broadcasts ACTION_GATT_TIMEOUT. Callbacks from any gatt
 * other than the current mBluetoothGatt are dropped, so a closed link cannot reach listeners.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import apps.utils.Logger;

/**
 * 固件升级用的GATT连接 (只在 DfuUpdateFirmware 里用).
 * connect(name, 1) 扫描名为 name 的设备 (引导程序 "DfuTarg") 再连接; connect(mac, 0) 直接按MAC连接.
 * 引导程序和手环用同样的服务与特征 (BluetoothLeService.SERVICE_UUID / WRITE_UUID / NOTIFY_UUID).
 * 每次写完发 ACTION_GATT_ONCHARACTERISTICWRITE, 每个通知发 ACTION_DATA_AVAILABLE (EXTRA_DATA);
 * 找不到设备, 连接不上, 或 SendTimeOut 时写了没有回应, 发 ACTION_GATT_TIMEOUT.
 */
public class DFUUpdateService extends Service {
	private static final String TAG = "DFUUpdateService";

	private static final String PREFIX = "cn.selnorex.pedometer.";
	public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
	public static final String ACTION_GATT_TIMEOUT = PREFIX + "ACTION_GATT_TIMEOUT";
	public static final String ACTION_GATT_ONCHARACTERISTICWRITE = PREFIX + "ACTION_GATT_ONCHARACTERISTICWRITE";
	public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";

	/**
	 * Timeouts are in milliseconds and are posted to mHandler. Every path removes mTimeout before
	 * posting it again, so one wait is pending at a time.
	 */
	private static final long SCAN_PERIOD = 10000;
	private static final long CONNECT_TIMEOUT = 15000;
	private static final long REPLY_TIMEOUT = 10000;

	/** 为 true 时, 每次写后 REPLY_TIMEOUT 内没有写完或通知就发 ACTION_GATT_TIMEOUT */
	public static boolean SendTimeOut = false;

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Scan and GATT callbacks are reposted here, so their work and the timeout run on the main
	 * thread in posting order.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Non-null only while a name scan runs. stopScan uses it as the sign that a scan needs
	 * stopping.
	 */
	private String mScanName;

	public class LocalBinder extends Binder {
		public DFUUpdateService getService() {
			return DFUUpdateService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		intentFilter.addAction(ACTION_GATT_TIMEOUT);
		intentFilter.addAction(ACTION_GATT_ONCHARACTERISTICWRITE);
		return intentFilter;
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	/**
	 * Fires when a scan, connection or reply wait runs out. close() drops the link before the
	 * broadcast, so a late callback from the old gatt fails the identity checks.
	 */
	private final Runnable mTimeout = new Runnable() {
		public void run() {
			Logger.w(TAG, "timeout");
			close();
			broadcastUpdate(ACTION_GATT_TIMEOUT);
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			mHandler.post(new Runnable() {
				public void run() {
					// Results can still arrive after a match. stopScan sets mScanName to null, so
					// later queued results fail this check and the device is connected only once.
					if (mScanName != null && mScanName.equals(device.getName())) {
						Logger.i(TAG, "found " + mScanName + " at " + device.getAddress());
						stopScan();
						connectDevice(device);
					}
				}
			});
		}
	};

	/** mode 1: target 是设备名, 先扫描; mode 0: target 是MAC */
	public boolean connect(String target, int mode) {
		// Dropping any earlier link, scan and timeout first makes each connect start from a clean
		// state.
		close();
		if (mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || target == null) {
			Logger.w(TAG, "connect: Bluetooth is off");
			// Failures are reported later through the same timeout broadcast as a late reply, so
			// listeners handle both in one place.
			mHandler.post(mTimeout);
			return false;
		}
		Logger.d(TAG, "connect " + target + " mode=" + mode);
		if (mode == 1) {
			mScanName = target;
			// The scan timeout covers only the search. Once the device is found, connectDevice
			// swaps it for CONNECT_TIMEOUT.
			mHandler.postDelayed(mTimeout, SCAN_PERIOD);
			return mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed MAC string.
			connectDevice(mBluetoothAdapter.getRemoteDevice(target));
		} catch (IllegalArgumentException e) {
			Logger.w(TAG, "connect: bad address " + target);
			mHandler.post(mTimeout);
			return false;
		}
		return true;
	}

	private void connectDevice(BluetoothDevice device) {
		// The connection timeout stays armed until onDescriptorWrite, a write confirmation or a
		// notification removes it.
		mHandler.removeCallbacks(mTimeout);
		mHandler.postDelayed(mTimeout, CONNECT_TIMEOUT);
		mBluetoothGatt = device.connectGatt(getApplicationContext(), false, mGattCallback);
	}

	private void stopScan() {
		// The guard makes repeated calls harmless. stopScan also clears the pending timeout.
		if (mScanName != null) {
			mScanName = null;
			mHandler.removeCallbacks(mTimeout);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	/**
	 * Can run from callers, the timeout and the disconnect callback. Nulling mBluetoothGatt makes
	 * later callbacks from that gatt fail the identity checks.
	 */
	public void close() {
		mHandler.removeCallbacks(mTimeout);
		stopScan();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/** 一次写 (不超过20字节) */
	public boolean writePacket(byte[] data) {
		BluetoothGattCharacteristic ch = getCharacteristic(BluetoothLeService.WRITE_UUID);
		if (ch == null || data == null) {
			Logger.w(TAG, "not connected, packet dropped");
			return false;
		}
		ch.setValue(data);
		// With SendTimeOut set, each write restarts the reply timer, and the next write
		// confirmation or notification clears it.
		if (SendTimeOut) {
			mHandler.removeCallbacks(mTimeout);
			mHandler.postDelayed(mTimeout, REPLY_TIMEOUT);
		}
		return mBluetoothGatt.writeCharacteristic(ch);
	}

	/** 重启后按MAC连上手环时, 询问固件版本 (6E 01 02 03 8F) */
	public void getFreescaleVersion() {
		writePacket(new byte[] { 0x6E, 0x01, 0x02, 0x03, (byte) 0x8F });
	}

	private BluetoothGattCharacteristic getCharacteristic(java.util.UUID uuid) {
		// The service is looked up on every call, so this returns null before connecting and
		// before discovery has found the service; writePacket then drops the packet.
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(BluetoothLeService.SERVICE_UUID);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	/** GATT 回调在 binder 线程; 都转到主线程 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					Logger.i(TAG, "onConnectionStateChange status=" + status + " state=" + newState);
					// A connected state with an error status matches neither branch, and the
					// pending timeout stays in charge.
					if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
						broadcastUpdate(ACTION_GATT_CONNECTED);
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						close();
						broadcastUpdate(ACTION_GATT_DISCONNECTED);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			mHandler.post(new Runnable() {
				public void run() {
					// If the notify characteristic is missing, no descriptor write happens and
					// CONNECT_TIMEOUT eventually fires.
					BluetoothGattCharacteristic notify = getCharacteristic(BluetoothLeService.NOTIFY_UUID);
					if (gatt != mBluetoothGatt || notify == null)
						return;
					// Notifications need two steps: the local flag routes them to this callback,
					// and writing the CCCD asks the device to send them.
					gatt.setCharacteristicNotification(notify, true);
					BluetoothGattDescriptor cccd = notify.getDescriptor(BluetoothLeService.CCCD_UUID);
					cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(cccd);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					// The descriptor write ends setup, so the connection timeout is cancelled and
					// listeners may start sending packets.
					mHandler.removeCallbacks(mTimeout);
					broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					mHandler.removeCallbacks(mTimeout);
					broadcastUpdate(ACTION_GATT_ONCHARACTERISTICWRITE);
				}
			});
		}

		// Both overloads feed received: the older one reads the value from the characteristic, and
		// the newer one gets the value passed in.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			received(gatt, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			received(gatt, value);
		}
	};

	private void received(final BluetoothGatt gatt, byte[] value) {
		// The bytes are copied before posting because the runnable runs later on the main thread.
		// A null value becomes an empty array.
		final byte[] data = value != null ? value.clone() : new byte[0];
		mHandler.post(new Runnable() {
			public void run() {
				if (gatt != mBluetoothGatt)
					return;
				// Any notification counts as the reply to a pending write, so it cancels the reply
				// timeout.
				mHandler.removeCallbacks(mTimeout);
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_DATA, data);
				sendBroadcast(intent);
			}
		});
	}
}
