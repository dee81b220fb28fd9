/*
 * Logs in again in the background with the username and password saved in settings. It posts them
 * to the login address from the raw server properties and lets HttpResDataService parse the answer
 * as type "2". When that returns 0 and a band serial is bound, it makes a second request for that
 * band's firmware version, parsed as type "20". IntentService runs this on its worker thread and
 * stops when done.
 */
package cn.selnorex.pedometer.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * 自动登录：用保存的账号在后台重新登录一次，然后停止
 */
public class LoginService extends IntentService {
	private static final String TAG = "LoginService";

	public LoginService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String username = (String) ConfigHelper.getSharePref(this, "setting", "login_username_key", ConfigHelper.DATA_STRING);
		String password = (String) ConfigHelper.getSharePref(this, "setting", "login_password_key", ConfigHelper.DATA_STRING);
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(this, R.raw.server);
		// The entry in the properties file wins, and the literal is only the fallback address.
		String url = pu.getPropsObj().getProperty("server.login.address", "http://api.stepcloud.example/sport/api/login");
		HttpUtil httpUtil = new HttpUtil(this);
		int respondStatus = httpUtil.httpReq("post", url, "account=" + username.trim() + "&password=" + Uri.encode(password));
		int rst = new HttpResDataService(getApplicationContext()).commonParse(respondStatus,
				httpUtil.httpResponseResult, "2");
		Logger.i(TAG, "auto login ------------->>>:" + rst);
		String sn = ConfigHelper.GetBind_DN(this);
		// The firmware request needs both a login result of 0 and a non-empty bound serial; a null
		// or empty serial skips it.
		if (rst == 0 && sn != null && sn.length() > 0) {
			// 登录结果把固件版本清零, 和登录页一样再取一次绑定手环的固件版本
			url = pu.getPropsObj().getProperty("server.downloadFwVer", "http://api.stepcloud.example/cloud/api/sport-info/target/");
			respondStatus = httpUtil.httpReq("post", url, "watchId=" + sn);
			rst = new HttpResDataService(getApplicationContext()).commonParse(respondStatus, httpUtil.httpResponseResult, "20");
			Logger.i(TAG, "firmware version ------------->>>:" + rst);
		}
	}
}
