/*
 * Setup-wizard step that makes sure Bluetooth is on before moving to TurnOnZefit. The next button
 * does one of three things: it advances at once, asks the system to enable Bluetooth, or shows a
 * toast when the phone has no adapter. The system's reply comes back through onActivityResult,
 * which advances only on RESULT_OK.
 */
package cn.selnorex.pedometer.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.Logger;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * 配对向导: 提示打开蓝牙, 请系统打开后进入 TurnOnZefit
 */
public class TurnOnBluetoothActivity extends BaseActivity {
	private static final String TAG = "TurnOnBluetoothActivity";
	/**
	 * onActivityResult matches this request code to tell the enable-Bluetooth reply apart from
	 * other results.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turnon_bluetooth_view);
		((TextView) findViewById(R.id.title)).setText(R.string.setup_device);
	}

	/**
	 * 下一步: 蓝牙已开则进入下一页, 否则请系统打开蓝牙
	 * @param view
	 */
	public void btn_next_clicked(View view) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		} else if (adapter.isEnabled()) {
			nextStep();
		} else {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, "enable Bluetooth result " + resultCode);
		// A refusal leaves the user on this screen so they can tap next again.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			nextStep();
		}
	}

	private void nextStep() {
		startActivity(new Intent(this, TurnOnZefit.class));
		// Because this step finishes, pressing back from TurnOnZefit does not return to it.
		finish();
	}

	public void btn_return_clicked(View view) {
		finish();
	}
}
