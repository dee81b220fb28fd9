/*
 * Turns the phone-state broadcast's EXTRA_STATE string into a TelephonyManager call-state
 * constant. A new CallListener is made for each broadcast and receives that state together with
 * the incoming number.
 */
package cn.selnorex.pedometer.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * 系统来电状态广播，交给 CallListener 处理（未接来电提示）
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Any state other than ringing or off-hook counts as idle, including a missing extra.
		int callState = TelephonyManager.CALL_STATE_IDLE;
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			callState = TelephonyManager.CALL_STATE_RINGING;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			callState = TelephonyManager.CALL_STATE_OFFHOOK;
		}
		new CallListener(context).onCallStateChanged(callState,
				intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
	}
}
