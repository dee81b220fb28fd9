package cn.selnorex.pedometer.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PublicData;
import cn.l11.selnorex.pedometer.activity.R;

/**
 * Settings screen built from several panels in one layout. Panels are switched by changing their
 * visibility rather than by opening new activities.
 */
public class AdvancedActivity extends BaseActivity {

	private RelativeLayout layout_sleep_bedtime, layout_sleep_awakeTime;
	private TextView tv_bedTime, tv_sleepsw;
	CheckBox cbxSleepSW;
	private CheckBox cbx_inactivitysw;
	private TextView tv_awakeTime;
	private TextView top_title_time, top_title_battery;
	private ImageView img_bri01, img_bri02, img_bri03;
	private ScrollView sv_sleepSet, sv_advanced, sv_timeformat,
			sv_dateformat, sv_display_format, sv_advanced_setting,
			sv_lengthunits, sv_weightunits,sv_time_format,sv_date_format;
	private RelativeLayout sv_notifications, layout_country;
	private RelativeLayout layout_time_format_12, layout_time_format_24;
	private ImageView iv_time_format_12, iv_time_format_24;
	private RelativeLayout layout_date_format_date, layout_date_format_dateBat;
	private RelativeLayout layout_date_format_dateWeek, layout_date_format_dateWeekBat;
	private ImageView iv_date_format_date, iv_date_format_dateBat;
	private ImageView iv_date_format_dateWeek, iv_date_format_dateWeekBat;
	private ScrollView sv_scrollpushView;
	private RelativeLayout layout_timeformat, layout_dateform,
			layout_timeformat_12, layout_timeformat_24, layout_timeformat_24_date, layout_display_format_clock,
			layout_timeformat_24_vertical_date, layout_timeformat_12_vertical_date,
			layout_notification, layout_unitset, layout_aboutus, layout_advanced_setting
			,layout_timeformat_12_date, layout_timeformat_12_date_battery, layout_inactivity
			,layout_timeformat_24_date_battery,layout_timeformat_24_vertical,layout_timeformat_12_vertical;
	private ImageView iv_timeformat_12, iv_timeformat_24,
			iv_timeformat_24_date,iv_timeformat_24_vertical
			,iv_timeformat_12_vertical,iv_timeformat_24_vertical_date,iv_timeformat_12_vertical_date
			,iv_display_format_clock,iv_display_format_num,iv_display_format_timeDateWeek,iv_display_format_timeWeek;
	private RelativeLayout layout_display_format_num, layout_display_format_timeDateWeek
	,layout_display_format_timeWeek;
	
	private ImageView iv_timeformat_12_date, iv_timeformat_12_date_battery;
	private ToggleButton tog_smspush, tog_callpush, ring_btn;
	private TextView tvUnit,tv_end,tv_interval;
	private ImageButton btn_left1, btn_left2;
	private ImageView iv_timeformat_24_date_battery, iv_lengthunits1,
			iv_lengthunits2, iv_weightunits1, iv_weightunits2;
	private SeekBar sb_sound_unenable;
	private ImageView iv_plan_img,iv_plan1_img,iv_plan2_img,iv_plan3_img,iv_plan4_img;
	private RelativeLayout layout_date_dd,layout_date_mm,layout_date_yy;
	private ImageView iv_datetype_dd,iv_datetype_mm,iv_datetype_yy;
	private RelativeLayout layout_sleepsetup;
	private ScrollView sv_inactivity;
	private RelativeLayout layout_inactivity_interval, layout_inactivity_start
			, layout_inactivity_end;
	private TextView tv_save;
	private ToggleButton togglebutton_time1, togglebutton_time2,
			togglebutton_time3, togglebutton_time4, togglebutton_time5,
			togglebutton_time6, togglebutton_time7;
	private TextView tvVersion;
	private int setupType;
	
	/**
	 * Switches the screen to the date-type choice and marks the saved order. It uses views
	 * assigned in findView, so findView must run first, or these calls throw NullPointerException.
	 */
	private void initDateTypes() {
		setupType = 1;
		// The numeric arguments are the View constants 0 = VISIBLE, 4 = INVISIBLE and 8 = GONE.
		// This shows the second back button and removes the first from layout.
		btn_left2.setVisibility(0);
		btn_left1.setVisibility(8);
		setTitleName(getString(R.string.timeformat));
		// Hides these panels with GONE so they take no space. sv_dateformat and sv_timeformat are
		// not touched here.
		sv_advanced.setVisibility(8);
		sv_time_format.setVisibility(8);
		sv_date_format.setVisibility(8);
		sv_display_format.setVisibility(8);
		sv_lengthunits.setVisibility(8);
		sv_weightunits.setVisibility(8);
		sv_scrollpushView.setVisibility(8);
		// The result is cast to Integer and unboxed into an int. A missing (null) value throws
		// NullPointerException here, and a value of another type under "DATE_TYPE_ITEM_KEY" throws
		// ClassCastException. This reads the same "setting" store as findView, but through
		// PublicData.appContext2 instead of this activity.
		int showDateType = (Integer) ConfigHelper.getSharePref(
				PublicData.appContext2, "setting",
				"DATE_TYPE_ITEM_KEY",
				2);
		// Exactly one mark is shown (0 = VISIBLE) for the stored date order: 0 dd.mm.yy, 1
		// mm.dd.yy, 2 yy.mm.dd. The others use 4 (INVISIBLE), which keeps their space so the rows
		// do not shift. Any other stored value leaves all three marks as they were.
		switch (showDateType) {
		case 0:// dd.mm.yy
			iv_datetype_dd.setVisibility(0);
			iv_datetype_mm.setVisibility(4);
			iv_datetype_yy.setVisibility(4);
			break;

		case 1:// mm.dd.yy
			iv_datetype_dd.setVisibility(4);
			iv_datetype_mm.setVisibility(0);
			iv_datetype_yy.setVisibility(4);
			break;
		case 2:// yy.mm.dd
			iv_datetype_dd.setVisibility(4);
			iv_datetype_mm.setVisibility(4);
			iv_datetype_yy.setVisibility(0);
			break;

		default:
			break;
		}
	}
			
	/**
	 * Looks up every view this screen uses and applies the per-device row visibility. Lookups
	 * return null for ids not in the current content view, and those nulls only fail later when
	 * the field is used.
	 */
	private void findView() {
		tv_title = (TextView) findViewById(R.id.title);
		tv_sleepsw =(TextView) findViewById(R.id.tv_sleepsw);
		cbxSleepSW =(CheckBox) findViewById(R.id.btn_sleepsw);
		// The cast and unboxing to boolean throw if "AUTOSLEEP_KEY" holds a non-Boolean or null
		// value. The checkbox state is set once here and is not refreshed later in this method.
		boolean isAutoSleep = (Boolean)ConfigHelper.getSharePref(AdvancedActivity.this, "setting", 
				"AUTOSLEEP_KEY", 4);
        cbxSleepSW.setChecked(isAutoSleep);
		top_title_time = (TextView) findViewById(R.id.top_title_time);
		top_title_battery = (TextView) findViewById(R.id.top_title_battery);
		img_bri01 = (ImageView) findViewById(R.id.img_bri01);
		img_bri02 = (ImageView) findViewById(R.id.img_bri02);
		img_bri03 = (ImageView) findViewById(R.id.img_bri03);
		tv_awakeTime = (TextView) findViewById(R.id.tv_awakeTime);
		tv_bedTime = (TextView) findViewById(R.id.tv_bedtime);
		tvUnit=(TextView) findViewById(R.id.tv_unit);
		layout_sleep_bedtime = (RelativeLayout)findViewById(R.id.layout_sleep_bedtime);
		layout_sleep_awakeTime = (RelativeLayout)findViewById(R.id.layout_sleep_wakeuptime);
		
		sv_sleepSet = (ScrollView) findViewById(R.id.sv_sleepSet);
		btn_left1 = (ImageButton) findViewById(R.id.btn_left1);
		btn_left2 = (ImageButton) findViewById(R.id.btn_left2);
		sv_advanced = (ScrollView) findViewById(R.id.sv_advanced);
		sv_lengthunits = (ScrollView) findViewById(R.id.sv_lengthunits);
		sv_weightunits = (ScrollView) findViewById(R.id.sv_weightunits);
		sv_scrollpushView = (ScrollView) findViewById(R.id.scroll_pushView);
		sv_notifications = (RelativeLayout) findViewById(R.id.layout_pushset);
		layout_country = (RelativeLayout) findViewById(R.id.layout_country);
		sv_timeformat = (ScrollView) findViewById(R.id.sv_timeformat);
		sv_dateformat = (ScrollView) findViewById(R.id.sv_DateForm);
		layout_timeformat = (RelativeLayout) findViewById(R.id.layout_timeformat);
		layout_dateform = (RelativeLayout) findViewById(R.id.layout_dateform);
		layout_timeformat_12 = (RelativeLayout) findViewById(R.id.layout_timeformat_12);
		layout_timeformat_24 = (RelativeLayout) findViewById(R.id.layout_timeformat_24);
		layout_timeformat_24_date = (RelativeLayout) findViewById(R.id.layout_timeformat_24_date);
		layout_timeformat_24_date_battery = (RelativeLayout) findViewById(R.id.layout_timeformat_24_date_battery);
		layout_timeformat_24_vertical = (RelativeLayout) findViewById(R.id.layout_timeformat_24_vertical);
		layout_timeformat_12_vertical = (RelativeLayout) findViewById(R.id.layout_timeformat_12_vertical);
		layout_timeformat_24_vertical_date = (RelativeLayout) findViewById(R.id.layout_timeformat_24_vertical_date);
		layout_timeformat_12_vertical_date = (RelativeLayout) findViewById(R.id.layout_timeformat_12_vertical_date);
		layout_notification = (RelativeLayout) findViewById(R.id.layout_notification);
		layout_unitset = (RelativeLayout) findViewById(R.id.layout_lengthunits);
		layout_aboutus = (RelativeLayout) findViewById(R.id.layout_about_app);
		layout_advanced_setting = (RelativeLayout) findViewById(R.id.layout_advanced_setting);
		layout_timeformat = (RelativeLayout) findViewById(R.id.layout_timeformat);
		// deviceType must not be null, or the equals calls below throw NullPointerException. Both
		// comparisons are exact and case-sensitive.
		String deviceType = (String) ConfigHelper.getSharePref(
				AdvancedActivity.this, "setting",
				"CURRENT_BIND_DEVICE_ITEM",
				1);
		// Only "TOUCH" shows the advanced-setting row and its divider. Every other device type
		// hides both with GONE, so the list closes up without a gap.
		if (deviceType.equals("TOUCH")) {
			layout_advanced_setting.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.line_adv)).setVisibility(View.VISIBLE);
			// isShown() is true only if this view and every ancestor are visible and attached. The
			// logged value can therefore be false even right after setVisibility(VISIBLE).
			Logger.e("AdvancedActivity",
					"==>>line_adv isVisible1: "+((TextView)findViewById(R.id.line_adv)).isShown());
		} else {
			layout_advanced_setting.setVisibility(View.GONE);
			((TextView)findViewById(R.id.line_adv)).setVisibility(View.GONE);
			Logger.e("AdvancedActivity",
					"==>>line_adv isVisible2: "+((TextView)findViewById(R.id.line_adv)).isShown());
		}
		// This check is independent of the one above. "L28H" hides the time-format row and
		// divider, and every other type shows them again. The two outcomes combine, so a "TOUCH"
		// device gets the advanced row and the time-format row.
		if (deviceType.equals("L28H")) {
			layout_timeformat.setVisibility(View.GONE);
			((TextView)findViewById(R.id.line_time)).setVisibility(View.GONE);
			Logger.e("AdvancedActivity",
					"==>>line_time isVisible1: "+((TextView)findViewById(R.id.line_time)).isShown());
		} else {
			layout_timeformat.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.line_time)).setVisibility(View.VISIBLE);
			Logger.e("AdvancedActivity",
					"==>>line_time isVisible2: "+((TextView)findViewById(R.id.line_time)).isShown());
		}
		layout_timeformat_12_date = (RelativeLayout) findViewById(R.id.layout_timeformat_12_date);
		layout_timeformat_12_date_battery = (RelativeLayout) findViewById(R.id.layout_timeformat_12_date_battery);
		tog_callpush = (ToggleButton) findViewById(R.id.togCall);
		tog_smspush = (ToggleButton) findViewById(R.id.togSMS);
		iv_timeformat_12 = (ImageView) findViewById(R.id.iv_timeformat_12);
		iv_timeformat_24 = (ImageView) findViewById(R.id.iv_timeformat_24);
		iv_timeformat_24_date = (ImageView) findViewById(R.id.iv_timeformat_24_date);
		iv_timeformat_24_date_battery = (ImageView) findViewById(R.id.iv_timeformat_24_date_battery);
		iv_timeformat_24_vertical = (ImageView) findViewById(R.id.iv_timeformat_24_vertical);
		iv_timeformat_12_vertical= (ImageView) findViewById(R.id.iv_timeformat_12_vertical);
		iv_timeformat_24_vertical_date= (ImageView) findViewById(R.id.iv_timeformat_24_vertical_date);
		iv_timeformat_12_vertical_date= (ImageView) findViewById(R.id.iv_timeformat_12_vertical_date);
		iv_timeformat_12_date= (ImageView) findViewById(R.id.iv_timeformat_12_date);
		iv_timeformat_12_date_battery= (ImageView) findViewById(R.id.iv_timeformat_12_date_battery);
		iv_lengthunits1 = (ImageView) findViewById(R.id.iv_lengthunits1);
		iv_lengthunits2 = (ImageView) findViewById(R.id.iv_lengthunits2);
		iv_weightunits1 = (ImageView) findViewById(R.id.iv_weightunits1);
		iv_weightunits2 = (ImageView) findViewById(R.id.iv_weightunits2);

		iv_datetype_dd = (ImageView) findViewById(R.id.imgdd);
		iv_datetype_mm = (ImageView) findViewById(R.id.imgmm);
		iv_datetype_yy = (ImageView) findViewById(R.id.imgyy);
		layout_date_dd = (RelativeLayout) findViewById(R.id.layout_date_dd);
		layout_date_mm = (RelativeLayout) findViewById(R.id.layout_date_mm);
		layout_date_yy = (RelativeLayout) findViewById(R.id.layout_date_yy);
	
		layout_sleepsetup = (RelativeLayout) findViewById(R.id.layout_presetsleep);
		layout_inactivity = (RelativeLayout) findViewById(R.id.layout_inactivity);
		sv_inactivity = (ScrollView) findViewById(R.id.sv_inactivity);
		cbx_inactivitysw = (CheckBox) findViewById(R.id.cbx_inactivitysw);
		layout_inactivity_interval = (RelativeLayout) findViewById(R.id.layout_inactivity_interval);
		layout_inactivity_start = (RelativeLayout) findViewById(R.id.layout_inactivity_start);
		layout_inactivity_end = (RelativeLayout) findViewById(R.id.layout_inactivity_end);
		tv_interval = (TextView) findViewById(R.id.tv_interval);
		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_end = (TextView) findViewById(R.id.tv_end);
		togglebutton_time1 = (ToggleButton) findViewById(R.id.togglebutton_time1);
		togglebutton_time2 = (ToggleButton) findViewById(R.id.togglebutton_time2);
		togglebutton_time3 = (ToggleButton) findViewById(R.id.togglebutton_time3);
		togglebutton_time4 = (ToggleButton) findViewById(R.id.togglebutton_time4);
		togglebutton_time5 = (ToggleButton) findViewById(R.id.togglebutton_time5);
		togglebutton_time6 = (ToggleButton) findViewById(R.id.togglebutton_time6);
		togglebutton_time7 = (ToggleButton) findViewById(R.id.togglebutton_time7);
		// The interval spinner is kept with the inactivity views above. The spinner is only looked
		// up here; no adapter or listener is set in this method.
		inActInterSpn = (Spinner) findViewById(R.id.intervalSpn);
		tv_save = (TextView) findViewById(R.id.tv_save);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		
		sv_time_format = (ScrollView) findViewById(R.id.sv_time_format);
		sv_date_format = (ScrollView) findViewById(R.id.sv_date_format);
		sv_display_format = (ScrollView) findViewById(R.id.sv_display_format);
		sv_advanced_setting = (ScrollView) findViewById(R.id.sv_advanced_setting);
		iv_time_format_12 = (ImageView) findViewById(R.id.iv_time_format_12);
		iv_time_format_24 = (ImageView) findViewById(R.id.iv_time_format_24);
		
		iv_date_format_date = (ImageView) findViewById(R.id.iv_date_format_date);
		iv_date_format_dateBat = (ImageView) findViewById(R.id.iv_date_format_dateBat);
		iv_date_format_dateWeek = (ImageView) findViewById(R.id.iv_date_format_dateWeek);
		iv_date_format_dateWeekBat = (ImageView) findViewById(R.id.iv_date_format_dateWeekBat);
		iv_display_format_timeWeek = (ImageView) findViewById(R.id.iv_display_format_timeWeek);
		iv_display_format_clock = (ImageView) findViewById(R.id.iv_display_format_clock);
		iv_display_format_num = (ImageView) findViewById(R.id.iv_display_format_num);
		iv_display_format_timeDateWeek= (ImageView) findViewById(R.id.iv_display_format_timeDateWeek);
		
		layout_time_format_12 = (RelativeLayout) findViewById(R.id.layout_time_format_12);
		layout_time_format_24 = (RelativeLayout) findViewById(R.id.layout_time_format_24);
		layout_date_format_date = (RelativeLayout) findViewById(R.id.layout_date_format_date);
		layout_date_format_dateBat = (RelativeLayout) findViewById(R.id.layout_date_format_dateBat);
		layout_date_format_dateWeek = (RelativeLayout) findViewById(R.id.layout_date_format_dateWeek);
		layout_date_format_dateWeekBat = (RelativeLayout) findViewById(R.id.layout_date_format_dateWeekBat);
		layout_display_format_timeWeek = (RelativeLayout) findViewById(R.id.layout_display_format_timeWeek);
		layout_display_format_clock = (RelativeLayout) findViewById(R.id.layout_display_format_clock);
		layout_display_format_num = (RelativeLayout) findViewById(R.id.layout_display_format_num);
		layout_display_format_timeDateWeek = (RelativeLayout) findViewById(R.id.layout_display_format_timeDateWeek);
		
		
		iv_plan_img = (ImageView) findViewById(R.id.iv_plan_img);
		iv_plan1_img = (ImageView) findViewById(R.id.iv_plan1_img);
		iv_plan2_img = (ImageView) findViewById(R.id.iv_plan2_img);
		iv_plan3_img = (ImageView) findViewById(R.id.iv_plan3_img);
		iv_plan4_img = (ImageView) findViewById(R.id.iv_plan4_img);
		// brightImgs needs at least five slots, or index 4 throws ArrayIndexOutOfBoundsException.
		// These assignments must stay after the five lookups above, or the array holds nulls.
		// Index 0 is iv_plan_img and 1 to 4 are iv_plan1_img to iv_plan4_img.
		brightImgs[0] = iv_plan_img;
		brightImgs[1] = iv_plan1_img;
		brightImgs[2] = iv_plan2_img;
		brightImgs[3] = iv_plan3_img;
		brightImgs[4] = iv_plan4_img;
		ring_btn = (ToggleButton) findViewById(R.id.ring_btn);
		sb_sound_unenable = (SeekBar) findViewById(R.id.sb_sound_unenable);
	}

  
	/**
	 * Fills the three brightness segments up to the given level (1 to 3).
	 */
	private void setBrightnessStaus(int i) {
		// The first segment is always full. The second is full from level 2 and the third only at
		// level 3, e.g. level 2 gives full, full, empty. Values other than 1 to 3 leave all three
		// images unchanged.
		switch (i) {
		case 1:
			img_bri01.setImageResource(R.drawable.briness_lf);
			img_bri02.setImageResource(R.drawable.briness_me);
			img_bri03.setImageResource(R.drawable.briness_re);
			break;
		case 2:
			img_bri01.setImageResource(R.drawable.briness_lf);
			img_bri02.setImageResource(R.drawable.briness_mf);
			img_bri03.setImageResource(R.drawable.briness_re);
			break;
		case 3:
			img_bri01.setImageResource(R.drawable.briness_lf);
			img_bri02.setImageResource(R.drawable.briness_mf);
			img_bri03.setImageResource(R.drawable.briness_rf);
			break;
		}
	}

}
