package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l11.selnorex.pedometer.activity.R;

/**
 * Settings screen for the pedometer: time and date formats, length and weight units,
 * notifications, inactivity and sleep reminders, and the ring and volume controls. Sub-pages are
 * shown by switching ScrollView visibility inside this one activity, not by starting new
 * activities.
 */
public class AdvancedActivity extends BaseActivity {
	private TextView tv_title;
	private TextView tv_save;
	private CheckBox cbx_inactivitysw;
	private ImageButton btn_left1, btn_left2;
	private ScrollView sv_advanced;
	private ScrollView sv_timeformat;
	private RelativeLayout layout_dateform, layout_unitset, layout_notification, layout_advanced_setting;
	private RelativeLayout layout_country, layout_timeformat, layout_timeformat_12, layout_timeformat_24, layout_timeformat_12_date,
			layout_timeformat_12_date_battery, layout_timeformat_24_date, layout_timeformat_24_date_battery, layout_timeformat_12_vertical,
			layout_timeformat_24_vertical, layout_timeformat_12_vertical_date, layout_timeformat_24_vertical_date;
	private ImageView img_bri01, img_bri02, img_bri03;
	private RelativeLayout layout_date_dd, layout_date_mm, layout_date_yy;
	private RelativeLayout layout_inactivity_end, layout_inactivity_start, layout_inactivity_interval;
	private ToggleButton tog_callpush, tog_smspush;
	private ImageView iv_timeformat_12, iv_timeformat_24;
	private RelativeLayout layout_sleep_awakeTime, layout_sleep_bedtime, layout_sleepsetup;
	private ScrollView sv_scrollpushView;
	private EditText reset_email;
	private RelativeLayout sv_notifications;
	private RelativeLayout layout_aboutus;
	private RelativeLayout layout_inactivity;
	private ScrollView sv_sleepSet;
	private Spinner inActInterSpn;
	private BluetoothLeService mBluetoothLeService;
	private AlertDialog.Builder builder;
	private boolean isSkip_inactivitysw;
	private ScrollView sv_lengthunits, sv_weightunits;
	CheckBox cbxSleepSW;
	private ImageView iv_lengthunits1, iv_lengthunits2, iv_weightunits1, iv_weightunits2;
	private RelativeLayout layout_display_format_timeWeek,
			layout_display_format_clock,
			layout_display_format_num,
			layout_display_format_timeDateWeek,
			layout_date_format_date,
			layout_date_format_dateBat,
			layout_date_format_dateWeek,
			layout_date_format_dateWeekBat,
			layout_time_format_12,
			layout_time_format_24;
	private ImageView iv_plan_img,
			iv_plan1_img, iv_plan2_img, iv_plan3_img, iv_plan4_img;

	private int ringValue;
	private SeekBar sb_sound_unenable;
	private int ringMode;
	private ToggleButton ring_btn;

	private int inactivity_interval;
	private boolean Needresponse;

	int heightUnit;
	int weightUnit;
	String preUnit;

	private String deviceType;

	private boolean mIsBind;

	private BroadcastReceiver mGattUpdateReceiver;
	Runnable mRunnable;
	private ServiceConnection mServiceConnection;

	/**
	 * Each view gets its own ClickListener instance. Every view used here must already be found
	 * before this runs, or the first null one throws and the listeners after it are never set.
	 */
	public void setListeners() {
		btn_left2.setOnClickListener(new ClickListener());
		layout_country.setOnClickListener(new ClickListener());
		layout_timeformat.setOnClickListener(new ClickListener());
		layout_dateform.setOnClickListener(new ClickListener());
		sv_notifications.setOnClickListener(new ClickListener());
		tog_callpush.setOnClickListener(new ClickListener());
		tog_smspush.setOnClickListener(new ClickListener());
		layout_timeformat_12.setOnClickListener(new ClickListener());
		layout_timeformat_24.setOnClickListener(new ClickListener());
		layout_timeformat_24_date.setOnClickListener(new ClickListener());
		layout_timeformat_24_date_battery.setOnClickListener(new ClickListener());
		layout_timeformat_24_vertical.setOnClickListener(new ClickListener());
		layout_timeformat_12_vertical.setOnClickListener(new ClickListener());
		layout_timeformat_24_vertical_date.setOnClickListener(new ClickListener());
		layout_timeformat_12_vertical_date.setOnClickListener(new ClickListener());
		layout_timeformat_12_date.setOnClickListener(new ClickListener());
		layout_timeformat_12_date_battery.setOnClickListener(new ClickListener());
		layout_date_dd.setOnClickListener(new ClickListener());
		layout_date_mm.setOnClickListener(new ClickListener());
		layout_date_yy.setOnClickListener(new ClickListener());
		img_bri01.setOnClickListener(new ClickListener());
		img_bri02.setOnClickListener(new ClickListener());
		img_bri03.setOnClickListener(new ClickListener());
		layout_sleep_awakeTime.setOnClickListener(new ClickListener());
		layout_sleep_bedtime.setOnClickListener(new ClickListener());
		layout_sleepsetup.setOnClickListener(new ClickListener());
		layout_inactivity.setOnClickListener(new ClickListener());
		layout_inactivity_end.setOnClickListener(new ClickListener());
		layout_inactivity_interval.setOnClickListener(new ClickListener());
		layout_inactivity_start.setOnClickListener(new ClickListener());
		tv_save.setOnClickListener(new ClickListener());
		layout_aboutus.setOnClickListener(new ClickListener());
		layout_notification.setOnClickListener(new ClickListener());
		layout_unitset.setOnClickListener(new ClickListener());
		layout_advanced_setting.setOnClickListener(new ClickListener());
		cbx_inactivitysw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// changes made by set_inactivitysw do not ask again
				if (!isSkip_inactivitysw) {
					// Only unchecking asks for confirmation; checking the box does nothing here.
					if (!isChecked) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
						builder.setPositiveButton(AdvancedActivity.this.getString(android.R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									@SuppressLint("NewApi")
									public void onClick(DialogInterface dialog, int id) {
										// Yes keeps the box unchecked and syncs the inactivity
										// settings to the device.
										Syn_InactivityToDevice();
									}
								});
						builder.setNegativeButton(AdvancedActivity.this.getString(android.R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// No puts the box back. At this point the box is
										// unchecked, so this re-checks it. It goes through
										// set_inactivitysw so the change does not open this dialog
										// again.
										set_inactivitysw(!cbx_inactivitysw.isChecked());
									}
								});
						builder.setMessage(AdvancedActivity.this.getString(R.string.synPedometer)).setTitle(
								AdvancedActivity.this.getString(R.string.tips));
						AlertDialog al = builder.create();
						al.show();
					}
				}
			}
		});
		inActInterSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position maps to minutes in 15-minute steps: position 0 gives 15,
				// position 3 gives 60.
				inactivity_interval = (position + 1) * 15;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		cbxSleepSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});

		layout_time_format_12.setOnClickListener(new ClickListener());
		layout_time_format_24.setOnClickListener(new ClickListener());

		layout_date_format_date.setOnClickListener(new ClickListener());
		layout_date_format_dateBat.setOnClickListener(new ClickListener());
		layout_date_format_dateWeek.setOnClickListener(new ClickListener());
		layout_date_format_dateWeekBat.setOnClickListener(new ClickListener());

		layout_display_format_timeWeek.setOnClickListener(new ClickListener());
		layout_display_format_clock.setOnClickListener(new ClickListener());
		layout_display_format_num.setOnClickListener(new ClickListener());
		layout_display_format_timeDateWeek.setOnClickListener(new ClickListener());

		iv_plan_img.setOnClickListener(new ClickListener());
		iv_plan1_img.setOnClickListener(new ClickListener());
		iv_plan2_img.setOnClickListener(new ClickListener());
		iv_plan3_img.setOnClickListener(new ClickListener());
		iv_plan4_img.setOnClickListener(new ClickListener());

		ring_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Logger.i("AdvancedActivity", "==>>onCheckedChanged: isChecked = " + isChecked);
				// ringMode is assigned before sendOrderToDevice(14) in both branches, so the send
				// sees the new mode. Both states send the same order and differ only in ringMode
				// (1 on, 0 off).
				if (isChecked) {
					ringMode = 1;
					sendOrderToDevice(14);
				} else {
					ringMode = 0;
					sendOrderToDevice(14);
				}
			}
		});

		sb_sound_unenable.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Logger.i("AdvancedActivity", "==>>onProgressChanged: progress = " + progress);
				// fromUser is not checked, so setProgress calls also send order 15. A drag sends
				// one order per progress step, not one when the drag ends.
				ringValue = progress;
				sendOrderToDevice(15);
			}
		});

	}

	/**
	 * setChecked fires onCheckedChanged synchronously. The flag must be set before the call and
	 * cleared after it, so the listener sees it set and skips the confirmation dialog.
	 */
	private void set_inactivitysw(boolean checked) {
		isSkip_inactivitysw = true;
		cbx_inactivitysw.setChecked(checked);
		isSkip_inactivitysw = false;
	}

	@Override
	public void onStart() {
		Logger.d("AdvancedActivity", "-------->Start");
		super.onStart();
	}

	@Override
	public void onPause() {
		Logger.d("AdvancedActivity", "-------->Pause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Needresponse = false;
		// Unbinding or unregistering when nothing was bound throws IllegalArgumentException, so
		// this runs only after a bind. Clearing mIsBind makes a second pass a no-op.
		if (mIsBind) {
			Logger.d("AdvancedActivity", "STOP bind servcie / unreg recver");
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null)
				mBluetoothLeService.close();

			mBluetoothLeService = null;
			mIsBind = false;
		}

		Logger.d("AdvancedActivity", "--NeedResponse is false");
		Logger.d("AdvancedActivity", "----------->Destroy");
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		Logger.d("AdvancedActivity", "--->onRestart()");
		super.onRestart();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void btn_return1_clicked(View v) {
		Logger.d("AdvancedActivity", ">>>>>>>>>>>return1");
		AdvancedActivity.this.finish();
	}

	public void btn_return2_clicked(View v) {
		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.VISIBLE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_sleepSet.setVisibility(View.GONE);
	}

	public void layout_country_clicked(View v) {
	}

	public void layout_timeformat_clicked(View v) {
		setTitleName("Time Format");
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_scrollpushView.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
	}

	public void layout_pushset_clicked(View v) {
		tv_title.setText(getString(R.string.push_callAndSms2));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_scrollpushView.setVisibility(View.VISIBLE);

	}

	public void layout_lengthunits_clicked(View v) {
		// Without a bound pedometer the click does nothing and the length-unit page never opens.
		if (PublicData.isBindingPedometer(AdvancedActivity.this)) {
			tv_title.setText(getString(R.string.lengthunits));
			btn_left1.setVisibility(View.GONE);
			btn_left2.setVisibility(View.VISIBLE);
			sv_advanced.setVisibility(View.GONE);
			sv_timeformat.setVisibility(View.GONE);
			sv_lengthunits.setVisibility(View.VISIBLE);
			sv_weightunits.setVisibility(View.GONE);
		}
	}

	public void layout_weightunits_clicked(View v) {
		tv_title.setText(getString(R.string.weightunits));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.VISIBLE);
	}

	/**
	 * Only moves the checkmark; no format is saved or sent from here.
	 */
	public void layout_timeformat_12_clicked(View v) {
		Logger.d("AdvancedActivity", "-------------layout_timeformat_12_clicked");
		iv_timeformat_12.setVisibility(View.VISIBLE);
		iv_timeformat_24.setVisibility(View.GONE);

	}

	/**
	 * Only moves the checkmark; the km choice is saved and sent by unitKmSave.
	 */
	public void layout_unitkm_clicked(View v) {
		Logger.d("AdvancedActivity", "-------------layout_lengthunits1_clicked");
		iv_lengthunits1.setVisibility(View.VISIBLE);
		iv_lengthunits2.setVisibility(View.GONE);

	}

	private void unitKmSave() {
		ConfigHelper.setSharePref(this, "setting", "is_cent_kilometers_key", true);
		ConfigHelper.setSharePref(this, "setting", "length_unit_key", getString(R.string.cent_kilometers));

		// Read before heightunit is overwritten below, so preUnit holds the unit in effect before
		// this save.
		preUnit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", 1);
		Logger.i("AdvancedActivity", "--->layout_unitmile_clicked(): preUnit = " + preUnit);
		ConfigHelper.setSharePref(this, "setting", "heightunit", "0");
		heightUnit = 0;
		ConfigHelper.setSharePref(this, "setting", "weightunit", "0");
		weightUnit = 0;
		ConfigHelper.setSharePref(this, "setting", "UNIT_KEY", "0");
		// A new thread is started on every save and nothing waits for it, so the device order
		// below can go out before mRunnable finishes. deviceType must be non-null here, or equals
		// throws.
		new Thread(mRunnable).start();
		// BASIC, TIME and TOUCH/L28H devices get the same order for both km and mile; the choice
		// is carried by the preferences just written. Only the fallback order differs by unit.
		if (deviceType.equals("BASIC")) {
			sendOrderToDevice(16);
		} else if (deviceType.equals("TIME")) {
			sendOrderToDevice(17);
		} else if (deviceType.equals("TOUCH") || deviceType.equals("L28H")) {
			sendOrderToDevice(18);
		} else {
			// The fallback order for km is 22; unitMileSave uses 21.
			sendOrderToDevice(22);
		}

	}

	public void layout_unitmile_clicked(View v) {
		Logger.d("AdvancedActivity", "-------------layout_lengthunits2_clicked");
		iv_lengthunits1.setVisibility(View.GONE);
		iv_lengthunits2.setVisibility(View.VISIBLE);

	}

	private void unitMileSave() {
		ConfigHelper.setSharePref(this, "setting", "is_cent_kilometers_key", false);
		ConfigHelper.setSharePref(this, "setting", "length_unit_key", getString(R.string.pound_miles));

		preUnit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", 1);
		Logger.i("AdvancedActivity", "--->layout_unitmile_clicked(): preUnit = " + preUnit);
		ConfigHelper.setSharePref(this, "setting", "heightunit", "1");
		heightUnit = 1;
		ConfigHelper.setSharePref(this, "setting", "weightunit", "1");
		weightUnit = 1;
		ConfigHelper.setSharePref(this, "setting", "UNIT_KEY", "1");
		new Thread(mRunnable).start();
		if (deviceType.equals("BASIC")) {
			sendOrderToDevice(16);
		} else if (deviceType.equals("TIME")) {
			sendOrderToDevice(17);
		} else if (deviceType.equals("TOUCH") || deviceType.equals("L28H")) {
			sendOrderToDevice(18);
		} else {
			// The fallback order for miles is 21; unitKmSave uses 22.
			sendOrderToDevice(21);
		}

	}

	/**
	 * Builds the time-order bytes from the saved time format plus the given unit. Each format
	 * string sets four flags: for example "24_d_b" gives 24-hour, date shown, battery shown,
	 * horizontal. A null or unknown string matches no branch and leaves all four false, which is
	 * plain 12-hour horizontal.
	 */
	private byte[] SetDisPlayUnit(int unit) {
		boolean is24H = false;
		boolean isShowDate = false;
		boolean isShowBattery = false;
		boolean isVertical = false;
		boolean isKm = true;
		String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
		// The date type is read through PublicData.appContext2, not this activity.
		int dateType = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "DATE_TYPE_ITEM_KEY", 2);
		if ("12".equals(time_format)) {
			is24H = false;
			isShowDate = false;
			isShowBattery = false;
			isVertical = false;
		} else if ("24".equals(time_format)) {
			is24H = true;
			isShowDate = false;
			isShowBattery = false;
			isVertical = false;
		} else if ("24_d".equals(time_format)) {
			is24H = true;
			isShowDate = true;
			isShowBattery = false;
			isVertical = false;
		} else if ("24_d_b".equals(time_format)) {
			is24H = true;
			isShowDate = true;
			isShowBattery = true;
			isVertical = false;
		} else if ("12_d".equals(time_format)) {
			is24H = false;
			isShowDate = true;
			isShowBattery = false;
			isVertical = false;
		} else if ("12_d_b".equals(time_format)) {
			is24H = false;
			isShowDate = true;
			isShowBattery = true;
			isVertical = false;
		} else if ("12_v".equals(time_format)) {
			is24H = false;
			isShowDate = false;
			isShowBattery = false;
			isVertical = true;
		} else if ("24_v".equals(time_format)) {
			is24H = true;
			isShowDate = false;
			isShowBattery = false;
			isVertical = true;
		} else if ("12_v_d".equals(time_format)) {
			is24H = false;
			isShowDate = true;
			isShowBattery = false;
			isVertical = true;
		} else if ("24_v_d".equals(time_format)) {

			is24H = true;
			isShowDate = true;
			isShowBattery = false;
			isVertical = true;
		}

		// Only 0 clears isKm; any other unit value keeps km.
		if (unit == 0) {
			isKm = false;
		}

		byte[] data = getTimeorderBytesWithUnit(this, is24H, isShowDate, isShowBattery, isVertical, dateType, isKm);
		Logger.d("AdvancedActivity", "now set device Unit : data :" + NumberUtils.binaryToHexString(data));
		return data;
	}

	public void layout_weightunits1_clicked(View v) {
		Logger.d("AdvancedActivity", "-------------layout_weightunits1_clicked");
		iv_weightunits1.setVisibility(View.VISIBLE);
		iv_weightunits2.setVisibility(View.GONE);
		ConfigHelper.setSharePref(this, "setting", "is_kilograms_key", true);
		ConfigHelper.setSharePref(this, "setting", "is_pounds_key", false);
		ConfigHelper.setSharePref(this, "setting", "weight_unit_key", getString(R.string.kilograms));
		ConfigHelper.setSharePref(this, "setting", "heightunit", 0);
		heightUnit = 0;
		ConfigHelper.setSharePref(this, "setting", "weightunit", 0);
		weightUnit = 0;
		new Thread(mRunnable).start();
		byte[] data = SetDisPlayUnit(0);
		mBluetoothLeService.sendDataToPedometer(data);

	}

	/**
	 * This writes only the three weight preferences. Unlike layout_weightunits1_clicked, it leaves
	 * heightunit and weightunit alone and sends nothing to the device.
	 */
	public void layout_weightunits2_clicked(View v) {
		Logger.d("AdvancedActivity", "-------------layout_weightunits2_clicked");
		iv_weightunits1.setVisibility(View.GONE);
		iv_weightunits2.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(this, "setting", "is_kilograms_key", false);
		ConfigHelper.setSharePref(this, "setting", "is_pounds_key", true);
		ConfigHelper.setSharePref(this, "setting", "weight_unit_key", getString(R.string.pounds));
	}

	/**
	 * Returns true only for a non-empty address that passes CommonUtil.emailFormat. Otherwise a
	 * dialog is shown and false is returned. The text is not trimmed, so a string of spaces skips
	 * the empty check and goes to the format check.
	 */
	private boolean check() {
		boolean result = false;
		if ("".equals(reset_email.getText().toString())) {
			DialogUtil.commonDialog(this, getString(R.string.app_name), getString(R.string.reg_email_null));
		} else if (!CommonUtil.emailFormat(reset_email.getText().toString())) {
			DialogUtil.commonDialog(this, getString(R.string.app_name), getString(R.string.reg_email_wrong));
		} else {
			result = true;
		}
		return result;
	}


	private void setTitleName(String str) {
		tv_title.setText(str);
	}

}
