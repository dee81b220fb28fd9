/*
 * Draws one activity statistic as a ring chart with a coloured title bar on top. The title bar
 * shows the goal, the ring shows progress towards it, and an icon, the current value and a caption
 * sit inside. The view type chooses the colours, the icon, the caption and how values are
 * formatted. Only the four-argument constructor sets up type-specific appearance; otherwise
 * callers use the setters. Each setter triggers a redraw. Distances are compared after dividing
 * the current value by 1000 while the goal is used as is. The distance unit comes from the
 * "UNIT_KEY" shared preference, where "0" or an unset value means metric.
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
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.PublicData;

import cn.l11.selnorex.pedometer.activity.R;

import java.util.Locale;

/**
 * CircleDataView
 * 圆形图示类
 */

public class CircleDataView extends View
{

    private Context context;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 画笔
    private static final String TAG = "CircleDataView";
    private float goalval; // 目标值，标题右侧显示
    private float curval; // 当前值
    private int titlecolor = 0x1ea84e; // 标题背景色
    private int bgcolor = 0xa0a09b; // 环的背景色
    private int desccolor = 0xffa0a09b;// 底部描述色
    private int drawcolor = 0x5eb749; // 圆环填充色
    private String titleDesc = "goal:"; // 标题字后面目标描述
    private String buttomDesc = "STEPS TAKEN"; // 底部描述
    private int titleico;
    /**
     * Takes one of the five *_VIEW constants below; it decides the formatting in onDraw and the
     * default goal in setGoalval.
     */
    private int viewType = 0; // 运动数据类型,0步数，1卡路里，2距离，3时间，4睡眠
    public static final int STEP_VIEW = 0;
    public static final int CALORIES_VIEW = 1;
    public static final int DISTANS_VIEW = 2;
    public static final int ACTIVITY_VIEW = 3;
    public static final int SLEEP_VIEW = 4;
    private int unit = 0; // 单位：0公制，1英制

    public CircleDataView(Context context)
    {
        super(context);
        this.context = context;
    }


    /**
     * Only this constructor sets colours, icon and labels for the type; the others leave them
     * unset and draw no icon.
     */
    public CircleDataView(Context context, float curValue, float goalValue, int type)
    {
        super(context);
        Logger.d("dd", "Create DataView");
        this.context = context;
        this.goalval = goalValue;
        this.curval = curValue;
        this.viewType = type;
        paint = new Paint();
        paint.setAntiAlias(true);

        // Any other type value leaves the default colours and no icon.
        switch (type)
        {
            case STEP_VIEW:
                titlecolor = 0xff1ea84e;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xff5eb749;
                titleico = R.drawable.step_ico;
                titleDesc = context.getString(R.string.goal);

                buttomDesc = context.getString(R.string.bar_title_steps);
                break;
            case CALORIES_VIEW:
                titlecolor = 0xffe53d0b;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xffe73f0b;
                titleico = R.drawable.calu_ico;
                titleDesc = context.getString(R.string.goal);

                buttomDesc = context.getString(R.string.bar_title_calories);
                break;
            case DISTANS_VIEW:
                titlecolor = 0xff28b8b2;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xff32b2b3;
                titleico = R.drawable.distan_ico;
                titleDesc = context.getString(R.string.goal);
                // A missing or empty preference is treated as "0", so the caption shows the km
                // label; any other value shows the feet/miles label.
                String unit = (String) ConfigHelper.getSharePref(context, "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);
                if (unit == null || unit.equals(""))
                {
                    unit = "0";
                }
                Logger.i(TAG, "--->CircleDataView(): viewType = DISTANS_VIEW\uff1a unit = " + unit);

                buttomDesc = (unit.equals("0") ? context.getString(R.string.km) : context.getString(R.string.feetmiles)).toUpperCase();
                break;
            case ACTIVITY_VIEW:
                titlecolor = 0xffea9100;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xffeb9300;
                titleico = R.drawable.clock_ico;
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.minutes);
                break;
            case SLEEP_VIEW:
                Logger.i(TAG,"custom : "+ PublicData.serverCustom);
                if(PublicData.serverCustom.equals("shaoxing")){
                    titleico = R.drawable.bed_ico;
                }else {
                    titleico = R.drawable.bedm_ico;
                }

                titlecolor = 0xffa1549e;
                bgcolor = getResources().getColor(R.color.gray5);
                drawcolor = 0xffa2529f;
                titleDesc = context.getString(R.string.goal);
                buttomDesc = context.getString(R.string.bar_title_sleep);
                break;
        }

        // For the "shaoxing" server setting, the title bar and ring fill use one blue for every
        // type, overriding the type colours.
        if(PublicData.serverCustom.equals("shaoxing")){
            titlecolor = 0xff3a95ce;
            drawcolor = 0xff3a95ce;
        }
    }

    public CircleDataView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        String str = null;
        // The title bar spans the width minus 5 dp on each side and runs from 2 dp to 30 dp from
        // the top; the ring is laid out in the space below 30 dp.
        Rect rect = new Rect(this.dp2px(5), this.dp2px(2), canvas.getWidth() - this.dp2px(5), this.dp2px(30));
        paint.setColor(titlecolor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        Logger.d(TAG, "draw rect:" + "," + "l:" + rect.left + "t," + ":" + rect.top + ",w:" + rect.width() + ",h:" + rect.height());
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(dp2px(14));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        if (viewType == DISTANS_VIEW)
        {
            // Title formats: distance goals get one decimal; sleep goals are minutes split into
            // hours and minutes (480 gives "8h 0m"); every other goal is truncated to an integer.
            str = String.format(Locale.ENGLISH, "%.1f", goalval);
        }
        else if (viewType == SLEEP_VIEW)
        {
            // goal:7h(420)
            Logger.i("test-goal", "goalval:" + goalval);
            str = String.format(Locale.ENGLISH, "%d", (int) goalval / 60) + "h " + String.format(Locale.ENGLISH, "%d", (int) goalval % 60) + "m";
        }
        else
        {
            str = String.format(Locale.ENGLISH, "%d", (int) goalval);
        }
        // The text is centred at (width − 5 dp) / 2, slightly left of the true centre.
        canvas.drawText(titleDesc + ": " + str, (canvas.getWidth() - dp2px(5)) / 2, dp2px(18), paint);
        paint.setColor(bgcolor);
        paint.setStyle(Paint.Style.STROKE);
        // The original stroke width is saved so it can be restored before the value text is drawn.
        float sw = paint.getStrokeWidth();
        paint.setStrokeWidth(dp2px(6));
        int cx = canvas.getWidth() / 2;
        // The ring is centred in the area below the title bar with a 5 dp margin. For example, at
        // density 1 with a height of 330 px, cy = 150 + 30 = 180 and r = 150 − 5 = 145.
        int cy = (canvas.getHeight() - dp2px(30)) / 2 + dp2px(30);
        int r = (canvas.getHeight() - dp2px(30)) / 2 - dp2px(5);
        canvas.drawCircle(cx, cy, r, paint);
        RectF recf = new RectF(cx - r, cy - r, cx + r, cy + r);
        paint.setColor(drawcolor);
        float tmpCur = curval;
        if (viewType == DISTANS_VIEW)
        {
            tmpCur = curval / 1000;
        }
        // Once the goal is met or exceeded the ring is drawn full. Otherwise the arc starts at the
        // top (−90°) and sweeps clockwise in proportion: 3500 of a 7000-step goal sweeps 180°.
        if (tmpCur >= goalval)
        {

            canvas.drawArc(recf, 0, 360, false, paint);
        }
        else
        {

            canvas.drawArc(recf, -90, (tmpCur / goalval * 360), false, paint);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), titleico);
        // The icon is a square 55% of the radius, e.g. r = 100 px gives 55 px, placed a third of
        // its size below the title bar. Without an icon set (titleico 0) none is drawn.
        int bmpxy = (int) (r * 0.55);
        int left = (canvas.getWidth() - bmpxy) / 2;
        int top = dp2px(30) + bmpxy / 3;
        if (bitmap != null)
        {
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(left, top, left + bmpxy, top + bmpxy), paint);
        }
        left = canvas.getWidth() / 2;
        top = (canvas.getHeight() - dp2px(30)) / 2 + dp2px(32);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(sw);
        paint.setTextSize(dp2px(24));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        if (viewType == SLEEP_VIEW)
        {
            // 类似于 7h 0m
            str = String.format(Locale.ENGLISH, "%d", (int) curval / 60) + "h " + String.format(Locale.ENGLISH, "%.0f", curval % 60) + "m";
            Logger.i(TAG, "===>>((int) curval) / 60) = " + ((int) curval) / 60);
            canvas.drawText(str, left, top, paint);
        }

        else if (viewType == DISTANS_VIEW)
        {
            String unit = (String) ConfigHelper.getSharePref(context, "setting", "UNIT_KEY", ConfigHelper.DATA_STRING);
            Logger.e(TAG, "==>>unit: " + unit);
            if (unit == null || unit.equals(""))
            {
                unit = "0";
            }
            // Values below 0.01 are stored back as 0 in the field itself, not just in the
            // displayed text.
            if (curval < 0.01f)
            {
                curval = 0;
            }
            Logger.e(TAG, "==>>unit: curval " + curval);
            // The unit setting selects CommonUtil.M2KM or CommonUtil.M2Mile, and the result is
            // passed through CommonUtil.parseDecimal before drawing.
            String after = unit.equals("0") ? (String.valueOf(CommonUtil.M2KM(curval)))
                    : (String.valueOf(CommonUtil.M2Mile(curval)));
            Logger.e(TAG, "==>>unit: after " + after);
            str = CommonUtil.parseDecimal(after);
            String dis = "" + str;
            Logger.i("test-main", "after dis : ");

            if (dis.contains(","))
            {
                // 某些语言环境下小数点为逗号，如 0,01
                dis = dis.replace(",", ".");
            }
            canvas.drawText(dis, left, top, paint);

        }
        else
        {
            canvas.drawText(String.format("%d", (int) curval),
                    left, top, paint);
        }
        left = canvas.getWidth() / 2;
        // The caption goes 25 dp below the value text, in the description grey.
        top += dp2px(25);
        paint.setColor(desccolor);
        int fontsize = 14;
        paint.setTextSize(dp2px(fontsize));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(buttomDesc, left, top, paint);
        super.onDraw(canvas);
    }

    /**
     * Converts dp to whole pixels and rounds to nearest: at density 2.0, 14 dp gives 28.5,
     * truncated to 28.
     */
    public int dp2px(float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void setViewType(int vt)
    {
        this.viewType = vt;
    }

    /**
     * A non-positive goal is replaced by a default for the current viewType: 7000 steps, 350
     * calories, 5 distance units, 60 minutes of activity or 480 minutes of sleep. Because the
     * default depends on viewType, call setViewType first. An unknown type keeps the non-positive
     * goal.
     */
    public void setGoalval(float goalval)
    {
        if (goalval <= 0)
        {
            switch (viewType)
            {
                case STEP_VIEW:
                    goalval = 7000;
                    break;
                case CALORIES_VIEW:
                    goalval = 350;
                    break;
                case DISTANS_VIEW:
                    goalval = 5;
                    break;
                case ACTIVITY_VIEW:
                    goalval = 60;
                    break;
                case SLEEP_VIEW:
                    goalval = 480;
                    break;
            }
        }
        this.goalval = goalval;
        invalidate();
    }

    public void setCurval(float curval)
    {
        Logger.i(TAG, "===>>setCurval(): curval = " + curval);

        // Negative values are stored as 0, so the ring never sweeps backwards.
        if (curval < 0)
        {
            curval = 0;
        }
        this.curval = curval;
        invalidate();
    }

    public void setDrawcolor(int drawcolor)
    {
        this.drawcolor = drawcolor;
        invalidate();
    }

    public void setTitleico(int titleico)
    {
        this.titleico = titleico;
        invalidate();
    }

    public void setTitleDesc(String titleDesc)
    {
        this.titleDesc = titleDesc;
        invalidate();
    }

    public void setButtomDesc(String buttomDesc)
    {
        this.buttomDesc = buttomDesc;
        invalidate();
    }
}
