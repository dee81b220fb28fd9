/*
 * Lets a user request a password reset by email. A click validates the address and checks for a
 * network. It then shows a progress dialog and starts a background thread that posts the address
 * to a URL read from the raw server properties file. The thread turns the parsed result into a
 * Handler message whose what equals the result code, and the Handler shows the matching dialog on
 * the main thread and dismisses the progress dialog. While the activity is resumed, a battery
 * broadcast receiver also refreshes the title bar's battery percentage and clock.
 */
package cn.selnorex.pedometer.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.CommonUtil;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ForgotPwdActivity extends BaseActivity {

	private static final String TAG = "ForgotPwdActivity";

	private ProgressDialog mProgressDialog = null;

	private HttpUtil httpUtil = new HttpUtil();

	private EditText reset_email;
	private Button btn_reset_pwd;

	private Intent mIntent;

	private TextView top_title_time;
	private TextView top_title_battery;

	private TextView tv_title;

	/**
	 * Updates the title bar on each battery broadcast. The clock changes only when such a
	 * broadcast arrives, so between battery changes it can lag behind the real time.
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Integer division truncates toward zero: level 57 with scale 100 gives 57, and
				// level 5 with scale 10 gives 50.
				int percent = current * 100 / total;
				Logger.d(TAG, "===电量：" + percent + "%");
				top_title_battery.setText(percent + "%");

				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);

			}
		}
	};

	private Thread mThread;
	/**
	 * Runs on the worker thread started by the click listener. It must not touch widgets directly,
	 * so every outcome goes to mHandler as a message instead.
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			Logger.d(TAG, "---mRunnable---");
			// 加载raw中的server配置文件
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(ForgotPwdActivity.this, R.raw.server);
			// The address in the properties file takes precedence, and the literal is used only
			// when the key is absent.
			String url = pu
					.getPropsObj()
					.getProperty("server.forgotpwd.address",
							"http://app.pedometer.example/sport/api/forgot_passwd");
			Logger.d(TAG, "请求地址：" + url);
			String method = "post";
			// The address is sent trimmed and unencoded, so it goes out exactly as check()
			// accepted it after trimming.
			String params = "email="
					+ reset_email.getText().toString().trim();
			
			// httpResponseResult is read right after the call because the body is kept on the
			// shared HttpUtil instance rather than returned.
			int respondStatus = httpUtil.httpReq(method, url, params);
			String respondBody = httpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
			// The third argument is passed through unchanged to the parser. The returned int
			// selects the branch below and becomes msg.what.
			int result = httpResDataService.commonParse(respondStatus, respondBody, "3");
			Logger.i(TAG, "------------->>>:" + result);
			switch (result) {
			case -4:
				mHandler.obtainMessage(-4, "IOException!").sendToTarget();
				break;
			case -3:
				mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
				break;
			case -2:
				mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
				break;
			case -1:
				mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
				break;
			case 0:
				mHandler.obtainMessage(0, getString(R.string.operation_success)).sendToTarget();
				break;
			case 1:
				// 服务器返回非正常响应，按resultcode给出提示
				String code = httpResDataService.getResultCode();
				String msg = "";
				if ("4000".equals(code))
					msg = getString(R.string.send_email_failed);
				else if ("4001".equals(code))
					msg = getString(R.string.login_username_exist);
				else if ("1102".equals(code))
					msg = getString(R.string.login_username_exist);
				if ("".equals(msg)){
					msg = "[" + code + "]" + "ERROR!";
				}
					
				Logger.e(TAG, "msg=>>" + msg);
				mHandler.obtainMessage(1, msg).sendToTarget();
				break;
			case 2:
				mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
				break;
			case 3:
				mHandler.obtainMessage(3, "JSONException!").sendToTarget();
				break;
			// A result outside -4..3 posts nothing, so no message arrives to dismiss the progress
			// dialog.
			default:
				break;
			}
		}
	};

	/**
	 * Created during construction on the main thread, so it is bound to the main looper, and
	 * messages sent from the worker thread run here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case -4:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), getString(R.string.ConnectError));
				// The null check covers case 4, which can arrive before any progress dialog was
				// ever created.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;

			case -3:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ParseException");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;

			case -2:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ClientProtocolException");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;

			case -1:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), getString(R.string.server_not_respond));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 0:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), (String) msg.obj);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 1:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), (String) msg.obj);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;

			case 2:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ERROR RESPOND INFO");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 3:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "JSONException");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			// Only the click listener posts what 4, when no network is available. In that case no
			// worker thread was started.
			case 4:
				Logger.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), getString(R.string.not_network));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PublicData.setCurrentLang(this);
		setContentView(R.layout.forgot_pwd_view);
		// Replaces the field's default instance with one built from this activity before any click
		// can call isNetworkConnected.
		httpUtil = new HttpUtil(this);
		// 初始化VIEW
		initView();
		// 设置监听器
		setListeners();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(getString(R.string.login_forgot_password));
		
		top_title_time = (TextView) findViewById(R.id.top_title_time);
		top_title_battery = (TextView) findViewById(R.id.top_title_battery);

		reset_email = (EditText) findViewById(R.id.reset_email);
		btn_reset_pwd = (Button) findViewById(R.id.btn_reset_pwd);

	}

	public void setListeners() {
		btn_reset_pwd.setOnClickListener(new ClickListener());

	}

	/**
	 * 返回按钮点击事件响应
	 */
	public void btn_return_clicked(View view) {
		finish();
	}

	/**
	 * 内部类。点击事件处理
	 * 
	 */
	class ClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reset_pwd:
				// check() shows its own error dialog and returns false, so invalid input stops
				// here with no request sent.
				if (check()) {
					if (httpUtil.isNetworkConnected()) {
						String title = getString(R.string.app_name);
						String message = getString(R.string.loading);
						mProgressDialog = DialogUtil.comProDialog(ForgotPwdActivity.this, title, message);
						mProgressDialog.show();
						mThread = new Thread(mRunnable);
						mThread.start();
					} else {
						mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
					}
				}

				break;
			default:
				break;
			}

		}
	}

	/**
	 * 检查合法性
	 */
	private boolean check() {
		// A whitespace-only entry passes the first test because that test does not trim. The
		// format test then sees the trimmed, empty text.
		boolean flag = false;
		if ("".equals(reset_email.getText().toString())) {
			DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
					getString(R.string.reg_email_null));
		} else if (!CommonUtil.emailFormat(reset_email.getText().toString().trim())) {
			DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
					getString(R.string.reg_email_wrong));
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(mBatteryInfoReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current status
		// at once. That fills in the battery and clock as soon as the screen resumes.
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

}
