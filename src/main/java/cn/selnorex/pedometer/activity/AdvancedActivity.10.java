package cn.selnorex.pedometer.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PublicData;
import cn.l11.selnorex.pedometer.activity.R;

// Advanced settings screen. The click handling here switches the screen to the time format
// settings and shows the panel that matches the selected device.
public class AdvancedActivity extends BaseActivity
{   
	private ImageButton btn_left1;
	private ImageButton btn_left2;
	private boolean isSetPush;
	private String deviceType;
   
    private ScrollView sv_advanced;
    private ScrollView sv_lengthunits;              // 设置长度单位
    private ScrollView sv_weightunits;              // 设置重量单位
    private ScrollView sv_scrollpushView;
    private ScrollView sv_timeformat;               // 设置时间制式
    private ScrollView sv_dateformat;               // 设置日期格式
    private ScrollView sv_time_format;               // 设置时间制式(BASIC)
    private ScrollView sv_display_format;               // 设置显示模式(TOUCH)
    private ScrollView sv_date_format;               // (TIME)
    
    
    private ImageView iv_display_format_timeWeek;
    private ImageView iv_display_format_clock;
    private ImageView iv_display_format_num;
    private ImageView iv_display_format_timeDateWeek;
    
    // 内部类 Click 监听器
    class ClickListener implements View.OnClickListener
    {
        // 时间制式
        private void timeFormatClick()
        {
            // The icons follow deviceType, while the panel below follows
            // PublicData.selectDeviceName. deviceType must be non-null here or equals throws.
            if(deviceType.equals("BASIC")) {
            	// 按已保存的日期格式显示对应的图标
            	int date_format = (Integer) ConfigHelper.getSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", 2);
            	Logger.i("AdvancedActivity", "==>>date_format: "+date_format);
            	switch(date_format) {
            	case 0:
            		iv_display_format_timeWeek.setVisibility(View.VISIBLE);
            		iv_display_format_clock.setVisibility(View.GONE);
            		iv_display_format_num.setVisibility(View.GONE);
            		iv_display_format_timeDateWeek.setVisibility(View.GONE);
            		break;
            	case 1:
            		iv_display_format_timeWeek.setVisibility(View.GONE);
            		iv_display_format_clock.setVisibility(View.VISIBLE);
            		iv_display_format_num.setVisibility(View.GONE);
            		iv_display_format_timeDateWeek.setVisibility(View.GONE);
            		break;
            	case 2:
            		iv_display_format_timeWeek.setVisibility(View.GONE);
            		iv_display_format_clock.setVisibility(View.GONE);
            		iv_display_format_num.setVisibility(View.VISIBLE);
            		iv_display_format_timeDateWeek.setVisibility(View.GONE);
            		break;
            	}
            }

            isSetPush = false;

            setTitleName(getString(R.string.timeformat));
            btn_left1.setVisibility(View.GONE);
            btn_left2.setVisibility(View.VISIBLE);

            sv_advanced.setVisibility(View.GONE);
            // selectDeviceName must be non-null. A name matching none of these four opens no
            // device-specific panel.
            if(PublicData.selectDeviceName.equals("TIME")){
            	sv_date_format.setVisibility(View.VISIBLE);
            }else if(PublicData.selectDeviceName.equals("BASIC")){
            	sv_time_format.setVisibility(View.VISIBLE);
            }else if(PublicData.selectDeviceName.equals("L50A")){
            	sv_timeformat.setVisibility(View.VISIBLE);
            }else if(PublicData.selectDeviceName.equals("TOUCH")){
            	sv_display_format.setVisibility(View.VISIBLE);
            }
            // sv_timeformat is shown for every device, on top of whatever device-specific panel
            // the branch above made visible.
            sv_timeformat.setVisibility(View.VISIBLE);
            // Hide the other settings panels so that only the time format view shows.
            sv_lengthunits.setVisibility(View.GONE);
            sv_weightunits.setVisibility(View.GONE);
            sv_scrollpushView.setVisibility(View.GONE);
            sv_dateformat.setVisibility(View.GONE);
                
            initTimeFormat();
        }
    }
}
