/*
 * Shows a HelpActivity fragment as this activity's whole content.
 */
package cn.selnorex.pedometer.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * 常见问题界面，承载 HelpActivity 页面
 */
public class ProblemActivity extends FragmentActivity {
	private HelpActivity help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		help = new HelpActivity();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, help).commit();
	}

	/**
	 * 页面布局中的返回按钮
	 */
	public void btn_return_clicked(View view) {
		// android:onClick in the fragment's layout is resolved on this activity, so the click is
		// passed on to the fragment.
		help.btn_return_clicked(view);
	}
}
