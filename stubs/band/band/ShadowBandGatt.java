// Stands in for the band's end of the GATT link (the radio between phone and band). A Robolectric
// shadow of BluetoothGatt, registered with @Config(shadows = ShadowBandGatt.class): the app's
// connectGatt, discoverServices, notification switch-on and characteristic writes reach the Band in
// reach at the device's MAC, and its replies come back through the app's
// BluetoothGattCallback.onCharacteristicChanged, each callback posted as Android delivers it.
package band;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

import cn.selnorex.pedometer.service.BluetoothLeService;

/**
 * Routes the app's GATT calls to the Band in reach at the device's MAC and answers each through a
 * main-looper post; with no band there, the connect fails with status 133 after CONNECT_FAIL_MS.
 */
@Implements(BluetoothGatt.class)
public class ShadowBandGatt extends ShadowBluetoothGatt {
	/** Android gives up on a direct connect to a device out of reach after about 30 s. */
	public static final long CONNECT_FAIL_MS = 30000;

	@RealObject private BluetoothGatt gatt;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean linked, closed, notifying;
	private int mtu = 23;
	private BluetoothGattService service;

	/** ShadowBluetoothDevice.connectGatt hands the app's callback over here: the connect starts. */
	@Override
	public void setGattCallback(BluetoothGattCallback callback) {
		super.setGattCallback(callback);
		if (callback != null)
			connect();
	}

	private Band band() {
		return Band.at(gatt.getDevice().getAddress());
	}

	@Implementation
	@Override
	protected boolean connect() {
		final Band band = band();
		main.postDelayed(new Runnable() {
			public void run() {
				if (closed || linked)
					return;
				if (band != null && band() == band) {
					linked = true;
					getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
				} else {
					getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
				}
			}
		}, band != null ? 50 : CONNECT_FAIL_MS);
		return true;
	}

	@Implementation
	@Override
	protected void disconnect() {
		if (!linked)
			return;
		linked = false;
		notifying = false;
		main.post(new Runnable() {
			public void run() {
				if (!closed)
					getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
	}

	@Implementation
	@Override
	protected void close() {
		closed = true;
		linked = false;
		super.close();
	}

	@Implementation
	@Override
	protected boolean discoverServices() {
		if (!linked)
			return false;
		if (service == null) {
			service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
			BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCCD_UUID,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(notify);
			addDiscoverableService(service);
		}
		main.post(new Runnable() {
			public void run() {
				if (linked && !closed)
					ShadowBandGatt.super.discoverServices();
			}
		});
		return true;
	}

	/** Notifications longer than the MTU allows are cut, as the radio does. */
	@Implementation
	@Override
	protected boolean requestMtu(final int wanted) {
		if (!linked)
			return false;
		main.post(new Runnable() {
			public void run() {
				// Caps the MTU at 247, below the 517 the platform allows.
				mtu = Math.min(Math.max(wanted, 23), 247);
				if (linked && !closed)
					getGattCallback().onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS);
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		// Ignores both arguments: only the descriptor write decides whether replies arrive.
		return linked;
	}

	@Implementation
	@Override
	protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
		if (!linked)
			return false;
		notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		main.post(new Runnable() {
			public void run() {
				if (linked && !closed)
					getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return write(characteristic, characteristic.getValue());
	}

	@Implementation
	@Override
	protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
		// writeType is ignored, and a refused write gives GATT_FAILURE rather than one of the
		// BluetoothStatusCodes the platform method returns.
		return write(characteristic, value) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
	}

	/** The write lands on the band; the write callback, then the band's replies, are posted back. */
	private boolean write(final BluetoothGattCharacteristic characteristic, byte[] value) {
		final Band band = band();
		if (!linked || band == null || value == null || !BluetoothLeService.WRITE_UUID.equals(characteristic.getUuid()))
			return false;
		final byte[] piece = value.clone();
		// Accepted and queued even while an earlier write still awaits its callback, which the
		// platform refuses; the callback always reports GATT_SUCCESS.
		main.post(new Runnable() {
			public void run() {
				if (!linked || closed)
					return;
				getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
				BluetoothGattCharacteristic notify = service.getCharacteristic(BluetoothLeService.NOTIFY_UUID);
				for (byte[] reply : band.write(piece))
					if (notifying && linked && !closed)
						getGattCallback().onCharacteristicChanged(gatt, notify, Arrays.copyOf(reply, Math.min(reply.length, mtu - 3)));
			}
		});
		return true;
	}
}
