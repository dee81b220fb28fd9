/*
 * Setup screen that prompts the user to turn on the device; back leads to the Bluetooth step and
 * next leads to device search.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * 提示打开设备界面
 *
 */
public class TurnOnZefit extends BaseActivity {
	private static final String TAG = "SetUpDeviceActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turnon_zefit_view);
		TextView tv_title=(TextView)findViewById(R.id.title);
		tv_title.setText(R.string.setup_device);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result=false;

		// Back is consumed and routed to btn_return_clicked, so it reopens TurnOnBluetoothActivity
		// instead of only closing this screen; other keys get the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				btn_return_clicked(null);
				result=true;
				break;
			default:
				result=super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	/**
	 * 回到上一页
	 * @param view
	 */
	public void btn_return_clicked(View view){
		startActivity(new Intent(this,TurnOnBluetoothActivity.class));
		finish();
	}

	/**
	 * 下一步——进入设备搜索界面
	 * @param view
	 */
	public void btn_next_clicked(View  view){
		// Finishing after each start keeps this prompt out of the back stack in both directions.
		startActivity(new Intent(this,DeviceSearchingActivity.class));
		finish();
	}
}
