/*
 * Exercises the device hub (SetUpDeviceActivity1) and ReSetDeviceActivity with ShadowBandGatt
 * answering for the band, using app, server, band and the click, yes, idle, waitUntil and bandGot
 * helpers of BandScreenTestBase. The hub tests check the bound watch id and firmware version it
 * shows, the version it reports to the server, the screen each row starts, the update offer for a
 * newer release, and writing a new watch id. The reset test checks that the band's data and
 * settings are emptied and a success dialog shown, and that with no band a failure dialog appears
 * once 30 s pass.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import band.Band;
import band.ShadowBandGatt;
import cn.l11.selnorex.pedometer.activity.R;

/** The device hub and resetting the band. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class DeviceHubTest extends BandScreenTestBase {

	/**
	 * Pops the next started activity, so repeated calls see launches in order; it expects one to
	 * have been started.
	 */
	private static String startedFrom(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void hubShowsAndUploadsTheBandAndRoutesToItsScreens() throws Exception {
		// Bound watch id plus major 2 and minor 16, which the hub shows as "2.16".
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, band.watchId);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 16);
		byte[] zip = { 'P', 'K', 5, 6, 0, 0 };
		// The bytes served for release 2.17, compared byte for byte with the file saved after the
		// download.
		server.addRelease("L50A", "2.17", "1", "fixes", zip);

		SetUpDeviceActivity1 hub = Robolectric.setupActivity(SetUpDeviceActivity1.class);
		assertEquals(band.watchId, ((TextView) hub.findViewById(R.id.tv_imi_id)).getText().toString());
		assertEquals("2.16", ((TextView) hub.findViewById(R.id.tv_fireware_ver)).getText().toString());
		// The hub reports the band's version to the server on its own; this waits for that report.
		waitUntil(() -> "2.16".equals(server.firmwareByWatch.get(band.watchId)));
		click(hub.findViewById(R.id.layout_debug));
		assertEquals("2.16", ((TextView) hub.findViewById(R.id.tv_fireware_ver)).getText().toString());

		// Each click starts one activity and startedFrom pops it, so every assertion sees only
		// that click's launch.
		click(hub.findViewById(R.id.layout_setup_new));
		assertEquals(SetUpDeviceActivity.class.getName(), startedFrom(hub));
		click(hub.findViewById(R.id.layout_remove));
		assertEquals(SetUpDeviceActivity.class.getName(), startedFrom(hub));
		click(hub.findViewById(R.id.layout_reset));
		assertEquals(ReSetDeviceActivity.class.getName(), startedFrom(hub));

		// firmware update: the server has 2.17, the user agrees, the zip is fetched and the flasher starts
		while (shadowOf(hub).getNextStartedActivityForResult() != null)
			; // startActivity is logged there too
		click(hub.findViewById(R.id.layout_update));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("2.17"));
		yes();
		waitUntil(() -> shadowOf(hub).peekNextStartedActivityForResult() != null);
		assertEquals(DfuUpdateFirmware.class.getName(), shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The served bytes are expected in application.zip under the app's files directory.
		assertArrayEquals(zip, Files.readAllBytes(new File(app.getFilesDir(), "application.zip").toPath()));

		// with no band bound, "add" leads to pairing
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, "");
		click(hub.findViewById(R.id.layout_setup_new));
		assertEquals(TurnOnBluetoothActivity.class.getName(), startedFrom(hub));
	}

	@Test
	public void updateToATwoDigitMinorIsOffered() throws Exception {
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, band.watchId);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 9);
		server.addRelease("L50A", "2.10", "1", "fixes", new byte[] { 'P', 'K', 5, 6, 0, 0 });

		SetUpDeviceActivity1 hub = Robolectric.setupActivity(SetUpDeviceActivity1.class);
		click(hub.findViewById(R.id.layout_update));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("2.10"));
	}

	@Test
	public void aNewWatchIdIsWrittenToTheBand() throws Exception {
		SetUpDeviceActivity1 hub = Robolectric.setupActivity(SetUpDeviceActivity1.class);
		idle();
		click(hub.findViewById(R.id.layout_changeID));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("ZF0000000000NEWID000");
		assertEquals(View.VISIBLE, ask.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		yes();
		waitUntil(() -> "ReWrite WatchID Success!".equals(ShadowToast.getTextOfLatestToast()));
		// Bytes 3 to 22 of the band's F9 setting must hold the 20 characters that were typed.
		assertEquals("ZF0000000000NEWID000", new String(Arrays.copyOfRange(band.settings.get("F9"), 3, 23)));
	}

	@Test
	public void resetClearsTheBandAndShowsTheResult() throws Exception {
		// Sport, sleep and a setting are put on the band first, so the reset has something to
		// clear.
		band.addSport(1700000000L, 500, 20, 300);
		band.addSleep(1, 1700000000L);
		band.settings.put("1A", new byte[] { 1 });
		ActivityController<ReSetDeviceActivity> screen = Robolectric.buildActivity(ReSetDeviceActivity.class).setup();
		idle();

		click(screen.get().findViewById(R.id.bt_rest));
		yes();
		// Two seconds of looper time let the reset order reach the band and its reply come back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(bandGot("6E010A018F"));
		assertTrue(band.sport.isEmpty() && band.sleep.isEmpty() && band.settings.isEmpty());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.success), shadowOf(shown).getMessage().toString());

		// no band in reach: after 30 s the failure shows
		screen.pause().stop().destroy();
		Band.none();
		ReSetDeviceActivity again = Robolectric.setupActivity(ReSetDeviceActivity.class);
		idle();
		click(again.findViewById(R.id.bt_rest));
		yes();
		// 31 s moves the clock past the 30 s wait, so the failure dialog is the latest one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(app.getString(R.string.setting_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
