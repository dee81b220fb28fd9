/*
 * Shows a bottom popup with one wheel over a caller-supplied string array and two buttons. The
 * caller passes the initial index, the number of visible rows and its own scroll listener, which
 * is how it learns the picked index. One click listener is shared by the Done and Gender buttons.
 * setWheelCurrentItem moves the wheel after construction, and a touch released on the dimmed area
 * above the panel dismisses the popup.
 */
package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.l11.selnorex.pedometer.activity.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SelectWheelPopupWindow extends PopupWindow {

    private Button btn_pick_photo;
    private Button btn_take_photo;
    private Button btn_gender;
    private Button btn_done;
    private View mMenuView;
    private WheelView wheelview;


    public SelectWheelPopupWindow(Activity context, String[] arr, int visibleItems, int currentItem, OnWheelScrollListener wheelScrollListener, View.OnClickListener itemsOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.wheel_view, null);

        wheelview = (WheelView) mMenuView.findViewById(R.id.wheelview);
        btn_done = (Button) mMenuView.findViewById(R.id.WheelDone);
        btn_gender = (Button) mMenuView.findViewById(R.id.WheelGender);

        // 设置按钮监听
        btn_done.setOnClickListener(itemsOnClick);
        // Both buttons share one listener, so it has to tell them apart by view id (WheelDone or
        // WheelGender).
        btn_gender.setOnClickListener(itemsOnClick);

        // 设置相应的显示与监听
        ArrayWheelAdapter<String> itemAdapter = new ArrayWheelAdapter<String>(
                context, arr);
        itemAdapter.setItemResource(R.layout.wheel_text_item);
        itemAdapter.setItemTextResource(R.id.text);
        wheelview.setViewAdapter(itemAdapter);
        wheelview.setVisibleItems(visibleItems);
        wheelview.setCurrentItem(currentItem);
        // This class keeps no record of the selection; the caller's listener has to read the
        // wheel's current item when scrolling ends.
        wheelview.addScrollingListener(wheelScrollListener);


        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.FILL_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Panel top in root coordinates; a release above it closes the popup, and every
                // touch reaching the root view is consumed.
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

    public void setWheelCurrentItem(int current) {
        // The index refers to the array given at construction, since the adapter is never
        // replaced.
        wheelview.setCurrentItem(current);
    }
}
