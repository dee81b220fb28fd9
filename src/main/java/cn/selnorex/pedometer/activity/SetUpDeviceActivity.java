/*
 * Lets the user start pairing a pedometer or remove the current pairing, showing whichever button
 * fits the stored binding state. On creation it binds to BluetoothLeService and listens for its
 * GATT broadcasts; once services are discovered it looks up the write and notify characteristics
 * and sends order 11 to the device. Unbinding runs an HTTP request on a worker thread, and the
 * outcome comes back to the UI thread as a message to mHandler. There, a success clears the stored
 * binding preferences, closes the BLE link and shows a dialog whose OK closes the screen.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
  * Screen for binding and unbinding the pedometer
  */
public class SetUpDeviceActivity extends BaseActivity {
	private final static String TAG = "SetUpDeviceActivity";
	/**
	 * Message codes that UnBindRunnable posts to mHandler, picked from the server result code.
	 */
	private static final int UnbindingSuccess = 4820;  //unbind success
	private static final int UnbindingFail = 4821;  //unbind failed
	private static final int NetWorkError = 4822;  //net error
	
	private ImageView imageview_pedometer;
	private Button btn_bind = null;
	private Button btn_unbind = null;
	private TextView top_title_time, top_title_battery; 
	private RelativeLayout layout_set_up_deveice;

	//  ble service
	private BluetoothLeService mBluetoothLeService = null;
	
	/**
	 * Holds the last order passed to sendOrderToDevice; only getGattServiceAndSendData sets it.
	 */
	private int orderType = 0;
	/**
	 * Set by bindLeService and cleared in onDestroy, so unbindService and the GATT receiver
	 * unregistration run once and only after a bind.
	 */
	private boolean mIsBind = false;
	private boolean mConnected = false;
	private String mDeviceAddress;
	
	private HttpUtil mHttpUtil = null;
	/**
	 * Shared builder that each mHandler case replaces with a fresh one before showing its dialog.
	 */
	AlertDialog.Builder builder = null;
	/**
	 * Created with no Looper argument in onCreate, so it is tied to the UI thread and lets the
	 * unbind thread reach views and dialogs safely.
	 */
	private Handler mHandler;
	
	/**
	 * The service and both characteristics below stay null until a services-discovered broadcast
	 * arrives; sendOrderToDevice sends nothing while either characteristic is null.
	 */
	private BluetoothGattService mGattPedometerService = null;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	/**
	 * Shows the phone's battery level and the current time in the title bar
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onResume delivers
			// the current level at once; the clock is refreshed only when such a broadcast
			// arrives.
			if ("android.intent.action.BATTERY_CHANGED".equals(action))
			{
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer percent: level 45 with scale 100 gives 45; level 3 with scale 4 gives
				// 300 / 4 = 75.
				int percent = level * 100 / scale;
				Logger.d(TAG, "===电量：" + percent + "%");
				top_title_battery.setText(percent + "%");
				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_up_device_view);
		initView();
		bindLeService();
		mHttpUtil = new HttpUtil(this);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
				  switch(msg.what) {
				   case UnbindingSuccess:
					   // Every outcome closes the BLE service first, so the link is dropped
					   // whether or not the server accepted the unbind.
					   if (mBluetoothLeService != null) {  // unbind success, disconnect
							 mBluetoothLeService.close();
				       }	
				      PublicData.BindingPedometer = false;
				      // Runs after the flag is cleared, so it hides the unbind button and shows
				      // the bind button.
				      testBinding();
				      // Clears the bound id, both version numbers and the bound MAC, so a later
				      // isBindingPedometer check no longer reports a binding.
				      ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", PublicData.CURRENT_BIND_ID_ITEM, "");
				      ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_VER_MAJOR_ITEM", 0);
				      ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_VER_MINOR_ITEM", 0);
				      ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "MAC_KEY", "");  // clear binding mac
				      
				      // real disconnect
				      if (mBluetoothLeService != null) {  
							 mBluetoothLeService.real_close();
				       }
				      builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
				      builder.setTitle(R.string.tips);
				      builder.setMessage(R.string.success);
				      builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				    	  public void onClick(DialogInterface dialog, int which) {
				    		  // Leaving the screen only on OK keeps the success message visible
				    		  // until the user confirms it.
				    		  finish();
				    	  }
				      });
				      builder.show();
				    break;	
				    case UnbindingFail: 
				   	  if (mBluetoothLeService != null) {  // Unbind fail,disconnect
							 mBluetoothLeService.close();
				       }	
				   	  builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
				   	  builder.setTitle(R.string.tips);
				   	  builder.setMessage(R.string.setting_failed);
				   	  builder.setPositiveButton(getString(android.R.string.ok), null);
				   	  builder.show();
				   	break;
				   case NetWorkError: 
					   if (mBluetoothLeService != null) {  // net error, disconnect
							 mBluetoothLeService.close();
				       }	
					   builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
					   builder.setTitle(R.string.tips);
					   builder.setMessage(R.string.NetWorkError);
					   builder.setPositiveButton(getString(android.R.string.ok), null);
					   // On a network error the show call has its own guard, so a failure to show
					   // the dialog is swallowed here and not by the outer catch.
					   try {
							builder.show();
						} catch (Exception e) {
						}
					   break;	   
				  }
				} catch (Exception e) {
				}	  
			}
		};
	}

	private void initView()
	{
		((TextView)findViewById(R.id.title)).setText(R.string.binding_unpair);
		btn_bind = (Button)findViewById(R.id.bt_bind);
		btn_unbind = (Button)findViewById(R.id.bt_remove);
		top_title_time = (TextView) findViewById(R.id.top_title_time);
		top_title_battery = (TextView) findViewById(R.id.top_title_battery);
		imageview_pedometer = (ImageView)findViewById(R.id.imageview_pedometer);
		
		// Picks the product image from the selected device name; any other name keeps the image
		// set in the layout.
		if(PublicData.selectDeviceName.equals("L28H")){
			imageview_pedometer.setImageResource(R.drawable.all_binding_img);
		}else if(PublicData.selectDeviceName.equals("TIME")){
			imageview_pedometer.setImageResource(R.drawable.img_light_w01);
		}else if(PublicData.selectDeviceName.equals("TOUCH")){
			imageview_pedometer.setImageResource(R.drawable.img_light_l30d);
		}else if(PublicData.selectDeviceName.equals("BASIC")){
			imageview_pedometer.setImageResource(R.drawable.img_light_l28t);
		}
		
		//binding
		btn_bind.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Pairing goes through the Bluetooth setup screen, and this screen closes so that
				// returning does not land on stale button state.
				startActivity(new Intent(SetUpDeviceActivity.this, TurnOnBluetoothActivity.class));
				finish();
			}	
		});
		
		// Refreshes the global binding flag from stored settings; onResume repeats this before
		// testBinding sets the buttons.
		PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false); //display the unbind button
		//unbinding
		btn_unbind.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{ 
				AlertDialog.Builder builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
				builder.setTitle(R.string.remove_hint);  //whether unbind or not
				
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{ 
						// The confirmed unbind request runs on its own thread; its only way back
						// to the UI is through mHandler messages.
						new Thread(UnBindRunnable).start();
					}
				});
				builder.setNegativeButton(getString(android.R.string.no), null);
				builder.show();
			}
		});
	}
	
	private void testBinding()
	{
		// The launching intent may carry a "result" extra; without extras, result stays empty and
		// only the global binding flag decides.
		Bundle bundle = getIntent().getExtras();
		String result = "";
		if (bundle != null) {
			result = bundle.getString("result");
		}
		Logger.d(TAG, "=========BindingPedometer flag:" + PublicData.BindingPedometer);
		Logger.d(TAG, "=========result flag:" + result);
		// A "REG" result always shows the bind button, whatever the stored binding flag says.
		if("REG".equals(result)){
			btn_unbind.setVisibility(View.GONE);
			btn_bind.setVisibility(View.VISIBLE);
		}else{
			if (PublicData.BindingPedometer == false)	{
				btn_unbind.setVisibility(View.GONE);
				btn_bind.setVisibility(View.VISIBLE);
			}else{
				btn_unbind.setVisibility(View.VISIBLE);
				btn_bind.setVisibility(View.GONE);
			}
		}	
	}
	
	
	@Override
	protected void onResume() {
		
		PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false); //display the unbind button
	    Logger.d(TAG, "bindeing ="+PublicData.BindingPedometer);
		testBinding();
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// screen is in the foreground.
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		super.onResume();
	}



	@Override
	protected void onPause() {
		unregisterReceiver(mBatteryInfoReceiver);
		
		super.onPause();
	}
	
	/**
	*  back
	* 
	* @param view
	*/
	public void btn_return_clicked(View view)
	{
		finish();
	}
	
   @Override
   public void onDestroy()
   {
		Logger.w(TAG, "onDestroy()-->");
        if (mIsBind) {
        	unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            mBluetoothLeService = null;
            mIsBind = false;
        }
        
        super.onDestroy();  
   }
	
	/**
	  *  bind for ble service
	  * 
	  */
	public void bindLeService()
	{
		// Set before binding so onDestroy unbinds even if onServiceConnected has not yet run.
		mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; mBluetoothLeService is filled
        // later in onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);    //bindService
        // The filter comes from the service, so this receiver gets the GATT actions that
        // mGattUpdateReceiver checks.
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}
	
	/**
	 * Unbinding  thread
	 */
	Runnable UnBindRunnable = new Runnable()
	{
		@Override
		public void run() 
		{	
			Logger.d(TAG, "---BindRunnable---");
			 
			  //call the net interface
			 PropertiesUtil pu = new PropertiesUtil();
			 pu.initResRawPropFile(SetUpDeviceActivity.this, R.raw.server);
			 // The address comes from the raw server properties file; the second argument is used
			 // only when the key is absent.
			 String url = pu.getPropsObj().getProperty("server.bind.unbind", "http://app.pedometer-server.example/sport/api/device_unbind");
			 Logger.d(TAG, "请求地址：" + url);
			 String method = "post";
		     // uid and watchId are sent as they are, with no URL encoding.
		     String uid = (String) ConfigHelper.getCommonSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
		     String watchId = (String) ConfigHelper.getSharePref(SetUpDeviceActivity.this, "setting", PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
		     String params = "userId=" + uid  + "&watchId=" + watchId ;
		     
		     // The request runs on this worker thread; the response body is then read back from
		     // the shared HttpUtil field that httpReq leaves it in.
		     int respondStatus = mHttpUtil.httpReq(method, url, params);
			 String respondBody = mHttpUtil.httpResponseResult;
	
			 // commonParse turns the HTTP status and body into one result code, which picks the
			 // message sent to the UI thread.
			 int resultCode = new HttpResDataService(getApplicationContext()).commonParse(respondStatus, respondBody, "5");
			 
			 Logger.i(TAG, "------------->>>:" + resultCode);
			 //  ok
			 switch (resultCode) {
			    case 0: 
				     // Success is posted before the bind device name is cleared. The dialog and
				     // preference resets then run later on the UI thread; the dialog's OK closes
				     // the screen.
				     mHandler.obtainMessage(UnbindingSuccess, "UnBingOK!").sendToTarget();
	  
				     //Delete after being successfully unbind the server
				     ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_BIND_DEVICE_ITEM", "");
				     // Runs on the worker thread right after posting, so the bound device name is
				     // usually empty by the time the handler's dialog appears.
				     PublicData.bindDeviceName="";
	             
			         break;	
			    case 1:
			    case 7784:              //data error
				   	 
	    			 mHandler.obtainMessage(UnbindingFail, "UnBindFail!").sendToTarget();
			  	    break;
	       	 default:               //net error
	       		    mHandler.obtainMessage(NetWorkError, "UnBindFail!").sendToTarget();
	                break;
			 }	 
 
	}
 }; 

	
	/**
	 * A BroadcastReceiver handling various events fired by the Service.
	 * ACTION_GATT_CONNECTED:           connected GATT server.
	 * ACTION_GATT_DISCONNECTED:        disconnected from GATT server.
	 * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	 * ACTION_DATA_AVAILABLE: received data from the device.  This can
	 *                       be a result of read or notification operations.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        final String action = intent.getAction();
	  
	        Logger.i(TAG, "BroadcastReceiver.action=" + action);
	 
	        // Each action string is matched exactly, so the service must broadcast these same
	        // names for any branch to run.
	        if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
	        {
	        	mConnected = true;
	        } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
	        {
	            mConnected = false;
	        } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
	        {
	            // Get Characteristic after discover gatt service.
	        	getGattServiceAndSendData();
	        	
	        } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
	        {
	        	// read data from device
	        	byte[] recvData = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
	        	// Received bytes go to parseBytesArray as they are, after being logged as hex.
	        	Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(recvData));
	        	
	        	// parse data
	        	parseBytesArray(recvData);
	        }
	    }
	};
	

	  /**
	    *  parse  bytes
	    */
	   private void parseBytesArray(byte[] bytes)
	   {
		  // Expects a non-null array, since the length is read right away.
		  Logger.d(TAG, "===>>parseBytesArray");
		  Logger.d(TAG, "===>>bytes.length:" + bytes.length);
		  Logger.d(TAG, "===>>获取到的bytes:" + NumberUtils.bytes2HexString(bytes));
		  
		  // these responses are recognised but not acted on
		  if(bytes.length == 5 && bytes[0] == 0x6E && bytes[2] == 0 && bytes[4] == (byte)0x8F)
		  {
		  }
		  
		  // The length test comes first, so reading bytes[2] never runs past a shorter array;
		  // (byte)0x8F in the check above is needed because Java bytes are signed, and 0x8F as an
		  // int (143) would never equal a byte.
		  if(bytes.length == 6 && bytes[0] == 0x6E && bytes[2] == 0x01)
		  {
		  }
	   } 

	/**
	 * ServiceConnection ：ble service
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service)
			{
				// Only a local binder from BluetoothLeService is expected here; the cast gives
				// direct access to the running service.
				mBluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
		
				Logger.i(TAG, "onServiceConnected()-->mBluetoothLeService="+mBluetoothLeService);
			}
	
			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				// Cleared on an unexpected disconnect so later calls skip the service until it
				// reconnects.
				mBluetoothLeService = null;
			}
	};
	
	/**
	  * get ble service and send an order to the device
	  */
	private void getGattServiceAndSendData()
	{
        if (mBluetoothLeService != null)
        {
        	// If the pedometer service is not found, the characteristics keep their earlier
        	// values, which may still be null.
        	mGattPedometerService = mBluetoothLeService.getPedometerGattService();
        	if (mGattPedometerService != null)
        	{
        		mWriteCharacteristic = mGattPedometerService.getCharacteristic(BluetoothLeService.WRITE_UUID);
        		mNotifyCharacteristic = mGattPedometerService.getCharacteristic(BluetoothLeService.NOTIFY_UUID);
        	}
        	
        	Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService + " Ch_1=" + mWriteCharacteristic + " Ch_2=" + mNotifyCharacteristic);
        	// Order 11 is sent on every services-discovered broadcast while the service is
        	// connected.
        	orderType = 11;
        	sendOrderToDevice(orderType);
        }
	}
	
	/**
	  * send order to ble device
	  * 1:    6E 01 08 01 8F
	  * 2:    6E 01 12 01 8F
	  * 11:   6E 01 03 01 8F
	  * 15:   6E 01 0E DATA 8F
	  * 18:   6E 01 18 01 8F
	  * 19:   6E 01 0B 00 DATA 8F
	  */
	private void sendOrderToDevice(int orderType)
	{
		// Nothing is sent unless the service is connected and both characteristics were found.
		if (mBluetoothLeService != null)
		{
			if (mWriteCharacteristic != null && mNotifyCharacteristic != null)
			{
				Logger.i(TAG, "b================b>>>orderType:" + orderType);
				
				byte[] bytes = null;
			    // One Calendar snapshot feeds every date field and the log line, so all fields
			    // come from the same instant.
			    Calendar calendar = Calendar.getInstance();
				//fill byte data by order
				
				switch (orderType) {
				case 1:       //6E 01 08 01 8F
					bytes = new byte[]{  0x6E,0x01,0x08,0x01,(byte)0x8F        }; 
					break;
				case 2:       //6E 01 12 01 8F
					bytes = new byte[]{  0x6E,0x01,0x12,0x01,(byte)0x8F        }; 
					break;
				case 11:
				    bytes = new byte[]{  0x6E,0x01,0x03,0x01,(byte)0x8F        }; 
					break;
				// Calendar.MONTH counts from zero, so March gives 2 and the +1 sends 3; hour uses
				// the 24-hour field.
				case 15:     //Set time
				   //DATA: year low, year high, month, day, hour, minute, second
				   bytes = new byte[]{ 0x6E,0x01,0x0E,
						               NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
						               NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
						               NumberUtils.intToByteArray(calendar.get(Calendar.MONTH)+1)[3],
						               NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
						               NumberUtils.intToByteArray(calendar.get(Calendar.HOUR_OF_DAY))[3],
						               NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3],
						               NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3],
				                       (byte)0x8F  };
				  
				   SimpleDateFormat   dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
			       String   str=dateFormat.format(calendar.getTime());  
			       Logger.i(TAG, "当前时间="+str); 
			       break;
				case 18:      //6E 01 18 01 8F 
						bytes = new byte[]{  0x6E,0x01,0x18,0x01,(byte)0x8F        };
				   break;
				// Begins 6E 01 0B 00, then year and date bytes like order 15, followed by three
				// fixed values and the 8F end byte.
				case 19:
					   bytes = new byte[]{ 0x6E,0x01,0x0B,0x00,
							               NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
							               NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
							               NumberUtils.intToByteArray(calendar.get(Calendar.MONTH)+1)[3],
							               NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
							               NumberUtils.intToByteArray(170)[3],
							               NumberUtils.intToByteArray(50)[3],
							               NumberUtils.intToByteArray(50)[3],
							               (byte)0x8F  };
					   break;
				default:
					break;	
				}
				
				// send order to device
				mBluetoothLeService.sendDataToPedometer(bytes);
				Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));
			}
		}
	}	
}
