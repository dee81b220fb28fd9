package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;
import apps.utils.PropertiesUtil;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l11.selnorex.pedometer.activity.R;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

public class AdvancedActivity  extends BaseActivity{
	private final String TAG="AdvancedActivity";
	private int 	ringMode = 0;
	private int 	ringValue = 0;
	private int timeform[] = new int[3];
	private  boolean is_callpush =false;
	private  boolean is_smspush =false;

	private  boolean isSetPush=false;
	private  int synPushType = 1;
	private  int gpush_type = 1;
	private boolean isSkip_inactivitysw = false;
	private boolean  skipSleepSw=false;
	private boolean isSynAutoSleepSW=false;
	/**
	 * Static, so the bed and wake times are shared by every instance and outlive a recreated
	 * activity.
	 */
	private  static int sleep_bedTimeH;
	private  static int sleep_bedTimeM;
	private  static int sleep_awakeTimeH;
	private  static int sleep_awakeTimeM;
	private int showdateType = 0;
	private CheckBox cbx_inactivitysw;
	private Spinner inActInterSpn = null;
	private List<String> inActInterList = null;

	private  boolean isInactivitySwON = false;
	private  int inactivity_interval =0;
	private  int inactivity_start =0;
	private  int inactivity_end  =0;
	private  String inactivity_weeks = "0000000";

	private int setPageMode =0;
	/**
	 * These values are Handler message codes and must stay distinct from each other.
	 */
	final  int SynTimeTypeOK  = 0x1221;
	final  int SYnTimeTypeError   = 0x1222;
	final  int SynTimeTIMEOUT  = 0x1223;

	final  int SynInactivityTIMEOUT  = 0x1235;
	final int SynInactivityERROR =0x1236;
	final int SynInactivityOK = 0x1237;

	final  int SynPushTypeOK = 0x1224;
	final  int SynPushTypeERROR = 0x1225;
	final  int SynPushTypeTIMEOUT = 0x1226;

	final  int SynBrightnessOK = 0x1228 ;
	final  int SYNSleepTime_SUCCESS = 0x1229 ;
	final  int SynAutoSleepTIMEOUT = 0x1231 ;
	final  int SynAutoSleepFAIL = 0x1233 ;

	final  int SynAutoSleepToDevOK = 0x1232 ;

	private Boolean isSynTimeFormatSuccess = false;
	private int  setupType =0;

	private Boolean isSynPushData = false;
	private Boolean  IsSyning = false;

	private int orderType = 1;
	private int retValue = 0;

	private  Handler  mhander = null;
	private  Random rand=null;
	private  int Randomcode=0;
	private  boolean Needresponse = true;
	private boolean mIsBind = false;
	private ProgressDialog mProgressDialog = null;
	private AlertDialog.Builder builder=null;
	private boolean isNeedConnect = false;
	private boolean isAlreadyReturn = false;
	private boolean mConnected = false;

	private boolean needSynUnit = false;

    private int firmWareSubVersion=0; //固件版本
    private int firmWareMainVersion=0;
    private boolean isNeedGetVersion = false;
	private int brights[] = new int[5];
	private ImageView brightImgs[] = new ImageView[5];
    int heightUnit =1;
	int weightUnit =1;
	String preUnit = "";
	/**
	 * Reads the profile from preferences, converts weight when the unit preference changed, stores
	 * the result and uploads it with the server's set_user_info call.
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			Logger.d("AdvancedActivity", "---mRunnable---");
			String params = "";
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(AdvancedActivity.this, R.raw.server);
			Properties props = pu.getPropsObj();
			// The default URL is used only when the raw server properties lack this key.
			final String  url  = props.getProperty("server.set.userinfo","http://api.pedometer.example/sport/api/set_user_info");
			Logger.d(TAG, "请求地址：" + url);
			String method = "post";
			String userId = (String) ConfigHelper.getCommonSharePref(
					AdvancedActivity.this, "setting", "CURRENT_USERID_ITEM",
					1);
			String mail = (String) ConfigHelper.getSharePref(
					AdvancedActivity.this, "setting", "CURRENT_EMAIL_ITEM1",
					1);
			
			int y = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
					"setting", "YEAR_ITEM", 2);
			int m = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
					"setting", "MONTH_ITEM", 2);
			int d = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this,
					"setting", "DAY_ITEM", 2);
			
			String year = y + "-";
			String monthandday = m + "-" + d;
			String countryCode = ""+(Integer)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","country_code_key",2);
			String current_name = (String) ConfigHelper.getSharePref(
					AdvancedActivity.this, "setting", "CURRENT_NAME_ITEM",
					1);
			String sheight =""+(Integer)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","HEIGHT_ITEM",2);
			String sweight =""+(Integer)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","WEIGHT_ITEM",2);
			sheight = (String)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","info_height", 1);
			sweight = (String)ConfigHelper.getSharePref(AdvancedActivity.this,"setting","info_weight", 1);
			// With preUnit null nothing is saved or uploaded; only a log line is written.
			if(preUnit == null)
			{
				Logger.d(TAG,"--->mRunnable: preUnit is null");
			}
			else {
				Logger.i(TAG,"原始身高,h:"+sheight+"原始体重,w:"+sweight);
				Logger.i(TAG,"unit : "+ preUnit+ "  heightUnit : "+heightUnit);
				// Switching from imperial to metric: height is taken from TMP_INFO_HEIGHT rather
				// than converted, and weight goes from pounds to kilograms, e.g. "154" becomes 154
				// × 0.4535924 = 69.85.
				if((preUnit.equals("1"))&&(heightUnit==0))//由英制转化为公制
				{
					sheight =(String)ConfigHelper.getSharePref(AdvancedActivity.this,"setting", "TMP_INFO_HEIGHT", 1);
					// Float.valueOf throws if info_weight is missing or not a plain number, and
					// that ends this runnable before anything is saved or sent.
					double tmp2 = Float.valueOf(sweight);
					tmp2 = (double)(tmp2*0.4535924);
					// Locale.US keeps '.' as the decimal separator, so Float.valueOf below and the
					// server can still parse the value.
					sweight = String.format(Locale.US, "%.2f",tmp2);
					ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "is_cent_kilometers_key", true);
				}
				else if(preUnit.equals("0")&&(heightUnit==1) )//由公制转化为英制
				{
					sheight =(String)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "TMP_INFO_HEIGHT", 1);
					double tmp2 = Float.valueOf(sweight);
					tmp2 = (double)(tmp2*2.2046226);
					sweight = String.format(Locale.US, "%.2f",tmp2);
					ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "is_cent_kilometers_key", false);
				}
				// This runs whether or not the unit changed, so any weight under 70 with
				// weightUnit 1 is raised to "70.0"; e.g. 69.85 is saved and sent as 70.0.
				if((weightUnit==1)&&(Float.valueOf(sweight)<70))
				{
					sweight = "70.0";
				}
				Logger.i(TAG,"修改后身高,h:"+sheight+"修改后体重,w:"+sweight);
				Logger.i(TAG,"unit : "+ preUnit+ "  heightUnit : "+heightUnit);
				ConfigHelper.setHeightPref(AdvancedActivity.this, sheight, String.valueOf(heightUnit));
				ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "info_weight", sweight);

				boolean isMale = (Boolean) ConfigHelper.getSharePref(
						AdvancedActivity.this, "setting", "SEX_ITEM",
						4);
				String regImgUrl = (String) ConfigHelper.getSharePref(
						AdvancedActivity.this, "setting", "img_face_key",
						1);

				// Values go into the JSON unescaped, so a quote or backslash in any of them breaks
				// the body. Male is sent as gender "0" and female as "1". The birthday is not
				// zero-padded, e.g. 1990-5-3.
				params = "userInfo={\"userId\":\"" + userId + "\"" + ",\"userName\":\""
						+ current_name + "\"" + ",\"gender\":\""
						+ (isMale ? "0" : "1") + "\"" + ",\"countryCode\":\""
						+ countryCode + "\"" + ",\"imgUrl\":\"" + regImgUrl
						+ "\"" + ",\"email\":\"" + mail + "\"" + ",\"height\":\""
						+ sheight + "\"" + ",\"heightUnit\":\"" + heightUnit + "\""
						+ ",\"weight\":\"" + sweight + "\"" + ",\"weightUnit\":\""
						+ weightUnit + "\"" + ",\"birthDay\":\"" + year
						+ monthandday + "\"" + ",\"nickName\":\"" + current_name
						+ "\""
						+ ",\"telephone\":\"\",\"city\":\"\",\"QQ\":\"\",\"weibo\":\"\"}";

				Logger.d(TAG, "update params: " + params);
				HttpUtil httpUtil = new HttpUtil(AdvancedActivity.this);
				int s = httpUtil.httpReq(method, url, params);
				String body = httpUtil.httpResponseResult;
				HttpResDataService httpResDataService = new HttpResDataService(
						getApplicationContext());
				// Only a result of 0 gives feedback; every other result is silent.
				int i = httpResDataService.commonParse(s, body, "3");
				Logger.i(TAG, "------------->>>:" + i);
				switch (i) {
				case 0:
					Logger.d(TAG, "operation success!");
					// Toasts need a looper thread, so the toast is posted to the UI thread
					// whichever thread runs this.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AdvancedActivity.this,getString(R.string.success), Toast.LENGTH_SHORT)
									.show();
						}
					});
					break;
				}

			}
			}
		};

	private BluetoothLeService mBluetoothLeService;
	private HttpUtil mHttpUtil;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast only holds when the service is bound in the same process and returns its
			// LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService="+ String.valueOf(mBluetoothLeService));
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared on disconnect, so every use must allow for null.
			mBluetoothLeService = null;
			Logger.i(TAG, "DISCONNECT...");
		}
	};
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// While Needresponse is false or auto sync runs, every broadcast is dropped, including
			// connect and disconnect, so mConnected can be stale afterwards.
			if(Needresponse&&(!SynBlueToothDataService.isInAutoSynMode))
			{
				final String action = intent.getAction();
				Logger.i(TAG, "BroadcastReceiver.action="+action);
				if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
					Logger.d(TAG,"Connected......................");
					mConnected = true;
				} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
					Logger.d(TAG, "DisConnected......................");
					mConnected = false;
				} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					Logger.d(TAG, "DISCOVERD......................");
					Logger.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
					// Commands go out only after services are discovered. retValue is reset first,
					// and orderType 2 is sent as order 1.
					if (isNeedConnect) {
						retValue = 0;
						Logger.d(TAG,"<<<==orderType:"+orderType);
						if(orderType==2){
							sendOrderToDevice(1);
						}else{
							sendOrderToDevice(orderType);
						}
					}
				} else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {// 返回数据

					byte[] bytes = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
					Logger.e(TAG,"获取到的数据2："+NumberUtils.bytes2HexString(bytes));
					PrintfUtils.printfRevMsg(TAG, bytes);
					parseBytesArray(bytes);
				}
			}
			else {
				Logger.d(TAG,"--Not Need Response");
			}
		}
	};
	/**
	 * Uploads bed and wake times plus the auto-sleep switch, then reports the outcome to mhander.
	 */
	Runnable SetSleepTimeRunnable = new Runnable() {
		@Override
		public void run() {

			Logger.d(TAG,"--SetSleepTimeRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(AdvancedActivity.this, R.raw.server);
			Properties props = pu.getPropsObj();
			final String  url = props.getProperty("server.set_sleeptime","http://api.pedometer.example/service/api/sport-info/target/set");
			String method = "post";
			String uid = (String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
					"setting",
					"CURRENT_USERID_ITEM", 1);

			String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);
			Logger.d(TAG,"请求地址："+url);
			String  params = "";
			String status = "";
			// The status is "1" when the stored auto-sleep switch is on and "0" otherwise.
			if((Boolean)(ConfigHelper.getSharePref(AdvancedActivity.this,"setting","AUTOSLEEP_SW_ITEM_KEY",4)))
			{
				status = "1";
			}
			else {
				status = "0";
			}
			// %02d pads each part, e.g. 22 and 5 give "22:05".
			params="userId="+uid+"&watchId="+watchId+"&startTime="
					+String.format("%02d",sleep_bedTimeH)+":"+String.format("%02d",sleep_bedTimeM)+"&endTime="
					+String.format("%02d",sleep_awakeTimeH)+":"+String.format("%02d",sleep_awakeTimeM)+
					"&status="+status;
			Logger.d(TAG,"请求Params："+params);
			// mHttpUtil and mhander must be set before this runnable runs.
			int s = mHttpUtil.httpReq(method, url, params);
			String body = mHttpUtil.httpResponseResult;
			HttpResDataService httpResDataService=new HttpResDataService(getApplicationContext());
			// Any result other than 0 is reported as SynAutoSleepFAIL.
			int i = httpResDataService.commonParse(s, body, "200");

			Logger.i(TAG,"------------->>>:"+i);
			switch(i)
			{
				case 0:
				{
					mhander.obtainMessage(SYNSleepTime_SUCCESS, "BingOK!").sendToTarget();
				}
				break;
				default:
				{
					mhander.obtainMessage(SynAutoSleepFAIL, "BingNO!").sendToTarget();
				}
				break;
			}
		}
	};
	/**
	 * Uploads the inactivity reminder window, interval, weekdays and checkbox state, then reports
	 * SynInactivityOK or SynInactivityERROR.
	 */
	Runnable SetInactivityTimeRunnable = new Runnable() {
		@Override
		public void run() {

			Logger.d(TAG,"--SetSleepTimeRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(AdvancedActivity.this, R.raw.server);
			Properties props = pu.getPropsObj();
			final String  url = props.getProperty("server.set_stay_remind","http://api.pedometer.example/service/api/sport-info/target/set");
			String method = "post";
			String uid = (String) ConfigHelper.getCommonSharePref(AdvancedActivity.this,
					"setting",
					"CURRENT_USERID_ITEM", 1);

			String watchId = ConfigHelper.GetBind_DN(AdvancedActivity.this);
			Logger.d(TAG,"请求地址："+url);
			// For example, inactivity_start 510 is sent as "08:30". inactivity_weeks goes as the
			// repeat value unchanged, a seven-character string.
			String  params = "";
			String status = "";
			if(cbx_inactivitysw.isChecked())
			{
				status = "1";
			}
			else {
				status = "0";
			}
			// start and end are stored as minutes of the day
			params="userId="+uid+"&watchId="+watchId+
					"&startTime="+String.format("%02d",(inactivity_start/60))+":"+String.format("%02d",(inactivity_start%60))
					+"&endTime="+String.format("%02d",(inactivity_end/60))+":"+String.format("%02d",(inactivity_end%60))
					+"&interval="+inactivity_interval+"&repeat="+inactivity_weeks+"&status="+status;
			Logger.d(TAG,"请求Params："+params);
			int s = mHttpUtil.httpReq(method, url, params);
			String body = mHttpUtil.httpResponseResult;
			HttpResDataService httpResDataService=new HttpResDataService(getApplicationContext());
			// Any result other than 0 is reported as SynInactivityERROR.
			int i = httpResDataService.commonParse(s, body, "200");

			Logger.i(TAG,"------------->>>:"+i);
			switch(i)
			{
				case 0:
				{
					mhander.obtainMessage(SynInactivityOK, "BingOK!").sendToTarget();
				}
				break;
				default:
				{
					mhander.obtainMessage(SynInactivityERROR, "BingNO!").sendToTarget();
				}
				break;
			}
		}
	};

}
