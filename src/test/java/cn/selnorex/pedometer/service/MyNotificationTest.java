/*
 * Drives MyNotification directly, without the system's notification service, using
 * StatusBarNotification objects built for a package name. One test checks that only the listed
 * package produces a broadcast on com.selnorex.new_notification_l50a. The other checks that
 * creating the service starts exactly one Timer thread and destroying it ends that thread.
 */
package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationTest {
	private static StatusBarNotification posted(String pkg) {
		// The arguments are the package twice, id 1, no tag, uid and pid 0, an empty Notification,
		// the current user, no group key, and the post time now.
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null,
				System.currentTimeMillis());
	}

	@Test
	public void broadcastsNotificationsOfListedAppsOnly() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> events = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				events.add(i.getStringExtra("event"));
			}
		}, new IntentFilter("com.selnorex.new_notification_l50a"));
		MyNotification listener = Robolectric.buildService(MyNotification.class).create().get();

		listener.onNotificationPosted(posted("com.whatsapp"));
		listener.onNotificationPosted(posted("com.example.game"));
		// Delivers the broadcasts queued on the main looper to the receiver.
		shadowOf(Looper.getMainLooper()).idle();

		// The "event" extra carries the package name, and the second package produced no
		// broadcast.
		assertEquals("[com.whatsapp]", events.toString());
	}

	/** Destroying the listener stops its removal timer. */
	@Test
	public void destroyStopsTheTimer() throws InterruptedException {
		// Snapshot of the live threads, so that only a thread created by the listener is matched.
		// "Timer-" is the default name prefix of a java.util.Timer thread.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<MyNotification> listener = Robolectric.buildService(MyNotification.class).create();
		List<Thread> timers = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Timer-"))
				timers.add(t);
		assertEquals(1, timers.size());

		listener.destroy();
		// Waits up to 2 s for the thread to finish.
		timers.get(0).join(2000);
		assertFalse(timers.get(0).isAlive());
	}
}
