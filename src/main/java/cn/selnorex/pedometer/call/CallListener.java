/*
 * Listens for phone call state changes and shows a "miss call" toast with the last ringing number
 * when a call goes from ringing straight to idle. The last number and the last state are static,
 * so every instance of the listener shares them. readMissCall counts call-log entries that are
 * both missed and new.
 */
package cn.selnorex.pedometer.call;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import apps.utils.Logger;

public class CallListener extends PhoneStateListener {

	private Context context;
	private static final String TAG = "CallListener";
	private static String lastCallNo;
	/**
	 * Starts at 0, which is TelephonyManager.CALL_STATE_IDLE.
	 */
	private static int lastetState=0;
	public CallListener(Context context) {
		super();
		this.context = context;
	}
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Log.v(TAG, "<<==CallListener call state changed : "+incomingNumber);
		TelephonyManager cm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);		
		Logger.d(TAG, "<<==state:"+state+"  "+lastCallNo);
		// This is compared before lastetState is updated below. Ringing followed by off-hook and
		// then idle shows no toast, because the state just before idle is off-hook.
		if(lastetState==TelephonyManager.CALL_STATE_RINGING&&state==TelephonyManager.CALL_STATE_IDLE){
			if(lastCallNo!=null){
				Toast.makeText(context, "miss call： "+lastCallNo,
						Toast.LENGTH_LONG).show();
			}
		}
		lastetState=state;
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE://挂机
			Logger.d(TAG, "<<==IDLE");
			break;
		case TelephonyManager.CALL_STATE_RINGING://响铃
			// The number is stored only while ringing and is never cleared, so a later
			// ringing-to-idle transition without a number reuses it.
			lastCallNo=incomingNumber;
			Logger.d(TAG, "<<==RINGING");
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK://接听    		
			Logger.d(TAG, "<<==OFFHOOK");
			break;
		default:
			break;
		}
	}
	
	 //读出未接来电个数  
    private int readMissCall(){  
        int count = 0;  
        // The two selection arguments bind TYPE and NEW in order. Only rows for missed calls that
        // are still marked new are counted.
        Cursor cursor = context.getContentResolver().query(  
                CallLog.Calls.CONTENT_URI,  
                new String[]{ CallLog.Calls.TYPE },  
                " " + CallLog.Calls.TYPE + "=? and " + CallLog.Calls.NEW + "=?",  
                new String[]{ "3","1" },//3代表未接电话类型  
                "date desc");  
        // A null cursor leaves the count at 0.
        if(cursor!=null){  
            count = cursor.getCount();
            Logger.d(TAG, "<<==cursor count is "+count);
            cursor.close();  
        }  
        return count;  
    }
    private void procMissedCall(String fromnumber){
    	
    }
}
