package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.l11.selnorex.pedometer.activity.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * A bottom popup with hour and minute wheels that reports the chosen time through TimeCallBack.
 */
public class TimeWheelPopupWindow extends PopupWindow {
	private View mMenuView;
	private WheelView wheelHourView;
	private WheelView wheelMinuteView;

	public TimeWheelPopupWindow(Activity context, int visibleItems, int hour, int minute, final TimeCallBack callBack) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.wheel_time_view, null);

		wheelHourView = (WheelView) mMenuView.findViewById(R.id.hour);
		wheelMinuteView = (WheelView) mMenuView.findViewById(R.id.minute);
		wheelHourView.setViewAdapter(new ArrayWheelAdapter<String>(context, twoDigits(24)));
		wheelHourView.setVisibleItems(visibleItems);
		// an unset time (-1) starts at 0
		wheelHourView.setCurrentItem(Math.max(0, hour));
		wheelMinuteView.setViewAdapter(new ArrayWheelAdapter<String>(context, twoDigits(60)));
		wheelMinuteView.setVisibleItems(visibleItems);
		wheelMinuteView.setCurrentItem(Math.max(0, minute));

		((Button) mMenuView.findViewById(R.id.timeWheelSave)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.callBack(wheelHourView.getCurrentItem(), wheelMinuteView.getCurrentItem());
				dismiss();
			}
		});
		((Button) mMenuView.findViewById(R.id.timeWheelCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable(0xB0000000));
		// a touch released above pop_layout closes the popup
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						&& event.getY() < mMenuView.findViewById(R.id.pop_layout).getTop()) {
					dismiss();
				}
				return true;
			}
		});
	}

	private static String[] twoDigits(int count) {
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = String.format("%02d", i);
		}
		return items;
	}

	public interface TimeCallBack {
		public void callBack(int hour, int minute);
	}
}
