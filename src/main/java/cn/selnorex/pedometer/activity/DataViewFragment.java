package cn.selnorex.pedometer.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.utils.Logger;

import cn.selnorex.pedometer.UI.DataViewChart;
import cn.selnorex.pedometer.model.ISetViewVal;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.service.DataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One page of DetailDataViewActivity: the current value on top, the sleep detail (day view) and
 * the DataViewChart. Data handed over before the view exists is kept and drawn when it is made.
 */
public class DataViewFragment extends Fragment {
	private static final String TAG = "DataViewFragment";

	// page index -> view kind, the same as DetailDataViewActivity.kindMaps
	private static final int[] PAGE_KINDS = { 3, 5, 4, 6 };

	/** 3 steps, 4 calories, 5 distance, 6 sleep */
	public int viewKindType = 3;
	/** 0 day (sleep only), 1 week, 2 month */
	public int viewDateType = 1;

	private DataViewChart chart;
	private TextView tv_curVal, tv_sleepDetail;

	private float curVal = 0;
	private float[] datas = new float[0];
	private int maxDays = 7;
	private Map<String, List<SleepTime>> sleepTimes = null;
	private long sleepBegin, sleepEnd;
	private boolean isShowDetail = false;

	public static DataViewFragment create(int pageIndex) {
		DataViewFragment fragment = new DataViewFragment();
		fragment.viewKindType = PAGE_KINDS[pageIndex];
		fragment.viewDateType = DetailDataViewActivity.viewDateType;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		tv_curVal = new TextView(getActivity());
		tv_curVal.setTextSize(30);
		tv_curVal.setGravity(Gravity.CENTER);
		tv_sleepDetail = new TextView(getActivity());
		tv_sleepDetail.setGravity(Gravity.CENTER);
		chart = new DataViewChart(getActivity());
		layout.addView(tv_curVal);
		layout.addView(tv_sleepDetail);
		layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		chart.setViewType(viewKindType, viewDateType);
		if (viewDateType == 0) {
			chart.setSleepTimes(sleepTimes, sleepBegin, sleepEnd);
		} else {
			chart.setData(datas, maxDays);
		}
		setCurVal(curVal);
		showSleepDetail(isShowDetail);
		return layout;
	}

	/** Switches the page to another kind or date mode; the data shown so far is dropped. */
	public void setViewType(int kind, int dateType) {
		Logger.d(TAG, "setViewType " + kind + "," + dateType);
		viewKindType = kind;
		viewDateType = dateType;
		datas = new float[0];
		sleepTimes = null;
		if (chart != null) {
			chart.setViewType(kind, dateType);
		}
	}

	/** Only shows the value; never calls ISetViewVal.setCurVal back. */
	public void setCurVal(float val) {
		curVal = val;
		if (tv_curVal != null) {
			tv_curVal.setText(DataViewChart.format(viewKindType, val));
		}
	}

	/** Week or month values (slot 0 = Monday or day 1); the page shows their total. */
	public void initData(float[] data, int maxDays) {
		this.datas = data;
		this.maxDays = maxDays;
		float total = 0;
		for (int i = 0; data != null && i < data.length && i < (viewDateType == 2 ? maxDays : 7); i++) {
			total += data[i];
		}
		setCurVal(total);
		if (chart != null) {
			chart.setData(data, maxDays);
		}
	}

	/** One night's spans by state ("DEEP", "LIGHT", "AWAKE", ...); null draws nothing. */
	public void initData(Map<String, List<SleepTime>> sleepMap) {
		sleepTimes = sleepMap;
		sleepBegin = Long.MAX_VALUE;
		sleepEnd = 0;
		for (String key : new String[] { "DEEP", "LIGHT", "AWAKE" }) {
			List<SleepTime> list = sleepMap == null ? null : sleepMap.get(key);
			for (int i = 0; list != null && i < list.size(); i++) {
				sleepBegin = Math.min(sleepBegin, list.get(i).startTime);
				sleepEnd = Math.max(sleepEnd, list.get(i).endTime);
			}
		}
		if (chart != null) {
			chart.setSleepTimes(sleepMap, sleepBegin, sleepEnd);
		}
		if (sleepEnd == 0) {
			showSleepDetail(false);
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		if (getActivity() instanceof ISetViewVal) {
			((ISetViewVal) getActivity()).setSleepRange(sdf.format(new Date(sleepBegin * 1000)),
					sdf.format(new Date(sleepEnd * 1000)));
		}
		showSleepDetail(true);
	}

	/** Deep, light and awake totals of the day view. */
	public void showSleepDetail(boolean show) {
		isShowDetail = show && viewDateType == 0 && sleepTimes != null;
		if (tv_sleepDetail == null) {
			return;
		}
		tv_sleepDetail.setVisibility(isShowDetail ? View.VISIBLE : View.GONE);
		if (isShowDetail) {
			tv_sleepDetail.setText(getString(R.string.sleep_deep) + " "
					+ DataViewChart.format(6, DataService.totalDeepSleep(sleepTimes) / 60) + "  "
					+ getString(R.string.sleep_light) + " "
					+ DataViewChart.format(6, DataService.totalLightSleep(sleepTimes) / 60) + "  "
					+ getString(R.string.sleep_awake) + " "
					+ DataViewChart.format(6, DataService.totalAwakeTime(sleepTimes) / 60));
		}
	}
}
