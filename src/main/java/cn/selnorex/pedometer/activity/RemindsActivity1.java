package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.UI.SelectWheelPopupWindow;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.RemindNotesAdapter;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Screen for the two kinds of reminders: reminds (notes) kept in the local database and synced to
 * the bound device and the cloud, and up to four step-target periods sent to the device as one
 * order. Device replies arrive as broadcasts and are matched in parseBytesArray; cloud calls run
 * on worker threads and report back through mHandler.
 */
public class RemindsActivity1 extends BaseActivity
{
	private static final String TAG = "RemindsActivity1";
	private AlertDialog toggleConfirmDialog;
	
	private TextView top_title_time;
	private TextView top_title_battery;
	private ImageButton btn_add;
	private Button btn_addReminder;
	private ImageButton btn_steps_commit;
	private FrameLayout framelayout_top_right;
	
	private ToggleButton togglebutton_time1;
	private ToggleButton togglebutton_time2;
	private ToggleButton togglebutton_time3;
	private ToggleButton togglebutton_time4;
	private TextView textview_steps1;
	private TextView textview_steps2;
	private TextView textview_steps3;
	private TextView textview_steps4;
	private TextView textview_target_steps;
	
	private RadioGroup radiogroup;	
	private LinearLayout linelayout_remind_notes;
	private LinearLayout linelayout_steps_remind;
	private LinearLayout linelayout_no_remind_notes;
	private ListView listview_remind_notes;
	private RemindNotesAdapter mRemindNotesAdapter;
	private DBService dbService;
	
	private TextView btn_notes_edit;
	private TextView btn_notes_edit_ok;
	private String deviceType;
    private int remindCount;
    
    private LinearLayout ll_add_note;
    
    private List<RemindNotesData> mDeviceRemindNotesDataList;
    private List<RemindNotesData> mRemindNotesDataList;
    private RemindNotesData mRemindNotesData;
    private Intent mIntent;
    
    private SelectWheelPopupWindow wheelWindow;
    private String[] arr;
	private Integer current_textview_steps_item1;    
	private Integer current_textview_steps_item2;
	private Integer current_textview_steps_item3;
	private Integer current_textview_steps_item4;
	private Boolean current_togglebutton_time1;
	private Boolean current_togglebutton_time2;
	private Boolean current_togglebutton_time3;
	private Boolean current_togglebutton_time4;
	
	/**
	 * Reminds synced to the device are limited to 10; see the btn_addReminder case.
	 */
	private boolean isDelMode=false;    
	private View onClickView;
	private boolean onClickCheck;
	private int current_textview_steps=0;
	private int total_target_steps=0;	
	
	private final int REQUEST_ENABLE_BT_T1=881;
	private boolean Needresponse=false;
	private boolean isNeedGetReminds=true;
	private int mCurListIndex=0;
	private int mCurHandleType=0;
	private boolean IsShowingProgress=false;
	
	private BluetoothLeService mBluetoothLeService=null;
	private boolean mConnected=false;
	private boolean AlreadyReturn=false;
	private boolean mIsBind=false;
	private boolean isConnected=false;
	/**
	 * Handler message code for the sync timeout posted by connectBluetooth; only honoured when its
	 * arg2 matches RandCode.
	 */
	private final int SYNREMIN_TIMEOUT=0x19C9;
	private boolean IsSynsuccessed=false;
	private boolean IsTimeOut=false;
	private String mDeviceAddress;
	private int orderType=0;
	private int currentRemindAction=0;
	private final int DEL_REMIND=0x0B;
	private final int MOD_REMIND=0x16;
	private final int ADD_REMIND=0x21;
	
	private final int REMIND_ACTIVITY_FINISH=0x1A0A;
	private final String REMIND_EXTRA="REMIND_EXTRA";
	private final int REMIND_ACTIVITY_NOTHING=0x1A0B;
	private final int REMIND_ACTIVITY_ADDNEW=0x1A0C;
	private final int REMIND_ACTIVITY_MODIFIY=0x1A2B;
	
	private Random rand=new Random(25);
	/**
	 * Tag for the latest pending timeout message. Each connectBluetooth call draws a new one, so a
	 * timeout left over from an earlier attempt is ignored.
	 */
	private int RandCode=0;
	private final int REMIND_MSG_ADD=0x1A2C;
	private final int REMIND_MSG_DEL=0x1A2D;
	private final int REMIND_MSG_MODIFY=0x1A2E;
	private RemindNotesData oldRemindData;
	private int retValue=0;  
	private boolean isNeedConnect=false;
	private boolean isNeedClearAll=true;
	private boolean isNeedresponse=true;
	
	private HttpUtil mhttpUtil;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initView must run before dbService is used below, because initView is what creates
        // dbService.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminds_view);
        initView();
        mhttpUtil=new HttpUtil(this);
        bindLeService();
        PublicData.BindingPedometer=PublicData.isBindingPedometer(RemindsActivity1.this);
        isBinding=PublicData.BindingPedometer;
		// A bound device with no stored reminds goes straight to the editor for a new one.
		if (PublicData.BindingPedometer)
		{
			if (dbService.getRemindNotesCount()==0)
			{
				Intent intent = new Intent(this, RemindActivity.class);
			    startActivityForResult(intent, REMIND_ACTIVITY_FINISH);
			}
		}
    }
    
    
    private ProgressDialog mProgressDialog;
	
	/**
	 * Reuses one dialog instance, so repeated syncs never stack progress dialogs.
	 */
	private void ShowProgressDiag()
	{
		if (!IsShowingProgress)
		{
			if (mProgressDialog == null) 
			{
				mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.syndata), true, true);
			}
			else
			{
				mProgressDialog.show();
			}
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	private void CloseProgressDiag()
	{
		if (mProgressDialog != null) 
		{
			mProgressDialog.dismiss();
		}
	}
    
	/**
	 * Left-pads val with pad until it is at least len long; a longer val comes back unchanged.
	 * Example: padStr("10", "0", 8) gives "00000010". A multi-character pad can overshoot:
	 * padStr("1", "ab", 4) gives "abab1".
	 */
	public String padStr(String val, String pad, int len)
	{
        String str = val;
        while (str.length() < len)
        {
            str = pad + str;
        }
        return str;
    }
    
    
    /**
     * Builds the views, restores the saved step targets and period switches, and creates dbService
     * last.
     */
    private void initView()
    {
    	 ((TextView) findViewById(R.id.title)).setText(R.string.reminds_title);
    	 top_title_time=(TextView) findViewById(R.id.top_title_time);
    	 top_title_battery=(TextView) findViewById(R.id.top_title_battery);
    	 
    	 togglebutton_time1=(ToggleButton) findViewById(R.id.togglebutton_time1);
    	 togglebutton_time2=(ToggleButton) findViewById(R.id.togglebutton_time2);
    	 togglebutton_time3=(ToggleButton) findViewById(R.id.togglebutton_time3);
    	 togglebutton_time4=(ToggleButton) findViewById(R.id.togglebutton_time4);
    	 
    	 togglebutton_time1.setOnCheckedChangeListener(listenerValuechanged);
    	 togglebutton_time2.setOnCheckedChangeListener(listenerValuechanged);
    	 togglebutton_time3.setOnCheckedChangeListener(listenerValuechanged);
    	 togglebutton_time4.setOnCheckedChangeListener(listenerValuechanged);
    	 
    	 textview_steps1 =(TextView) findViewById(R.id.textview_steps1);
    	 textview_steps2 =(TextView) findViewById(R.id.textview_steps2);
    	 textview_steps3 =(TextView) findViewById(R.id.textview_steps3);
    	 textview_steps4 =(TextView) findViewById(R.id.textview_steps4);
    	 textview_target_steps =(TextView) findViewById(R.id.textview_target_steps);
    	 
    	 //popup wheel
    	 arr = new String[100];
    	 // Wheel index i shows (i + 1) * 1000 steps, so index 0 is "1000" and index 99 is
    	 // "100000". The saved step indexes and totalTargetSteps depend on this mapping.
    	 for (int i = 0; i < arr.length; i++)
    	 {
    		 arr[i]=String.valueOf((i+1)*1000);
    	 }
    	 
    	 //取出设置的目标步数
    	 current_textview_steps_item1 = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "steps_item1", ConfigHelper.DATA_INT);
    	 current_textview_steps_item2 = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "steps_item2", ConfigHelper.DATA_INT);
    	 current_textview_steps_item3 = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "steps_item3", ConfigHelper.DATA_INT);
    	 current_textview_steps_item4 = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting", "steps_item4", ConfigHelper.DATA_INT);
    	 // -1 marks a period with no chosen target; its text keeps the layout default until the
    	 // user taps it.
    	 if(current_textview_steps_item1!=-1)textview_steps1.setText(arr[current_textview_steps_item1]);
    	 if(current_textview_steps_item2!=-1)textview_steps2.setText(arr[current_textview_steps_item2]);
    	 if(current_textview_steps_item3!=-1)textview_steps3.setText(arr[current_textview_steps_item3]);
    	 if(current_textview_steps_item4!=-1)textview_steps4.setText(arr[current_textview_steps_item4]);
    	 //取出设置的选择时段
    	 current_togglebutton_time1 = (Boolean) ConfigHelper.getSharePref(PublicData.appContext, "setting", "current_togglebutton_time1", ConfigHelper.DATA_BOOLEAN);
    	 current_togglebutton_time2 = (Boolean) ConfigHelper.getSharePref(PublicData.appContext, "setting", "current_togglebutton_time2", ConfigHelper.DATA_BOOLEAN);
    	 current_togglebutton_time3 = (Boolean) ConfigHelper.getSharePref(PublicData.appContext, "setting", "current_togglebutton_time3", ConfigHelper.DATA_BOOLEAN);
    	 current_togglebutton_time4 = (Boolean) ConfigHelper.getSharePref(PublicData.appContext, "setting", "current_togglebutton_time4", ConfigHelper.DATA_BOOLEAN);
    	 // Setting a toggle fires listenerValuechanged, which refreshes the total. That listener
    	 // is attached above, so these calls already trigger it.
    	 if(current_togglebutton_time1)togglebutton_time1.setChecked(true);
    	 if(current_togglebutton_time2)togglebutton_time2.setChecked(true);
    	 if(current_togglebutton_time3)togglebutton_time3.setChecked(true);
    	 if(current_togglebutton_time4)togglebutton_time4.setChecked(true);
    	 
    	 textview_target_steps.setText(String.valueOf(totalTargetSteps()));
    	 
    	 textview_steps1.setOnClickListener(clickListener);
    	 textview_steps2.setOnClickListener(clickListener);
    	 textview_steps3.setOnClickListener(clickListener);
    	 textview_steps4.setOnClickListener(clickListener);
    	 
    	 framelayout_top_right=(FrameLayout) findViewById(R.id.framelayout_top_right);
    	 btn_notes_edit=(TextView) findViewById(R.id.btn_notes_edit);
    	 btn_notes_edit_ok=(TextView) findViewById(R.id.btn_notes_edit_ok);
    	 btn_steps_commit=(ImageButton) findViewById(R.id.btn_steps_commit);
    	 btn_addReminder=(Button) findViewById(R.id.btn_addReminder);
    	 btn_add=(ImageButton) findViewById(R.id.btn_add);
    	 btn_add.setOnClickListener(clickListener);
    	 btn_addReminder.setOnClickListener(clickListener);
    	 btn_notes_edit.setOnClickListener(clickListener);
    	 btn_notes_edit_ok.setOnClickListener(clickListener);
    	 btn_steps_commit.setOnClickListener(clickListener);
    	 
    	 //prepare reminds_notes data.
    	 radiogroup=(RadioGroup) findViewById(R.id.radiogroup);
    	 linelayout_remind_notes=(LinearLayout) findViewById(R.id.linelayout_remind_notes);
    	 linelayout_no_remind_notes=(LinearLayout) findViewById(R.id.linelayout_no_remind_notes);
    	 listview_remind_notes=(ListView) findViewById(R.id.listview_remind_notes);
    	 mDeviceRemindNotesDataList=new ArrayList<RemindNotesData>();
    	 mRemindNotesDataList=new ArrayList<RemindNotesData>();
    	 mRemindNotesAdapter=new RemindNotesAdapter(this, mRemindNotesDataList,delItemClickListener,itemToggleButtonClicked,false);
    	 listview_remind_notes.setAdapter(mRemindNotesAdapter);
    	 
    	 linelayout_steps_remind=(LinearLayout) findViewById(R.id.linelayout_steps_remind);
    	 
    	 radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId)
				{
					case R.id.radiobutton_remind_notes:
						framelayout_top_right.setVisibility(View.VISIBLE);
						btn_add.setVisibility(View.VISIBLE);
						btn_steps_commit.setVisibility(View.GONE);
						linelayout_remind_notes.setVisibility(View.VISIBLE);
						linelayout_steps_remind.setVisibility(View.GONE);
						break;
					case R.id.radiobutton_steps_remind:
						framelayout_top_right.setVisibility(View.GONE);
						btn_add.setVisibility(View.GONE);
						btn_steps_commit.setVisibility(View.VISIBLE);
						linelayout_remind_notes.setVisibility(View.GONE);
						linelayout_steps_remind.setVisibility(View.VISIBLE);
						break;
				  }
				}
	 		});
		//database access
		dbService=new DBService(this);
    }
    
    
    View.OnClickListener clickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The wheel is created on the first click and then shared by all four step fields.
			// current_textview_steps records which field it is editing.
			if (wheelWindow==null)
			{
				//sync steps target arr form list to wheel. (step target)
				wheelWindow = new SelectWheelPopupWindow(RemindsActivity1.this,arr,8,0,scrollListener,new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							
						}
					});
			}
			switch (v.getId())
			{
				case R.id.btn_notes_edit:
					PublicData.BindingPedometer=PublicData.isBindingPedometer(RemindsActivity1.this);
					if (PublicData.BindingPedometer)
							{
							}
					else return;
					btn_notes_edit.setVisibility(View.GONE);
					btn_notes_edit_ok.setVisibility(View.VISIBLE);
					mRemindNotesAdapter.setRemindNotesAdapterDelButton(true);
					mRemindNotesAdapter.notifyDataSetChanged();
					listview_remind_notes.setOnItemClickListener(itemClickListener);
					break;
				case R.id.btn_notes_edit_ok:
					btn_notes_edit.setVisibility(View.VISIBLE);
					btn_notes_edit_ok.setVisibility(View.GONE);
					mRemindNotesAdapter.setRemindNotesAdapterDelButton(false);
					mRemindNotesAdapter.notifyDataSetChanged();
					listview_remind_notes.setOnItemClickListener(null);
					break;
				case R.id.btn_steps_commit:
					// Cleared here and set to true by the first frame that parseBytesArray
					// accepts. PROGRESSBAR_HIDE uses it to report that no device answered.
					isConnected=false;
					PublicData.BindingPedometer=PublicData.isBindingPedometer(RemindsActivity1.this);
					if (PublicData.BindingPedometer)
					{
						BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
						if (!mBluetoothAdapter.isEnabled())
						{
							Toast.makeText(RemindsActivity1.this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
							break;
							}
						mProgressDialog = ProgressDialog.show(RemindsActivity1.this, null,RemindsActivity1.this.getString(R.string.loading_setting),true,true);
						mDeviceAddress = (String) ConfigHelper.getSharePref(RemindsActivity1.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
						// Order 1 builds the step target frame; it is sent once the GATT services
						// are discovered.
						orderType=1;
						Needresponse=true;
						connectBluetooth();
					}
					break;
				case R.id.textview_steps1:
					current_textview_steps=1;
					// The first tap on an unset period picks index 0 (1000 steps) so the wheel has
					// a valid start item.
					if(current_textview_steps_item1==-1)
					{
						current_textview_steps_item1=0;
						textview_steps1.setText(arr[current_textview_steps_item1]);
						textview_target_steps.setText(String.valueOf(totalTargetSteps()));
					}
					wheelWindow.setWheelCurrentItem(current_textview_steps_item1);
					wheelWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.textview_steps2:
					current_textview_steps=2;
					if(current_textview_steps_item2==-1)
					{
						current_textview_steps_item2=0;
						textview_steps2.setText(arr[current_textview_steps_item2]);
						textview_target_steps.setText(String.valueOf(totalTargetSteps()));						
					}
					wheelWindow.setWheelCurrentItem(current_textview_steps_item2);
					wheelWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.textview_steps3:
					current_textview_steps=3;
					if(current_textview_steps_item3==-1)
					{
						current_textview_steps_item3=0;
						textview_steps3.setText(arr[current_textview_steps_item3]);
						textview_target_steps.setText(String.valueOf(totalTargetSteps()));						
					}
					wheelWindow.setWheelCurrentItem(current_textview_steps_item3);
					wheelWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.textview_steps4:
					current_textview_steps=4;
					if(current_textview_steps_item4==-1)
					{
						current_textview_steps_item4=0;
						textview_steps4.setText(arr[current_textview_steps_item4]);
						textview_target_steps.setText(String.valueOf(totalTargetSteps()));
					}
					wheelWindow.setWheelCurrentItem(current_textview_steps_item4);
					wheelWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.btn_add:
					// Clears every remind on the band; the clear-all reply in parseBytesArray then
					// sends the enabled ones again.
					currentRemindAction=0;
					mCurHandleType=6;
					orderType=6;
					Needresponse=true;
					connectBluetooth();
					break;
				case R.id.btn_addReminder:
					// At 10 or more stored reminds, adding is refused before the bind check.
					if (dbService.getRemindNotesCount()>=10)
					{
						Toast.makeText(RemindsActivity1.this, R.string.notes_max_20, Toast.LENGTH_SHORT).show();
						break;
					}
					PublicData.BindingPedometer=PublicData.isBindingPedometer(RemindsActivity1.this);
					if (PublicData.BindingPedometer)
							{
					mIntent = new Intent(RemindsActivity1.this, RemindActivity.class);
				    startActivityForResult(mIntent, REMIND_ACTIVITY_FINISH);
							}
					break;
			}
		}
	};
	
	//this is listener for wheel 
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() 
	{
			public void onScrollingStarted(WheelView wheel) 
			{}
			public void onScrollingFinished(WheelView wheel) 
			{
				// The wheel's current item is stored as-is, because it indexes arr directly.
				switch (current_textview_steps)
				{
					case 1:
						current_textview_steps_item1=wheel.getCurrentItem();
						textview_steps1.setText(arr[current_textview_steps_item1]);
						break;
					case 2:
						current_textview_steps_item2=wheel.getCurrentItem();
						textview_steps2.setText(arr[current_textview_steps_item2]);
						break;
					case 3:
						current_textview_steps_item3=wheel.getCurrentItem();
						textview_steps3.setText(arr[current_textview_steps_item3]);
						break;
					case 4:
						current_textview_steps_item4=wheel.getCurrentItem();
						textview_steps4.setText(arr[current_textview_steps_item4]);
						break;
				}
				textview_target_steps.setText(String.valueOf(totalTargetSteps()));
			}
	};
    
	AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener()
    {
		@Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
		{
			// An id of -1 is skipped; only real rows open the editor.
			if(id>-1)
			{
				RemindNotesData mData=(RemindNotesData) mRemindNotesAdapter.getItem(position);
				Logger.i(TAG,"id="+id+" position="+position);
				Intent intent = new Intent(RemindsActivity1.this, RemindActivity.class);
				intent.putExtra("remindNotesData", mData);
				startActivityForResult(intent, REMIND_ACTIVITY_FINISH);
			}
        }
    };
    
    /**
     * Toggles a row's delete button. The row view is found by list position minus the first
     * visible position, because ListView only keeps visible rows as children. For example,
     * position 7 with first visible 5 gives child 2.
     */
    private View.OnClickListener delItemClickListener=new View.OnClickListener()
    {
		@Override
		public void onClick(final View v)
		{
			mRemindNotesData=(RemindNotesData)v.getTag();
			mCurListIndex=mRemindNotesDataList.indexOf(mRemindNotesData);
			View mCurListItem=listview_remind_notes.getChildAt(mCurListIndex-listview_remind_notes.getFirstVisiblePosition());
			v.getRootView();
			Button btn_del=(Button) mCurListItem.findViewById(R.id.btn_del);
			ImageView arrow=(ImageView) mCurListItem.findViewById(R.id.imageview_next);
			if(btn_del.isShown())
			{
				((ImageButton)v).setImageResource(R.drawable.btn_del_on);
				btn_del.setVisibility(View.GONE);
				arrow.setVisibility(View.VISIBLE);
			}
			else
			{
				isDelMode=true;
				((ImageButton)v).setImageResource(R.drawable.btn_del_on_pressed);
				btn_del.setVisibility(View.VISIBLE);
				arrow.setVisibility(View.GONE);
				btn_del.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(RemindsActivity1.this);
						builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id)
							{
								HandleDelBT(v);
								
							}
						});
						builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								return;
							}
							});
						builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
						builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.app_name));
						builder.create().show();
					}
				});
			}
		}
    	
    };
	
    /**
     * The ToggleButton has already changed state when onClick runs. "No" flips it back, and "yes"
     * syncs the new state.
     */
    View.OnClickListener itemToggleButtonClicked=new View.OnClickListener()
    {
		@Override
		public void onClick(final View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(RemindsActivity1.this);
			onClickView=v;
			ToggleButton tb=(ToggleButton)v;
			onClickCheck=tb.isChecked();
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id)
				{
					HandleToggleBT(v);					
				}
			});
			builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					ToggleButton tb=(ToggleButton)v;
					tb.setChecked(!tb.isChecked());
				}
				});
			builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
			toggleConfirmDialog= builder.create();
			toggleConfirmDialog.show();
			return;
		}
    };
	
	CompoundButton.OnCheckedChangeListener listenerValuechanged= new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			textview_target_steps.setText(String.valueOf(totalTargetSteps()));
		}
	};
	
	/**
	 * Updates the battery and clock in the title bar. percent = level * 100 / scale, for example
	 * level 45 with scale 50 gives 90. A missing scale counts as 100.
	 */
	public BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("android.intent.action.BATTERY_CHANGED".equals(action))
			{
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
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
	 * Back first leaves edit mode if it is active. Only a second press closes the screen.
	 */
	public void btn_return_clicked(View view)
	{
		if(btn_notes_edit_ok.isShown())
		{
			btn_notes_edit.setVisibility(View.VISIBLE);
			btn_notes_edit_ok.setVisibility(View.GONE);
			mRemindNotesAdapter.setRemindNotesAdapterDelButton(false);
			mRemindNotesAdapter.notifyDataSetChanged();
			listview_remind_notes.setOnItemClickListener(null);
		}
		else
		{
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}
	/**
	 * Syncs the current remind operation to the device.
	 */
	void SynRemindsToDevice()
	{
		// Enables mGattUpdateReceiver for this sync.
		Needresponse=true;
		Logger.d(TAG, "now SYn REminds.. connect:"+mDeviceAddress);		
		
		// Add, delete and disable all start with order 4, which clears a single remind on the
		// device; modify starts with order 3. For an add, the add frame follows only after the
		// device replies (see parseBytesArray).
		if(mCurHandleType==0)//add
			orderType=4;
		else
		if(mCurHandleType==1)//modify
			orderType=3;
		else
		if(mCurHandleType==2)//delete
			orderType=4;
		else
		if(mCurHandleType==3)//disable
			orderType=4;
		retValue=0;
		connectBluetooth();		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Denying the Bluetooth request only shows a toast. Granting it resumes the sync using the
		// mCurHandleType and mCurListIndex set before the request.
		if(requestCode==REQUEST_ENABLE_BT_T1&& resultCode == Activity.RESULT_CANCELED)
		{
			Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		}
		else
		{
		if(requestCode==REQUEST_ENABLE_BT_T1&& resultCode == Activity.RESULT_OK)
		{
			SynRemindsToDevice();
		}
		// The Bluetooth-enable result may carry no Intent; the exception from a null data is
		// swallowed so oldRemindData keeps its last value.
		try{
			oldRemindData = (RemindNotesData) data.getSerializableExtra("OLDDATA");
			}catch(Exception e){}
		//result from RemindActivity
		if(requestCode==REMIND_ACTIVITY_FINISH)
	    {
			int editResult=0;
			try{
					editResult = data.getIntExtra(REMIND_EXTRA, 0);
				}catch(Exception e){return;}
			// The editor returned without changes and nothing is stored, so this screen has
			// nothing to show.
			if(editResult==REMIND_ACTIVITY_NOTHING && dbService.getRemindNotesCount()==0)
			{
				this.finish();
			}
			else
			{
			//resync the edited remind if it is or was enabled
	    	if(oldRemindData!=null)
	    	{
	    		int index=0;
	    		for(int j=0;j<mRemindNotesDataList.size();j++)
	    		{
		    		if(oldRemindData.remind_id==mRemindNotesDataList.get(j).remind_id)
		    		{
		    			index=j;
		    			break;
		    		}
		   		}
	    		Logger.d("test-data", "remind data is "+oldRemindData.remind_set_ok+" index:"+index);
	    		mCurListIndex=index;
	    		// The 200 ms delay lets the result handling finish before the sync starts.
	    		mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mCurHandleType=mRemindNotesDataList.get(mCurListIndex).remind_set_ok==1?0:3;
						if(mCurHandleType==0||oldRemindData.remind_set_ok==1)SynRemindsToDevice();
					}
				}, 200);
	    	}
	    	if(editResult==REMIND_ACTIVITY_ADDNEW)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(RemindsActivity1.this);
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{
						//bluetooth enabled?
						BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
						if (mBluetoothAdapter == null) 
						{
							Toast.makeText(RemindsActivity1.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();        
							return;
						}
						if (!mBluetoothAdapter.isEnabled()) 
						{
							mCurHandleType=0;
							mCurListIndex=0;
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
						}
						else
						{
							mCurHandleType=0;
							mCurListIndex=0;
							SynRemindsToDevice();
						}
					}
				});
				builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						return;
					}
					});
				builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
				builder.create().show();
			}
			}
		}
		}
	}
	
	private static final int PROGRESSBAR_HIDE = 0x1997;
	private static final int SYNREMIN_OK = 0x1998;
	private static final int SYNREMIN_ERROR = 0x1999;
	
	/**
	 * Every message is dropped once the service is unbound in onDestroy, so delayed timeouts never
	 * reach views of a finished activity.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(!mIsBind)return;
			Logger.d(TAG, "MSG is "+msg.what);
			 switch (msg.what)
			{
				case PROGRESSBAR_HIDE:
					AlreadyReturn=true;
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					if(!isConnected)Toast.makeText(PublicData.appContext, R.string.no_found_device, Toast.LENGTH_SHORT).show();
					break;
				case SYNREMIN_OK:
					if(mBluetoothLeService!=null)mBluetoothLeService.close();
					IsSynsuccessed=true;
					// AlreadyReturn makes a later SYNREMIN_TIMEOUT for this attempt do nothing.
					AlreadyReturn=true;
					CloseProgressDiag();
				 // REMIND_MSG_ADD marks the remind enabled (remind_set_ok 1). REMIND_MSG_DEL
				 // either removes the remind (mCurHandleType 2) or marks it disabled
				 // (remind_set_ok 2, mCurHandleType 3).
				 if(msg.arg1==REMIND_MSG_ADD)
					{
						RemindNotesData remind=mRemindNotesDataList.get(mCurListIndex);
						remind.remind_set_ok=1;
						dbService.saveRemindNotesData(remind);
						mRemindNotesAdapter.notifyDataSetChanged();
						DialogUtil.commonDialog(RemindsActivity1.this, getString(R.string.app_name), getString(R.string.setting_success));
					}
					else
					if(msg.arg1==REMIND_MSG_DEL)
					{
						if(mCurHandleType==2)
						{
						// A count of 1 before removal means the last remind is going, so the
						// editor opens for a new one.
						if(dbService.getRemindNotesCount()==1)
							{
							Intent intent = new Intent(RemindsActivity1.this, RemindActivity.class);
							startActivityForResult(intent, REMIND_ACTIVITY_FINISH);
							}
						// The database row and the list entry are removed 1 s later, using
						// mCurListIndex as it stands at that moment.
						mHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								dbService.deleteRemindNoteByID(mRemindNotesDataList.get(mCurListIndex).remind_id);
								mRemindNotesDataList.remove(mCurListIndex);
								mRemindNotesAdapter.notifyDataSetChanged();
							}
						}, 1000);
						Toast.makeText(RemindsActivity1.this, getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
						}
						else
						if(mCurHandleType==3)		
						{
							RemindNotesData remind=mRemindNotesDataList.get(mCurListIndex);
							remind.remind_set_ok=2;
							dbService.saveRemindNotesData(remind);
							mRemindNotesAdapter.notifyDataSetChanged();
							DialogUtil.commonDialog(RemindsActivity1.this, getString(R.string.app_name), getString(R.string.setting_success));
						}
					}
				 readDB();
					break;
				case SYNREMIN_ERROR:
					// An error that arrives after the timeout has already fired is ignored, so the
					// user gets only one failure dialog.
					if(!IsTimeOut)
					{
					if(mBluetoothLeService!=null)mBluetoothLeService.close();
					AlreadyReturn=true;
					IsSynsuccessed=false;					
					readDB();
					if(!IsSynsuccessed)
					{
						CloseProgressDiag();
						Logger.e(TAG, "==>>SYNREMIN_ERROR");
						DialogUtil.commonDialog(RemindsActivity1.this, getString(R.string.app_name), getString(R.string.NetWorkError));
					}
					}
					break;
				case SYNREMIN_TIMEOUT:
					// Only the timeout from the latest connectBluetooth call counts. Nothing
					// happens if a success or error already arrived.
					if(RandCode==msg.arg2)
					{
						Logger.d(TAG, "timout.............");
						if(!IsSynsuccessed&&!AlreadyReturn)
						{
							// IsTimeOut makes a late SYNREMIN_ERROR do nothing.
							IsTimeOut=true;
							if(mBluetoothLeService!=null)mBluetoothLeService.close();
							readDB();
						}
						if(!IsSynsuccessed&&!AlreadyReturn)
						{
							CloseProgressDiag();
							Logger.e(TAG, "==>>SYNREMIN_TIMEOUT");
							//SHOW MESSAGE DLG
							DialogUtil.commonDialog(RemindsActivity1.this, getString(R.string.app_name), getString(R.string.setting_failed));
						}
					}
					break;
				default:
					break;
			}
		}
	};
	
	private boolean isBinding;
	
	private void HandleDelBT(View v)
	{
		// mCurHandleType 2 means delete. The list index is taken from the row's tag before the
		// sync starts.
		mRemindNotesData=(RemindNotesData)v.getTag();
		isConnected=false;
		PublicData.BindingPedometer=PublicData.isBindingPedometer(RemindsActivity1.this);
		if (PublicData.BindingPedometer)
		{
		mCurListIndex=mRemindNotesDataList.indexOf(mRemindNotesData);
		mCurHandleType=2;
		PublicData.BindingPedometer=PublicData.isBindingPedometer(RemindsActivity1.this);
		if (PublicData.BindingPedometer)
		{
			BluetoothAdapter mBluetoothAdapter;
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (!mBluetoothAdapter.isEnabled()) 
				{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
				}
			else SynRemindsToDevice();
		}
		}
	}
	
	private void HandleToggleBT(View v)
	{
		Logger.d(TAG, "Toggle..........................click...........................");
		mRemindNotesData=(RemindNotesData)v.getTag();
		ToggleButton tb=(ToggleButton)v;
		isConnected=false;
		mCurListIndex=mRemindNotesDataList.indexOf(mRemindNotesData);
		// Checked means enable (synced like an add, type 0); unchecked means disable (type 3).
		if(tb.isChecked())
			mCurHandleType=0;
		else
			mCurHandleType=3;
		//bluetooth enabled?
		PublicData.BindingPedometer=PublicData.isBindingPedometer(RemindsActivity1.this);
		if (PublicData.BindingPedometer)
		{
			BluetoothAdapter mBluetoothAdapter;
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) 
			{
				Toast.makeText(RemindsActivity1.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();        
			}
			else
			{
				if (!mBluetoothAdapter.isEnabled()) 
				{
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
				}
				else SynRemindsToDevice();
			}
		}
	}
	
	/**
	 * Adds (index + 1) * 1000 for every checked period. Example: periods 1 and 3 checked with
	 * indexes 2 and 4 give 3000 + 5000 = 8000. A checked period still at -1 adds 0. The maximum is
	 * 4 * 100000 = 400000.
	 */
	private int totalTargetSteps()
	{
		total_target_steps=0;
		if(togglebutton_time1.isChecked())
			total_target_steps+=(current_textview_steps_item1+1)*1000;
		if(togglebutton_time2.isChecked())
			total_target_steps+=(current_textview_steps_item2+1)*1000;
		if(togglebutton_time3.isChecked())
			total_target_steps+=(current_textview_steps_item3+1)*1000;
		if(togglebutton_time4.isChecked())
			total_target_steps+=(current_textview_steps_item4+1)*1000;
		return total_target_steps;
	}
	
	@Override
	  public void onResume() 
	  {
	    Logger.w(TAG,"onResume()-->");
	    // Frames are handled again once the screen is back in front; onStop switches this off.
	    isNeedresponse=true;
	    btn_notes_edit.setVisibility(View.VISIBLE);
	    btn_notes_edit_ok.setVisibility(View.GONE);
	    mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
	    registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		super.onResume();
		// While the toggle confirmation is open, the list is not reloaded. readDB would replace
		// the list that the pending HandleToggleBT looks up its remind in.
		if (toggleConfirmDialog == null || !toggleConfirmDialog.isShowing())
		{
			mRemindNotesAdapter.setRemindNotesAdapterDelButton(false);
			mRemindNotesAdapter.notifyDataSetChanged();
		    listview_remind_notes.setOnItemClickListener(null);
		    readDB();
		}		    
		// isBinding is only read in onCreate, so a device bound later still needs the screen to be
		// reopened.
		if(!isBinding)finish();
	  }

	  @Override
	  public void onPause() 
	  {
	    Logger.w(TAG,"onPause()-->");
	    unregisterReceiver(mBatteryInfoReceiver);
	    super.onPause();
	  }

	  @Override
	  public void onStop() 
	  {
	    Logger.w(TAG,"onStop-->");	    
	    isNeedresponse=false;
			    super.onStop();
	  }
	  
	@Override
	public void onDestroy()
	{
		Logger.w(TAG,"onDestroy()-->");
		Needresponse=false;
		// The receiver is only registered while bound, so unregistering is tied to mIsBind.
		if(mIsBind)
		{
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if(mBluetoothLeService!=null)
				mBluetoothLeService.close();
			mBluetoothLeService=null;
			mIsBind=false;
		}
		super.onDestroy();
	}
    
    /**
     * Shows the list or the empty state depending on the database count. When reminds exist,
     * mRemindNotesDataList is replaced by a fresh list from the database, so indexes taken earlier
     * refer to the new list.
     */
    private void readDB()
	{
		remindCount = dbService.getRemindNotesCount();
		Logger.i(TAG, "dbBookmarkCount=" + remindCount);
		if (remindCount > 0)
		{
			linelayout_no_remind_notes.setVisibility(View.GONE);
			listview_remind_notes.setVisibility(View.VISIBLE);
			findViewById(R.id.line_remind).setVisibility(View.VISIBLE);
			btn_notes_edit.setVisibility(View.VISIBLE);
			btn_notes_edit_ok.setVisibility(View.GONE);
			mRemindNotesDataList = dbService.getRemindNotesList();
			mRemindNotesAdapter.setRemindNotesDataList(mRemindNotesDataList);
			mRemindNotesAdapter.notifyDataSetChanged();
		} 
		else
		{
			linelayout_no_remind_notes.setVisibility(View.VISIBLE);
			listview_remind_notes.setVisibility(View.GONE);
			findViewById(R.id.line_remind).setVisibility(View.GONE);
			btn_notes_edit.setVisibility(View.GONE);
			btn_notes_edit_ok.setVisibility(View.GONE);
		}
	}
    
  //BLE Code--------------------------------------------------------------------------------------------------------
    
    private void bindLeService()
	{
		if (!mIsBind)
		{
			// Set before binding so a second call cannot bind twice.
			mIsBind = true;
	    	final Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection,android.content.Context.BIND_AUTO_CREATE);
	    	registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());	
	    	// On the first bind this does nothing: onServiceConnected runs later on the main
	    	// thread, so mBluetoothLeService is still null here.
	    	connectBluetooth();
		}
	}
    
    
    /**
     * Starts one sync attempt: connects to the saved MAC address, shows progress, and posts a
     * tagged timeout of MAXSYNTIME. Nothing happens until the service is bound.
     */
    private void connectBluetooth()
	{
    	if(mBluetoothLeService!=null)
    	{
    		IsSynsuccessed=false;
    		AlreadyReturn=false;
    		// Lets only the next services-discovered broadcast send orderType; later discoveries
    		// in the same attempt send nothing.
    		isNeedConnect=true;
    		mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
    		mBluetoothLeService.NeedSynTime=false;
    		boolean result = mBluetoothLeService.connect(mDeviceAddress,this,true);
    		Logger.d(TAG,"mBluetoothLeService.connect(mDeviceAddress)--》clicked--》"+result);
    		    // RandCode is 0..9999 and tags this attempt's timeout message.
    		    RandCode=rand.nextInt(10000);
    		    ShowProgressDiag();
    		    Message msg=Message.obtain();
    		    msg.arg2=RandCode;
    		    msg.what=SYNREMIN_TIMEOUT;
    		    IsTimeOut=false;
    		    mHandler.sendMessageDelayed(msg, MAXSYNTIME);
    	} 
	}
    
	/**
	 * 20000 ms, so each attempt fails after 20 s without a result.
	 */
	private static final long MAXSYNTIME=20000L;
    
    /** Defines callbacks for service binding, passed to bindService() */
	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Logger.i(TAG,"onServiceConnected()-->mBluetoothLeService="+String.valueOf(mBluetoothLeService));
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			mBluetoothLeService = null;
		}
	};
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored until a sync has started, after onDestroy, and while the auto
			// sync service holds the connection.
			if(!Needresponse)return;
			if(SynBlueToothDataService.isInAutoSynMode)return;//AutoMode
			final String action = intent.getAction();
			Logger.i(TAG,"BroadcastReceiver.action="+action);
			if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
			{
				mConnected = true;
			}
			else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
			{
				mConnected = false;
			}
			else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
			{
				if(isNeedConnect)
				{
					isNeedConnect=false;
					getGattServiceAndSendData();
				}
			}
			else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
			{
				byte[] bytes = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
				Logger.d(TAG, "获取到的数据："+NumberUtils.bytes2HexString(bytes));
				parseBytesArray(bytes);
			}
		}
	};
	
/**
 * Frames are told apart only by length and fixed bytes; every frame checked here starts with 0x6e
 * and ends with 0x8F. Several blocks can match one 6-byte frame, and they run in the order
 * written.
 */
private void parseBytesArray(byte[] byteArray)
{
	// Frames are ignored while the screen is stopped.
	if(!isNeedresponse)return;
	isConnected=true;
	if (byteArray.length == 8)
	{
		if (byteArray[0] == (byte) 0x6e && byteArray[2] == (byte) 0x0c && byteArray[7] == (byte) 0x8f)
		{
			// The top bit of byte 3 is masked off before it is read as the remind type.
			int remind_type = NumberUtils.byteToInt(new byte[] {(byte) (byteArray[3] & 0x7f)});
			int remind_hour = NumberUtils.byteToInt(new byte[] {byteArray[4]});
			int remind_min = NumberUtils.byteToInt(new byte[] {byteArray[5]});
			String remind_week = NumberUtils.bytes2BinaryStr(new byte[] {byteArray[6]});
			
			RemindNotesData remindNotesData=new RemindNotesData(remind_type, "", remind_hour, remind_min, remind_week, 1);
			mDeviceRemindNotesDataList.add(remindNotesData);
			Logger.i(TAG, "==>>remind: "+remindNotesData);
		}
   	}
	
	//Clear all reminds response.
	if (byteArray.length == 6)
	{
		if (byteArray[0] == (byte) 0x6e && byteArray[1] == (byte) 0x01 && (byteArray[3] == (byte) 0x21 || orderType==6 && byteArray[3] == (byte) 0x05)
				&& byteArray[5] == (byte) 0x8F)
		{
			Logger.i(TAG, "清除提醒指令已经执行-->");
			if (byteArray[4] == (byte) 0x00)
			{
				if(currentRemindAction==DEL_REMIND)
				{
					dbService.deleteRemindNoteByID(mRemindNotesData.remind_id);
					mRemindNotesDataList=dbService.getRemindNotesList();
					mRemindNotesAdapter.setRemindNotesDataList(mRemindNotesDataList);
					mRemindNotesAdapter.notifyDataSetChanged();
				}
				else
					if(currentRemindAction==DEL_REMIND)
					{
						if(mRemindNotesData.remind_set_ok==1)
						{
							mRemindNotesData.remind_set_ok=2;
							dbService.saveRemindNotesData(mRemindNotesData);
						}
						else
						{
							mRemindNotesData.remind_set_ok=1;
							dbService.saveRemindNotesData(mRemindNotesData);
						}
					}
				
				for (RemindNotesData mData : mRemindNotesDataList)
				{
			    	orderType=2;		
			    	if(mData.remind_set_ok==1)sendOrderToDevice(orderType,mData);
					// Each remind is followed by a 2 s pause, so five reminds hold this call for
					// about 10 s.
					try{
							Thread.sleep(2000);
						}catch (InterruptedException e){
						Logger.e(e);}
				}
				
				
			}
			else
			{
				Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
			}
			mHandler.sendEmptyMessage(PROGRESSBAR_HIDE);
		}
   }
	
	//Response to an add or clear remind order.
	if (byteArray.length == 6)
	{
		// mCurHandleType also tracks the add sequence: -1 means the add frame was sent, and -2
		// means the device's reminds were queried after its reply; only then is the remind
		// enabled on the cloud (on BASIC and TIME devices, which are not queried, already at -1).
		if (byteArray[0] == (byte)0x6e && byteArray[1]==(byte)0x01 && (byteArray[3] == (byte) 0x40 || byteArray[3] == (byte) 0x05) && byteArray[5] == (byte) 0x8f)
		{
			Logger.d(TAG, "mcruHandelType1"+mCurHandleType);
			if(mCurHandleType==-1&&!deviceType.equals("BASIC")&&!deviceType.equals("TIME"))
			{
				sendOrderToDevice(5,null);//query the reminds on the device
				mCurHandleType=-2;
			}
			if(mCurHandleType==-2||mCurHandleType==-1&&(deviceType.equals("BASIC")||deviceType.equals("TIME")))
			{
				new Thread(EnableRemindRunnable).start();
			}
		}
	}
	
	if (byteArray.length == 6)
	{
		// Reply to the single-remind clear. Delete and disable go on to the cloud; an add now
		// sends the add frame.
		if (byteArray[0] == (byte)0x6e && byteArray[1]==(byte)0x01 && byteArray[3] == (byte) 0x05 && byteArray[5] == (byte) 0x8f)
		{
			Logger.d(TAG, "mcruHandelType2"+mCurHandleType);
			if(mCurHandleType==2)
				new Thread(DelRemindRunnable).start();
			else if(mCurHandleType==3)
				new Thread(DisableRemindRunnable).start();
			else if(mCurHandleType==0)
			{
				orderType=2;
				sendOrderToDevice(orderType,null);//add the remind to the device
				mCurHandleType=-1;
			}
		}
	}
	
	if (byteArray.length == 6)
	{
		if (byteArray[0] == (byte) 0x6e && byteArray[2] == (byte)0x01 && byteArray[3] == (byte) 0x17 && byteArray[5] == (byte) 0x8f)
		{
			mHandler.sendEmptyMessage(PROGRESSBAR_HIDE);
			// The step targets and period switches are saved only when the device confirms (byte 4
			// is 0). On failure the screen keeps values that are not stored.
			if (byteArray[4] == (byte) 0x00)
			{
				Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT).show();
				ConfigHelper.setSharePref(this, "setting", "current_togglebutton_time1", togglebutton_time1.isChecked());
				ConfigHelper.setSharePref(this, "setting", "current_togglebutton_time2", togglebutton_time2.isChecked());
				ConfigHelper.setSharePref(this, "setting", "current_togglebutton_time3", togglebutton_time3.isChecked());
				ConfigHelper.setSharePref(this, "setting", "current_togglebutton_time4", togglebutton_time4.isChecked());
            	ConfigHelper.setSharePref(this, "setting", "steps_item1", current_textview_steps_item1);
            	ConfigHelper.setSharePref(this, "setting", "steps_item2", current_textview_steps_item2);
            	ConfigHelper.setSharePref(this, "setting", "steps_item3", current_textview_steps_item3);
            	ConfigHelper.setSharePref(this, "setting", "steps_item4", current_textview_steps_item4);
			} 
			else
			{
				Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

/**
 * Maps the app's remind type to the cloud's code: 1→2, 2→3, 3→0, 4→1, 5→5, 6→6. Unknown types also
 * give 0, the same code as type 3.
 */
private int CoverOldRemindToCloudRemind(int oldRemindType)
{
		int ret;
		switch(oldRemindType) {
		case	1:
			ret = 2;
			break;
		case	2:
			ret = 3;
			break;
		case	3:
			ret = 0;
			break;
		case	4:
			ret = 1;
			break;
		case	5:
			ret = 5;
			break;
		case	6:
			ret = 6;
			break;
		default:
			ret = 0;
			break;
		}
	return ret;
	}



private void getGattServiceAndSendData()
{
	Logger.d(TAG, "SERVICE IS RUNING  SEND ordertype is."+orderType);
	sendOrderToDevice(orderType,null);
}

/**
 * deviceType is read again from preferences on every send. BASIC and TIME devices get their
 * shorter frames through sendDataToPedometer; all other devices get 29-byte frames through
 * sendPackets. An unknown orderType leaves bytes null.
 */
private void sendOrderToDevice(int orderType,RemindNotesData mData)
{
deviceType=(String) ConfigHelper.getSharePref(RemindsActivity1.this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
if(mBluetoothLeService!=null)
{
	byte[] bytes=null;
	switch(orderType)
	{
		case 1:
			bytes=setStepsTargetOrder();
			break;
		case 2://add the current remind
			currentRemindAction=ADD_REMIND;
			RemindNotesData remind = mData!=null ? mData : mRemindNotesDataList.get(mCurListIndex);
			bytes = addRemindNoteOrder(remind);
			break;
		case 3:
			currentRemindAction=MOD_REMIND;
			bytes = modifyRemindNoteOrder(mRemindNotesDataList.get(mCurListIndex));
			break;
		case 4:
			currentRemindAction=DEL_REMIND;
			bytes = clearARemindNoteOrder();
			break;
		case 5://get Remind Notes from device.
			bytes = getRemindNoteOrders();
			break;
		case 6:
			bytes = clearALLRemindNotesOrder();
			break;
		default:
			break;
	}
	if (mBluetoothLeService!=null&&!deviceType .equals("BASIC")&&!deviceType .equals("TIME"))
		mBluetoothLeService.sendPackets(bytes);
	else
		mBluetoothLeService.sendDataToPedometer(bytes);
	Logger.w(TAG, "要发送的命令是="+NumberUtils.bytes2HexString(bytes));
}
else Logger.d(TAG, "BLUETOOLS is null.............");
}

/**
 * 获取群提醒指令
 */
private byte[] getRemindNoteOrders()
{
	// 29-byte query frame. Only the header and the last byte are set; bytes 4 to 27 stay 0.
	byte[] bytes = new byte[29];
	bytes[0] = (byte) 0x6e;
	bytes[1] = (byte) 0x01;
	bytes[2] = (byte) 0x05;
	bytes[3] = (byte) 0x04;

	bytes[28] = (byte) 0x8F;
	
	return bytes;
}


/**
 * 设置目标步数指令
 */
private byte[] setStepsTargetOrder()
{
	// 20-byte frame. Bytes 3 to 10 hold each period's running share of the total in percent, two
	// bytes per period taken as elements [3] then [2] of intToByteArray. Bytes 11 to 14 hold the
	// total, and bytes 15 to 18 hold the on flags.
	byte[] bytes = new byte[20];
	bytes[0] = (byte) 0x6e;
    bytes[1] = (byte) 0x01;
    bytes[2] = (byte) 0x17;
    int totalTargetSteps=totalTargetSteps();
    int current_steps1=(current_textview_steps_item1+1)*1000;
    int current_steps2=(current_textview_steps_item2+1)*1000;
    int current_steps3=(current_textview_steps_item3+1)*1000;
    int current_steps4=(current_textview_steps_item4+1)*1000;
    // With no period switched on, the whole body is sent as zeros.
    if(totalTargetSteps==0)
    {
    	bytes[3] = (byte) 0x00;
    	bytes[4] = (byte) 0x00;
    	bytes[5] = (byte) 0x00;
    	bytes[6] = (byte) 0x00;
    	bytes[7] = (byte) 0x00;
		bytes[8] = (byte) 0x00;
		bytes[9] = (byte) 0x00;
		bytes[10] = (byte) 0x00;
    	bytes[11] = (byte) 0x00;
    	bytes[12] = (byte) 0x00;
    	bytes[13] = (byte) 0x00;
    	bytes[14] = (byte) 0x00;
    	bytes[15] = (byte) 0x00;
		bytes[16] = (byte) 0x00;
		bytes[17] = (byte) 0x00;
		bytes[18] = (byte) 0x00;
    }
    else
    {
    	if((togglebutton_time1.isChecked())&&current_steps1!=0)
    	{
	    	// Integer division truncates. Example: 3000 of 8000 gives 37, not 37.5. The largest
	    	// product, 100000 * 100, fits in an int.
	    	bytes[3] = NumberUtils.intToByteArray(current_steps1*100/totalTargetSteps)[3];
	    	bytes[4] = NumberUtils.intToByteArray(current_steps1*100/totalTargetSteps)[2];	    	
			bytes[15] = (byte) 0x01;
    	}
    	else
    	{
        	// An unchecked period is zeroed so that the later running sums skip it. With periods 1
        	// and 3 at 3000 and 5000, period 3 gets (3000 + 0 + 5000) * 100 / 8000 = 100.
        	current_steps1=0;
        	bytes[3] = (byte) 0x00;
        	bytes[4] = (byte) 0x00;
			bytes[15] = (byte) 0x00;
    	}
    	
    	if((togglebutton_time2.isChecked())&&current_steps2!=0)
    	{
	    	bytes[5] = NumberUtils.intToByteArray((current_steps1+current_steps2)*100/totalTargetSteps)[3];
	    	bytes[6] = NumberUtils.intToByteArray((current_steps1+current_steps2)*100/totalTargetSteps)[2];
			bytes[16] = (byte) 0x01;
    	}
    	else
    	{
        	current_steps2=0;
        	bytes[5] = (byte) 0x00;
        	bytes[6] = (byte) 0x00;
			bytes[16] = (byte) 0x00;
    	}
       	//===================
	     	
    	if((togglebutton_time3.isChecked())&&current_steps3!=0)
    	{	    	
	    	bytes[7] = NumberUtils.intToByteArray((current_steps1+current_steps2+current_steps3)*100/totalTargetSteps)[3];
	    	bytes[8] = NumberUtils.intToByteArray((current_steps1+current_steps2+current_steps3)*100/totalTargetSteps)[2];
			bytes[17] = (byte) 0x01;
    	}
    	else
    	{
        	current_steps3=0;
        	bytes[7] = (byte) 0x00;
        	bytes[8] = (byte) 0x00;
			bytes[17] = (byte) 0x00;
    	}
       	//===================
    	if((togglebutton_time4.isChecked())&&current_steps4!=0)
    	{
	       	// The fourth period, when on, is always written as 100 instead of a computed share.
	       	bytes[9] = NumberUtils.intToByteArray(100)[3];
	    	bytes[10] = NumberUtils.intToByteArray(100)[2];
			bytes[18] = (byte) 0x01;
    	}
    	else
    	{
        	current_steps4=0;
        	bytes[9] = (byte) 0x00;
        	bytes[10] = (byte) 0x00;
			bytes[18] = (byte) 0x00;
    	}
       	//===================
       	
    	bytes[11] = NumberUtils.intToByteArray(totalTargetSteps)[3];
    	bytes[12] = NumberUtils.intToByteArray(totalTargetSteps)[2];
    	bytes[13] = NumberUtils.intToByteArray(totalTargetSteps)[1];
    	bytes[14] = NumberUtils.intToByteArray(totalTargetSteps)[0];
    }
    bytes[19] = (byte) 0x8F;
    
	Logger.d(TAG, "设置的current_steps1="+current_steps1+" current_steps2="+current_steps2+" current_steps3="+current_steps3+" current_steps4="+current_steps4);		
    return bytes;
}

/**
 * 添加提醒指令
 */
private byte[] addRemindNoteOrder(RemindNotesData mData)
{
	byte bytes[]=null;
	deviceType=(String) ConfigHelper.getSharePref(RemindsActivity1.this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
	// Non-BASIC/TIME devices: 29-byte frame with sub-command 0x00 in byte 3; type, hour, minute
	// and week bits go in bytes 4 to 7. Types outside 1 to 6 are sent as -1.
	if(!deviceType .equals("BASIC")&&!deviceType .equals("TIME"))
	{
					bytes=new byte[29];
					bytes[0] = (byte) 0x6e;
				    bytes[1] = (byte) 0x01;
				    bytes[2] = (byte) 0x05;
				    bytes[3] = (byte) 0x00;
				    if (mData != null)
				    {
				      if (mData.remind_type == 1) bytes[4] = 3;
				      else if (mData.remind_type == 2) bytes[4] = 4;
				      else if (mData.remind_type == 3) bytes[4] = 1;
				      else if (mData.remind_type == 4) bytes[4] = 2;
				      else if (mData.remind_type == 5) bytes[4] = 6;
				      else if (mData.remind_type == 6) bytes[4] = 8;
				      else bytes[4] = -1;
				      bytes[5] = NumberUtils.intToByteArray(mData.remind_time_hours)[3];
				      bytes[6] = NumberUtils.intToByteArray(mData.remind_time_minutes)[3];
				      bytes[7] = NumberUtils.binaryStr2Bytes(mData.remind_week)[0];
				    }
				    bytes[28] = -113;		
	}
	else
	{
		{
			// BASIC/TIME devices: 8-byte frame with type, hour, minute and week bits in bytes 3 to
			// 6.
			bytes=new byte[8];
			bytes[0] = (byte) 0x6e;
		    bytes[1] = (byte) 0x01;
		    bytes[2] = (byte) 0x40;	    
		    if (mData != null)
		    {
		      if (mData.remind_type == 1) bytes[3] = 2;
		      else if (mData.remind_type == 2) bytes[3] = 3;
		      else if (mData.remind_type == 3) bytes[3] = 0;
		      else if (mData.remind_type == 4) bytes[3] = 1;
		      else if (mData.remind_type == 5)
		      {
		    	  bytes[3] = 5;
		    		// In this branch deviceType is always BASIC or TIME, so type 5 is sent as 4
		    		// and type 6 as -1.
		    		if(deviceType .equals("BASIC")||deviceType .equals("TIME"))	  bytes[3] = 4;
		      }
		      else if (mData.remind_type == 6)
		      {
		    	  bytes[3] = 6;
		    		if(deviceType .equals("BASIC")||deviceType .equals("TIME"))	  bytes[3] = -1;
		      }
		      else bytes[3] = -1;
		      bytes[4] = NumberUtils.intToByteArray(mData.remind_time_hours)[3];
		      bytes[5] = NumberUtils.intToByteArray(mData.remind_time_minutes)[3];
		      bytes[6] = NumberUtils.binaryStr2Bytes(mData.remind_week)[0];
		    }
		    bytes[7] = (byte) 0x8F;
	    }
	}
    return bytes;
}
/**
 * 修改提醒指令
 */
private byte[] modifyRemindNoteOrder(RemindNotesData oldRemind)
{
	// The 29-byte form describes the old remind in bytes 4 to 7 and the replacement, from
	// mRemindNotesData, in bytes 24 to 27. The two blocks map the type to different codes.
	byte[] bytes;
	deviceType=(String) ConfigHelper.getSharePref(RemindsActivity1.this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);	
	if(!deviceType .equals("BASIC")&&!deviceType .equals("TIME"))
	{
		bytes = new byte[29];
		bytes[0] = (byte) 0x6e;
	    bytes[1] = (byte) 0x01;
	    bytes[2] = (byte) 0x05;
	    bytes[3] = (byte) 0x01;	  
	    if(oldRemind!=null)
	    {
	    	if (oldRemind.remind_type == 1) bytes[4] = 3;
	    	else if (oldRemind.remind_type == 2) bytes[4] = 4;
	    	else if (oldRemind.remind_type == 3) bytes[4] = 1;
	    	else if (oldRemind.remind_type == 4) bytes[4] = 2;
	    	else if (oldRemind.remind_type == 5) bytes[4] = 6;
	    	else if (oldRemind.remind_type == 6) bytes[4] = 8;
	    	else bytes[4] = -1;
	    	bytes[5] = NumberUtils.intToByteArray(oldRemind.remind_time_hours)[3];
	    	bytes[6] = NumberUtils.intToByteArray(oldRemind.remind_time_minutes)[3];
	    	bytes[7] = NumberUtils.binaryStr2Bytes(oldRemind.remind_week)[0];
	    }
	    if(mRemindNotesData!=null)
	    {
	    	if (mRemindNotesData.remind_type == 1) bytes[24] = 2;
	    	else if (mRemindNotesData.remind_type == 2) bytes[24] = 3;
	    	else if (mRemindNotesData.remind_type == 3) bytes[24] = 0;
	    	else if (mRemindNotesData.remind_type == 4) bytes[24] = 1;
	    	else if (mRemindNotesData.remind_type == 5) bytes[24] = 5;
	    	else if (mRemindNotesData.remind_type == 6) bytes[24] = 6;
	    	else bytes[24] = -1;  	
	    	bytes[25] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
	    	bytes[26] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
	    	bytes[27] = NumberUtils.binaryStr2Bytes(mRemindNotesData.remind_week)[0];
	    }
	    bytes[28] = (byte) 0x8F;
	}
	else
	{
		bytes = new byte[11];
		bytes[0] = (byte)0x6e;
	    bytes[1] = (byte)0x01;
	    bytes[2] = (byte)0x41;

	   if(mRemindNotesData!=null)
	   {
	    	if (mRemindNotesData.remind_type == 1) bytes[4] = 2;
	    	else if (mRemindNotesData.remind_type == 2) bytes[4] = 3;
	    	else if (mRemindNotesData.remind_type == 3) bytes[4] = 0;
	    	else if (mRemindNotesData.remind_type == 4) bytes[4] = 1;
	    	else if (mRemindNotesData.remind_type == 5) bytes[4] = 5;
	    	else if (mRemindNotesData.remind_type == 6) bytes[4] = 6;
	    	else bytes[4] = -1;  		     
	     bytes[4] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
	     bytes[5] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
	     bytes[6] = NumberUtils.binaryStr2Bytes(mRemindNotesData.remind_week)[0];
	   }
	    bytes[7] = (byte) 0x8F;
	}
	    return bytes;	  
}

/**
 * 清除提醒指令
 */
private byte[] clearARemindNoteOrder()
{
	byte[] bytes;
	// Clears the remind at mCurListIndex, which the caller must set first; after an edit of it,
	// the band still holds it as it was (OLDDATA), so that is what is cleared.
	RemindNotesData remind = oldRemindData!=null&&oldRemindData.remind_id==mRemindNotesDataList.get(mCurListIndex).remind_id ? oldRemindData : mRemindNotesDataList.get(mCurListIndex);
	oldRemindData=null;
	deviceType=(String) ConfigHelper.getSharePref(RemindsActivity1.this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
	Logger.i(TAG, "==>>clearARemindNoteOrder: deviceType " + deviceType);
	if(!deviceType .equals("BASIC")&&!deviceType .equals("TIME"))
	{
		bytes = new byte[29];
		bytes[0] = (byte) 0x6e;
	    bytes[1] = (byte) 0x01;
	    bytes[2] = (byte) 0x05;
	    bytes[3] = (byte) 0x02;
	    if(remind!=null)
	    {
	    	if (remind.remind_type == 1) bytes[4] = 3;
	    	else if (remind.remind_type == 2) bytes[4] = 4;
	    	else if (remind.remind_type == 3) bytes[4] = 1;
	    	else if (remind.remind_type == 4) bytes[4] = 2;
	    	else if (remind.remind_type == 5) bytes[4] = 6;
	    	else if (remind.remind_type == 6) bytes[4] = 8;
	    	else bytes[4] = -1;
	    	bytes[5] = NumberUtils.intToByteArray(remind.remind_time_hours)[3];
	    	bytes[6] = NumberUtils.intToByteArray(remind.remind_time_minutes)[3];
	    	bytes[7] = NumberUtils.binaryStr2Bytes(remind.remind_week)[0];
	    }
	    bytes[28] = (byte) 0x8F;
	}
	else
	{
		// The short BASIC/TIME clear frame identifies the remind only by its hour and minute.
		bytes =  new byte[] {(byte) 0x6e, (byte) 0x01, (byte) 0x09, NumberUtils.intToByteArray(remind.remind_time_hours)[3], NumberUtils.intToByteArray(remind.remind_time_minutes)[3], (byte) 0x8f};
	}
	return bytes;
}

/**
 * 清除所有提醒指令
 */
private byte[] clearALLRemindNotesOrder()
{
	deviceType=(String) ConfigHelper.getSharePref(RemindsActivity1.this, "setting", "CURRENT_BIND_DEVICE_ITEM", ConfigHelper.DATA_STRING);
	byte[] bytes;
	if(!deviceType .equals("BASIC")&&!deviceType .equals("TIME"))
	{
		bytes = new byte[29];
		bytes[0] = (byte) 0x6e;
	    bytes[1] = (byte) 0x01;
	    bytes[2] = (byte) 0x05;
	    bytes[3] = (byte) 0x03;
	    bytes[28] = (byte) 0x8F;
	}
	else
	{
		// Its reply is the 6-byte frame with byte 3 equal to 0x21 that parseBytesArray checks for.
		bytes =  new byte[] {(byte) 0x6e, (byte) 0x01, (byte) 0x21, (byte) 0x01, (byte) 0x8f};
	}    
	
    return bytes;
}

//Deletes the current remind on the server.
Runnable DelRemindRunnable=new Runnable()
{
	@Override
	public void run()
	{			
		Logger.d(TAG, "--DelRemindRunable---");
		
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(RemindsActivity1.this, R.raw.server);
		String url = pu.getPropsObj().getProperty("server.remind.del", "http://sport-server.example/sport/api/delete_remind_info");
		Logger.d(TAG, "请求地址：" + url);
		
		String uid = (String) ConfigHelper.getCommonSharePref(RemindsActivity1.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
		String watchId = ConfigHelper.GetBind_DN(RemindsActivity1.this);
		String params = "userId=" + uid + "&watchId=" + watchId + "&id=";
		//json格式。[{"id":"1"},{"id":"2"}]
		String strId = "[{\"id\":\"" + mRemindNotesDataList.get(mCurListIndex).remind_id + "\"}]";
		Logger.d(TAG, "请求地址：" + url + params + strId);
		int respondStatus = mhttpUtil.httpReq("post", url, params + strId);
		String respondBody = mhttpUtil.httpResponseResult;
		// A result of 0 counts as success; any other value is an error.
		int ret = new HttpResDataService(RemindsActivity1.this).commonParse(respondStatus, respondBody, "11");
		Logger.i(TAG, "------------->>>:" + ret);
		Message msg = Message.obtain();
		switch (ret)
		{
		case 0:
			msg.arg1 = REMIND_MSG_DEL;
			msg.arg2 = mCurListIndex;
			msg.what = SYNREMIN_OK;
			Logger.e(TAG, "==>>SYNREMIN_OK1");
			mHandler.sendMessage(msg);
			break;
		default:
			msg.arg1 = REMIND_MSG_DEL;
			msg.arg2 = mCurListIndex;
			msg.what = SYNREMIN_ERROR;
			Logger.e(TAG, "==>.SYNREMIN_ERROR1");
			mHandler.sendMessage(msg);
			break;
		}
	}
};


//Sets the current remind's status to enabled on the server.
Runnable EnableRemindRunnable=new Runnable()
{
	@Override
	public void run()
	{			
		Logger.d(TAG, "--EnableRemindRunable---");
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(RemindsActivity1.this, R.raw.server);
		String url = pu.getPropsObj().getProperty("server.remind.mod", "http://sport-server.example/sport/api/modify_remind_status");
		Logger.d(TAG, "请求地址：" + url);

		RemindNotesData remind = mRemindNotesDataList.get(mCurListIndex);

		Logger.d(TAG, "mCurListIndex is  "+mCurListIndex);
		String params = "id=" + remind.remind_id + "&status=1";
		Logger.d(TAG, "请求地址：" + url + "params" + params);
		int respondStatus = mhttpUtil.httpReq("post", url, params);
		String respondBody = mhttpUtil.httpResponseResult;
		int ret = new HttpResDataService(RemindsActivity1.this).commonParse(respondStatus, respondBody, "11");
		Logger.i(TAG, "------------->>>:" + ret);
		if (ret == 0)
		{
			Message msg = Message.obtain();
			msg.arg1 = REMIND_MSG_ADD;
			msg.arg2 = mCurListIndex;
			msg.what = SYNREMIN_OK;
			Logger.e(TAG, "==>>SYNREMIN_OK2");
			mHandler.sendMessage(msg);
		}
		else
		{
			Message msg=Message.obtain();
			msg.arg1 = REMIND_MSG_ADD;
			msg.arg2=mCurListIndex;
			msg.what=SYNREMIN_ERROR;
			Logger.e(TAG, "==>.SYNREMIN_ERROR2");
			mHandler.sendMessage(msg);
		}
	}
};

//Sets the current remind's status to disabled on the server.
Runnable DisableRemindRunnable=new Runnable()
{
	@Override
	public void run()
	{			
		Logger.d(TAG, "--DisableRemindRunable---");
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(RemindsActivity1.this, R.raw.server);
		String url = pu.getPropsObj().getProperty("server.remind.mod", "http://sport-server.example/sport/api/modify_remind_status");
		Logger.d(TAG, "请求地址：" + url);

		RemindNotesData remind = mRemindNotesDataList.get(mCurListIndex);
		String params = "id=" + remind.remind_id + "&status=0";
		Logger.d(TAG, "请求地址：" + url + "params" + params);
		int respondStatus = mhttpUtil.httpReq("post", url, params);
		String respondBody = mhttpUtil.httpResponseResult;
		int ret = new HttpResDataService(RemindsActivity1.this).commonParse(respondStatus, respondBody, "11");
		Logger.i(TAG, "------------->>>:" + ret);
		if (ret == 0)
		{
			Message msg = Message.obtain();
			msg.arg1 = REMIND_MSG_DEL;
			msg.arg2 = mCurListIndex;
			msg.what = SYNREMIN_OK;
			Logger.e(TAG, "==>>SYNREMIN_OK3");
			mHandler.sendMessage(msg);
		}
		else
		{
			Message msg=Message.obtain();
			msg.arg1 = REMIND_MSG_DEL;
			msg.arg2=mCurListIndex;
			msg.what=SYNREMIN_ERROR;
			Logger.e(TAG, "==>.SYNREMIN_ERROR3");
			mHandler.sendMessage(msg);
		}
	}
};

//Adds the current remind on the server.
Runnable AddRemindRunnable=new Runnable()
{
	@Override
	public void run()
	{			
		Logger.d(TAG, "--GetAddRemindRunable---");
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(RemindsActivity1.this, R.raw.server);
		Properties props = pu.getPropsObj();
		String url=props.getProperty("server.remind.add", "http://sport-server.example/sport/api/add_remind_info");
		Logger.d(TAG, "请求地址："+url);
		
		String uid = (String) ConfigHelper.getCommonSharePref(RemindsActivity1.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
		String watchId = ConfigHelper.GetBind_DN(RemindsActivity1.this);
		
		RemindNotesData remind = mRemindNotesDataList.get(mCurListIndex);
		
		//week bits are sent in reverse order
		String repeat = new StringBuffer(remind.remind_week).reverse().toString();
		
		// Only the minutes are zero-padded: 7 h 5 min gives "7:05".
		String time=remind.remind_time_hours+":"+String.format("%02d", remind.remind_time_minutes);
		String type=padStr(Integer.toBinaryString(CoverOldRemindToCloudRemind(remind.remind_type)), "0", 8);//cloud remind type as 8-bit binary string
		String text = remind.remind_text;
		String detail = text;
		String status = "1";
		String doType = "1";
		String id = "0";
		String params = "userId=" + uid + "&watchId=" + watchId + "" + "&repeat=" + repeat + "&time=" + time + "&type=" + type + "&text=" + text + "&detail=" + detail + "" + "&status=" + status + "&doType=" + doType + "&id=" + id;
		Logger.d(TAG, "请求地址："+url+"params"+params);
		int respondStatus = mhttpUtil.httpReq("post", url, params);
		String respondBody=mhttpUtil.httpResponseResult;
		HttpResDataService httpResDataService = new HttpResDataService(RemindsActivity1.this);
		int ret = httpResDataService.commonParse(respondStatus,respondBody,"9");
		Logger.i(TAG, "------------->>>:"+ret);
		// Unlike the other cloud calls, which check for 0, this call counts any result from 90000
		// upward as success.
		if (ret >= 90000)//success
		{
			Message msg = Message.obtain();
			msg.arg1 = REMIND_MSG_ADD;
			msg.arg2 = mCurListIndex;
			msg.what = SYNREMIN_OK;
			Logger.e(TAG, "==>>SYNREMIN_OK4");
			mHandler.sendMessage(msg);
		}
		else
		{
			Message msg=Message.obtain();
			msg.arg1 = REMIND_MSG_ADD;
			msg.arg2=mCurListIndex;
			msg.what=SYNREMIN_ERROR;
			Logger.e(TAG, "==>.SYNREMIN_ERROR4");
			mHandler.sendMessage(msg);
		}
	}
};
    
    
}
