package cn.selnorex.pedometer.Contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import apps.utils.Logger;

/**
 * 未读短信/彩信条数与新的未接来电条数
 */
public class ContactUtils {
	private static final String TAG = "ContactUtils";

	/**
	 * 读出未读短信和彩信的条数
	 */
	public static int UpdateUnreadMmsSms(Context context) {
		int sms = count(context, Uri.parse("content://sms/inbox"), "read=?", new String[] { "0" });
		int mms = count(context, Uri.parse("content://mms/inbox"), "read=?", new String[] { "0" });
		Logger.d(TAG, "<<==unread sms " + sms + " mms " + mms);
		return sms + mms;
	}

	/**
	 * 读出新的未接来电个数（3代表未接电话类型）
	 */
	public static int UpdateUnAnsweredCalls(Context context) {
		int count = count(context, CallLog.Calls.CONTENT_URI,
				CallLog.Calls.TYPE + "=? and " + CallLog.Calls.NEW + "=?", new String[] { "3", "1" });
		Logger.d(TAG, "<<==missed calls " + count);
		return count;
	}

	private static int count(Context context, Uri uri, String where, String[] args) {
		int count = 0;
		Cursor cursor = context.getContentResolver().query(uri, null, where, args, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
}
