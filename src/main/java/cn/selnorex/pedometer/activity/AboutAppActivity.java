/*
 * Shows the about-app screen and chooses which introduction blocks appear, based on a raw
 * properties resource. onCreate inflates the layout and hands off to initView. initView binds the
 * views, makes three of the text views respond to links, then reads the server.custom key to pick
 * a reduced layout or the full one. btn_return_clicked closes the screen.
 */
package cn.selnorex.pedometer.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.l11.selnorex.pedometer.activity.R;

public class AboutAppActivity extends BaseActivity {
	private static final String TAG = "AboutAppActivity";
	private ImageView iv_about1;
	private LinearLayout ll_about;
	private TextView tv_introduction1, tv_introduction2, tv_introduction3,
			tv_introduction4, tv_introduction5, tv_introduction6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app_view);
		initView();
	}

	private void initView() {
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText(R.string.about_app1);
		iv_about1 = (ImageView) findViewById(R.id.iv_about1);
		tv_introduction1 = (TextView) findViewById(R.id.tv_introduction1);
		tv_introduction2 = (TextView) findViewById(R.id.tv_introduction2);
		tv_introduction3 = (TextView) findViewById(R.id.tv_introduction3);
		tv_introduction4 = (TextView) findViewById(R.id.tv_introduction4);
		tv_introduction5 = (TextView) findViewById(R.id.tv_introduction5);
		tv_introduction6 = (TextView) findViewById(R.id.tv_introduction6);
		// LinkMovementMethod makes link spans in these texts respond to taps; without it the links
		// display but do nothing when touched.
		tv_introduction3.setMovementMethod(LinkMovementMethod.getInstance());
		tv_introduction4.setMovementMethod(LinkMovementMethod.getInstance());
		tv_introduction6.setMovementMethod(LinkMovementMethod.getInstance());
		ll_about = (LinearLayout) findViewById(R.id.ll_about);

		PropertiesUtil pu = new PropertiesUtil();
		// The properties are read through PublicData.appContext rather than through this
		// activity.
		pu.initResRawPropFile(PublicData.appContext, R.raw.server);
		// When the raw file has no server.custom entry the fallback string is returned, so that
		// case takes the else branch and shows every view.
		String serverCustom = pu.getPropsObj().getProperty("server.custom", "hengbao");
		// Only this one value hides the image, ll_about and the first two introductions, leaving
		// introductions three to six; any other value shows all eight views.
		if (serverCustom.equals("shaoxing")) {
			iv_about1.setVisibility(View.GONE);
			ll_about.setVisibility(View.GONE);
			tv_introduction1.setVisibility(View.GONE);
			tv_introduction2.setVisibility(View.GONE);
			tv_introduction3.setVisibility(View.VISIBLE);
			tv_introduction4.setVisibility(View.VISIBLE);
			tv_introduction5.setVisibility(View.VISIBLE);
			tv_introduction6.setVisibility(View.VISIBLE);

		} else {
			iv_about1.setVisibility(View.VISIBLE);
			ll_about.setVisibility(View.VISIBLE);
			tv_introduction1.setVisibility(View.VISIBLE);
			tv_introduction2.setVisibility(View.VISIBLE);
			tv_introduction3.setVisibility(View.VISIBLE);
			tv_introduction4.setVisibility(View.VISIBLE);
			tv_introduction5.setVisibility(View.VISIBLE);
			tv_introduction6.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Finishes with the default transition, unlike the card screens, which override the exit
	 * animation.
	 */
	public void btn_return_clicked(View view) {
		this.finish();
	}
}
