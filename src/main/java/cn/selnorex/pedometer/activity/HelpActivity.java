/*
 * Shows the help screen as a Fragment. The view is built once, and the setup fills in the hardware
 * version, app version and bound device ID from shared preferences and the package manager. Three
 * rows open the FAQ page or the terms page in a browser, or start an email to support, using
 * addresses from string resources or the raw server properties file. A battery receiver,
 * registered on the host activity only while the fragment is resumed, keeps the title bar's
 * battery percentage and clock current. A pager adapter and a page-change listener pair a list of
 * image views with dot indicators and titles.
 */
package cn.selnorex.pedometer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class HelpActivity extends Fragment {
	private static final String TAG = "HelpActivity";

	private View rootView;
	private RelativeLayout rl_question;
	private RelativeLayout rl_service;
	private RelativeLayout layout_contact_support;
	private TextView tv_hwver;

	private Bundle bundle;

	private Intent mIntent;

	private WebView webview;

	private ViewPager viewPager;

	private List<ImageView> imageViews;

	private int[] imageResId;

	private String[] titles;

	private List<View> dots;

	private int currentItem = 0;

	private TextView tv_SN;// 设备SN号

	private PropertiesUtil pu;
	private Properties props;

	private TextView top_title_time;// 屏幕上方标题栏中的时间文本
	private TextView top_title_battery;// 屏幕上方标题栏中的电量文本
	private TextView tv_title;

	/**
	 * Computes the percentage the same way as the other battery handlers: level times 100 divided
	 * by scale, truncated, so level 5 on scale 10 shows "50%".
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int percent = current * 100 / total;
				Logger.d(TAG, "===电量：" + percent + "%");
				top_title_battery.setText(percent + "%");

				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and then cached, so initView and setListeners run only on the
		// first call, and later calls return the same view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.help_view2, container, false);

			// 初始化数据
			initView();
			// 设置监听器
			setListeners();
		}
		return rootView;
	}

	private void initView() {
		// 加载raw中的server配置文件
		pu = new PropertiesUtil();
		// props is kept for the click listener, which reads the terms URL and support address from
		// it later.
		pu.initResRawPropFile(getActivity(), R.raw.server);
		props = pu.getPropsObj();

		TextView title = (TextView) rootView
				.findViewById(R.id.title);
		title.setText(R.string.help1);

		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView
				.findViewById(R.id.top_title_battery);

		tv_SN = (TextView) rootView.findViewById(R.id.tv_Deivice_SN);

		rl_question = (RelativeLayout) rootView
				.findViewById(R.id.layout_frequently_asked_questions);// 常见问题
		rl_service = (RelativeLayout) rootView
				.findViewById(R.id.layout_terms_service);// 使用政策

		layout_contact_support = (RelativeLayout) rootView // 联系支持
		.findViewById(R.id.layout_contact_support);

		tv_hwver = (TextView) rootView.findViewById(R.id.tv_help_hwver);// 硬件版本号

		int majorVer = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
		int minorVer = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
		// The version is left blank only when both parts are at most zero. Major 1 and minor 5
		// show "1.05", and major 0 and minor 3 show "0.03".
		if (majorVer <= 0 && minorVer <= 0)
			tv_hwver.setText("");
		else
			tv_hwver.setText(String.valueOf(majorVer) + "."
					+ String.format("%02d", minorVer));

		TextView textview_app_ver = (TextView) rootView
				.findViewById(R.id.zefit_version_title);// app的版本号
		String mAppVersion = "1.0";
		// If the package lookup fails, the label keeps the "1.0" default.
		try {
			mAppVersion = getActivity()
					.getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e);
		}
		textview_app_ver.setText(getResources().getString(R.string.zefit_version)+mAppVersion);

		 String watchId = (String) ConfigHelper.getSharePref(getActivity(), "setting",
		 PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);

		 // An ID is shown only when it is exactly 20 characters long. Any other length leaves just
		 // the "D/N:" prefix.
		 if(watchId.length() == 20)
		 {
			 tv_SN.setText("D/N:" + watchId);
		 }
		 else 
		 {
			 tv_SN.setText("D/N:");
		  }
		
		
	}

	public void setListeners() {
		rl_question.setOnClickListener(new ClickListener());
		rl_service.setOnClickListener(new ClickListener());
		layout_contact_support.setOnClickListener(new ClickListener());
	}

	public void btn_return_clicked(View view) {
		// Reopens MainActivity with a dateType extra and then finishes the host activity.
		// overridePendingTransition comes after startActivity and finish so that the slide
		// animation applies to this transition.
		Intent mIntent = new Intent(getActivity(), MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("dateType", "settings_item_key");
		mIntent.putExtras(bundle);
		getActivity().startActivity(mIntent);
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

	}

	/**
	 * 内部类。点击事件处理
	 * 
	 */
	class ClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_frequently_asked_questions:// 常见问题
				String url = getString(R.string.qa_website);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				break;

			case R.id.layout_terms_service:// 使用政策
				// Uses the same lookup pattern as the FAQ row, except that the URL comes from the
				// properties file, with the literal as a fallback when the key is missing.
				url = props.getProperty("server.terms.service.address",
						"http://www.brand.example/credits-legal-mentions/");
				Logger.d(TAG, "请求地址：" + url);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);

				break;

			case R.id.layout_contact_support:
				String sEmail = props.getProperty("server.support.email", "support@pedometer.example");				
				Locale locale = getResources().getConfiguration().locale;
				String language = locale.getLanguage();
				Logger.e(TAG,"language======="+language);
				
				// Any locale whose language code ends in "ja" replaces the configured address with
				// the Japanese support address.
				if(language.endsWith("ja")) {
					sEmail = "support_japan@pedometer.example";     //日语联系邮箱
				}
				Logger.d(TAG,"sEmail======="+sEmail);
				String[] email = {sEmail};
				Uri uri = Uri.parse("mailto:" + sEmail);
				// The mailto URI sets the recipient, the same address is also placed in the CC
				// extra, the subject is fixed and the body is empty.
				Intent send_email = new Intent(Intent.ACTION_SENDTO, uri);
				send_email.putExtra(Intent.EXTRA_CC, email);
				send_email.putExtra(
						android.content.Intent.EXTRA_SUBJECT, 
						"[ZeCircle Android APP] Help request");
				send_email.putExtra(android.content.Intent.EXTRA_TEXT,
						"");
				startActivity(send_email);
				
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Pages are the prebuilt image views. Each page's key object is the view itself, which is why
	 * isViewFromObject can compare by identity.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return imageResId.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public void startUpdate(View container) {

		}

		/**
		 * Adds the prebuilt view for this position to the pager and returns that same view as the
		 * page key that destroyItem later receives.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	/**
	 * 
	 * 接口 滚动的时候如何处理
	 * 
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Remembers the previously focused dot so that each selection changes only two dots.
		 */
		private int oldPosition = 0;

		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * Selecting page 2 from page 0 resets dot 0 to normal, focuses dot 2, shows titles[2] and
		 * stores 2 for the next change.
		 */
		public void onPageSelected(int position) {
			currentItem = position;
			tv_title.setText(titles[position]);
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Must stay paired with the registration in onResume on the same host activity, or the
		// unregister call throws IllegalArgumentException.
		getActivity().unregisterReceiver(mBatteryInfoReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The sticky battery broadcast is delivered as soon as the receiver registers, so the
		// title bar fills in on every resume.
		getActivity().registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

}
