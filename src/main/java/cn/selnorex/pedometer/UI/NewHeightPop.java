/*
 * Shows a bottom popup for picking a height on three wheels: a whole part, a fractional part and a
 * unit, where index 0 is "ft in" and 1 is "cm". The wheels' current indices are copied into the
 * static PublicData.heightVal_int, heightVal_dec and heightVal_unit when the popup is built and
 * whenever a wheel stops scrolling. The caller's click listener for Save and Cancel can therefore
 * read the choice from PublicData. Changing the unit wheel swaps the value arrays of the other two
 * wheels between the feet and centimetre lists held in PublicData.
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

import apps.utils.Logger;
import apps.utils.PublicData;

import cn.l11.selnorex.pedometer.activity.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class NewHeightPop extends PopupWindow {
    private Button btn_save = null;
    private Button btn_Cancel = null;
    private Activity context;
    private View mMenuView;

    public NewHeightPop(Activity context, String[] ArrHeight_Intval, int currentIntValItem, String[] arrHeight_decVal,
                        int currentDecValItem, String[] arrUnit, int currentUnitItem, int visibleItems,
                        View.OnClickListener itemsOnClick) {

        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.wheel_height_view, null);

        wheelHeightIntView = (WheelView) mMenuView.findViewById(R.id.Height_Int);
        wheelHeightDecView = (WheelView) mMenuView.findViewById(R.id.Height_Dec);
        wheelHeightUnitView = (WheelView) mMenuView.findViewById(R.id.Height_Unit);
        btn_save = (Button) mMenuView.findViewById(R.id.HeightWheelSave);
        btn_Cancel = (Button) mMenuView.findViewById(R.id.HeightWheelCancel);

        // 设置按钮监听
        btn_save.setOnClickListener(itemsOnClick);
        btn_Cancel.setOnClickListener(itemsOnClick);

        // 设置相应的显示与监听
        wheelHeightIntView.setVisibleItems(visibleItems);
        // wheelScrollListener is a field initialiser, which Java runs before this constructor
        // body, so it is already set here even though it is declared further down.
        wheelHeightIntView.addScrollingListener(wheelScrollListener);
        // The fixed ids 1, 2 and 3 replace the layout ids, so after this the wheels can no longer
        // be found by R.id.Height_Int and its siblings.
        wheelHeightIntView.setId(1);

        wheelHeightDecView.setVisibleItems(visibleItems);
        wheelHeightDecView.addScrollingListener(wheelScrollListener);
        wheelHeightDecView.setId(2);

        // 设置单位的显示与监听
        ArrayWheelAdapter<String> HeightUnitAdapter;

        HeightUnitAdapter = new ArrayWheelAdapter<String>(context, new String[]{"ft in", "cm"});
        HeightUnitAdapter.setItemResource(R.layout.wheel_text_item);
        HeightUnitAdapter.setItemTextResource(R.id.text);
        wheelHeightUnitView.setViewAdapter(HeightUnitAdapter);
        wheelHeightUnitView.setVisibleItems(visibleItems);
        wheelHeightUnitView.setCurrentItem(currentUnitItem);
        wheelHeightUnitView.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {
                // Saves the positions first, then reloads the value wheels for the newly chosen
                // unit. SetUnit saves again at its end, so PublicData.heightVal_unit ends up as
                // the new unit.
                SaveWheelHeightData();
                Logger.i("NewHeighPop", "888---" + PublicData.heightVal_int + "---" + PublicData.heightVal_dec
                            + "---" + PublicData.heightVal_unit);
                SetUnit(wheel.getCurrentItem());
            }
        });
        wheelHeightUnitView.setId(3);
        // Loads the arrays for the starting unit before the two value wheels are positioned, so
        // their starting indices below point into the right list.
        SetUnit(currentUnitItem);
        // 设置默认的定位
        wheelHeightIntView.setCurrentItem(currentIntValItem);
        wheelHeightDecView.setCurrentItem(currentDecValItem);

        // SetUnit already saved the positions, but before the value wheels were moved. Saving
        // again here makes PublicData match the starting indices before any scrolling.
        PublicData.heightVal_int = wheelHeightIntView.getCurrentItem();
        PublicData.heightVal_dec = wheelHeightDecView.getCurrentItem();
        PublicData.heightVal_unit = wheelHeightUnitView.getCurrentItem();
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
            public boolean onTouch(View v, MotionEvent event) {

                // Top of the inner panel in the root view's coordinates; a touch released above it
                // lands on the semi-transparent backdrop.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch that reaches the root view, including those
                // that do not dismiss.
                return true;
            }
        });

    }

    private WheelView wheelHeightIntView;
    private WheelView wheelHeightDecView;
    private WheelView wheelHeightUnitView;

    private ArrayWheelAdapter<String> dayAdapter;


    private OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
        }

        // Shared by the whole-part and fractional-part wheels. It ignores which wheel stopped and
        // copies all three indices, so PublicData holds a matching triple.
        public void onScrollingFinished(WheelView wheel) {
            PublicData.heightVal_int = wheelHeightIntView.getCurrentItem();
            PublicData.heightVal_dec = wheelHeightDecView.getCurrentItem();
            PublicData.heightVal_unit = wheelHeightUnitView.getCurrentItem();
            Logger.i("NewHeighPop", "888---" + PublicData.heightVal_int + "---" + PublicData.heightVal_dec + "---"
                        + PublicData.heightVal_unit);
        }
    };


    /**
     * Stores indices, not heights; turning an index into a value needs the array that SetUnit
     * loaded for the saved unit.
     */
    private void SaveWheelHeightData() {
        // 保存看选择的数值 方便到时候转换
        PublicData.heightVal_int = wheelHeightIntView.getCurrentItem();
        PublicData.heightVal_dec = wheelHeightDecView.getCurrentItem();
        PublicData.heightVal_unit = wheelHeightUnitView.getCurrentItem();
    }

    private void SetUnit(int AUnit) {
        ArrayWheelAdapter<String> HeightIntAdapter;
        ArrayWheelAdapter<String> HeightDecAdapter;

        // 0 matches the first unit label "ft in"; any other index, such as 1 for "cm", picks the
        // centimetre arrays.
        if (AUnit == 0) {
            HeightIntAdapter = new ArrayWheelAdapter<String>(context, PublicData.arrHeightFt_Int);
            HeightDecAdapter = new ArrayWheelAdapter<String>(context, PublicData.arrHeightFt_Dec);

        } else {
            HeightIntAdapter = new ArrayWheelAdapter<String>(context, PublicData.arrHeight_Int);
            HeightDecAdapter = new ArrayWheelAdapter<String>(context, PublicData.arrHeight_Dec);
        }

        HeightIntAdapter.setItemResource(R.layout.wheel_text_item);
        HeightIntAdapter.setItemTextResource(R.id.text);
        // 设置整数部分
        wheelHeightIntView.setViewAdapter(HeightIntAdapter);
        wheelHeightIntView.invalidate();

        HeightDecAdapter.setItemResource(R.layout.wheel_text_item);
        HeightDecAdapter.setItemTextResource(R.id.text);
        // 设置小数部分
        wheelHeightDecView.setViewAdapter(HeightDecAdapter);
        wheelHeightDecView.invalidate();

        // Saves after the adapter swap so the stored unit and indices describe what the wheels now
        // show.
        SaveWheelHeightData();
    }
}
