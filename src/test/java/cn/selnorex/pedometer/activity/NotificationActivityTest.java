/*
 * Robolectric test of the notification screen. It taps the call switch and then the SMS switch.
 * After each tap it checks three things: the frame the band received, the flag stored in settings,
 * and the server's notisw.status string. The helpers and the band and server fields come from
 * BandScreenTestBase.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import band.ShadowBandGatt;
import cn.l11.selnorex.pedometer.activity.R;

/** Each notification switch goes to the band and the server and is stored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class NotificationActivityTest extends BandScreenTestBase {

	@Test
	public void switchesGoToBandAndServerAndAreStored() throws Exception {
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		idle();
		click(activity.findViewById(R.id.noti_call_btn));
		// Polls until the stored call flag reads true, so the band and server checks below run
		// only after the tap has taken effect.
		waitUntil(() -> Boolean.TRUE.equals(setting("NOTI_CALLSW_ITEM_KEY", 4)));
		assertTrue(bandGot("6E012101000000" + "8F"));
		// Only the first position of the status string is set after the call switch.
		assertEquals("1000000", server.users.get(UID).get("notisw.status"));

		click(activity.findViewById(R.id.btn_sleepsw)); // SMS
		waitUntil(() -> Boolean.TRUE.equals(setting("NOTI_SMSSW_ITEM_KEY", 4)));
		assertTrue(bandGot("6E012105000000" + "8F"));
		// The third position turns on for SMS while the first stays on, which shows that each
		// switch has its own slot.
		assertEquals("1010000", server.users.get(UID).get("notisw.status"));
	}
}
