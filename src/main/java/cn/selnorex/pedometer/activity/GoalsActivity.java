/*
 * Shows and edits five daily goals: steps, distance, active minutes, calories and sleep. Values
 * are picked from wheel lists or typed into edit fields, and they are loaded from and saved to the
 * "setting" preferences. After the user confirms, the activity connects to the bound pedometer
 * through BluetoothLeService and sends one goal command at a time. Each acknowledgement that
 * reaches parseBytesArray through mGattUpdateReceiver sends the next command, until synGoalMode
 * says to stop. A worker thread then uploads the goals, and mHandler on the main thread ends the
 * sync with success, failure or a 20 s timeout. The shared state is the wheel indices
 * current_*_item, synGoalMode, orderType, the Needresponse gate and the RandCode/AlreadyReturn
 * pair.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.UI.SelectWheelPopupWindow2;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * 目标设置
 */
public class GoalsActivity extends BaseActivity  implements View.OnClickListener {

	private static final String TAG = "GoalsActivity";

	public static boolean is_showupdatefirm = false;

	/**
	 * 返回
	 */
	private ImageButton return_btn = null;

	/**
	 * 同步蓝牙设备
	 */
	private ImageButton btn_syn = null;
	/**
	 * 返回后再次UI是否刷新
	 */
	private boolean CanReLoadData = true;
	/**
	 * 目标同步模式：1 步数，2 卡路里，3 距离，4 活动时间，0 同步全部
	 */
	private int synGoalMode = 0;

	/**
	 * Gate for mGattUpdateReceiver. The confirm dialog sets it true, and it is cleared when the
	 * chain stops to upload or when the activity is destroyed. While it is false, every GATT
	 * broadcast is ignored.
	 */
	private boolean Needresponse = false;
	
	private Boolean isSynTimeFormatSuccess = false;
	
	private Boolean IsSyning = false;
	
	/**
	 * Counts disconnects during a sync. The count is incremented before it is tested against 3, so
	 * only the first two disconnects lead to a reconnect.
	 */
	private int reCount = 0;
	
	/**
	 * 1 步数
	 * 2 卡路里
	 * 3 距离
	 * 4 活动时间
	 */
	private int orderType = 0;
	
	/**
	 * Reset to 0 just before the first goal command goes out after discovery.
	 */
	private int retValue = 0;
	
	/**
	 * Firmware version parts taken from the device's version reply. parseBytesArray compares the
	 * main and sub parts to set IsNeedSynCalDis.
	 */
	private int firmWareSubVersion = 0;
	
	private int firmWareMainVersion = 0;
	
	/**
	 * Only the 7-byte version reply fills this part.
	 */
	private int firmWareExtraVersion = 0;
	/**
	 * 请求开启蓝牙的码
	 */
    private static final int REQUEST_ENABLE_BT = 5111;
    /**
     * 同步超时时间
     */
    private static final long MAXSYNTIME = 20000;
    /**
     * Set true when a GATT-connected broadcast arrives during a sync.
     */
    private boolean mConnected = false;
    
    /**
     * Armed by connectBluetooth and by each reconnect. The next services-discovered broadcast
     * clears it and sends the steps command, so a discovery with no pending sync sends nothing.
     */
    private boolean needConnect = false;

	// 目标设置可选值
	private String[] arrStep;
	/**
	 * initView fills the wheel lists. Steps run from 1000 to 100000 in steps of 1000, distance
	 * from 1 to 500, minutes from 15 to 510 in steps of 15, calories from 50 to 5000 in steps of
	 * 50, and sleep from 1 to 24. Each goal's current_*_item is an index into its own list.
	 */
	private String[] arrDistance;	
	private String[] arrCalories;
	private String[] arrSleep;
	private String[] arrMinutes;

	private View rootView;

	private TextView top_title_battery;
	private TextView top_title_time;

	private RelativeLayout rl_step;
	private RelativeLayout rl_distance;
	private RelativeLayout rl_minutes;
	private RelativeLayout rl_calories;
	private RelativeLayout rl_sleep;

	private TextView tv_goal_bar_step_val;
	private TextView tv_goal_bar_distance_val;
	private TextView tv_goal_bar_active_minutes_val;
	private TextView tv_goal_bar_calories_val;
	private TextView tv_goal_bar_sleep_val;

	private ImageButton btn_notes_edit;
	private ImageButton btn_notes_edit_ok;

	private EditText et_goal_bar_step_val;
	private EditText et_goal_bar_distance_val;
	private EditText et_goal_bar_active_minutes_val;
	private EditText et_goal_bar_calories_val;
	private EditText et_goal_bar_sleep_val;

	/** 当前步数目标对应arrStep的索引 */
	private Integer current_step_item; 
	/** 当前距离目标对应arrDistance的索引 */
	private Integer current_distance_item; 
	/** 当前卡路里目标对应arrCalories的索引 */
	private Integer current_calories_item; 
	/** 当前睡眠目标对应arrSleep的索引 */
	private Integer current_sleep_item; 
	
	/**
	 * Index into arrMinutes. The range is 0..33, and the default index 3 is 60 minutes.
	 */
	private Integer current_minutes_item; 
	
	/**
	 * ReadGoalData loads these stored values and shows them. Command building and uploads instead
	 * read the list entries at the current indices.
	 */
	private int targetSteps; //步数
	private int targetDistance; //距离
	private int targetActiveMinutes; //活动时间
	private int targetCalories; //卡路里
	private int targetSleep; //睡眠
	
	/**
	 * Set in bindLeService and cleared in onDestroy. mHandler drops every message while this is
	 * false.
	 */
	private boolean mIsBind = false;
	
	//定义目标设置选择窗口
	private SelectWheelPopupWindow2 wheelWindowStep;
	/**
	 * Each popup is built lazily on its first tap and reused afterwards. The index passed to its
	 * constructor therefore only takes effect that first time.
	 */
	private SelectWheelPopupWindow2 wheelWindowDistance;
	private SelectWheelPopupWindow2 wheelWindowMinutes;
	private SelectWheelPopupWindow2 wheelWindowCalories;
	private SelectWheelPopupWindow2 wheelWindowSleep;

	//同步数据加载
	private ProgressDialog mProgressDialog = null;
	AlertDialog.Builder builder = null;

	// 蓝牙4.0
	private BluetoothLeService mBluetoothLeService = null;

	/**
	 * Read from the MAC_KEY preference in connectBluetooth, and reused by the reconnects in
	 * mGattUpdateReceiver.
	 */
	private String mDeviceAddress;
	
	private Intent mIntent;
	
	/**
	 * Used from worker threads. Each use calls httpReq and then reads httpResponseResult from the
	 * same instance.
	 */
	private HttpUtil mHttpUtil;
	
	private BluetoothGattService mGattPedometerService;
	
	/** 是否已返回操作完成标志位  */
	private boolean AlreadyReturn = false;
	
	/**
	 * Message codes for mHandler. connectBluetooth posts TIMEOUT with a delay. SUCCESS,
	 * SYNSLEEPGOAL_SUCCESS and FAIL come from the upload threads, and FAIL also comes from a
	 * device reply whose byte 4 is nonzero.
	 */
	private final int SYNGOAL_TIMEOUT = 0x15E1;

	private final int SYNGOAL_SUCCESS = 0x15E2;

	private final int SYNGOAL_FAIL = 0x15E3;    // 同步目标失败
	
	private final int SYNSLEEPGOAL_SUCCESS = 0x15E8;
	
	private final int CLOUD_SET_SUCCESS = 0x15E6;
	
	private final int CLOUD_SET_FAIL = 0x15E7;
	
	/** 当前同步是否成功 */
	private boolean IsSynsuccessed = false;
	/** 当前同步是否超时了 */
	private boolean IsTimeOut = false;
	
	/**
	 * Seeded with a constant, so every activity instance draws the same sequence. The draws are
	 * used only to tag each sync's timeout message.
	 */
	private Random rand = new Random(25);
	
	/**
	 * Tag of the current sync. A SYNGOAL_TIMEOUT whose arg2 differs from it belongs to an earlier
	 * sync and is ignored.
	 */
	private int RandCode = 0;
	
	/**
	 * Set from the firmware version whenever a steps acknowledgement continues the chain.
	 */
	private boolean IsNeedSynCalDis = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service is bound and the GATT receiver registered before the layout is set up.
		// onDestroy undoes both while mIsBind is true.
		bindLeService();
		
		setContentView(R.layout.goals_view);
	 	
		//获取界面控件
		initView();

		mHttpUtil = new HttpUtil(GoalsActivity.this);

		// Stored in the static deviceType, which sendOrderToDevice reads for the version query.
		// initView reads the same preference into a local variable of its own.
		deviceType = (String) ConfigHelper.getSharePref(
				GoalsActivity.this, "setting",
				"CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);

	}
	
	/**
	 * 绑定相关界面Title,Button等资源
	 */
	private void initView(){

		//Title标题
		((TextView)findViewById(R.id.title)).setText(R.string.goals_title);
		top_title_time=(TextView) findViewById(R.id.top_title_time);
		top_title_battery=(TextView) findViewById(R.id.top_title_battery);

		btn_notes_edit = (ImageButton)findViewById(R.id.btn_notes_edit);
		btn_notes_edit_ok = (ImageButton)findViewById(R.id.btn_notes_edit_ok);

		//获取各按钮资源
		return_btn = (ImageButton)findViewById(R.id.btn_left);

		rl_step = (RelativeLayout) findViewById(R.id.rl_step);
		rl_distance = (RelativeLayout) findViewById(R.id.rl_distance);
		rl_minutes = (RelativeLayout) findViewById(R.id.rl_minutes);
		
		//根据绑定的设备类型决定是否显示活动时间
		String deviceType =(String) ConfigHelper.getSharePref(
				GoalsActivity.this, "setting",
				"CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
		
		// L28H shows the active-minutes row and its divider. L50A hides the row but keeps the
		// divider. Any other value hides both.
		if (deviceType.equals("L28H")){
			rl_minutes.setVisibility(View.VISIBLE);
			
			findViewById(R.id.line_act).setVisibility(View.VISIBLE);
		} 
		else if (deviceType.equals("L50A")){
			rl_minutes.setVisibility(View.GONE);
			
			findViewById(R.id.line_act).setVisibility(View.VISIBLE);
		} 
		else{
			rl_minutes.setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.line_act)).setVisibility(View.GONE);
		}

		rl_calories = (RelativeLayout) findViewById(R.id.rl_calories);
		rl_sleep = (RelativeLayout) findViewById(R.id.rl_sleep);

		tv_goal_bar_step_val = (TextView) findViewById(R.id.goal_bar_step_val);
		tv_goal_bar_distance_val = (TextView) findViewById(R.id.goal_bar_distance_val);
		tv_goal_bar_active_minutes_val = (TextView) findViewById(R.id.goal_bar_active_minutes_val);
		tv_goal_bar_calories_val = (TextView) findViewById(R.id.goal_bar_calories_val);
		tv_goal_bar_sleep_val = (TextView) findViewById(R.id.goal_bar_sleep_val);

		et_goal_bar_step_val = (EditText) findViewById(R.id.et_goal_bar_step_val);
		et_goal_bar_distance_val = (EditText) findViewById(R.id.et_goal_bar_distance_val);
		et_goal_bar_active_minutes_val = (EditText) findViewById(R.id.et_goal_bar_active_minutes_val);
		et_goal_bar_calories_val = (EditText) findViewById(R.id.et_goal_bar_calories_val);
		et_goal_bar_sleep_val = (EditText) findViewById(R.id.et_goal_bar_sleep_val);
		
		btn_syn = (ImageButton)findViewById(R.id.btn_right_bluetooth);

		//绑定事件处理函数
		btn_syn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Mode 0 syncs steps, calories and distance in turn; parseBytesArray holds the
				// chain.
				synGoalMode = 0;
				SynClick.onClick(null);

			}
		});
		
		// A single listener handles the edit buttons and all five rows, and dispatches on the view
		// id.
		btn_notes_edit.setOnClickListener(clickListener);
		btn_notes_edit_ok.setOnClickListener(clickListener);
		rl_step.setOnClickListener(clickListener);
		rl_distance.setOnClickListener(clickListener);
		rl_minutes.setOnClickListener(clickListener);
		rl_calories.setOnClickListener(clickListener);
		rl_sleep.setOnClickListener(clickListener);
		
		// ReadGoalData reads none of the lists built below, so it does not depend on them existing
		// yet.
		ReadGoalData();
		
		// 初始化目标设置可选值
		arrStep = new String[100];
		// Each entry is iBegValue*(i+1). For steps, index 0 is 1000, index 6 is 7000 and index 99
		// is 100000.
		int iBegValue = 1000;
		for (int i = 0; i < arrStep.length; i++){
			arrStep[i] = "" + (iBegValue*i+iBegValue);
		}

		arrDistance = new String[500];
		iBegValue = 1;
		for (int i = 0; i < arrDistance.length; i++){
			arrDistance[i] = "" + (iBegValue*i+iBegValue);
		}
		// This list has 34 entries: index 0 is 15, index 3 is 60 and index 33 is 510.
		arrMinutes = new String[33+1];
		iBegValue = 15;
		for (int i = 0; i < arrMinutes.length; i++){
			arrMinutes[i] = "" + (iBegValue*i+iBegValue);
		}

		// Index 6 is 350 and index 99 is 5000.
		arrCalories = new String[100];
		iBegValue = 50;
		for (int i = 0; i < arrCalories.length; i++){
			arrCalories[i] = "" + (iBegValue*i+iBegValue);
		}

		// Index 7 is 8, which matches the default sleep goal.
		arrSleep = new String[24];
		iBegValue = 1;
		for (int i = 0; i < arrSleep.length; i++){
			arrSleep[i] = "" + (iBegValue*i+iBegValue);
		}
	}

	/**
	 * Each wheel index is derived from the stored goal as value / step - 1: 7000 steps gives 6,
	 * 350 kcal gives 6. Values between list entries round down, so 7500 steps gives index 6 while
	 * the text fields still show 7500, and values past the last entry take the last index. Zero or
	 * negative stored values fall back to defaults whose indices match: 7000/6, 5/4, 60/3, 350/6,
	 * 8/7.
	 */
	private void ReadGoalData(){
		targetSteps = 7000;
		int total_step = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "total_target_steps_key", ConfigHelper.DATA_INT);
		if (total_step > 0)
		{
			targetSteps = total_step;
			current_step_item = (targetSteps/1000 - 1);
			if(current_step_item < 0) current_step_item = 0;
			if(current_step_item > 99) current_step_item = 99;
		}
		else
			current_step_item = 6;

		targetDistance = 5;
		int shpDistance = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "total_target_distance_key", ConfigHelper.DATA_INT);
		if (shpDistance > 0)
		{
			targetDistance = shpDistance;
			current_distance_item = (shpDistance - 1);
			if(current_distance_item < 0) current_distance_item = 0;
			if(current_distance_item > 499) current_distance_item = 499;
		}
		else
			current_distance_item = 4;

		targetActiveMinutes = 60;
		int shpActiveMinutes = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "total_target_active_minutes_key", ConfigHelper.DATA_INT);
		// This test is > 15, not > 0, so a stored 15 also falls back to 60 and index 3. A stored
		// 45 gives 45/15-1 = 2.
		if (shpActiveMinutes > 15)
		{
			targetActiveMinutes = shpActiveMinutes;
			current_minutes_item = (shpActiveMinutes/15 - 1);
			if(current_minutes_item < 0) current_minutes_item = 0;
			if(current_minutes_item > 33) current_minutes_item = 33;
		}
		else
			current_minutes_item = 3;
		
		targetCalories = 350;
		int shpCalories = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "total_target_calories_key", ConfigHelper.DATA_INT);
		if (shpCalories > 0)
		{
			targetCalories = shpCalories;
			current_calories_item = (shpCalories/50 - 1);
			if (current_calories_item < 0) current_calories_item = 0;
			if (current_calories_item > 99) current_calories_item = 99;
		}
		else
			current_calories_item = 6;

		targetSleep = 8;
		int shpSleep = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "total_target_sleep_key", ConfigHelper.DATA_INT);
		if (shpSleep > 0)
		{
			targetSleep = shpSleep;
			current_sleep_item = (shpSleep - 1);
			if(current_sleep_item < 0) current_sleep_item = 0;
			if(current_sleep_item > 23) current_sleep_item = 23;
		}
		else
			current_sleep_item = 7;

		// The text views and edit fields show the stored value itself, not the rounded list entry.
		tv_goal_bar_step_val.setText("" + targetSteps);
		tv_goal_bar_distance_val.setText("" + targetDistance);
		tv_goal_bar_active_minutes_val.setText("" + targetActiveMinutes);
		tv_goal_bar_calories_val.setText("" + targetCalories);
		tv_goal_bar_sleep_val.setText("" + targetSleep);
		
		et_goal_bar_step_val.setText("" + targetSteps);
		et_goal_bar_distance_val.setText("" + targetDistance);
		et_goal_bar_active_minutes_val.setText("" + targetActiveMinutes);
		et_goal_bar_calories_val.setText("" + targetCalories);
		et_goal_bar_sleep_val.setText("" + targetSleep);
	}
	
	/**
	 * 绑定蓝牙服务接口
	 */
	public void bindLeService(){
		// Set before the asynchronous bind completes. Until onServiceConnected runs,
		// mBluetoothLeService is null and sendOrderToDevice sends nothing.
		mIsBind = true;
		Intent gattServiceIntent = new Intent(PublicData.appContext, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	// 蓝牙服务连接回调
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName, IBinder service) {

			// The cast to LocalBinder assumes the service is bound in the same process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService="+String.valueOf(mBluetoothLeService));

		}

		public void onServiceDisconnected(ComponentName componentName) {

			// While the service is null, commands are not sent, and the handler skips closing the
			// link.
			mBluetoothLeService = null;
			Logger.i(TAG, "SERVICE DISCONNECT...");
		}
	};

	/**
	 * 生成同步设备时间的命令
	 */
	private byte[] SynTimeToZefit(){
		// Builds an 11-byte frame: 'n', two fixed bytes, the year low byte then high byte, month,
		// day, hour, minute, second, and 0x8f. Calendar.MONTH is zero-based, hence the +1.
		// HOUR_OF_DAY gives 0..23.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		byte[] bytes = new byte[11];
		bytes[0] = 'n';
		bytes[1] = 1;
		bytes[2] = 0x15;
		// The (byte) cast keeps the low 8 bits. Shifting by 8 first gives the next byte up.
		bytes[3] = (byte) year;
		bytes[4] = (byte) (year>>8);
		bytes[5] = (byte) (calendar.get(Calendar.MONTH)+1);
		bytes[6] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
		bytes[7] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
		bytes[8] = (byte) (calendar.get(Calendar.MINUTE));
		bytes[9] = (byte) (calendar.get(Calendar.SECOND));
		bytes[10] = (byte) 0x8f;

	    return bytes;
	}

	// 蓝牙连接状态及数据广播接收
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			
			//只在等待设备响应且不在自动同步时处理
			if ((Needresponse == false)||(SynBlueToothDataService.isInAutoSynMode == true))
				return;
		
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);

			// Actions are matched as literal strings, so they must equal what the service
			// broadcasts and what makeGattUpdateIntentFilter admits.
			if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				//与从机建立好连接
				Logger.d(TAG, "Connected......................");

				mConnected = true;

			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				//与从机断开时，尝试重连
				Logger.d(TAG, "DisConnected......................");
				// Reconnects only while a sync is waiting. needConnect is re-armed, so the chain
				// restarts from the steps command once services are discovered again.
				if (mBluetoothLeService != null&&Needresponse)
				{
					reCount +=1;
					
					if (reCount < 3)
					{
						Logger.d(TAG, "ReConnected......................");
						needConnect = true;
						mBluetoothLeService.connect(mDeviceAddress, GoalsActivity.this, true);
					}
				}
				
			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// 发现服务后发送步数目标命令
				Logger.d(TAG, "DISCOVERD......................");

				if (needConnect)
				{
					// Cleared before sending so that a repeated discovery broadcast cannot start a
					// second chain.
					needConnect = false;

					retValue = 0;
					orderType =1;
					sendOrderToDevice(orderType);

				}

			} else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// 蓝牙数据传送

				final byte[] bytes = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");

				Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
				PrintfUtils.printfRevMsg(TAG, bytes);
				// Every data frame goes to parseBytesArray, which decides the next command or ends
				// the sync.
				parseBytesArray(bytes);

			}
			
		}
	};

	/**
	 * 电量变化时刷新电量和时间显示
	 */
	public BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// For example, level 45 with scale 50 gives 90%. The clock text is refreshed only
				// when a battery broadcast arrives.
				int percent = level * 100 / scale;
				Logger.d(TAG, "===电量：" + percent + "%");
				top_title_battery.setText(percent + "%");
				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
			}
		}
	};
		

	/**
	 * 发送要执行的命令
	 */
	private void sendOrderToDevice(final int orderType){
		// Builds one frame for orderType from the current wheel index and writes it through the
		// service. Each acknowledgement handled in parseBytesArray calls back here with the next
		// type.
		Logger.i(TAG, "ordertype : " + orderType);
		
		if (mBluetoothLeService != null)
		{
			byte[] bytes = null;
			switch (orderType) {
				case 0:
					//查询设备软件版本号
					if (deviceType.equals("BASIC") || deviceType.equals("TIME") )
						bytes = new byte[]{'n', 0x01, 0x03, 0x03, (byte) 0x8f};
					else
						bytes = new byte[]{'n', 0x01, 0x02, 0x03, (byte) 0x8f};
					break;
				case 1:
				{
					//设置步数目标
					int stepValue = Integer.valueOf(arrStep[current_step_item]);
					// The last list entry, 100000, is sent as 99999. Entries of 99000 and below
					// pass unchanged.
					if (stepValue > 99000)
					{
						stepValue = 99999;
					}
					
					bytes = GetStepsBytes(stepValue);
					break;
				}
				case 2:
					int calValue = Integer.valueOf(arrCalories[current_calories_item]);
					bytes = GetCalorieBytes(calValue);

					break;
				case 3:
				{
					//设置距离目标
					String heightunit = (String) ConfigHelper.getSharePref(PublicData.appContext,
							"setting", "heightunit", ConfigHelper.DATA_STRING);
					// When the heightunit preference is empty, the list number is multiplied by
					// 1609.344 and truncated, so 5 gives 8046. Otherwise it is multiplied by 1000,
					// so 5 gives 5000.
					int distanceValue = (int) (Integer.valueOf(arrDistance[current_distance_item])*1609.344);

					if (heightunit.equals("")) {
						bytes = GetDistanceBytes(distanceValue);
					}
					else
					{
						distanceValue = Integer.valueOf(arrDistance[current_distance_item])*1000;
						bytes = GetDistanceBytes(distanceValue);
					}

					break;
				}
					
				case 4:
					// Minutes come from the shown text, not from arrMinutes, so a typed value
					// reaches the device as shown. Non-numeric text throws NumberFormatException.
					int minuteValue = Integer.valueOf(tv_goal_bar_active_minutes_val.getText().toString());
					bytes = GetMinuteBytes(minuteValue);
					break;

				default:
					break;
			}

			if (mBluetoothLeService != null){

				// 发送数据
				mBluetoothLeService.sendDataToPedometer(bytes);

				Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));

				PrintfUtils.printfSendMsg(TAG, bytes);
			}
		}
	}
	
	/**
	 * Builds a 9-byte frame that carries the minutes in bytes 4..7. Those bytes take elements 3,
	 * 2, 1 and 0 of intToByteArray's result, in that order.
	 */
	private static byte[] GetMinuteBytes(int minutes){
		byte[] bytes = new byte[]{
				'n', 0x01, 0x1e, 0x03, 0x00, 0x00, 0x00, 0x00, (byte) 0x8f,};
		bytes[4] = NumberUtils.intToByteArray(minutes)[3];
		bytes[5] = NumberUtils.intToByteArray(minutes)[2];
		bytes[6] = NumberUtils.intToByteArray(minutes)[1];
		bytes[7] = NumberUtils.intToByteArray(minutes)[0];
		return bytes;
	}
	
	/**
	 * The two 9-byte frames differ only in byte 2, chosen by whether selectDeviceName is BASIC or
	 * TIME. The value fills bytes 4..7 from elements 3..0 of intToByteArray's result.
	 */
	public static byte[] GetCalorieBytes(int calories){
		byte[] bytes = null;
		
		if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME")){
			bytes = new byte[]{ 'n', 0x01, (byte)0xa2, 0x01, 0x00, 0x00, 0x00, 0x00, (byte) 0x8f,};
			bytes[4] = NumberUtils.intToByteArray(calories)[3];
			bytes[5] = NumberUtils.intToByteArray(calories)[2];
			bytes[6] = NumberUtils.intToByteArray(calories)[1];
			bytes[7] = NumberUtils.intToByteArray(calories)[0];
			
		} else {
			bytes = new byte[]{ 'n', 0x01, 0x1e, 0x01, 0x00, 0x00, 0x00, 0x00, (byte) 0x8f,};
			bytes[4] = NumberUtils.intToByteArray(calories)[3];
			bytes[5] = NumberUtils.intToByteArray(calories)[2];
			bytes[6] = NumberUtils.intToByteArray(calories)[1];
			bytes[7] = NumberUtils.intToByteArray(calories)[0];
		}
		return bytes;
	}
	
	/**
	 * Uses the same device test and byte layout as GetCalorieBytes; only byte 3 differs.
	 */
	public static byte[] GetDistanceBytes(int distance){
		byte[] bytes = null;
		if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME")){
			bytes = new byte[]{ 'n', 0x01, (byte)0xa2, 0x02, 0x00, 0x00, 0x00, 0x00, (byte) 0x8f,};
		}else{
			bytes = new byte[]{ 'n', 0x01, 0x1e, 0x02, 0x00, 0x00, 0x00, 0x00, (byte) 0x8f,};
		}
		bytes[4] = NumberUtils.intToByteArray(distance)[3];
		bytes[5] = NumberUtils.intToByteArray(distance)[2];
		bytes[6] = NumberUtils.intToByteArray(distance)[1];
		bytes[7] = NumberUtils.intToByteArray(distance)[0];
		return bytes;
	}
	
	/**
	 * BASIC and TIME get an 8-byte frame with the value in bytes 3..6. Other devices get a 9-byte
	 * frame with byte 3 set to zero and the value in bytes 4..7. parseBytesArray expects a reply
	 * whose byte 3 equals the byte 2 sent here: 0x0d or 0x1e.
	 */
	public static byte[] GetStepsBytes(int steps){
		byte[] bytes = null;
		if (PublicData.selectDeviceName.equals("BASIC") || PublicData.selectDeviceName.equals("TIME")) {
			bytes = new byte[]{ 'n', 0x01, 0x0d, 0x00, 0x00, 0x00, 0x00, (byte) 0x8f,};
			bytes[3] =  NumberUtils.intToByteArray(steps)[3];

			bytes[4] =  NumberUtils.intToByteArray(steps)[2];

			bytes[5] =  NumberUtils.intToByteArray(steps)[1];

			bytes[6] =  NumberUtils.intToByteArray(steps)[0];
		}
		else {
			bytes = new byte[]{ 'n', 0x01, 0x1e, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x8f,};
			bytes[4] =  NumberUtils.intToByteArray(steps)[3];

			bytes[5] =  NumberUtils.intToByteArray(steps)[2];

			bytes[6] =  NumberUtils.intToByteArray(steps)[1];

			bytes[7] =  NumberUtils.intToByteArray(steps)[0];
		}
		return bytes;
	}
	
	/**
	 * 运动目标设置命令解析
	 */
	private void parseBytesArray(final byte[] bytes) {
		
		// Three frame shapes are handled. The first is a 6-byte acknowledgement with byte 0 equal
		// to 110 ('n') and byte 2 equal to 1. The other two are a 7-byte and a 6-byte version
		// reply. Any other frame is ignored, and the sync then ends only through the timeout.
		if ((bytes.length == 6) && 
			(bytes[0] == 110) && 
			(bytes[2] == 1))
		{
			// Byte 3 matches byte 2 of the BASIC/TIME steps frame, and a zero byte 4 is taken as
			// success. Unlike the next branch, this one does not check orderType.
			if ((bytes[4] == 0x00) && (bytes[3] ==  0x0d))
			{
				if (synGoalMode == 1)
				{
					Logger.d(TAG, "start A new Thread ......");

					Needresponse = false;
					//上传目标到服务器
					new Thread(SetGoalRunnable).start();
				}
				else
				{
					// A main version below 2 together with a sub version below 6 clears the flag.
					// So 1.5 gives false, while 1.6 and 2.0 give true.
					if ((firmWareMainVersion < 2) && (firmWareSubVersion < 6))
					{
						IsNeedSynCalDis = false;
					}
					else
					{
						IsNeedSynCalDis = true;
					}

					orderType = 2;
					sendOrderToDevice(orderType);

				}
				
				Logger.d(TAG, "step2");
			}
			else if (((bytes[4] == 0x00) && (bytes[3] ==  (byte) 0xa2)) || ((bytes[4] == 0x00) && (bytes[3] ==  0x1e)))
			{
				// Several commands share the 0xa2 and 0x1e codes, so orderType, the last command
				// sent, tells which one was acknowledged. By synGoalMode, the chain stops after
				// steps in mode 1, after calories in mode 2, after distance in modes 0 and 3, and
				// after minutes in mode 4. Mode 3 therefore resends steps and calories too. Each
				// stop clears Needresponse before it uploads.
				Logger.d(TAG, "now ......");
				if (orderType == 1)
				{
					if (synGoalMode == 1)
					{
						Logger.d(TAG, "start A new Thread ......");

						Needresponse = false;

						//上传目标到服务器
						new Thread(SetGoalRunnable).start();
					}
					else
					{
						if ((firmWareMainVersion < 2) && (firmWareSubVersion < 6))
						{
							IsNeedSynCalDis = false;
						}
						else
						{
							IsNeedSynCalDis = true;
						}

						orderType = 2;
						sendOrderToDevice(orderType);

					}
					
					Logger.d(TAG, "step2");
				}
				
				else if (orderType == 2)
				{
					if (synGoalMode == 2)
					{
						Needresponse = false;
						
						//上传目标到服务器
						new Thread(SetGoalRunnable).start();
					}
					else
					{
						orderType = 3;
						sendOrderToDevice(orderType);

					}
				}
				else if (orderType == 3)
				{
					Logger.d(TAG, "start A new Thread ......");

					// Only mode 4 goes on past distance to the minutes command.
					if (synGoalMode == 4)
					{
						orderType = 4;
						sendOrderToDevice(orderType);
					}
					else
					{
						Needresponse = false;
						//上传目标到服务器
						new Thread(SetGoalRunnable).start();
					}
				}
				else if (orderType == 4)
				{
					Needresponse = false;
					//上传目标到服务器
					new Thread(SetGoalRunnable).start();
				}
			}

			else if ((bytes[4] == 0x00) && (bytes[3] == (byte) 0xA3))
			{
				// An 0xA3 acknowledgement ends the chain at once, whatever orderType is.
				Logger.d(TAG, "start A new Thread ......");

				Needresponse = false;

				//上传目标到服务器
				new Thread(SetGoalRunnable).start();
			}
			else if (bytes[4] != 0x00)
			{

				// Every branch above needs byte 4 to be zero, so any nonzero byte 4 fails the
				// sync. mHandler then closes the link and shows the error.
				mHandler.sendEmptyMessage(SYNGOAL_FAIL);
			}
			
		}
		else if ((bytes.length == 7) && (bytes[0] == 110) && (bytes[2] == 0x09))
		{
			//取出固件主版本号
			firmWareMainVersion = bytes[3];
			//取出固件子版本号
			firmWareSubVersion = bytes[4];
			//取出固件扩展版本号
			firmWareExtraVersion = bytes[5];
			
			// The version parts are persisted as signed byte values, so a byte above 127 is stored
			// as a negative number.
			ConfigHelper.setSharePref(GoalsActivity.this, "setting", "CURRENT_VER_MAJOR_ITEM", (int)bytes[3]);

			ConfigHelper.setSharePref(GoalsActivity.this, "setting", "CURRENT_VER_MINOR_ITEM", (int)bytes[4]);

			ConfigHelper.setSharePref(GoalsActivity.this, "setting", "CURRENT_VER_EXTRA_ITEM", (int)bytes[5]);
			
			
			// The first command depends on synGoalMode. Modes 0, 1 and unknown values start at
			// steps, 2 at calories, 3 at distance and 4 at minutes. When the start matches the
			// mode's stopping point, as with 2, 3 or 4, the first acknowledgement uploads at once.
			switch (synGoalMode) {
			case 0:
			case 1:
				orderType = 1;
				
				break;
			case 2:
				orderType = 2;
				
				break;
			case 3:
				orderType = 3;
				
				break;
			case 4:
				orderType = 4;
				
				break;
			default:
				orderType = 1;
				break;
			}

			sendOrderToDevice(orderType);
		}
		else if ((bytes.length == 6) && (bytes[0] == 110) && (bytes[2] == 0x06) && (bytes[5] == (byte) 0x8f))
		{
			//取出固件主版本号
			firmWareMainVersion = bytes[3];
			//取出固件子版本号
			firmWareSubVersion = bytes[4];
			
			// This reply stores its parts through the application context, and it carries no extra
			// version byte.
			ConfigHelper.setSharePref(PublicData.appContext, "setting", "CURRENT_VER_MAJOR_ITEM", (int)bytes[3]);

			ConfigHelper.setSharePref(PublicData.appContext, "setting", "CURRENT_VER_MINOR_ITEM", (int)bytes[4]);
			
			
			
			switch (synGoalMode) {
			case 0:
			case 1:
				orderType = 1;
				
				break;
			case 2:
				orderType = 2;
				
				break;
			case 3:
				orderType = 3;
				
				break;
			case 4:
				orderType = 4;
				
				break;
			default:
				orderType = 1;
				break;
			}

			sendOrderToDevice(orderType);
		}

	}
	
	/**
	 * 上传全部目标设置到服务器
	 */
	private Runnable SetGoalRunnable = new Runnable() {

		// Runs on a new thread. mHandler was created on the main thread, so the outcome message is
		// handled there.
		public void run() {

			Logger.d(TAG, "--SetGoalRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(PublicData.appContext, R.raw.server);

			// If the server property is missing, the built-in default is used.
			String requestUrl = pu.getPropsObj().getProperty("server.goal.set", "http://app.example/api/sport-info/target/set");
			String method = "post";

			String personId = (String) ConfigHelper.getCommonSharePref(PublicData.appContext, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

			// personId is appended to the path and is also sent as a form parameter.
			requestUrl += "/" + personId;

			Logger.d(TAG, "请求地址：" + requestUrl);
			// All five goals are sent from the list entries at the current indices, not from the
			// typed fields.
			String params = "personId=" + personId + "&stepsTarget=" + arrStep[current_step_item] + "&distanceTarget=" + arrDistance[current_distance_item]+ "&activeTimeTarget=" + arrMinutes[current_minutes_item] + "&caloriesTarget=" + arrCalories[current_calories_item] + "&sleepTarget=" + arrSleep[current_sleep_item];

			Logger.d(TAG, "请求Params：" + params);

			// httpReq returns the code, and the body is read afterwards from httpResponseResult.
			// The two steps must stay in this order on the same HttpUtil.
			int resCode = mHttpUtil.httpReq(method, requestUrl, params);
			String response = mHttpUtil.httpResponseResult;
			HttpResDataService rds = new HttpResDataService(PublicData.appContext
					.getApplicationContext());
			// A return of 0 is success and any other value is failure. The third argument differs
			// from the one the sleep upload passes.
			int ret = rds.commonParse(resCode, response, "7");
			Logger.i(TAG, "------------->>>:" + ret);
			switch (ret) {
				case 0:
					mHandler.obtainMessage(SYNGOAL_SUCCESS, "BingOK!").sendToTarget();
					break;
				default:
					mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
					break;
			}
		}
	};
	
	/**
	 * 上传睡眠目标到服务器
	 */
	private Runnable SetSleepGoalRunnable = new Runnable() {

		public void run() {

			Logger.d(TAG, "--SetSleepGoalRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(PublicData.appContext, R.raw.server);

			String requestUrl = pu.getPropsObj().getProperty("server.upload_sleepgoal", "http://app.example/api/sport-info/target/set");
			String method = "post";

			String personId = (String) ConfigHelper.getCommonSharePref(PublicData.appContext, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

			requestUrl += "/" + personId;

			Logger.d(TAG, "请求地址：" + requestUrl);
			// Only the sleep entry at the current index is sent.
			String params = "personId=" + personId + "&target=" + arrSleep[current_sleep_item];

			Logger.d(TAG, "请求Params：" + params);

			int resCode = mHttpUtil.httpReq(method, requestUrl, params);
			String response = mHttpUtil.httpResponseResult;
			HttpResDataService rds = new HttpResDataService(PublicData.appContext
					.getApplicationContext());
			int ret = rds.commonParse(resCode, response, "200");
			Logger.i(TAG, "------------->>>:" + ret);
			switch (ret) {
			case 0:
				mHandler.obtainMessage(SYNSLEEPGOAL_SUCCESS, "BingOK!").sendToTarget();
				break;
			default:
				mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
				break;
			}
		}
	};
	/**
	 * 步数活动时间卡路里等修改监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		// Scratch index shared by all five wheels. Each row tap loads that goal's index before
		// showing its popup, scrolling overwrites it, and WheelGender copies it into the goal's
		// index. Confirming without scrolling keeps the loaded value.
		int mCurrentItem = 0;
		
		public void onClick(View v) {
			switch (v.getId()) {
				// Edit mode hides the five text views and shows the edit fields, which hold the
				// values last loaded or saved.
				case R.id.btn_notes_edit:
					btn_notes_edit.setVisibility(View.GONE);
					btn_notes_edit_ok.setVisibility(View.VISIBLE);
					
					tv_goal_bar_step_val.setVisibility(View.GONE);
					tv_goal_bar_distance_val.setVisibility(View.GONE);
					tv_goal_bar_active_minutes_val.setVisibility(View.GONE);
					tv_goal_bar_calories_val.setVisibility(View.GONE);
					tv_goal_bar_sleep_val.setVisibility(View.GONE);
					
					et_goal_bar_step_val.setVisibility(View.VISIBLE);
					et_goal_bar_distance_val.setVisibility(View.VISIBLE);
					et_goal_bar_active_minutes_val.setVisibility(View.VISIBLE);
					et_goal_bar_calories_val.setVisibility(View.VISIBLE);
					et_goal_bar_sleep_val.setVisibility(View.VISIBLE);
					
					break;
				case R.id.btn_notes_edit_ok:
					// An empty field keeps edit mode open, and nothing is shown or saved.
					if (et_goal_bar_step_val.length() == 0 || et_goal_bar_distance_val.length() == 0
							|| et_goal_bar_active_minutes_val.length() == 0
							|| et_goal_bar_calories_val.length() == 0 || et_goal_bar_sleep_val.length() == 0)
						break;
					btn_notes_edit.setVisibility(View.VISIBLE);
					btn_notes_edit_ok.setVisibility(View.GONE);
					
					tv_goal_bar_step_val.setText(et_goal_bar_step_val.getText().toString());
					tv_goal_bar_distance_val.setText(et_goal_bar_distance_val.getText().toString());
					tv_goal_bar_active_minutes_val.setText(et_goal_bar_active_minutes_val.getText().toString());
					tv_goal_bar_calories_val.setText(et_goal_bar_calories_val.getText().toString());
					tv_goal_bar_sleep_val.setText(et_goal_bar_sleep_val.getText().toString());
					
					// Integer.valueOf throws NumberFormatException on non-numeric text, and
					// preferences written before the failing field keep their new values.
					// Typed values need not be list entries. The wheel indices are recomputed from
					// them only by ReadGoalData on the next onResume.
					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_steps_key", Integer.valueOf(et_goal_bar_step_val.getText().toString()));

					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_distance_key", Integer.valueOf(et_goal_bar_distance_val.getText().toString()));
					
					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_active_minutes_key", Integer.valueOf(et_goal_bar_active_minutes_val.getText().toString()));
					
					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_calories_key", Integer.valueOf(et_goal_bar_calories_val.getText().toString()));
					
					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_sleep_key", Integer.valueOf(et_goal_bar_sleep_val.getText().toString()));
					
					tv_goal_bar_step_val.setVisibility(View.VISIBLE);
					tv_goal_bar_distance_val.setVisibility(View.VISIBLE);
					tv_goal_bar_active_minutes_val.setVisibility(View.VISIBLE);
					tv_goal_bar_calories_val.setVisibility(View.VISIBLE);
					tv_goal_bar_sleep_val.setVisibility(View.VISIBLE);
					
					et_goal_bar_step_val.setVisibility(View.GONE);
					et_goal_bar_distance_val.setVisibility(View.GONE);
					et_goal_bar_active_minutes_val.setVisibility(View.GONE);
					et_goal_bar_calories_val.setVisibility(View.GONE);
					et_goal_bar_sleep_val.setVisibility(View.GONE);
					break;
				case R.id.rl_step:

					// WheelDone rewinds the wheel to the committed index before dismissing, so an
					// abandoned scroll is not shown on the next open. WheelGender commits the
					// index, shows the entry and asks to sync steps only.
					mCurrentItem = current_step_item;
					if (null == wheelWindowStep) {
						// The dismiss listener is null here, so closing this popup starts no sync.
						wheelWindowStep = new SelectWheelPopupWindow2(GoalsActivity.this, arrStep, 8,
								current_step_item,
								new OnWheelScrollListener() {
									public void onScrollingStarted(WheelView wheel) {
									}

									public void onScrollingFinished(WheelView wheel) {
										mCurrentItem = wheel.getCurrentItem();

									}
								}, null, new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {

								switch (v.getId()) {
									case R.id.WheelDone:

										wheelWindowStep.setWheelCurrentItem(current_step_item);
										wheelWindowStep.dismiss();

										break;
									case R.id.WheelGender:
										current_step_item = mCurrentItem;
										tv_goal_bar_step_val
												.setText(arrStep[current_step_item]);
										wheelWindowStep.dismiss();

										synGoalMode = 1;//修改完目标只同步步数

										SynClick.onClick(null);

										break;
								}
							}
						});
					}
					wheelWindowStep.showAtLocation((View) findViewById(R.id.main),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.rl_minutes:
					mCurrentItem = current_minutes_item;
					if (null == wheelWindowMinutes) {
						wheelWindowMinutes = new SelectWheelPopupWindow2(GoalsActivity.this,
								arrMinutes, 8,
								current_minutes_item,
								new OnWheelScrollListener() {
									public void onScrollingStarted(WheelView wheel) {
									}

									public void onScrollingFinished(WheelView wheel) {
										mCurrentItem =wheel.getCurrentItem();
									}
								}, null, new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								switch (v.getId()) {
									case R.id.WheelDone:
										wheelWindowMinutes.dismiss();
										break;
									case R.id.WheelGender:
										current_minutes_item = mCurrentItem;
										tv_goal_bar_active_minutes_val.setText(arrMinutes[current_minutes_item]);
										wheelWindowMinutes.dismiss();

										//修改完目标同步活动时间
										synGoalMode = 4;

										SynClick.onClick(null);

										break;
								}
							}
						});
					}
					wheelWindowMinutes.showAtLocation((View) findViewById(R.id.main),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.rl_distance:

					mCurrentItem = current_distance_item;
					if (null == wheelWindowDistance) {
						wheelWindowDistance = new SelectWheelPopupWindow2(GoalsActivity.this,
								arrDistance, 8,
								current_distance_item,
								new OnWheelScrollListener() {
									public void onScrollingStarted(WheelView wheel) {
									}

									public void onScrollingFinished(WheelView wheel) {
										mCurrentItem =wheel.getCurrentItem();
									}
								}, null, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								switch (v.getId()) {
									case R.id.WheelDone:
										wheelWindowDistance.setWheelCurrentItem(current_distance_item);
										wheelWindowDistance.dismiss();
										break;
									case R.id.WheelGender:
										current_distance_item = mCurrentItem;
										tv_goal_bar_distance_val.setText(arrDistance[current_distance_item]);
										wheelWindowDistance.dismiss();
										//修改完目标同步距离
										synGoalMode = 3;

										SynClick.onClick(null);
										break;
								}
							}
						});
					}
					wheelWindowDistance.showAtLocation((View) findViewById(R.id.main),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.rl_calories:

					mCurrentItem = current_calories_item;
					if (null == wheelWindowCalories) {
						wheelWindowCalories = new SelectWheelPopupWindow2(GoalsActivity.this,
								arrCalories, 8,
								current_calories_item,
								new OnWheelScrollListener() {
									public void onScrollingStarted(WheelView wheel) {
									}

									public void onScrollingFinished(WheelView wheel) {
										mCurrentItem =wheel.getCurrentItem();
									}
								}, null, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								switch (v.getId()) {
									case R.id.WheelDone:
										wheelWindowCalories.setWheelCurrentItem(current_calories_item);
										wheelWindowCalories.dismiss();
										break;
									case R.id.WheelGender:
										current_calories_item = mCurrentItem;
										tv_goal_bar_calories_val.setText(arrCalories[current_calories_item]);
										wheelWindowCalories.dismiss();
										//修改完目标同步卡路里
										synGoalMode = 2;

										SynClick.onClick(null);
										break;
								}
							}
						});
					}
					wheelWindowCalories.showAtLocation((View) findViewById(R.id.main),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.rl_sleep:
					mCurrentItem = current_sleep_item;
					if (null == wheelWindowSleep) {
						wheelWindowSleep = new SelectWheelPopupWindow2(GoalsActivity.this,
								arrSleep, 8,
								current_sleep_item,
								new OnWheelScrollListener() {
									public void onScrollingStarted(WheelView wheel) {
									}

									public void onScrollingFinished(WheelView wheel) {
										mCurrentItem = wheel.getCurrentItem();
									}
								}, null, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
									case R.id.WheelDone:
										wheelWindowSleep.setWheelCurrentItem(current_sleep_item);
										wheelWindowSleep.dismiss();
										break;
									case R.id.WheelGender:
										current_sleep_item = mCurrentItem;
										tv_goal_bar_sleep_val.setText(arrSleep[current_sleep_item]);
										wheelWindowSleep.dismiss();
										//睡眠目标直接上传到服务器
										ShowProgressDiag();	
										new Thread(SetSleepGoalRunnable).start();
										
										break;
								}
							}
						});
					}
					wheelWindowSleep.showAtLocation((View) findViewById(R.id.main),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				default:
					break;
			}
		}
	};
	/**
	 * 选择窗口关闭时同步目标
	 */
	private PopupWindow.OnDismissListener stepDismissListener = new PopupWindow.OnDismissListener() {
		// step_clicked's popup uses this. Each dismissal sets steps-only mode and opens the
		// confirm dialog.
		public void onDismiss() {
			
				synGoalMode = 1;

				SynClick.onClick(null);
		}
	};
	/**
	 * Follows the same pattern for calories (mode 2), and the next one for distance (mode 3).
	 */
	private PopupWindow.OnDismissListener caloriesDismissListener = new PopupWindow.OnDismissListener() {
		public void onDismiss() {
			
				synGoalMode = 2;

				SynClick.onClick(null);
		}
	};
	private PopupWindow.OnDismissListener distanceDismissListener = new PopupWindow.OnDismissListener() {
		public void onDismiss() {
			
				synGoalMode = 3;

				SynClick.onClick(null);
		}
	};
	private PopupWindow.OnDismissListener sleepDismissListener = new PopupWindow.OnDismissListener() {
		public void onDismiss() {
			// Matches the sleep wheel's confirm path: the progress dialog and the server upload
			// only.
			ShowProgressDiag();	
			new Thread(SetSleepGoalRunnable).start();
		}
	};

	/**
	 * 同步确认对话框，确认后连接设备
	 */
	private View.OnClickListener SynClick = new  View.OnClickListener() {
		// Only asks for confirmation; the sync itself starts in the positive button. Callers pass
		// null, and v is not read.
		public void onClick(View v) {

			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					GoalsActivity.this);

			builder.setPositiveButton(getString(android.R.string.yes), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int idx) {
					// Opens the receiver gate before the adapter checks, so acknowledgements are
					// accepted once the connection starts.
					Needresponse = true;
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
					// 设备不支持蓝牙时提示
					if (mBluetoothAdapter == null) {
						Toast.makeText(GoalsActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
						return ;
					}

					//判断蓝牙是否开启
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

						// onResume runs when the enable prompt returns. This flag stops it from
						// reloading goals over the newly picked, not yet saved index and text.
						CanReLoadData = false;

						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					} else {
						orderType = 0;
						connectBluetooth();

					}

				}
			});

			builder.setNegativeButton(getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int idx) {
						}
					});
			builder.setMessage(getString(R.string.synPedometer)).setTitle(
					getString(R.string.tips));
			builder.create().show();
		}
	};

	/**
	 * Static, so every instance shares it. onCreate writes it, and sendOrderToDevice reads it for
	 * the version query.
	 */
	private static String deviceType;
	
	/**
	 * 连接蓝牙
	 */
	private void connectBluetooth() 
	{
		
		try {
			// Resets the outcome flags, so the timeout posted below stays live until SUCCESS or
			// FAIL sets AlreadyReturn.
			IsSynsuccessed = false;

			AlreadyReturn = false;

			needConnect = true;
			mDeviceAddress = (String) ConfigHelper.getSharePref(PublicData.appContext, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
			
			Logger.d(TAG, "maddr is :" + mDeviceAddress);
	
			boolean result = mBluetoothLeService.connect(mDeviceAddress, this, true);
	
			Logger.d(TAG, "mBluetoothLeService.connect(mDeviceAddress)"+"--》clicked--》" + result);
			
			// Each sync gets a new tag in 0..9999, and the timeout message carries it in arg2.
			RandCode = rand.nextInt(10000);

			//点击同步时开始提示同步超时
			ShowProgressDiag();
			
			Message msg = Message.obtain();

			msg.arg2 = RandCode;

			msg.what = SYNGOAL_TIMEOUT;

			// MAXSYNTIME is 20000 ms, so the sync must reach SYNGOAL_SUCCESS or SYNGOAL_FAIL
			// within 20 s; otherwise the timeout closes the link and shows the error.
			IsTimeOut = false;

			// MAXSYNTIME is 20000 ms. The sync must reach SYNGOAL_SUCCESS or SYNGOAL_FAIL within
			// 20 s, since both set AlreadyReturn; otherwise the timeout closes the link and shows
			// the error.
			mHandler.sendMessageDelayed(msg, MAXSYNTIME);
		} catch (Exception e) {}
	}


	//用户拒绝开启蓝牙时提示
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled enable request is handled here, with a toast. Any other result goes to
		// super, and no connection is started here, so the user has to confirm the sync again.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {

			Toast.makeText(PublicData.appContext,
					R.string.open_bluetooth_device, Toast.LENGTH_SHORT)
					.show();

		} else {

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void GetCloudGoals(){

		// Shows the dialog only. onResume or a later handler outcome closes it.
		ShowProgressDiag();

	}

	//返回按钮事件响应方法
	public void btn_return_clicked(View view) {

		finish();

		// Applied after finish so that the exit uses the slide-right animation.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

	}
	
	/**
	 * 显示同步进度对话框
	 */
	private void ShowProgressDiag() {
		if (mProgressDialog == null)
		{
			// Created once, indeterminate and cancelable with the back key, and reshown on later
			// calls. The next line stops outside touches from dismissing it.
			mProgressDialog = ProgressDialog.show(GoalsActivity.this, null,
					getString(R.string.syndata), true, true);
		}
		else
		{
			mProgressDialog.show();
		}

		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 关闭进度条
	 */
	private void CloseProgressDiag() {
		// Does nothing before the first ShowProgressDiag call.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	/**
	 * 默认目标数据列表
	 */
	List<Map<String, Object>> list = null;
	private List<Map<String, Object>> getData() {
		// Builds five rows with title, val and img keys, in the order steps, distance, minutes,
		// calories and sleep. The result is also kept in the list field.
		list = new ArrayList<Map<String, Object>>();

		Map<String, Object> rowData = new HashMap<String, Object>();
		rowData.put("title", getString(R.string.my_daily_steps));
		rowData.put("val", "7000");
		rowData.put("img", "");
		list.add(rowData);

		rowData= new HashMap<String, Object>();
		rowData.put("title", getString(R.string.my_daily_distance));
		rowData.put("val", "5");
		rowData.put("img", "");
		list.add(rowData);

		rowData= new HashMap<String, Object>();
		rowData.put("title", getString(R.string.my_daily_active_minutes));
		rowData.put("val", "30");
		rowData.put("img", "");
		list.add(rowData);

		rowData= new HashMap<String, Object>();
		rowData.put("title", getString(R.string.my_daily_calories));
		rowData.put("val", "7000");
		rowData.put("img", "");
		list.add(rowData);

		rowData= new HashMap<String, Object>();
		rowData.put("title", getString(R.string.my_daily_sleep));
		rowData.put("val", "8");
		rowData.put("img", "");
		list.add(rowData);

		return list;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// Only this id is handled, and it closes the activity without the slide animation.
			case R.id.goal_btn_left:

				finish();

				break;

			default:
				break;
		}

	}



	/**
	 * 消息处理
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) 
		{

			// Handler runs on the main thread. After onDestroy clears mIsBind, every message is
			// dropped.
			if(mIsBind){

				Logger.d(TAG, "MSG is "+ msg.what);
		    switch (msg.what) {

		    		// Acts only for the current sync's tag and only if no outcome has arrived. It
		    		// closes the GATT link, closes the dialog and shows the NetWorkError dialog.
		    		case SYNGOAL_TIMEOUT:
		    			//只处理本次同步尚未返回时的超时消息
						if ((RandCode == msg.arg2) && (AlreadyReturn == false) && (IsSynsuccessed == false))
						{

							//关闭蓝牙连接
							if (mBluetoothLeService != null)
							{
								mBluetoothLeService.close();
							}
							
							IsSynsuccessed = false;

							CloseProgressDiag();

							if (IsSynsuccessed == false)
							{
								Logger.e(TAG, "==>>SYNREMIN_ERROR");
								DialogUtil.commonDialog(GoalsActivity.this, getString(R.string.app_name),
										getString(R.string.NetWorkError));
							}
							else
							{
								DialogUtil.commonDialog(GoalsActivity.this, getString(R.string.app_name),
										getString(R.string.setting_failed));
							}

						}						
						break;
		    	case SYNGOAL_SUCCESS:

					if (mBluetoothLeService != null)
					{
						mBluetoothLeService.close();
					}
					
					//保证与UI更新设置是一致的
					AlreadyReturn = true;
					IsSynsuccessed = true;
					
					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_steps_key", Integer.valueOf(arrStep[current_step_item]));

					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_distance_key", Integer.valueOf(arrDistance[current_distance_item]));

					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_calories_key", Integer.valueOf(arrCalories[current_calories_item]));

					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_sleep_key", Integer.valueOf(arrSleep[current_sleep_item]));

					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_active_minutes_key", Integer.valueOf(arrMinutes[current_minutes_item]));


					CloseProgressDiag();

					DialogUtil.commonDialog(GoalsActivity.this, getString(R.string.app_name),
							getString(R.string.success));
		    		
		    		break;
		    		
		    	case SYNGOAL_FAIL:
					// Also reached from both upload threads, including the sleep upload, which
					// opened no link. The bound service is closed either way, and AlreadyReturn
					// cancels the pending timeout.
					if (mBluetoothLeService != null)
					{
						mBluetoothLeService.close();
					}
					
					//保证与UI更新设置是一致的
					AlreadyReturn = true;
					IsSynsuccessed = false;

					CloseProgressDiag();

					if (IsSynsuccessed == false)
					{
						CloseProgressDiag();
						Logger.e(TAG, "==>>SYNREMIN_ERROR");
						DialogUtil.commonDialog(GoalsActivity.this, getString(R.string.app_name),
								getString(R.string.NetWorkError));
					}
					else
					{
						DialogUtil.commonDialog(GoalsActivity.this, getString(R.string.app_name),
								getString(R.string.setting_failed));
					}
		    		
		    		break;
		    		
		    	case SYNSLEEPGOAL_SUCCESS:
					//保证与UI更新设置是一致的
					AlreadyReturn = true;
					IsSynsuccessed = true;
					
					ConfigHelper.setSharePref(PublicData.appContext,
							"setting", "total_target_sleep_key", Integer.valueOf(arrSleep[current_sleep_item]));

					CloseProgressDiag();

					DialogUtil.commonDialog(GoalsActivity.this, getString(R.string.app_name),
							getString(R.string.success));
		    		
		    		break;

		    }
		    

		    }
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the battery receiver is registered only
		// while the activity is in the foreground.
		unregisterReceiver(mBatteryInfoReceiver);
	}
	@Override
	public void onStop() {
		Logger.d(TAG, "STOP...................");
		super.onStop();

	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		// Closes the receiver gate before anything is unregistered.
		Needresponse = false;
		Logger.d(TAG, "===onPause()");
		// Guarded by mIsBind, so the unbind and unregister calls run once and the handler stops
		// processing afterwards.
		if (mIsBind)
		{
			Logger.d(TAG, "STOP bind servcie / unreg recver");
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);

			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Logger.d(TAG, "===onResume()");

		// Skipped once, after the enable-Bluetooth prompt, and then re-armed so that later resumes
		// reload from preferences.
		if(CanReLoadData){
			ReadGoalData();
		}

		CanReLoadData = true;

		CloseProgressDiag();

		// Marks any sync already in progress as returned, so its pending timeout is ignored after
		// the activity resumes.
		AlreadyReturn = true;

		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		super.onResume();
	}

	/**
	 * 步数选择
	 */
	public void step_clicked(View view) {

		// Alternative step picker. Scrolling writes current_step_item directly, and dismissing
		// starts a steps-only sync through stepDismissListener. It shares wheelWindowStep with the
		// rl_step handler, so whichever runs first builds the popup and fixes its listeners.
		if (null == wheelWindowStep) {
			wheelWindowStep = new SelectWheelPopupWindow2(GoalsActivity.this,
					arrStep, 8,
					current_step_item,

					new OnWheelScrollListener() {
						public void onScrollingStarted(WheelView wheel) {
						}

						public void onScrollingFinished(WheelView wheel) {

							current_step_item = wheel.getCurrentItem();

						}
					}, stepDismissListener, new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					switch (v.getId()) {
						case R.id.WheelGender:

							break;

					}
				}
			});
		}
		wheelWindowStep.showAtLocation((View) findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}
