/*
 * Listens to system notifications and turns posts and removals from a fixed set of app packages
 * into two broadcasts, each carrying the package name in the "event" extra. onCreate builds
 * msgList with one timing record per watched package, then starts a timer that ticks every 500 ms.
 * onNotificationPosted stamps addTime and broadcasts NEW_NOTIFICATION, folding posts that come
 * close together into one broadcast. onNotificationRemoved only stamps removTime; the timer later
 * decides whether to broadcast DEL_NOTIFICATION. msgList is shared between the listener callbacks
 * and the timer thread.
 */
package cn.selnorex.pedometer.service;

import android.content.Intent;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import apps.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyNotification extends NotificationListenerService {
	private String TAG = getClass().getSimpleName();
	private Intent intent;
	private Handler handler = new Handler();
	final static public String NEW_NOTIFICATION = "com.selnorex.new_notification_l50a";
	final static public String DEL_NOTIFICATION = "com.selnorex.del_notification_l50a";

	// 谷歌邮箱
	final static public String GMAIL_PKG = "com.google.android.gm";
	// outlook
	final static public String OUTLOOK_PKG = "com.outlook.Z7";
	// QQmail
	final static public String QQMAIL_PKG = "com.tencent.androidqqmail";
	// 139邮箱
	final static public String MAIL139_PKG = "cn.cj.pe";
	// 网易邮箱大师
	final static public String NETMAIL_PKG = "com.netease.mobimail";
	// 新浪邮箱
	final static public String SINAMAIL_PKG = "com.sina.mail";
	// yahoo邮箱
	final static public String YAHOOMAIL_PKG = "com.yahoo.mobile.client.android.mail";
	// WPS邮箱
	final static public String WPSMAIL_PKG = "com.kingsoft.email";

	// 日程表
	final static public String SCHEDULE_PKG = "com.android.calendar";
	// 谷歌日程表
	final static public String SCHEDULE_GOOGLE_PKG = "com.google.android.calendar";
	// htc日程表
	final static public String SCHEDULE_HTC_PKG = "com.htc.calendar";
	// BBK日程表
	final static public String SCHEDULE_BBK_PKG = "com.bbk.calendar";

	// QQ轻聊版
	final static public String QQLITE_PKG = "com.tencent.qqlite";
	// QQ
	final static public String MOBILEQQ_PKG = "com.tencent.mobileqq";
	// 脸书
	final static public String FACEBOOK_PKG = "com.facebook.katana";
	// facebook messager
	final static public String FBMSG_PKG = "com.facebook.orca";
	// 推特
	final static public String TWITTER_PKG = "com.twitter.android";
	// 瓦次普
	final static public String WHATSAPP_PKG = "com.whatsapp";
	// 微信
	final static public String MM_PKG = "com.tencent.mm";
	// line
	final static public String LINE_PKG = "jp.naver.line.android";
	// Skype
	final static public String SKYPE_PKG = "com.skype.android.verizon";
	final static public String SKYPE_PKG2 = "com.skype.polaris";
	final static public String SKYPE_PKG3 = "com.skype.rover";
	// Instagram
	final static public String INSTAGRAM_PKG = "com.instagram.android";

	/**
	 * Timing record for one watched package: addTime is its last post, removTime its last removal,
	 * and timeOutCount counts consecutive timer ticks that found the removal still pending.
	 */
	class MsgInOutTime {
		public String packageName;
		public long addTime;
		public long removTime;
		public int timeOutCount;

		public MsgInOutTime(String packageName, long addTime, long removTime) {
			this.packageName = "";
			this.addTime = 0;
			this.removTime = 0;
			this.timeOutCount = 0;

			this.packageName = packageName;
			this.addTime = addTime;
			this.removTime = removTime;
		}
	}

	private List<MsgInOutTime> msgList;

	@Override
	public void onCreate() {
		super.onCreate();
		// Each package appears once, so the loops below match at most one entry. Posts from any
		// package not added here never cause a broadcast.
		msgList = new ArrayList<MsgInOutTime>();
		msgList.add(new MsgInOutTime(GMAIL_PKG, 0, 0));
		msgList.add(new MsgInOutTime(OUTLOOK_PKG, 0, 0));
		msgList.add(new MsgInOutTime(QQMAIL_PKG, 0, 0));
		msgList.add(new MsgInOutTime(MAIL139_PKG, 0, 0));
		msgList.add(new MsgInOutTime(NETMAIL_PKG, 0, 0));
		msgList.add(new MsgInOutTime(SINAMAIL_PKG, 0, 0));
		msgList.add(new MsgInOutTime(YAHOOMAIL_PKG, 0, 0));
		msgList.add(new MsgInOutTime(WPSMAIL_PKG, 0, 0));
		msgList.add(new MsgInOutTime(SCHEDULE_PKG, 0, 0));
		msgList.add(new MsgInOutTime(SCHEDULE_GOOGLE_PKG, 0, 0));
		msgList.add(new MsgInOutTime(SCHEDULE_HTC_PKG, 0, 0));
		msgList.add(new MsgInOutTime(SCHEDULE_BBK_PKG, 0, 0));
		msgList.add(new MsgInOutTime(QQLITE_PKG, 0, 0));
		msgList.add(new MsgInOutTime(MOBILEQQ_PKG, 0, 0));
		msgList.add(new MsgInOutTime(FACEBOOK_PKG, 0, 0));
		msgList.add(new MsgInOutTime(FBMSG_PKG, 0, 0));
		msgList.add(new MsgInOutTime(TWITTER_PKG, 0, 0));
		msgList.add(new MsgInOutTime(WHATSAPP_PKG, 0, 0));
		msgList.add(new MsgInOutTime(MM_PKG, 0, 0));
		msgList.add(new MsgInOutTime(LINE_PKG, 0, 0));
		msgList.add(new MsgInOutTime(SKYPE_PKG3, 0, 0));
		msgList.add(new MsgInOutTime(SKYPE_PKG2, 0, 0));
		msgList.add(new MsgInOutTime(SKYPE_PKG, 0, 0));
		msgList.add(new MsgInOutTime(INSTAGRAM_PKG, 0, 0));

		removalTimer = new Timer();
		// Starts after 1000 ms, then runs every 500 ms on the Timer's own thread, not the main
		// thread.
		removalTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				for (MsgInOutTime msg : msgList) {
					// A removal newer than the last post is pending. A new post stamps addTime
					// above removTime, which cancels it.
					if (msg.removTime > msg.addTime)// 有移除时间
					{
						Logger.d("new-test3", "timeout");
						msg.timeOutCount++;
						// The count must pass 2, so the broadcast goes out on the third straight
						// tick, about 1 to 1.5 s after the removal.
						if (msg.timeOutCount > 2) {
							Intent intent = new Intent(DEL_NOTIFICATION);
							intent.putExtra("event", msg.packageName);
							sendBroadcast(intent);
							msg.timeOutCount = 0;
							// Zeroing removTime makes the pending test false again until the next
							// removal.
							msg.removTime = 0;
						}

					} else// 没有移除时间
					{
						// Resets the count so that ticks from an earlier, cancelled removal don't
						// carry over.
						msg.timeOutCount = 0;
					}
				}
			}
		}, 1000, 500);// 发送间隔是500ms
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so that no DEL_NOTIFICATION is sent after the service is gone.
		removalTimer.cancel();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Logger.i(TAG, "**********  onNotificationPosted");
		try {
			Logger.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
		} catch (Exception e) {
		}

		boolean needSendNotif = false;
		String addPackage = sbn.getPackageName();
		for (MsgInOutTime msg : msgList) {
			if (msg.packageName.equals(addPackage)) {
				needSendNotif = true;

				// Debounce: with addTime 0 the first post always passes. Posts at 0, 300 and 700
				// ms send one broadcast, because each post inside the window pushes addTime
				// forward.
				if (System.currentTimeMillis() - msg.addTime <= 500)// 500ms之内统一提醒
				{
					msg.addTime = System.currentTimeMillis();
					return;
				}

				msg.addTime = System.currentTimeMillis();
			}
		}

		// Stays false for unlisted packages, so they are only logged.
		if (needSendNotif) {
			Logger.d("new-test22", "broadcast new notification");
			Intent i = new Intent(NEW_NOTIFICATION);
			i.putExtra("event", sbn.getPackageName());
			sendBroadcast(i);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Logger.i(TAG, "********** onNOtificationRemoved");
		try {
			Logger.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
		} catch (Exception e) {
		}

		try {
			String removePkg = sbn.getPackageName();

			for (MsgInOutTime msg : msgList) {
				if (msg.packageName.equals(removePkg)) {
					// Only records the time; the timer turns it into a broadcast if no new post
					// arrives.
					msg.removTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Created in onCreate and cancelled in onDestroy.
	 */
	private Timer removalTimer;
}
