package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;

import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

/**
 * Editor of one reminder, started by RemindsActivity1 for a result. The extra "remindNotesData"
 * is the reminder to change; without it a new one is made. Save puts it on the cloud
 * (server.remind.add: doType 1 with id 0 for a new one, doType 2 with its id for a change; the
 * reply's id becomes remind_id) and then in tb_remind_notes, and returns REMIND_EXTRA = ADDNEW
 * or MODIFIY, with OLDDATA (the reminder as it was) for a change. Leaving without saving returns
 * NOTHING. The band is left to RemindsActivity1.
 */
public class RemindActivity extends BaseActivity
{
	private static final String TAG = "RemindActivity";
	private final String REMIND_EXTRA="REMIND_EXTRA";
	private final int REMIND_ACTIVITY_NOTHING=0x1A0B;
	private final int REMIND_ACTIVITY_ADDNEW=0x1A0C;
	private final int REMIND_ACTIVITY_MODIFIY=0x1A2B;
	private static final int SAVE_OK=0x1A31;
	private static final int SAVE_ERROR=0x1A32;
	// Radio button of remind_type 1..6 (sport, sleep, eat, medicine, wake-up, custom), and the
	// cloud's code of each type, as RemindsActivity1.CoverOldRemindToCloudRemind maps them.
	private static final int[] TYPE_IDS={R.id.radio_remind_type1, R.id.radio_remind_type2, R.id.radio_remind_type3,
			R.id.radio_remind_type4, R.id.radio_remind_type5, R.id.radio_remind_type6};
	private static final int[] CLOUD_TYPES={2, 3, 0, 1, 5, 6};
	// Check box of each remind_week index: index 6 is Monday, index 0 is Sunday.
	private static final int[] WEEK_IDS={R.id.checkbox_remind_week0, R.id.checkbox_remind_week1, R.id.checkbox_remind_week2,
			R.id.checkbox_remind_week3, R.id.checkbox_remind_week4, R.id.checkbox_remind_week5, R.id.checkbox_remind_week6};

	private RemindNotesData oldData;
	private RemindNotesData mData;
	private RadioGroup radiogroup_remind_type;
	private TimePicker timepicker_remind;
	private ToggleButton togglebutton_remind_on;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_edit_view);
		radiogroup_remind_type=(RadioGroup) findViewById(R.id.radiogroup_remind_type);
		timepicker_remind=(TimePicker) findViewById(R.id.timepicker_remind);
		togglebutton_remind_on=(ToggleButton) findViewById(R.id.togglebutton_remind_on);
		timepicker_remind.setIs24HourView(true);
		setResult(RESULT_OK, new Intent().putExtra(REMIND_EXTRA, REMIND_ACTIVITY_NOTHING));

		oldData=(RemindNotesData) getIntent().getSerializableExtra("remindNotesData");
		RemindNotesData shown=oldData!=null ? oldData : new RemindNotesData(1, "", 8, 0, "1111111", 1);
		int type=shown.remind_type>=1&&shown.remind_type<=6 ? shown.remind_type : 6;
		radiogroup_remind_type.check(TYPE_IDS[type-1]);
		timepicker_remind.setCurrentHour(shown.remind_time_hours);
		timepicker_remind.setCurrentMinute(shown.remind_time_minutes);
		for (int i=0;i<WEEK_IDS.length;i++)
		{
			((CheckBox) findViewById(WEEK_IDS[i])).setChecked(shown.remind_week!=null&&shown.remind_week.length()>i&&shown.remind_week.charAt(i)=='1');
		}
		togglebutton_remind_on.setChecked(shown.remind_set_ok==1);
	}

	public void btn_return_clicked(View view)
	{
		finish();
	}

	public void btn_save_clicked(View view)
	{
		int type=6;
		for (int i=0;i<TYPE_IDS.length;i++)
		{
			if(TYPE_IDS[i]==radiogroup_remind_type.getCheckedRadioButtonId())type=i+1;
		}
		StringBuilder week=new StringBuilder();
		for (int id : WEEK_IDS)
		{
			week.append(((CheckBox) findViewById(id)).isChecked() ? '1' : '0');
		}
		mData=new RemindNotesData(type, oldData!=null&&oldData.remind_text!=null ? oldData.remind_text : "",
				timepicker_remind.getCurrentHour(), timepicker_remind.getCurrentMinute(), week.toString(),
				togglebutton_remind_on.isChecked() ? 1 : 2);
		Logger.d(TAG, "save " + mData);
		new Thread(SaveRemindRunnable).start();
	}

	private Handler mHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case SAVE_OK:
					Intent intent=new Intent();
					intent.putExtra(REMIND_EXTRA, oldData==null ? REMIND_ACTIVITY_ADDNEW : REMIND_ACTIVITY_MODIFIY);
					if(oldData!=null)intent.putExtra("OLDDATA", oldData);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case SAVE_ERROR:
					DialogUtil.commonDialog(RemindActivity.this, getString(R.string.app_name), getString(R.string.NetWorkError));
					break;
			}
		}
	};

	//Stores the reminder on the server, then in the database under the id the server gives.
	Runnable SaveRemindRunnable=new Runnable()
	{
		@Override
		public void run()
		{
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(RemindActivity.this, R.raw.server);
			String url = pu.getPropsObj().getProperty("server.remind.add", "http://sport-server.example/sport/api/add_remind_info");
			String uid = (String) ConfigHelper.getCommonSharePref(RemindActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String watchId = ConfigHelper.GetBind_DN(RemindActivity.this);
			//week bits are sent in reverse order (Monday first)
			String repeat = new StringBuffer(mData.remind_week).reverse().toString();
			String time = mData.remind_time_hours + ":" + String.format("%02d", mData.remind_time_minutes);
			String type = String.format("%8s", Integer.toBinaryString(CLOUD_TYPES[mData.remind_type-1])).replace(' ', '0');
			String params = "userId=" + uid + "&watchId=" + watchId + "&repeat=" + repeat + "&time=" + time + "&type=" + type
					+ "&text=" + mData.remind_text + "&detail=" + mData.remind_text + "&status=" + (mData.remind_set_ok==1 ? "1" : "0")
					+ "&doType=" + (oldData==null ? "1" : "2") + "&id=" + (oldData==null ? 0 : oldData.remind_id);
			Logger.d(TAG, "请求地址：" + url + "params" + params);
			HttpUtil mhttpUtil = new HttpUtil(RemindActivity.this);
			int respondStatus = mhttpUtil.httpReq("post", url, params);
			int resultCode = new HttpResDataService(RemindActivity.this).commonParse(respondStatus, mhttpUtil.httpResponseResult, "9");
			Logger.i(TAG, "------------->>>:" + resultCode);
			if (resultCode >= 90000)
			{
				mData.remind_id = resultCode - 90000;
				new DBService(RemindActivity.this).saveRemindNotesData(mData);
				mHandler.sendEmptyMessage(SAVE_OK);
			}
			else mHandler.sendEmptyMessage(SAVE_ERROR);
		}
	};
}
