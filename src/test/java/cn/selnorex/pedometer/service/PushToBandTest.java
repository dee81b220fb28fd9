/*
 * Each test sets up a band at a fixed MAC, the PhoneData providers and every notification switch.
 * It then starts MyPushMsgService and checks the strings the band records in band.shown. Phone
 * events come from the TelephonyManager shadow's call state, from provider inserts, and from
 * direct calls on MyNotification. waitShown waits for the expected entries, compares them in order
 * and clears the list, so each check sees only entries added since the previous check. tearDown
 * destroys the push service and the activity when a test created them.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import band.Band;
import band.ShadowBandGatt;
import cn.selnorex.pedometer.activity.MainActivity;

/** Phone events the push service (started as MainActivity starts it) sends to the band. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBandGatt.class)
public class PushToBandTest {
	private static final String MAC = "C0:FF:EE:00:00:11";
	private final Application app = RuntimeEnvironment.getApplication();
	private Band band;
	private PhoneData phone;
	private ServiceController<MyPushMsgService> push;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		System.setProperty("robolectric.bindRealServices", "true");
		// Granted so that phone-state and call-log reads guarded by these permissions are allowed
		// in the test application.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
		band = Band.put(MAC);
		phone = PhoneData.register();
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		// The bind id is the watch id of the band set up above.
		ConfigHelper.setSharePref(app, "setting", PublicData.CURRENT_BIND_ID_ITEM, band.watchId);
		// Turns on all six notification switches.
		for (String sw : new String[] { "CALLSW", "MISCALLSW", "SMSSW", "EMAILSW", "SOCSW", "CALSW" })
			ConfigHelper.setSharePref(app, "setting", "NOTI_" + sw + "_ITEM_KEY", true);
		// These statics outlive a test, so they are reset in case an earlier test left them set.
		MainActivity.instance = null;
		PublicData.isSynningSportData = false;
		SynBlueToothDataService.isInAutoSynMode = false;
		// Zeroed so that the first call-state change of a test is never dropped for being within
		// 500 ms of one from an earlier test.
		MyPushMsgService.lastCallstateTimeStamp = 0;
		BluetoothLeService.isConnected = false;
	}

	@After
	public void tearDown() {
		if (push != null)
			push.destroy();
		if (main != null)
			main.destroy();
	}

	/** Starts the push service with the intent MainActivity starts it with: it links to the band and clears its call icon. */
	private void startPush(Intent intent) throws InterruptedException {
		push = Robolectric.buildService(MyPushMsgService.class, intent).create().startCommand(0, 1);
		// The first entry the band shows after start is "alert:2/64/1". Taking it here leaves
		// band.shown empty when a test begins.
		waitShown("alert:2/64/1");
	}

	private void startPush() throws InterruptedException {
		startPush(new Intent(app, MyPushMsgService.class));
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 600 passes, each moving the looper clock 20 ms and sleeping 5 ms of real time so
		// other threads can progress. That allows up to 12 s of looper time before the assertion
		// reports "timed out".
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private void waitShown(String... expected) throws InterruptedException {
		waitUntil(() -> band.shown.size() >= expected.length);
		// A further 200 ms after enough entries arrive lets any extra entry appear, so the
		// equality check catches surplus pushes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Arrays.asList(expected), band.shown);
		band.shown.clear();
	}

	/** The phone's call state changes; the service ignores changes closer than 500 ms. */
	private void call(int state, String number) throws InterruptedException {
		// Sleeps 510 ms of wall-clock time, just over that gap, before each change. idle then runs
		// the callbacks posted to the main looper.
		Thread.sleep(510);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state, number);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void contact(String number, String name) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("display_name", name);
		// Inserted straight into the provider; later lookups find the name by the number in the
		// URI's last segment.
		phone.insert(Uri.parse("content://com.android.contacts/data"), v);
	}

	private void sms(String from, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		v.put("date", date);
		v.put("type", 1);
		// Type 1 with read 0 makes an unread inbox message.
		v.put("read", 0);
		// Goes through the ContentResolver, so it reaches PhoneData and its insert notifies the
		// SMS observers.
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	private void missedCall(String number, int isNew) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		// Type 3 with a new flag; only calls with new = 1 count toward the missed-call number.
		v.put("type", 3);
		v.put("new", isNew);
		phone.insert(Uri.parse("content://call_log/calls"), v);
	}

	@Test
	public void incomingCallShowsTheCallerAndHangingUpClearsTheIcon() throws Exception {
		contact("5551234", "Alice");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent started;
		// MainActivity may start other services first, so started intents are skipped until the
		// one for MyPushMsgService.
		do
			started = shadowOf(app).getNextStartedService();
		while (!started.getComponent().getClassName().endsWith("MyPushMsgService"));
		startPush(started);

		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		// A ringing call from a known contact shows the contact's name, then alert 1/16/1.
		waitShown("call:Alice", "alert:1/16/1");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		// Going off hook, and then idle, each show the clear-icon alert 2/64/1 again.
		waitShown("alert:2/64/1");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		waitShown("alert:2/64/1");
	}

	@Test
	public void missedCallAndSmsReachTheBandWithTheirCounts() throws Exception {
		contact("5550001", "Bob");
		// One call is already seen (new = 0) and one is new. Together with the call logged below,
		// that gives the missed count of 2.
		missedCall("5550002", 0);
		missedCall("5550003", 1);
		sms("5550004", "old unread", System.currentTimeMillis() - 3600000);
		startPush();

		// rings and stops unanswered: the number (no contact), then the new missed calls
		missedCall("5559876", 1);
		call(TelephonyManager.CALL_STATE_RINGING, "5559876");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		// Moves the looper one second on, so that work scheduled to run after the call ended has
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// No contact matches, so the number is shown. Then come the ring alert, the icon clear,
		// the missed number, and a count of 2 new missed calls.
		waitShown("call:5559876", "alert:1/16/1", "alert:2/64/1", "missed:5559876", "alert:1/2/2");

		// a new SMS: sender's name, text, time, then the unread count
		long when = System.currentTimeMillis();
		sms("5550001", "See you at 6", when);
		// The unread count is 2: the hour-old unread message plus this one. The time is shown as
		// yyyyMMddHHmmss in local time.
		waitShown("sms0:Bob", "sms1:See you at 6", "sms2:" + new SimpleDateFormat("yyyyMMddHHmmss").format(when), "alert:1/8/2");
		// Waits for the push to finish so tearDown does not destroy the service in the middle of
		// it.
		waitUntil(() -> !MyPushMsgService.isPushingMsg);
	}

	/** An SMS that comes during a band sync reaches the band once after it, however often the phone reports the change. */
	@Test
	public void smsDuringSyncReachesTheBandOnce() throws Exception {
		contact("5550001", "Bob");
		startPush();

		// Both sync flags are set while the SMS arrives, and the change is reported a second time.
		// The flags are cleared only after the looper has run.
		PublicData.isSynningSportData = true;
		SynBlueToothDataService.isInAutoSynMode = true;
		long when = System.currentTimeMillis();
		sms("5550001", "See you at 6", when);
		app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		shadowOf(Looper.getMainLooper()).idle();
		PublicData.isSynningSportData = false;
		SynBlueToothDataService.isInAutoSynMode = false;

		// Shown once after the flags clear, with an unread count of 1 because this is the only
		// unread message.
		waitShown("sms0:Bob", "sms1:See you at 6", "sms2:" + new SimpleDateFormat("yyyyMMddHHmmss").format(when), "alert:1/8/1");
		waitUntil(() -> !MyPushMsgService.isPushingMsg);
		// Nothing more follows, so the second change report did not cause a second push.
		assertEquals("[]", band.shown.toString());
	}

	private static StatusBarNotification notification(String pkg) {
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null,
				System.currentTimeMillis());
	}

	@Test
	public void appNotificationsReachTheBandWithTheirCountAndRemovalLowersIt() throws Exception {
		startPush();
		ServiceController<MyNotification> listener = Robolectric.buildService(MyNotification.class).create();

		// The first two packages share alert 32, whose count rises from 1 to 2. The third package
		// uses alert 1 with its own count of 1.
		listener.get().onNotificationPosted(notification("com.whatsapp"));
		waitShown("alert:1/32/1");
		listener.get().onNotificationPosted(notification("com.tencent.mm"));
		waitShown("alert:1/32/2");
		listener.get().onNotificationPosted(notification("com.google.android.gm"));
		waitShown("alert:1/1/1");

		final List<String> removed = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				removed.add(i.getStringExtra("event"));
			}
		}, new IntentFilter(MyNotification.DEL_NOTIFICATION));
		// Both group-32 notifications are removed. Once both removals are confirmed, the next
		// posting in that group shows a count of 1.
		listener.get().onNotificationRemoved(notification("com.whatsapp"));
		listener.get().onNotificationRemoved(notification("com.tencent.mm"));
		waitUntil(() -> removed.size() == 2); // the listener confirms a removal on its third 500 ms tick
		listener.get().onNotificationPosted(notification("com.twitter.android"));
		waitShown("alert:1/32/1");
		listener.destroy();
	}

	@Test
	public void syncRestartsAfterAMinuteWithoutBandCommands() throws Exception {
		startPush();
		// the service has been running for a while: its last sync check was over a minute ago
		Field lastCheck = MyPushMsgService.class.getDeclaredField("lastSyncCheckTimeStamp");
		lastCheck.setAccessible(true);
		// The last band command was 30 s ago, under a minute, so no restart is expected even
		// though the last check was 61 s ago.
		BluetoothLeService.lastSendCommandTime = System.currentTimeMillis() - 30000;
		lastCheck.set(null, System.currentTimeMillis() - 61000);
		// Drains the started-service queue so that only starts after this point are seen.
		while (shadowOf(app).getNextStartedService() != null)
			;
		Thread.sleep(1300);
		assertEquals(null, shadowOf(app).getNextStartedService());

		// Now that 61 s have passed since the last band command, the next check stops and starts
		// SynBlueToothDataService.
		BluetoothLeService.lastSendCommandTime = System.currentTimeMillis() - 61000;
		waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(SynBlueToothDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(SynBlueToothDataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// once the push service is stopped (log out), its timer restarts nothing
		push.destroy();
		// Set to null so that tearDown does not destroy the service a second time.
		push = null;
		// The same conditions that caused a restart above now start nothing, because the service
		// is destroyed.
		lastCheck.set(null, System.currentTimeMillis() - 61000);
		Thread.sleep(1300);
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
