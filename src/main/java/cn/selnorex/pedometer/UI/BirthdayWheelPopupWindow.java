/*
 * Shows a pop-up window with year, month and day wheels for picking a birthday. It hands the
 * chosen array indices to a BirthdayCallBack when confirmed. One scroll listener serves all three
 * wheels and records each wheel's index when scrolling stops. A change of year or month rebuilds
 * the day wheel so it only offers the days of that month. Tapping above the picker panel, or
 * pressing cancel, closes the window without calling back.
 */
package cn.selnorex.pedometer.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.l11.selnorex.pedometer.activity.R;

import java.util.Arrays;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class BirthdayWheelPopupWindow extends PopupWindow {
	private View mMenuView;
	private WheelView wheelYearView;
	private WheelView wheelMonthView;
	private WheelView wheelDayView;

	/**
	 * Index of the selected item in each wheel's array, not a calendar value; these are the values
	 * passed to the callback.
	 */
	private int current_year_item;
	private int current_month_item;
	private int current_day_item;

	private Button birthdayWheelCancel;
	private Button birthdayWheelOK;
	
	private Activity context;
	
	private Handler handler = new Handler();

	private String[] arrYear;
	private String[] arrMonth;
	private String[] arrDay;
	
	private ArrayWheelAdapter<String> dayAdapter;
	
	public BirthdayWheelPopupWindow(final Activity context, String[] years,int yearCur,String[] months,int monthCur,String[] days, int dayCur,int visibleItems, final BirthdayCallBack callBack) {
		super(context);
		this.context = context;
		arrDay = days;
		arrYear = years;
		arrMonth = months;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.wheel_birthday_view, null);

		// An out-of-range starting index falls back to the first item, so setCurrentItem below
		// always gets a valid position.
		if(years.length<=yearCur || yearCur < 0){
			yearCur = 0;
		}

		if(months.length<=monthCur || monthCur < 0){
			monthCur = 0;
		}

		if (days.length <= dayCur || dayCur < 0) {
			dayCur = 0;
		}

		current_year_item = yearCur;
		current_month_item = monthCur;
		current_day_item = dayCur;

		wheelYearView = (WheelView) mMenuView.findViewById(R.id.year);
		wheelMonthView = (WheelView) mMenuView.findViewById(R.id.month);
		wheelDayView = (WheelView) mMenuView.findViewById(R.id.day);
		birthdayWheelCancel = (Button) mMenuView.findViewById(R.id.birthdayWheelCancel);
		birthdayWheelOK = (Button) mMenuView.findViewById(R.id.birthdayWheelSave);
		birthdayWheelOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs 50 ms after the tap and before the window is dismissed; it
				// receives the indices last stored by the scroll listener.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						callBack.callBack(current_year_item,current_month_item,current_day_item);
						dismiss();
					}
				}, 50);
			}
		});
		birthdayWheelCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		 ArrayWheelAdapter<String> yearAdapter = new ArrayWheelAdapter<String>(
		 context,  years);
		 yearAdapter.setItemResource(R.layout.wheel_text_item);
		 yearAdapter.setItemTextResource(R.id.text);
		 wheelYearView.setViewAdapter(yearAdapter);
		 // The same number of visible rows is used for all three wheels.
		 wheelYearView.setVisibleItems(visibleItems);
		 wheelYearView.setCurrentItem(yearCur);
		 wheelYearView.addScrollingListener(wheelScrollListener);
		 // The wheels' ids are replaced with 1, 2 and 3 so the shared wheelScrollListener can tell
		 // which wheel stopped.
		 wheelYearView.setId(1);
		 
		 ArrayWheelAdapter<String> monthAdapter = new ArrayWheelAdapter<String>(
		 context,  months);
		 monthAdapter.setItemResource(R.layout.wheel_text_item);
		 monthAdapter.setItemTextResource(R.id.text);
		 wheelMonthView.setViewAdapter(monthAdapter);
		 wheelMonthView.setVisibleItems(visibleItems);
		 wheelMonthView.setCurrentItem(monthCur);
		 wheelMonthView.addScrollingListener(wheelScrollListener);
		 wheelMonthView.setId(2);
		
		 // Runs after the year and month wheels have their positions, since updateDays reads both
		 // to size the day list.
		 updateDays();
		 wheelDayView.setVisibleItems(visibleItems);
		 wheelDayView.setCurrentItem(dayCur);
		 wheelDayView.addScrollingListener(wheelScrollListener);
		 wheelDayView.setId(3);
		
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// A touch counts as outside the picker when it lifts above the top of pop_layout;
				// every touch is consumed because true is returned.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

    private OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Year and month changes rebuild the day wheel; a day change only records the index.
            if(wheel.getId()==1){
                current_year_item = wheel.getCurrentItem();
                updateDays();
            }else if (wheel.getId() == 2) {
                current_month_item = wheel.getCurrentItem();
                updateDays();
            }
            else if (wheel.getId() == 3) {
                current_day_item = wheel.getCurrentItem();
            }
        }

    };

	@SuppressLint("NewApi")
	public void updateDays() {
		Calendar calendar = Calendar.getInstance();
		// The year comes from the years array; day 1 keeps the month from rolling over.
		calendar.set(Integer.parseInt(arrYear[wheelYearView.getCurrentItem()]), wheelMonthView.getCurrentItem(), 1);
	    int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
         dayAdapter = new ArrayWheelAdapter<String>(
		 context, Arrays.copyOf(arrDay, maxDays));
         dayAdapter.setItemResource(R.layout.wheel_text_item);
		 dayAdapter.setItemTextResource(R.id.text);
		 wheelDayView.setViewAdapter(dayAdapter);
		 // Keeps the selected day within the new month: day index 30 (the 31st) with April
		 // selected gives min(30, 31) = 30, so index 29, the 30th.
		 int curDay = Math.min(maxDays, wheelDayView.getCurrentItem() + 1);
		 wheelDayView.setCurrentItem(curDay-1, true);
	}

	public interface BirthdayCallBack {
		public void callBack(int year, int month, int day);
	}
}
