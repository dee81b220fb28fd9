package cn.selnorex.pedometer.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import apps.utils.Logger;

import cn.selnorex.pedometer.model.SleepTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * DataViewChart
 * 柱状图: one bar per day of a week (Monday first) or a month, the value over each bar; for the
 * sleep day view the DEEP, LIGHT and AWAKE spans (seconds) on a time line.
 */
public class DataViewChart extends View {
	private static final String TAG = "DataViewChart";

	/** "MM/dd" of Monday..Sunday of the shown week; DetailDataViewActivity fills it. */
	public static String[] curWeek = new String[7];

	private static final String[] SLEEP_KEYS = { "DEEP", "LIGHT", "AWAKE" };
	private static final int[] SLEEP_COLORS = { 0xff5a2d8c, 0xffa2529f, 0xfff2b705 };

	private Paint paint;
	private int viewKindType = 3; // 3 steps, 4 calories, 5 distance, 6 sleep
	private int viewDateType = 1; // 0 day, 1 week, 2 month
	private float[] datas = new float[0];
	private int count = 7;
	private Map<String, List<SleepTime>> sleepTimes = null;
	private long sleepBegin, sleepEnd;

	public DataViewChart(Context context) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public void setViewType(int kind, int dateType) {
		viewKindType = kind;
		viewDateType = dateType;
		datas = new float[0];
		sleepTimes = null;
		invalidate();
	}

	/** Week: the first 7 values; month: the first maxDays values. */
	public void setData(float[] data, int maxDays) {
		datas = (data == null) ? new float[0] : data.clone();
		count = (viewDateType == 2) ? maxDays : 7;
		invalidate();
	}

	/** begin and end in seconds, the span the time line covers. */
	public void setSleepTimes(Map<String, List<SleepTime>> map, long begin, long end) {
		sleepTimes = map;
		sleepBegin = begin;
		sleepEnd = end;
		invalidate();
	}

	/** Sleep in minutes as "7h 30m"; the other kinds as whole numbers. */
	public static String format(int kind, float val) {
		if (kind == 6) {
			return (int) val / 60 + "h " + (int) val % 60 + "m";
		}
		return String.format(Locale.ENGLISH, "%d", (int) val);
	}

	private int color() {
		switch (viewKindType) {
		case 4:
			return 0xffe73f0b;
		case 5:
			return 0xff32b2b3;
		case 6:
			return 0xffa2529f;
		default:
			return 0xff5eb749;
		}
	}

	private int dp2px(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int pad = dp2px(20);
		paint.setTextSize(dp2px(10));
		paint.setTextAlign(Paint.Align.CENTER);
		if (viewDateType == 0) {
			drawSleepDay(canvas, w, h, pad);
			return;
		}
		float max = 0;
		for (int i = 0; i < count && i < datas.length; i++) {
			max = Math.max(max, datas[i]);
		}
		float slot = (float) (w - 2 * pad) / count;
		for (int i = 0; i < count; i++) {
			float val = i < datas.length ? datas[i] : 0;
			float barH = max > 0 ? val / max * (h - 3 * pad) : 0;
			float cx = pad + slot * i + slot / 2;
			paint.setColor(color());
			canvas.drawRect(cx - slot * 0.3f, h - pad - barH, cx + slot * 0.3f, h - pad, paint);
			paint.setColor(Color.DKGRAY);
			if (val > 0) {
				canvas.drawText(format(viewKindType, val), cx, h - pad - barH - dp2px(2), paint);
			}
			String label = (viewDateType == 1) ? curWeek[i] : String.valueOf(i + 1);
			if (label != null) {
				canvas.drawText(label, cx, h - pad / 4, paint);
			}
		}
	}

	private void drawSleepDay(Canvas canvas, int w, int h, int pad) {
		if (sleepTimes == null || sleepEnd <= sleepBegin) {
			return;
		}
		float scale = (float) (w - 2 * pad) / (sleepEnd - sleepBegin);
		for (int k = 0; k < SLEEP_KEYS.length; k++) {
			List<SleepTime> list = sleepTimes.get(SLEEP_KEYS[k]);
			if (list == null) {
				continue;
			}
			paint.setColor(SLEEP_COLORS[k]);
			// deep is drawn tallest, awake lowest
			float top = pad + (h - 3 * pad) * k / 3f;
			for (SleepTime st : list) {
				canvas.drawRect(pad + (st.startTime - sleepBegin) * scale, top,
						pad + (st.endTime - sleepBegin) * scale, h - pad, paint);
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		paint.setColor(Color.DKGRAY);
		canvas.drawText(sdf.format(new Date(sleepBegin * 1000)), pad, h - pad / 4, paint);
		canvas.drawText(sdf.format(new Date(sleepEnd * 1000)), w - pad, h - pad / 4, paint);
		Logger.d(TAG, "sleep line " + sleepBegin + " - " + sleepEnd);
	}
}
