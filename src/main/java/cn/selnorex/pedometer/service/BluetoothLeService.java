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
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.UUID;

import apps.utils.ConfigHelper;
import apps.utils.Logger;

/**
 * Bound service that owns the one GATT link to the band, shared by every screen and service.
 * Frames go out on WRITE_UUID in 20-byte pieces, one write at a time; each notification on
 * NOTIFY_UUID comes back as one ACTION_DATA_AVAILABLE broadcast with the bytes in EXTRA_DATA.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	public static final UUID SERVICE_UUID = UUID.fromString("8e6f0001-6e01-4c8f-a3b5-50a1e1b0c0de");
	public static final UUID WRITE_UUID = UUID.fromString("8e6f0002-6e01-4c8f-a3b5-50a1e1b0c0de");
	public static final UUID NOTIFY_UUID = UUID.fromString("8e6f0003-6e01-4c8f-a3b5-50a1e1b0c0de");
	public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final String PREFIX = "cn.l50a.selnorex.pedometer.service.";
	public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
	public static final String ACTION_GATT_TIMEOUT = PREFIX + "ACTION_GATT_TIMEOUT";
	public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";

	private static final int MAX_PACKET_SIZE = 20;
	private static final int MTU = 26;
	private static final long REPLY_TIMEOUT = 5000;
	private static final long SCAN_PERIOD = 10000;

	/** True while the link is up with notifications on. */
	public static boolean isConnected = false;
	/** When true, the clock is set on the band right after discovery. Callers clear it before connect(). */
	public static boolean NeedSynTime = true;
	/** When true, a write that gets no notification within REPLY_TIMEOUT broadcasts ACTION_GATT_TIMEOUT. */
	public static boolean SendTimeOut = false;
	public static long lastSendCommandTime = 0;

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	private boolean mReady = false;
	private boolean mWriting = false;
	/** Set by prepareUpdate(): the link is released once the queued writes are done. */
	private boolean mReleaseAfterWrite = false;
	/** Set by prepareUpdate() with no link: the link it opens only carries the bootloader frame. */
	private boolean mUpdateOnLink = false;
	/** The running scan for the bound band, or null. */
	private BluetoothAdapter.LeScanCallback mScan;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopScan();
		real_close();
		super.onDestroy();
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		intentFilter.addAction(ACTION_GATT_TIMEOUT);
		return intentFilter;
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastUpdate(String action, byte[] data) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, data != null ? data : new byte[0]);
		sendBroadcast(intent);
	}

	private final Runnable mReplyTimeout = new Runnable() {
		public void run() {
			Logger.w(TAG, "no reply from the band");
			broadcastUpdate(ACTION_GATT_TIMEOUT);
		}
	};

	/** GATT calls come on a binder thread; everything is handed to the main thread. */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					Logger.i(TAG, "onConnectionStateChange status=" + status + " state=" + newState);
					if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
						broadcastUpdate(ACTION_GATT_CONNECTED);
						// A sport record comes as one 23-byte notification: more than the default MTU carries.
						if (Build.VERSION.SDK_INT < 21 || !gatt.requestMtu(MTU))
							gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						dropLink();
						broadcastUpdate(ACTION_GATT_DISCONNECTED);
					}
				}
			});
		}

		@Override
		public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt == mBluetoothGatt)
						gatt.discoverServices();
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					BluetoothGattCharacteristic notify = getCharacteristic(NOTIFY_UUID);
					if (status != BluetoothGatt.GATT_SUCCESS || notify == null || getCharacteristic(WRITE_UUID) == null) {
						Logger.w(TAG, "band service not found, status=" + status);
						return;
					}
					gatt.setCharacteristicNotification(notify, true);
					BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
					if (cccd == null) {
						linkReady();
						return;
					}
					cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(cccd);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt == mBluetoothGatt && !mReady)
						linkReady();
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					mWriting = false;
					if (mReleaseAfterWrite && mWriteQueue.isEmpty())
						real_close();
					else
						writeNext();
				}
			});
		}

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
		final byte[] data = value != null ? value.clone() : new byte[0];
		mHandler.post(new Runnable() {
			public void run() {
				if (gatt != mBluetoothGatt)
					return;
				mHandler.removeCallbacks(mReplyTimeout);
				broadcastUpdate(ACTION_DATA_AVAILABLE, data);
			}
		});
	}

	private void linkReady() {
		mReady = true;
		isConnected = true;
		if (mUpdateOnLink) {
			prepareUpdate();
			return;
		}
		if (NeedSynTime)
			sendDataToPedometer(SynTimeToZefit());
		broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
	}

	/** Forgets the current link without any broadcast. */
	private void dropLink() {
		mHandler.removeCallbacks(mReplyTimeout);
		mWriteQueue.clear();
		mWriting = false;
		mReleaseAfterWrite = false;
		mUpdateOnLink = false;
		mReady = false;
		isConnected = false;
		if (mBluetoothGatt != null) {
			BluetoothGatt gatt = mBluetoothGatt;
			mBluetoothGatt = null;
			gatt.disconnect();
			gatt.close();
		}
	}

	/**
	 * Connects to the band at address. On a link that is already up it broadcasts
	 * ACTION_GATT_SERVICES_DISCOVERED again, since callers send their first frame on it.
	 */
	public boolean connect(String address, Context context, boolean fromUi) {
		if (address == null || address.length() == 0)
			return findBoundBand(fromUi);
		if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
			if (mReady) {
				isConnected = true;
				mHandler.post(new Runnable() {
					public void run() {
						if (mReady)
							broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
					}
				});
			}
			return true;
		}
		dropLink();
		if (mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Logger.w(TAG, "connect: Bluetooth is off");
			return false;
		}
		BluetoothDevice device;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Logger.w(TAG, "connect: bad address " + address);
			return false;
		}
		Logger.d(TAG, "connect " + address + " fromUi=" + fromUi);
		mBluetoothDeviceAddress = address;
		mBluetoothGatt = device.connectGatt(getApplicationContext(), false, mGattCallback);
		return mBluetoothGatt != null;
	}

	/**
	 * No stored address: a short LE scan for the bound band (its watch id in the advertising record),
	 * whose address goes to MAC_KEY and is then connected. No bound id, Bluetooth off or no such band
	 * found: the callers hear ACTION_GATT_DISCONNECTED, as for a band out of reach.
	 */
	private boolean findBoundBand(final boolean fromUi) {
		if (mScan != null)
			return true;
		final String bound = ConfigHelper.GetBind_DN(this);
		if (mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bound == null || bound.length() == 0 || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Logger.w(TAG, "connect: no address");
			mHandler.post(mConnectFailed);
			return false;
		}
		mScan = new BluetoothAdapter.LeScanCallback() {
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				if (!bound.equals(watchId(scanRecord)))
					return;
				final BluetoothAdapter.LeScanCallback scan = this;
				mHandler.post(new Runnable() {
					public void run() {
						if (mScan != scan)
							return;
						stopScan();
						Logger.i(TAG, "bound band " + bound + " at " + device.getAddress());
						ConfigHelper.setSharePref(BluetoothLeService.this, "setting", "MAC_KEY", device.getAddress());
						connect(device.getAddress(), BluetoothLeService.this, fromUi);
					}
				});
			}
		};
		if (!mBluetoothAdapter.startLeScan(mScan)) {
			stopScan();
			mHandler.post(mConnectFailed);
			return false;
		}
		mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
		return true;
	}

	private final Runnable mConnectFailed = new Runnable() {
		public void run() {
			broadcastUpdate(ACTION_GATT_DISCONNECTED);
		}
	};

	private final Runnable mScanTimeout = new Runnable() {
		public void run() {
			Logger.w(TAG, "bound band not found");
			stopScan();
			mConnectFailed.run();
		}
	};

	private void stopScan() {
		mHandler.removeCallbacks(mScanTimeout);
		if (mScan != null)
			mBluetoothAdapter.stopLeScan(mScan);
		mScan = null;
	}

	/** The 20-character watch id in an advertising record: manufacturer data (AD type 0xFF) after the 2-byte company id. */
	public static String watchId(byte[] record) {
		for (int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
			int len = record[i] & 0xff;
			if ((record[i + 1] & 0xff) == 0xFF && len > 3 && i + len < record.length) {
				return new String(record, i + 4, len - 3).trim();
			}
		}
		return "";
	}

	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	/** Drops the link; the next connect() starts a new one. */
	public void close() {
		dropLink();
		NeedSynTime = true;
	}

	/** Drops the link and forgets the band's address. */
	public void real_close() {
		close();
		mBluetoothDeviceAddress = null;
	}

	/**
	 * Tells the band to restart in its bootloader (6E 01 47 01 8F), then releases the link so the
	 * firmware update can take the band over. With no link up it first connects to the stored band.
	 */
	public void prepareUpdate() {
		if (mBluetoothGatt == null || !mReady) {
			real_close();
			mUpdateOnLink = connect((String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING), this, false);
			return;
		}
		mUpdateOnLink = false;
		mReleaseAfterWrite = true;
		sendDataToPedometer(new byte[] { 0x6E, 0x01, 0x47, 0x01, (byte) 0x8F });
	}

	public BluetoothGatt getGatt() {
		return mBluetoothGatt;
	}

	public BluetoothGattService getPedometerGattService() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID);
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		BluetoothGattService service = getPedometerGattService();
		return service == null ? null : service.getCharacteristic(uuid);
	}

	public boolean checkIsS3() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Queues one frame as 20-byte writes. Dropped when null or when the link is not up. */
	public void sendDataToPedometer(byte[] data) {
		if (data == null)
			return;
		if (mBluetoothGatt == null || !mReady) {
			Logger.w(TAG, "not connected, frame dropped");
			return;
		}
		for (int i = 0; i < data.length; i += MAX_PACKET_SIZE) {
			byte[] piece = new byte[Math.min(MAX_PACKET_SIZE, data.length - i)];
			System.arraycopy(data, i, piece, 0, piece.length);
			mWriteQueue.add(piece);
		}
		lastSendCommandTime = System.currentTimeMillis();
		if (SendTimeOut) {
			mHandler.removeCallbacks(mReplyTimeout);
			mHandler.postDelayed(mReplyTimeout, REPLY_TIMEOUT);
		}
		writeNext();
	}

	public void sendPackets(byte[] data) {
		sendDataToPedometer(data);
	}

	public void sendLargeBytes(byte[] data) {
		sendDataToPedometer(data);
	}

	private void writeNext() {
		if (mWriting || mWriteQueue.isEmpty() || mBluetoothGatt == null)
			return;
		BluetoothGattCharacteristic ch = getCharacteristic(WRITE_UUID);
		if (ch == null) {
			mWriteQueue.clear();
			return;
		}
		ch.setValue(mWriteQueue.removeFirst());
		mWriting = mBluetoothGatt.writeCharacteristic(ch);
		if (!mWriting)
			Logger.w(TAG, "write refused");
	}

	/** 56-byte frame 6E 01 cmd [part] text… 00 8F, text in the default charset cut to fit. */
	private static byte[] textFrame(int cmd, int part, String text) {
		byte[] frame = new byte[56];
		frame[0] = 0x6E;
		frame[1] = 0x01;
		frame[2] = (byte) cmd;
		int at = 3;
		if (part >= 0)
			frame[at++] = (byte) part;
		byte[] bytes = (text == null ? "" : text).getBytes();
		System.arraycopy(bytes, 0, frame, at, Math.min(bytes.length, frame.length - 2 - at));
		frame[frame.length - 1] = (byte) 0x8F;
		return frame;
	}

	/** Missed call: 6E 01 41 name… 00 8F; the band answers 6E 01 01 41 00 8F. */
	public void sendMisCall(String name) {
		sendDataToPedometer(textFrame(0x41, -1, name));
	}

	/** SMS part (0 sender, 1 text, 2 time yyyyMMddHHmmss): 6E 01 42 part text… 00 8F. */
	public void sendMisSms(String text, int part) {
		sendDataToPedometer(textFrame(0x42, part, text));
	}

	public void otherMsgRemind(int action, int type, int count) {
		sendDataToPedometer(new byte[] { 0x6E, 0x01, 0x1D, (byte) action, (byte) type, (byte) count, (byte) 0x8F });
	}

	/** The clock frame SynBlueToothDataService also sends: year low, high, month, day, h, m, s. */
	private static byte[] SynTimeToZefit() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		return new byte[] { 0x6E, 0x01, 0x0E, (byte) year, (byte) (year >> 8),
				(byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH),
				(byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
				(byte) calendar.get(Calendar.SECOND), (byte) 0x8F };
	}
}
