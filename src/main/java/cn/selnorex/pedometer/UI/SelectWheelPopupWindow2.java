package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import kankan.wheel.widget.OnWheelScrollListener;

/**
 * SelectWheelPopupWindow that also tells the caller when it is dismissed (the listener may be null).
 */
public class SelectWheelPopupWindow2 extends SelectWheelPopupWindow {

	public SelectWheelPopupWindow2(Activity context, String[] arr, int visibleItems, int currentItem,
			OnWheelScrollListener wheelScrollListener, PopupWindow.OnDismissListener dismissListener,
			View.OnClickListener itemsOnClick) {
		super(context, arr, visibleItems, currentItem, wheelScrollListener, itemsOnClick);
		if (dismissListener != null) {
			setOnDismissListener(dismissListener);
		}
	}
}
