/*
 * Shows the stored bank-card balance, card number and last sync time, and starts a background sync
 * service when Bluetooth is on and a pedometer is bound. initView wires the clicks, registers
 * mGattUpdateReceiver for four result broadcasts and immediately tries a sync. showView re-reads
 * shared preferences on create, on resume and after a successful sync. The field ra doubles as the
 * in-progress flag: btn_save_clicked sets it when a sync starts and every receiver branch clears
 * it. onDestroy stops the service and unregisters the receiver that initView registered.
 */
package cn.selnorex.pedometer.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.SynBankCardInfoService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BankCardActivity extends BaseActivity {

	private static final String TAG = "BankCardActivity";
	
	private static final int REQUEST_DATA_LOADED = 222;
	private static final int RESULT_DATA_LOADED = 333;
	
	private RotateAnimation ra = null;
	private ProgressDialog sync_prog_dialog = null;
	private TextView tv_title, tv_money, tv_cardnumber, tv_lastsynctime;
	private RelativeLayout layout_aircharge, layout_records;
	private ImageButton imgbtnSync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_card_view);
		initView();
		showView();

	}
	
	/**
	 * Returns true only when an adapter exists, Bluetooth is enabled and the bound-pedometer check
	 * passes; a missing or disabled adapter shows a toast and returns false. As a side effect it
	 * refreshes the shared PublicData.BindingPedometer flag, which btn_save_clicked reads right
	 * after.
	 */
	private boolean checkIsBAND() {
		boolean exist_bind = false;
		// 初始化 Bluetooth adapter, 通过蓝牙管理器得到一个参考蓝牙适配器
		final BluetoothManager bluetoothManager = (BluetoothManager) BankCardActivity.this
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

		// 检查设备上是否支持蓝牙
		if (mBluetoothAdapter == null) {
			Toast.makeText(BankCardActivity.this,
					R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT)
					.show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Toast.makeText(
					BankCardActivity.this,
					BankCardActivity.this.getResources().getString(R.string.open_bluetooth_device),
					Toast.LENGTH_LONG).show();
		} else {// 判断手机是否通过有关步行器的加入
			PublicData.BindingPedometer = PublicData
					.isBindingPedometer(BankCardActivity.this);
			if (PublicData.BindingPedometer) {
				exist_bind = true;
			}
		}

		return exist_bind;
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		
		tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(getString(R.string.bank_card));
		
		tv_money = (TextView) findViewById(R.id.tv_money);
		tv_cardnumber = (TextView) findViewById(R.id.tv_cardnumber);
		tv_lastsynctime = (TextView) findViewById(R.id.tv_lastsynctime);
		
		layout_aircharge = (RelativeLayout)findViewById(R.id.layout_aircharge);
		layout_records = (RelativeLayout)findViewById(R.id.layout_records);
		
		imgbtnSync = (ImageButton)findViewById(R.id.btn_sync);
		
		layout_aircharge.setOnClickListener(new ClickListener());
		layout_records.setOnClickListener(new ClickListener());
		imgbtnSync.setOnClickListener(new ClickListener());
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.selnorex.pedometer.service.CITYCARD_SUCCESS");
		intentFilter.addAction("cn.selnorex.pedometer.service.CITYCARD_FAILD");
		intentFilter.addAction("cn.selnorex.pedometer.service.CITYCARD_TIMEOUT");
		intentFilter.addAction("cn.selnorex.pedometer.service.CITYCARD_DISCONNECTED");
		// Registered here and unregistered in onDestroy; the two must stay paired, because
		// unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(mGattUpdateReceiver, intentFilter);
		// ra is reset so the call below counts as a fresh sync; opening the screen therefore
		// starts a sync at once, passing a null view.
		ra = null;
		btn_save_clicked(null);

	}
	
	/**
	 * Reads three cached strings from the "setting" preferences. The balance text is replaced only
	 * when it is non-empty, while the card number is always written.
	 */
	private void showView(){
		String bankcard_money = (String) ConfigHelper.getSharePref(BankCardActivity.this, "setting", "bankcard_money", ConfigHelper.DATA_STRING);
		String bankcard_cardnumber = (String) ConfigHelper.getSharePref(BankCardActivity.this, "setting", "bankcard_cardnumber", ConfigHelper.DATA_STRING);
		String bankcard_lastsynctime = (String) ConfigHelper.getSharePref(BankCardActivity.this, "setting", "bankcard_lastsynctime", ConfigHelper.DATA_STRING);
		
		if(!"".equals(bankcard_money)){
			tv_money.setText(bankcard_money + getString(R.string.money_unit));
		}
		tv_cardnumber.setText(bankcard_cardnumber);
		
		
		if(bankcard_lastsynctime != ""){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String now_day = sdf.format(new Date(System.currentTimeMillis()));
			Logger.i(TAG, "---nowDay : " + now_day + "---syncTime :" + bankcard_lastsynctime);
			// The stored sync time is split on spaces: the first token is compared with today's
			// yyyy-MM-dd, and on a match only the second token is shown after the word for today.
			if(now_day.equals(bankcard_lastsynctime.split(" ")[0])){
				tv_lastsynctime.setText(getString(R.string.Last_Sync_time)+ " "  + getString(R.string.today) + " " +bankcard_lastsynctime.split(" ")[1]);
			}else{
				if(bankcard_lastsynctime != ""){
				// An older sync shows the whole stored string appended directly to the label,
				// without the space used in the today branch.
				tv_lastsynctime.setText(getString(R.string.Last_Sync_time) + bankcard_lastsynctime);
				}
			}
		}
		
	}

	/**
	 * 同步银行卡信息
	 */
	public void btn_save_clicked(View view) {
		// Nothing starts unless Bluetooth is available and enabled and a pedometer is bound; the
		// failure toasts come from checkIsBAND.
		if (checkIsBAND() && PublicData.BindingPedometer) {
			// A non-null ra means a sync is still running, so a repeated tap only logs.
			if (ra != null) {
				Logger.i(TAG, "正在同步........");
			} else {
				// One full turn per second about the button's centre, repeating until a receiver
				// branch clears it.
				ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				
				ra.setDuration(1000);	//间隔
				ra.setRepeatCount(Animation.INFINITE);
		        if (ra != null){
		        	imgbtnSync.startAnimation(ra);
		        }
		        Intent mIntent = new Intent(this, SynBankCardInfoService.class);
		        // Stopping first tears down any running instance of the sync service before the
		        // new start is issued.
		        stopService(mIntent);
		        startService(mIntent);
				Logger.i(TAG,"--->btn_save_clicked(): startActivityForResult -- SynBaseInfoActivity");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Stops the sync service before finishing, then animates the exit with the slide-right pair.
	 */
	public void btn_return_clicked(View view){
		Intent mIntent = new Intent(this, SynBankCardInfoService.class);
		stopService(mIntent);
		finish();
		overridePendingTransition(R.anim.slide_right_in,
				R.anim.slide_right_out);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		showView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Intent mIntent = new Intent(this, SynBankCardInfoService.class);
		stopService(mIntent);
		unregisterReceiver(mGattUpdateReceiver);

	}
	

	// 注册接收器监听Service传送回来的消息
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Every handled action stops the spinner and nulls ra so a later tap can start another
		// sync. Only the success branch calls showView to pick up the newly stored values. Other
		// actions are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			Logger.i(TAG, "action : " + action);
			if ("cn.selnorex.pedometer.service.CITYCARD_SUCCESS".equals(action)) {//同步成功
				Logger.i(TAG, "同步成功...");
				showView();
				Toast.makeText(BankCardActivity.this, "同步成功", Toast.LENGTH_SHORT).show();
				imgbtnSync.clearAnimation();
				if (ra != null){
					ra.cancel();
				}
				ra = null;
				
			} else if ("cn.selnorex.pedometer.service.CITYCARD_TIMEOUT".equals(action)) {//同步超时
				Logger.i(TAG, "超时退出...");
				Toast.makeText(BankCardActivity.this, "同步超时", Toast.LENGTH_SHORT).show();
				imgbtnSync.clearAnimation();
				if (ra != null){
					ra.cancel();
				}
				ra = null;
				
			} else if ("cn.selnorex.pedometer.service.CITYCARD_FAILD".equals(action)) {//同步失败
				Logger.i(TAG, "同步失败...");
				Toast.makeText(BankCardActivity.this, "同步失败", Toast.LENGTH_SHORT).show();
				imgbtnSync.clearAnimation();
				if (ra != null){
					ra.cancel();
				}
				ra = null;
				
			}else if ("cn.selnorex.pedometer.service.CITYCARD_DISCONNECTED".equals(action)) {//找不到设备
				Logger.i(TAG, "找不到设备...");
				Toast.makeText(BankCardActivity.this, "找不到设备", Toast.LENGTH_SHORT).show();
				imgbtnSync.clearAnimation();
				if (ra != null){
					ra.cancel();
				}
				ra = null;
			}

		}
	};
	

	
	/**
	 * Routes taps on the three views registered in initView. The records screen receives the
	 * "type" extra "bankcard", and the sync button takes the same path as btn_save_clicked.
	 */
	class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_aircharge:
				Intent airChargeIntent = new Intent(BankCardActivity.this, AirChargeActivity.class);
				BankCardActivity.this.startActivity(airChargeIntent);
				BankCardActivity.this.overridePendingTransition(
						R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			case R.id.layout_records:
				Intent recordsIntent = new Intent(BankCardActivity.this, TransactionRecordsActivity.class);
				recordsIntent.putExtra("type", "bankcard");
				BankCardActivity.this.startActivity(recordsIntent);
				BankCardActivity.this.overridePendingTransition(
						R.anim.slide_left_in,
						R.anim.slide_left_out);
				break;
			case R.id.btn_sync:
				btn_save_clicked(v);
				break;

			default:
				break;
			}
		}
	}
	
}
