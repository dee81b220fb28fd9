/*
 * Shows a web page in a full-screen WebView, loading the URL passed as the "loadingUrl" extra or a
 * built-in default page when the intent has no extras. Screen size is read into fields and logged.
 */
package cn.selnorex.pedometer.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebView;

import apps.utils.Logger;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * 显示网页
 *
 */
public class ShowWebActivity extends BaseActivity {
	private final String TAG = "ShowWebActivity";
	private WebView webview;
	private String loadingUrl;
	public static String strDate = "";
	public static String strTime = "";

	private int widthPixels = 0;
	private int heightPixels = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(TAG, "-->>showWebActivity");

		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showwebmain);
		findView();
		init();
		// The screen width and height are stored in fields and written to the log.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
		Logger.i(TAG, ">>metrics.toString:" + metrics.toString());
		Logger.i(TAG, ">>widthPixels:" + widthPixels);
		Logger.i(TAG, ">>heightPixels:" + heightPixels);

		setListeners();
	}

	public void findView() {
		webview = (WebView) findViewById(R.id.webview);
	}

	public void init() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// If extras exist but lack this key, loadingUrl becomes null rather than the default.
			loadingUrl = bundle.getString("loadingUrl");
		} else {
			loadingUrl = "http://www.default-page.example/";
		}
		Logger.d(TAG, "cur url is " + loadingUrl);
		webview.loadUrl(loadingUrl);
	}

	public void setListeners() {
	}

}
