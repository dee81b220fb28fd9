/*
 * Shows the launch screen with register and login buttons, or skips it when stored credentials
 * allow. onCreate adds the activity to AppManager's stack, sets up global context, language and
 * list data, and reads the "noautologin" extra before initView runs. initView warns when there is
 * no network, wires both buttons to one listener and sets their text size, then reads the saved
 * username, password and logout flag from the "setting" preferences to decide whether to jump
 * straight to LoginActivity or MainActivity. onDestroy removes the activity from the stack that
 * onCreate added it to.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import apps.utils.AESEncrypty;
import apps.utils.AppManager;
import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.service.LoginService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.Calendar;

/**
 * 应用欢迎界面
 */
public class WelcomeActivity extends BaseActivity {
	private String[] titles;
	private TextView tv_title;
	private Button btn_login;
	private Button btn_reg;
	private Intent mIntent;
	private static final String TAG = "WelcomeActivity";
	private static String KEY_HEX = "YOUR_32_HEX_CHAR_AES_KEY";
	/**
	 * Set from the launching intent; a value of 1 turns off the automatic jump in initView.
	 */
	private int noautoLogin=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the removal in onDestroy, so the stack only holds live instances.
		AppManager.activityStack.add(this);
		CommonUtil.updateGobalcontext(this);
		PublicData.setCurrentLang(this);
		PublicData.InitDragListData(getApplicationContext());
		
		setContentView(R.layout.welcome);
		try {
			// This has to be read before initView, because initView checks it. A missing extra
			// yields the default 0, which leaves auto-login enabled.
			noautoLogin=getIntent().getIntExtra("noautologin", 0);
		} catch (Exception e) {
		}
				
		initView();//初始化主界面资源
		//获取屏幕宽度和高度
		DisplayMetrics metrics = new DisplayMetrics();
		WelcomeActivity.this.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int h = metrics.heightPixels;
		int w = metrics.widthPixels;
		float density=metrics.density;
		int densityDPI=metrics.densityDpi;
		float scaledDensity=metrics.scaledDensity;
		// Display metrics are only logged here; initView reads the width again to size the
		// buttons.
		Logger.d(TAG, "h=" + h +"  width="+w+" density:"+density+" densty dpi:"+densityDPI+" densty scale :"+scaledDensity);
		
		logSampleSleepInPreSet();
	}

	/**
	 * 初始化主界面资源
	 */
	private void initView() {
		HttpUtil httpUtil = new HttpUtil(this);
		// The dialog only warns the user. Its OK button has no listener, so it just closes, and
		// the rest of initView still runs.
		if (!httpUtil.isNetworkConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.os_hint_title);
			builder.setMessage(R.string.NetWorkError);
			builder.setPositiveButton(getString(android.R.string.ok), null);
			builder.show();
		}
		AESEncrypty aes=new AESEncrypty(KEY_HEX);
		Logger.d(TAG, "AES:"+aes.encrypt("123456"));
		Logger.d(TAG, "AES:"+aes.encrypt("654321"));
		tv_title = (TextView) findViewById(R.id.title);
		btn_reg = (Button) findViewById(R.id.btn_reg);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_reg.setOnClickListener(new ClickListener());
		btn_login.setOnClickListener(new ClickListener());
		if(btn_reg.length()>16){
			btn_reg.setTextSize(14);
		}else if(btn_reg.length()>12){
			btn_reg.setTextSize(17);
		}else
			btn_reg.setTextSize(20);
		
		btn_reg.setTextSize(18);
		
		if(btn_login.length()>16){
			btn_login.setTextSize(14);
		}else if(btn_login.length()>12){
			btn_login.setTextSize(17);
		}else
			btn_login.setTextSize(20);
		
		btn_login.setTextSize(18);
		
		// Screens 480 pixels wide or narrower drop both buttons to size 16, overriding the size 18
		// set just above.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		Logger.i(TAG, "==>>dm.widthPixels = "+mScreenWidth);
		if (mScreenWidth <= 480) {
			btn_login.setTextSize(16);
			btn_reg.setTextSize(16);
		}
		
		
	    final String LoginName_key = "login_username_key";
	    String username = (String) ConfigHelper.getSharePref(this, "setting", LoginName_key, ConfigHelper.DATA_STRING);

	    final String Password_key = "login_password_key";
	    String password = (String) ConfigHelper.getSharePref(this, "setting", Password_key, ConfigHelper.DATA_STRING);
	    
	    String key_logout = "logout_key";
	    int logout=(Integer)ConfigHelper.getSharePref(this, "setting", key_logout, ConfigHelper.DATA_INT);
	    
	    // Auto-login needs a non-empty saved username and password, and the caller must not have
	    // passed noautologin=1.
	    if (!"".equals(username) && !"".equals(password) && noautoLogin != 1) {

		    	Intent intent = new Intent();
		    	// A logout flag of 1 means the user signed out, so they are sent to the login
		    	// screen instead of being logged in silently. Otherwise LoginService is started
		    	// before MainActivity opens.
		    	if(logout ==1){
		    		intent.setClass(WelcomeActivity.this, LoginActivity.class);
		    	}else{		    		
		    		Intent intent1 = new Intent(this, LoginService.class);
		    		startService(intent1);
		    		intent.setClass(WelcomeActivity.this, MainActivity.class);
		    	}			 
			startActivity(intent);
			// Finishing here keeps Back from returning to the welcome screen after the redirect.
			this.finish();

	    }	    
	}
	
    /**
     * 检查一段示例睡眠时间是否落在预设睡眠时段内并输出日志
     */
	
	private void logSampleSleepInPreSet(){
		Calendar cal = Calendar.getInstance();			
		// The net offset is plus four hours. For now = T ms, bedtime = T + 14,400,000 and awake =
		// T + 18,000,000, one hour later. Both values are converted to seconds and then passed
		// through getUnixMins before the preset check.
		long bedtime = cal.getTimeInMillis()+8*1000*3600-4*3600*1000;
		long awaketimes = bedtime+1000*3600;
		if(CommonUtil.isSleepTimeInPreSet(PublicData.appContext, TimesrUtils.getUnixMins(bedtime/1000), TimesrUtils.getUnixMins(awaketimes/1000))){
		    Logger.d(TAG, "sleepTime in PreSetTime");
		}else {
			Logger.d(TAG, "sleepTime Not in PreSetTime");
		}
	}
	
	/**
	 * 返回按钮监听
	 * @param v
	 */
	public void btn_return_clicked(View v){
		finish();
	}
	
	class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reg:
				mIntent = new Intent(WelcomeActivity.this,RegActivity.class);
				startActivity(mIntent);
				break;
			// Login finishes the welcome screen, while register leaves it on the back stack.
			case R.id.btn_login:
				mIntent = new Intent(WelcomeActivity.this,LoginActivity.class);
				startActivity(mIntent);
				finish();
				break;
			default:
				break;
			}
		}
		
	}


	@Override
	protected void onDestroy() {
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}
}
