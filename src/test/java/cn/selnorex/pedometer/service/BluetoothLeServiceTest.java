package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import band.Band;
import band.ShadowBandAdapter;
import band.ShadowBandGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowBandGatt.class, ShadowBandAdapter.class })
public class BluetoothLeServiceTest {
	private static final String MAC = "C0:FF:EE:00:00:03";

	/**
	 * No address and no bound band found: callers hear a failed connect. Callers send their first frame on
	 * SERVICES_DISCOVERED, also when the link is already up; long frames go out whole.
	 */
	@Test
	public void connectOnLiveLinkAnnouncesItAgainAndLongFramesArriveWhole() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> actions = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			}
		}, BluetoothLeService.makeGattUpdateIntentFilter());
		Band band = Band.put(MAC);
		BluetoothLeService ble = Robolectric.setupService(BluetoothLeService.class);
		// Static flag, cleared before the first connect.
		BluetoothLeService.NeedSynTime = false;

		// With no address and no stored bind id, connect refuses at once.
		assertFalse(ble.connect("", app, true));
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, "ZF0000000000OTHER000");
		// With a bind id stored, connect starts and returns true, but no band with that id answers
		// within the 11 s, and MAC_KEY stays empty.
		assertTrue(ble.connect("", app, true));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		assertEquals("", ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1));
		ble.connect(MAC, app, true);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// A second connect on the live link raises SERVICES_DISCOVERED again, without another
		// CONNECTED.
		ble.connect(MAC, app, false);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The first two connects each end in a disconnect. The MAC connect then brings CONNECTED
		// and SERVICES_DISCOVERED, and the repeat connect brings the second SERVICES_DISCOVERED.
		assertEquals("[ACTION_GATT_DISCONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_CONNECTED, ACTION_GATT_SERVICES_DISCOVERED, ACTION_GATT_SERVICES_DISCOVERED]", actions.toString());

		// A 29-byte frame with header 6E 01 05 and trailer 8F, longer than a 20-byte GATT write.
		byte[] remind = new byte[29];
		remind[0] = 0x6E;
		remind[1] = 0x01;
		remind[2] = 0x05;
		remind[4] = 3;
		remind[5] = 7;
		remind[28] = (byte) 0x8F;
		// A null send comes first and adds no frame to the band, as the count below shows.
		ble.sendDataToPedometer(null);
		ble.sendPackets(remind);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, band.frames.size());
		// The band received all 29 bytes as one frame, not as separate pieces.
		assertEquals(29, band.frames.get(0).length);
	}
}
