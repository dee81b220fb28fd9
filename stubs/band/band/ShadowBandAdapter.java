// Stands in for the radio's LE scan (the bands advertising around the phone). A Robolectric shadow of
// BluetoothAdapter, registered with @Config(shadows = { ShadowBandGatt.class, ShadowBandAdapter.class }):
// a scan started with startLeScan reports each Band in reach shortly after, under its advertised name
// ("DfuTarg" while in its bootloader) and with its advertising record, as long as the scan runs.
package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowBandAdapter extends ShadowBluetoothAdapter {
	@RealObject private BluetoothAdapter adapter;
	private final Handler main = new Handler(Looper.getMainLooper());

	@Implementation
	@Override
	protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
		if (!super.startLeScan(serviceUuids, callback))
			return false;
		for (final Band band : Band.all()) {
			final BluetoothDevice device = adapter.getRemoteDevice(band.mac);
			main.postDelayed(new Runnable() {
				public void run() {
					if (getLeScanCallbacks().contains(callback) && Band.at(band.mac) == band) {
						shadowOf(device).setName(band.advertisedName());
						callback.onLeScan(device, -60, band.scanRecord());
					}
				}
			}, 200);
		}
		return true;
	}
}
