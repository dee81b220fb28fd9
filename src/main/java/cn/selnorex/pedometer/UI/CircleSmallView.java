/*
 * The four-argument constructor picks colours, an icon resource, two label strings and a goal for
 * one metric chosen by viewType (3 steps, 4 calories, 5 distance, 6 sleep minutes, 7 active
 * minutes). It reads the goal from the "setting" shared preferences and falls back to a default
 * when that value is zero. Callers then push progress through setCurval and the other setters,
 * each of which calls invalidate so onDraw repaints. onDraw sizes everything in dp through dp2px
 * and sweeps the arc by the ratio curval / goalval.
 */
package cn.selnorex.pedometer.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PublicData;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * Draws a white disc with a grey ring, a progress arc for curval against goalval, and a centred
 * icon. Every instance shares the static paint and resets its colour, style and stroke width on
 * each draw.
 */
public class CircleSmallView extends View {

    private Context context;
    private float curval, goalval;
    private static final String TAG = "CircleDataView";
    /**
     * Static, so when the four-argument constructor assigns a new Paint, every existing instance
     * draws with that one from then on.
     */
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These defaults have no alpha byte, so Paint reads them as fully transparent ARGB colours.
     * The four-argument constructor overwrites them with opaque 0xff-prefixed values, while the
     * shorter constructors keep them; drawcolor changes only through setDrawcolor.
     */
    private int titlecolor = 0x1ea84e;
    private int bgcolor = 0xa0a09b;
    private int drawcolor = 0x5eb749;

    private int titleico;
    private String titleDesc = "goal:";
    private String buttomDesc = "STEP TAKEN";
    private int viewType = 0;

    /**
     * Outer radius of the disc and ring in dp. The 6 dp stroke is centred on this radius, so the
     * drawing reaches 58 dp from the centre and needs a view at least 116 dp across to stay inside
     * the canvas.
     */
    private static final int circle_r = 55;
    /**
     * Icon size in dp; onDraw halves it to get a half-side, so the icon fills a square about 35 dp
     * wide.
     */
    private static final int ico_r = 35;

    private int unit = 0;//默认为公制单位

    public CircleSmallView(Context context) {
        super(context);
        this.context = context;
    }

    public CircleSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        invalidate();
    }

    public void setGoalval(float goal) {
    }

    public void setCurval(float curval) {
        // Negative progress is clamped to 0, so with a positive goal the sweep angle in onDraw is
        // never negative.
        this.curval = (curval < 0) ? 0 : curval;
        invalidate();
    }

    public void setDrawcolor(int dcolor) {
        this.drawcolor = dcolor;
        invalidate();
    }

    public void setTitleico(int titleico) {
        this.titleico = titleico;
        invalidate();
    }

    public void setTitleDesc(String titleDesc) {
        this.titleDesc = titleDesc;
        invalidate();
    }

    public void setButtomDesc(String buttomDesc) {
        this.buttomDesc = buttomDesc;
        invalidate();
    }

    public CircleSmallView(Context context, float curval, float goalval, int viewType) {
        super(context);
        Logger.d("dd", "Create DataView");
        this.context = context;
        this.curval = curval;
        this.viewType = viewType;
        // Replaces the static paint shared by all instances; anti-aliasing is switched on right
        // after because this Paint is built without the flag.
        paint = new Paint();
        paint.setAntiAlias(true); // 设置画笔为抗锯齿
        // Only 3 to 7 are handled; any other viewType leaves goalval at 0 and keeps the
        // transparent default colours.
        switch (viewType) {

            case 3:// 步数
                titlecolor = 0xff1ea84e;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xff5eb749;
                titleico = R.drawable.step_ico;
                // The stored Integer target is unboxed into the float goalval; a stored 0 falls
                // back to 7000 steps below.
                this.goalval = (Integer) ConfigHelper.getSharePref(context, "setting", "total_target_steps_key", ConfigHelper.DATA_INT);
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.bar_title_steps);
                if (this.goalval == 0) {
                    this.goalval = 7000;
                }
                break;

            case 4:// 热量
                titlecolor = 0xffe53d0b;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xffe73f0b;
                titleico = R.drawable.calu_ico;
                titleDesc = context.getString(R.string.goal);
                // Same pattern as steps: a zero calorie target becomes 350.
                this.goalval = (Integer) ConfigHelper.getSharePref(context, "setting", "total_target_calories_key", ConfigHelper.DATA_INT);
                if (this.goalval == 0) {
                    this.goalval = 350;
                }
                buttomDesc = context.getString(R.string.bar_title_calories);
                break;

            case 5:// 距离
                titlecolor = 0xff28b8b2;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xff32b2b3;
                titleico = R.drawable.distan_ico;
                // A zero distance target becomes 5; the stored height unit then decides the bottom
                // label.
                this.goalval = (Integer) ConfigHelper.getSharePref(context, "setting", "total_target_distance_key", ConfigHelper.DATA_INT);
                if (this.goalval == 0) {
                    this.goalval = 5;
                }
                titleDesc = context.getString(R.string.goal);
                Logger.i(TAG, "==>>goalval: " + goalval);
                String unitStr = (String) ConfigHelper.getSharePref(context, "setting", "heightunit", ConfigHelper.DATA_STRING);
                // A missing or empty unit string is treated as "0", so parseInt gets a number and
                // the km label is chosen. Any other value, such as "1", picks the feet/miles
                // label, and a non-numeric string would make Integer.parseInt throw
                // NumberFormatException.
                if (unitStr == null || unitStr.equals("")) {
                    unitStr = "0";//默认是公制单位
                }
                Logger.i(TAG, "==>>goalval: " + goalval);
                unit = Integer.parseInt(unitStr);
                buttomDesc = context.getString(unitStr.equals("0") ? R.string.km : R.string.feetmiles);

                break;

            case 6:// 睡眠（分钟）
                titlecolor = 0xffa1549e;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xffa2529f;
                titleico = R.drawable.bedm_ico;
                // The sleep target is stored in hours and converted to minutes, e.g. 8 becomes
                // 480. Since 0 * 60 is 0, the fallback below also gives 480 minutes, i.e. 8 hours.
                this.goalval = (Integer) ConfigHelper.getSharePref(context, "setting", "total_target_sleep_key", ConfigHelper.DATA_INT) * 60;
                if (this.goalval == 0) {
                    this.goalval = 480;
                }
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.bar_title_sleep);
                break;
            case 7: // 活动分钟
                titlecolor = 0xffea9100;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xffeb9300;
                titleico = R.drawable.clock_ico;
                // Unlike the other cases there is no zero fallback, so a stored 0 leaves goalval
                // at 0 and onDraw's curval >= goalval test draws the full ring.
                this.goalval = (Integer) ConfigHelper.getSharePref(context, "setting", "total_target_active_minutes_key", ConfigHelper.DATA_INT);
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.minutes);
                break;
        }
        // Runs after the switch, so for this server setting the colour replaces whichever progress
        // colour the metric chose.
        if (PublicData.serverCustom.equals("shaoxing")) {
            drawcolor = 0xff3a95ce;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Logger.i(TAG, "==>>curval, goalval : " + curval + ", " + goalval);
        /* 设置圆心的颜色 */
        paint.setColor(Color.WHITE);
        /* 设置实心 */
        paint.setStyle(Paint.Style.FILL);
        /* 计算圆心位置 */
        int cx = canvas.getWidth() / 2;
        // Centre comes from the canvas size, so the circle sits mid-view whatever the layout size;
        // integer division rounds odd sizes down.
        int cy = canvas.getHeight() / 2;
        /* 圆环外半径 */
        int r = dp2px(circle_r);

        /* 画出白色圆心 */
        canvas.drawCircle(cx, cy, r, paint);
        /* 设置圆环的颜色和宽度 */
        paint.setColor(bgcolor);
        paint.setStyle(Paint.Style.STROKE);
        int arc_w = (int) paint.getStrokeWidth();
        // Ring width is 6 dp, e.g. 12 px at density 2; the same stroke stays set for the progress
        // arc drawn next.
        arc_w = dp2px(6);
        paint.setStrokeWidth(arc_w);

        /* 画出圆环 */
        canvas.drawCircle(cx, cy, r, paint);

        /* 画出Arc */
        /* 设置Arc的背景圆形 */
        int x = canvas.getWidth() / 2;
        int y = canvas.getHeight() / 2;
        int radius = dp2px(circle_r);
        // The arc bounds match the ring's circle, so the coloured arc lies exactly over the grey
        // ring.
        RectF recf = new RectF(x - radius, y - radius, x + radius, y + radius);
        paint.setColor(drawcolor); // 设置进度的颜色
        // At or past the goal a full 360 degree ring is drawn; this branch also catches goalval 0,
        // which keeps the division below from running.
        if (curval >= goalval) {
            canvas.drawArc(recf, 0, 360, false, paint); // 根据进度画圆弧
        } else {
            // Starts at -90 degrees (12 o'clock) and sweeps clockwise by the completed fraction.
            // For example, curval 3500 against goalval 7000 gives 0.5 * 360 = 180 degrees, a half
            // ring ending at 6 o'clock.
            canvas.drawArc(recf, -90, (curval / goalval) * 360, false, paint); // 根据进度画圆弧
        }

        /* 画出中心图标*/
        Rect rect_bgFrom = null;
        // Without a decodable icon (titleico 0 from the short constructors) none is drawn.
        Bitmap bit = BitmapFactory.decodeResource(context.getResources(), titleico);
        int x1 = cx;
        int y1 = cy;
        // Half of the 35 dp icon size; at density 2 that is 70 / 2 = 35 px, giving a 70 px square
        // centred on the view.
        radius = dp2px(ico_r) / 2;
        if (bit != null) {
            rect_bgFrom = new Rect(0, 0, bit.getWidth(), bit.getHeight());
            // The whole bitmap is scaled into that square whatever its own pixel size or aspect
            // ratio.
            Rect rect_bgToic = new Rect(x1 - radius, y1 - radius, x1 + radius, y1 + radius);
            canvas.drawBitmap(bit, rect_bgFrom, rect_bgToic, paint);
        }

        super.onDraw(canvas);
    }

    public int dp2px(float dp) {
        final float scale = this.context.getResources().getDisplayMetrics().density;
        // Multiplies by the screen density and adds 0.5 so the int cast rounds to the nearest
        // pixel, e.g. 55 dp at density 1.5 is 82.5 + 0.5 = 83 px.
        return (int) (dp * scale + 0.5f);
    }

}
