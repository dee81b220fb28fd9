/*
 * Shows the air-recharge screen, which only sets its title; the return handler closes it with a
 * slide-right transition.
 */
package cn.selnorex.pedometer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.l11.selnorex.pedometer.activity.R;

public class AirChargeActivity extends BaseActivity {
	
	private TextView tv_title;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.air_charge_view);
		initView();
	}
	
	private void initView(){
		tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(R.string.Air_recharge);
	}
	
	public void btn_return_clicked(View v){
		finish();
		// Called right after finish so the right-sliding pair replaces the default exit animation.
		overridePendingTransition(R.anim.slide_right_in,
				R.anim.slide_right_out);
	}

}
