package cn.selnorex.pedometer.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AdvancedActivity extends BaseActivity {

	/* Item's of the main view */
	private ImageButton btn_left2, btn_left1;
	private ToggleButton ring_btn;
	private SeekBar sb_sound_unenable;
	 
	private ScrollView sv_advanced,sv_timeformat,sv_lengthunits,sv_weightunits,sv_dateformat,sv_sleepSet; 
	/**
	 * Static, so these values are shared by all instances and stay set after the activity is gone.
	 */
	private static int sleep_bedTimeH;
	private static int sleep_bedTimeM;
	private static int sleep_awakeTimeH;
	private static int sleep_awakeTimeM;
	private static int brinessValue = 0;
	private TextView tv_bedTime,tv_awakeTime;
	private TextView tvUnit;
	private TextView tvVersion;
	private ImageView iv_lengthunits1;
	private ImageView iv_lengthunits2;
	private ImageView iv_weightunits1;
	private ImageView iv_weightunits2;
	private List<String> inActInterList;
	private ArrayAdapter<String> inActInterAdapter;
	private Spinner inActInterSpn;
	private BluetoothLeService mBluetoothLeService;
	private int[] brights;

	private void init() {
		setTitleName(getString(R.string.advanced_setting1));
		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		// Only the main panel starts visible. Each sub-panel is hidden until it is opened.
		sv_advanced.setVisibility(View.VISIBLE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_dateformat.setVisibility(View.GONE);
		sv_sleepSet.setVisibility(View.GONE);

		/**
		 * sleep bed time 
		 */
		try 
		{
			// Type code 2 reads an Integer. Any exception here, such as a missing or wrongly typed
			// value, falls back to 23:00 bed time and 07:00 wake time.
			sleep_bedTimeH = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEH_KEY", 2);
			sleep_bedTimeM = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEM_KEY", 2);
			sleep_awakeTimeH = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEH_KEY", 2);
			sleep_awakeTimeM = (Integer)ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEM_KEY", 2);
        } 
		catch (Exception e)
		{
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 00;
			sleep_awakeTimeH = 7;
			sleep_awakeTimeM = 00;
		}
		// Negative stored values also fall back to 23:00 and 07:00. Values above 23 or 59 are not
		// checked and are shown as stored.
		if(sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0)
		{
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 00;
			sleep_awakeTimeH = 7;
			sleep_awakeTimeM = 00;
		}
		// Pads each part to two digits, so hour 7 and minute 0 show as "07:00".
		tv_awakeTime.setText(String.format ("%02d", sleep_awakeTimeH)
				+ ":" + String.format ("%02d", sleep_awakeTimeM));
		tv_bedTime.setText(String.format ("%02d", sleep_bedTimeH)
				+ ":" + String.format ("%02d", sleep_bedTimeM));
		
		/**
		 * briness
		 */
		brinessValue = (Integer)ConfigHelper.getSharePref(this, "setting", "BRIGHTNESS_ITEM_KEY", 2);
		// A stored brightness of 0 or less is not applied.
		if (brinessValue > 0)
		{
			setBrightnessStaus(brinessValue);
		}
		
		// Runs after the sleep times and brightness are loaded, and before the unit and version
		// views are filled.
		initTimeFormat();
		
		((Boolean)ConfigHelper.getSharePref(this, "setting", "is_cent_kilometers_key", 4)).booleanValue();
		
		/**
		 * length units
		 */
		String unit = (String)ConfigHelper.getSharePref(this, "setting", "UNIT_KEY", 1);
		Logger.i("AdvancedActivity", "unit : " + unit);
		
		// Only the exact string "1" selects pounds/miles. Any other value shows
		// centimetres/kilometres.
		if(unit.equals("1")) {// pound
			iv_lengthunits1.setVisibility(View.GONE);
			iv_lengthunits2.setVisibility(View.VISIBLE);
			tvUnit.setText(getString(R.string.pound_miles));
		} else {// cent_kilometers
			iv_lengthunits1.setVisibility(View.VISIBLE);
			iv_lengthunits2.setVisibility(View.GONE);
			tvUnit.setText(getString(R.string.cent_kilometers1));
		} 

		// Type code 4 reads a Boolean. True shows the kilograms mark and false shows the other
		// weight mark.
		boolean is_kg = (Boolean)ConfigHelper.getSharePref(this, "setting", "is_kilograms_key", 4);
		
		if(is_kg) {
			iv_weightunits1.setVisibility(View.VISIBLE);
			iv_weightunits2.setVisibility(View.GONE);
		} else {
			iv_weightunits1.setVisibility(View.GONE);
			iv_weightunits2.setVisibility(View.VISIBLE);
		}
		
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A buildCode missing from the metadata bundle reads as 0.
			int msg = appInfo.metaData.getInt("buildCode", 0);
			
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(this, R.raw.server);
			Properties props = pu.getPropsObj();
			String verTest = props.getProperty("server.version", "test");		
			
			// When server.version is absent it defaults to "test", giving prefix "KT". Any other
			// value gives "KS".
			if (verTest.equals("test")) {
				verTest = "KT";
			} 
			else {
				verTest = "KS";
			}
			
			// For example, server.version "prod", versionName "2.1" and buildCode 7 give
			// "KS2.1.7".
			String version = verTest + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "." + msg;
			tvVersion.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e);
		}
		
		int bright = (Integer)ConfigHelper.getSharePref(this, "setting", "BRIGHTNESS_KEY", 2);
		int ringMode = (Integer)ConfigHelper.getSharePref(this, "setting", "RINGMODE_KEY", 2);
		int volue = (Integer)ConfigHelper.getSharePref(this, "setting", "VOLUE_KEY", 2);
		
		// Marks the first `bright` slots of brights with 1. `bright` must not exceed
		// brights.length. Slots at or past `bright` are never cleared here.
		for(int i=0; i<bright; i++) {
			brights[i] = 1;
		}
		
		changeBrightImg();
		
		// Only ringMode 1 checks the toggle. Any other value leaves the toggle as it was, rather
		// than unchecking it.
		if(ringMode == 1) {
			ring_btn.setChecked(true);
		} 
		
		sb_sound_unenable.setProgress(volue);
	}

	private int showdateType;
	private boolean is24H;
	private boolean isShowDate;
	private boolean isShowBattery;
	private boolean isVertical;
	private ImageView iv_timeformat_12;
	private ImageView iv_timeformat_24;
	private ImageView iv_timeformat_12_date;
	private ImageView iv_timeformat_24_date;
	private ImageView iv_timeformat_24_date_battery;
	private ImageView iv_timeformat_12_date_battery;
	private ImageView iv_timeformat_12_vertical;
	private ImageView iv_timeformat_24_vertical;
	private ImageView iv_timeformat_12_vertical_date;
	private ImageView iv_timeformat_24_vertical_date;

	/**
	 * Shows exactly one time-format check mark and sets the format flags to match. The choice
	 * comes from either a numeric type or a format string.
	 */
	private void setTimeformVisable(int type, String time_format) {
		//1 12h
		//2 24h
		//3 12h/b
		//4 24h/b
		//5 12h/d
		//6 24h/d
		//7 v/24h
		//8 v/12h
		//9 v/24h/d
		//10 v/12h/d
		showdateType = (Integer) ConfigHelper.getSharePref(this, "setting",
				"DATE_TYPE_ITEM_KEY", 2);
		Logger.d("AdvancedActivity", "timeformat read :" +time_format + " showdateType : " + showdateType);
		// In each branch the string is tested before the type, and the first matching branch wins.
		// A string that matches an earlier branch therefore overrides a later type. If neither
		// matches any branch, no view or flag changes and the flags keep their previous values.
		if ("12".equals(time_format) || type == 1) {
			iv_timeformat_12.setVisibility(View.VISIBLE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);
			
			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);

			is24H = false;
			isShowDate = false;
			isShowBattery = false;
			isVertical = false;
		} else if ("24".equals(time_format) || type == 2) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.VISIBLE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);
			
			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);

			is24H = true;
			isShowDate = false;
			isShowBattery = false;
			isVertical = false;
		} else if ("12_d_b".equals(time_format) || type == 3) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);
			
			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.VISIBLE);

			is24H = false;
			isShowDate = true;
			isShowBattery = true;
			isVertical = false;
		} else if ("24_d_b".equals(time_format) || type == 4) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);
			
			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.VISIBLE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);

			is24H = true;
			isShowDate = true;
			isShowBattery = true;
			isVertical = false;
		} else if ("12_d".equals(time_format) || type == 5) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);
			
			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.VISIBLE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);

			is24H = false;
			isShowDate = true;
			isShowBattery = false;
			isVertical = false;
		} else if ("24_d".equals(time_format) || type == 6) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);
			
			iv_timeformat_24_date.setVisibility(View.VISIBLE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);

			is24H = true;
			isShowDate = true;
			isShowBattery = false;
			isVertical = false;
		} else if ("24_v".equals(time_format) || type == 7) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.VISIBLE);
			
			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);
			
			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);

			is24H = true;
			isShowDate = false;
			isShowBattery = false;
			isVertical = true;
		} else if ("12_v".equals(time_format) || type == 8) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.VISIBLE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);
			
			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);

			is24H = false;
			isShowDate = false;
			isShowBattery = false;
			isVertical = true;
		} else if ("24_v_d".equals(time_format) || type == 9) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);

			iv_timeformat_12_vertical_date.setVisibility(View.GONE);
			iv_timeformat_24_vertical_date.setVisibility(View.VISIBLE);

			is24H = false;
			isShowDate = true;
			isShowBattery = true;
			isVertical = true;
		} else if ("12_v_d".equals(time_format) || type == 10) {
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.GONE);
			iv_timeformat_12_vertical.setVisibility(View.GONE);
			iv_timeformat_24_vertical.setVisibility(View.GONE);

			iv_timeformat_24_date.setVisibility(View.GONE);
			iv_timeformat_24_date_battery.setVisibility(View.GONE);
			iv_timeformat_12_date.setVisibility(View.GONE);
			iv_timeformat_12_date_battery.setVisibility(View.GONE);

			iv_timeformat_12_vertical_date.setVisibility(View.VISIBLE);
			iv_timeformat_24_vertical_date.setVisibility(View.GONE);

			is24H = false;
			isShowDate = true;
			isShowBattery = false;
			isVertical = true;
		} 

	}

	/**
	 * Initializes the 12/24 time format view and the interval spinner
	 * while no device is connected.
	 */
	private void initTimeFormat() {
		
		// While a device is connected, neither the time-format marks nor the interval spinner
		// adapter are set here.
		if(!BluetoothLeService.isConnected) {		
			String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);		
			// A null or empty stored format is treated as "24".
			if (time_format == null || time_format.equals("")) {
				time_format = "24";
			}
			
			// Type 0 matches no type test, so only the stored string picks the branch.
			setTimeformVisable(0, time_format);
			
			/**
			 * initialize interval time spinner 
			 */
			inActInterList = getIntervalData();
			inActInterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inActInterList);
			inActInterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			inActInterSpn.setAdapter(inActInterAdapter);
		}
	}

	/**
	 * Builds 16 interval labels in 15-minute steps. Position i stands for (i + 1) × 15 minutes, so
	 * position 3 is "1 hour" and position 15 is "4 hours".
	 */
	private List<String> getIntervalData() {
		List<String> list = new ArrayList<String>();
		list.add("15 minutes");
		list.add("30 minutes");
		list.add("45 minutes");
		list.add("1 hour");
		list.add("1h 15 min");
		list.add("1h 30 min");
		list.add("1h 45 min");
		list.add("2 hours");
		list.add("2h 15 min");
		list.add("2h 30 min");
		list.add("2h 45 min");
		list.add("3  hours");
		list.add("3h 15 min");
		list.add("3h 30 min");
		list.add("3h 45 min");
		list.add("4  hours");
		return list;
	}

}
