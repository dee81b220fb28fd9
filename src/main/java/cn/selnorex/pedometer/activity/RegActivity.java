/*
 * Registers an account from an email and password. The button runs check(), then, if a network is
 * connected, regRunnable posts to server.register.address on a worker thread. mHandler gets what 0
 * on success or 1 with an error text. On success it stores the credentials and opens
 * LoginActivity; on failure it shows a dialog.
 */
package cn.selnorex.pedometer.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;

import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

/**
 * 注册新账号，成功后用新账号登录
 */
public class RegActivity extends BaseActivity {
	private static final String TAG = "RegActivity";
	private EditText reg_email;
	private EditText reg_password;
	private ProgressDialog mProgressDialog = null;
	private HttpUtil httpUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_view);
		httpUtil = new HttpUtil(this);
		((TextView) findViewById(R.id.title)).setText(R.string.register);
		reg_email = (EditText) findViewById(R.id.reg_email);
		reg_password = (EditText) findViewById(R.id.reg_password);
		findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (check()) {
					if (httpUtil.isNetworkConnected()) {
						mProgressDialog = DialogUtil.comProDialog(RegActivity.this, getString(R.string.app_name),
								getString(R.string.loading));
						mProgressDialog.show();
						new Thread(regRunnable).start();
					} else {
						// No network is reported through the same handler path as a server error;
						// mProgressDialog may still be null here, which the handler allows for.
						mHandler.obtainMessage(1, getString(R.string.not_network)).sendToTarget();
					}
				}
			}
		});
	}

	/**
	 * Checks run in order and only the first problem is shown: empty email, then a badly formed
	 * trimmed email, then an empty password.
	 */
	private boolean check() {
		String msg = null;
		if ("".equals(reg_email.getText().toString())) {
			msg = getString(R.string.reg_email_null);
		} else if (!CommonUtil.emailFormat(reg_email.getText().toString().trim())) {
			msg = getString(R.string.reg_email_wrong);
		} else if ("".equals(reg_password.getText().toString())) {
			msg = getString(R.string.reg_password_null);
		}
		if (msg != null) {
			DialogUtil.commonDialog(this, getString(R.string.app_name), msg);
		}
		return msg == null;
	}

	/**
	 * 注册请求
	 */
	Runnable regRunnable = new Runnable() {
		public void run() {
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(RegActivity.this, R.raw.server);
			String url = pu.getPropsObj().getProperty("server.register.address", "http://api.stepcloud.example/sport/api/register");
			// Only the password is URI-encoded; the email goes into the form trimmed but otherwise
			// as typed.
			String params = "account=" + reg_email.getText().toString().trim() + "&password="
					+ Uri.encode(reg_password.getText().toString());
			int respondStatus = httpUtil.httpReq("post", url, params);
			HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
			int rst = httpResDataService.commonParse(respondStatus, httpUtil.httpResponseResult, "1");
			Logger.i(TAG, "------------->>>:" + rst);
			String msg;
			// rst 0 is success. rst 1 is a refusal from the server, with result code 1105 shown as
			// email_exist and any other code shown in brackets. Any other rst means no usable
			// reply.
			if (rst == 0) {
				msg = null;
			} else if (rst == 1 && "1105".equals(httpResDataService.getResultCode())) {
				msg = getString(R.string.email_exist);
			} else if (rst == 1) {
				msg = "[" + httpResDataService.getResultCode() + "]ERROR!";
			} else {
				msg = getString(R.string.server_not_respond);
			}
			mHandler.obtainMessage(msg == null ? 0 : 1, msg).sendToTarget();
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is only shown once a request has started, hence the null check.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (msg.what == 0) {
				// 注册成功，用新账号登录
				ConfigHelper.setSharePref(RegActivity.this, "setting", "login_username_key",
						reg_email.getText().toString().trim());
				ConfigHelper.setSharePref(RegActivity.this, "setting", "login_password_key",
						reg_password.getText().toString());
				ConfigHelper.setSharePref(RegActivity.this, "setting", "logout_key", 0);
				startActivity(new Intent(RegActivity.this, LoginActivity.class));
				finish();
			} else {
				DialogUtil.commonDialog(RegActivity.this, getString(R.string.app_name), (String) msg.obj);
			}
		}
	};

	public void btn_return_clicked(View view) {
		finish();
	}
}
