/*
 * Shows one activity metric for a day, week or month, drawing it first from the local DBService
 * cache and then from a cloud reply; the metric kinds are 3, 5, 4 and 6, one per pager page.
 * Paging, the date arrows and the popup range menu all lead to getsportData, which works out the
 * range from the shared calendar, calls showDBDayData to draw cached values and asks
 * CloudDataService for data. The reply arrives as message 0 on mHandler, which runs parseData to
 * fill mDatas or mMapSleepTimes, writes values back to the cache and hands them to the current
 * DataViewFragment. viewType, viewDateType and calendar are shared state that each step reads and
 * rewrites.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.UI.DataViewChart;
import cn.selnorex.pedometer.UI.ZoomOutPageTransformer;
import cn.selnorex.pedometer.model.ISetViewVal;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.service.CloudDataService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.DataService;
import cn.l11.selnorex.pedometer.activity.R;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the arrows, the menu button and the popup rows, and as the
 * ISetViewVal target that receives the current value and sleep range text.
 */
public class DetailDataViewActivity extends BaseActivity implements
		View.OnClickListener, ISetViewVal {
	private static final String TAG = "DetailDataViewActivity";

	/**
	 * Set when the popup is about to be shown and cleared when a menu click dismisses it.
	 */
	private boolean isPopShowing = false;

	private DBService dbService;

	private ImageView sun, moon;
	private RelativeLayout layout_fragment;
	private ViewPager viewPager;

	private DataViewFragment dataViewFragment;
	private TextView tv_title1, tv_dateTime, tv_beginSleep, tv_endSleep;
	private ImageView iv_preDate, iv_nextDate, datamenu;

	private String deviceType;
	/**
	 * Page count of the pager; it is also the offscreen limit, so every page fragment stays alive.
	 */
	private static final int FRAGMENTNUM = 4;
	private DataViewPagerAdapter mPagerAdapter;

	private LinearLayout dataMenuDay, dataMenuWeek, dataMenuMonth;
	private ImageView iv_menuDay, iv_menuWeek, iv_menuMonth;

	/**
	 * Sleep records built by parseData for the day view; cleared at the start of each parse and
	 * then saved to the sleep cache.
	 */
	private List<SleepData> mSleepDataList = null;
	/**
	 * Sleep segments keyed by phase for the day view; the handler consumes it once and then sets
	 * it to null.
	 */
	private Map<String, List<SleepTime>> mMapSleepTimes = null;

	private View rootView = null;

	private PopupWindow popupDataMenu = null;

	/**
	 * Metric kind of the current page: 3, 4, 5 or 6 as mapped in kindMaps, with 7 also handled in
	 * parseData.
	 */
	private int viewType = 3;

	/**
	 * Range selector: 0 is one day, 1 is a week (arrows move 7 days), 2 is a month. Being static,
	 * its value outlives the activity instance.
	 */
	public static int viewDateType = 1;

	private Handler mHandler = null;

	/**
	 * Date the view is anchored on; the arrows move it, and showDataRegion stores the same object
	 * in PublicData.curShowCal, so later moves are seen there too.
	 */
	private Calendar calendar = null;

	private CloudDataService cloudDataService;

	/**
	 * Copy of the last cloud reply body, taken from cloudDataService when message 0 arrives.
	 */
	private String respondBody = "";

	private ProgressDialog mProgressDialog = null;

	/**
	 * Per-slot chart values: a week uses slots 0 to 6 (Monday to Sunday), a month uses slots 0 to
	 * day-of-month minus 1, so 31 covers the longest month.
	 */
	private float[] mDatas = new float[31];
	/**
	 * Number of slots the chart draws; only the month branch of getsportData changes it, to the
	 * month's actual length.
	 */
	private int maxDays = 31;

	/**
	 * Page whose data was last loaded; -1 means nothing has been loaded yet, which setPrimaryItem
	 * uses to trigger the first load.
	 */
	private int curPageIndex = -1;

	// page index <-> view kind type
	private BiMap<Integer, Integer> kindMaps = HashBiMap.create();

	public void btn_return_clicked(View view) {
		finish();
	}

	/**
	 * Fills the two-way map so a page index gives its kind and, through inverse(), a kind gives
	 * its page: page 0 is kind 3, page 1 is 5, page 2 is 4, page 3 is 6.
	 */
	private void initKindMaps() {
		kindMaps.clear();
		Logger.i(TAG, "==>>initKindMaps: deviceType: " + deviceType);

		kindMaps.put(0, 3);
		kindMaps.put(1, 5);
		kindMaps.put(2, 4);
		kindMaps.put(3, 6);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_step_view);

		// A second copy of the layout is inflated apart from the one set as content view; the
		// views used below are found in the content view.
		rootView = this.getLayoutInflater().inflate(R.layout.activity_step_view,
				null, false);
		deviceType = (String) ConfigHelper.getSharePref(this,
				"setting",
				"CURRENT_BIND_DEVICE_ITEM",
				ConfigHelper.DATA_STRING);

		tv_beginSleep = (TextView) findViewById(R.id.tv_beginSleep);
		tv_endSleep = (TextView) findViewById(R.id.tv_endSleep);
		dbService = new DBService(this);
		mSleepDataList = new ArrayList<SleepData>();
		initKindMaps();
		findView();
		setListener();
		// Receives the cloud reply as message 0. It resets the shown value, parses the reply into
		// mDatas or mMapSleepTimes, and passes the result to the fragment of the current page: the
		// sleep map in day view, otherwise the slot array with maxDays.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					respondBody = cloudDataService.respondBody;
					Logger.d(TAG, ">>结果：" + respondBody);

					setCurVal(0.0f);
					parseData(respondBody);
					// The page fragment is looked up again because the user may have paged since
					// the request was sent.
					dataViewFragment = (DataViewFragment) mPagerAdapter
							.instantiateItem(viewPager,
									viewPager.getCurrentItem());
					if (dataViewFragment == null) {
						Toast.makeText(DetailDataViewActivity.this,
								"dataView is Null", Toast.LENGTH_SHORT).show();
					} else {
						if (viewDateType == 0) {
							dataViewFragment.initData(mMapSleepTimes);
							// The map is dropped after drawing so a later reply can't reuse stale
							// segments.
							mMapSleepTimes = null;
						} else {
							Logger.i(TAG, "当前的类型 ：" + viewType);
							dataViewFragment.initData(mDatas, maxDays);
						}
						closeProgressDialog();
					}

					break;

				default:
					Logger.i("mytest", "88888");
					break;
				}

			}

		};

		// Starts the view on the current moment; all range math below is derived from this object.
		calendar = Calendar.getInstance();

		viewType = getIntent().getIntExtra("VIEWTYPE", 3);
		viewDateType = getIntent().getIntExtra("TIMETYPE", 1);

		// VIEWTYPE is looked up in the inverted map and unboxed into a page index, so it has to be
		// one of the four mapped kinds 3, 4, 5 or 6.
		viewPager.setCurrentItem(kindMaps.inverse().get(viewType));
	}

	/**
	 * Despite the name, this only checks connectivity through HttpUtil and, when offline, shows an
	 * alert with a single OK button; the request is still sent afterwards.
	 */
	private void showProgressDialog() {

		HttpUtil httpUtil = new HttpUtil(this);

		if (!httpUtil.isNetworkConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.os_hint_title);
			builder.setMessage(R.string.NetWorkError);
			builder.setPositiveButton(getString(android.R.string.ok), null);
			builder.show();
		}
	}

	private void closeProgressDialog() {

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

	}

	private void setListener() {
		datamenu.setOnClickListener(this);
		iv_nextDate.setOnClickListener(this);
		iv_preDate.setOnClickListener(this);
	}

	/**
	 * Builds the four page fragments through DataViewFragment.create(position) and triggers the
	 * first data load once a primary page exists.
	 */
	private class DataViewPagerAdapter extends FragmentStatePagerAdapter
			implements ViewPager.OnPageChangeListener {
		public DataViewFragment curFragment;
		private Context context;

		public DataViewPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public void onPageSelected(int position) {
			Logger.d(TAG, "-->onPageSlected()");
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			Logger.i(TAG, "setPrimaryItem");
			Logger.i("mytest", "setPrimaryItem");
			// Until the first load has run, each primary-item change posts refreshData to the
			// handler so it runs after the adapter's current update; refreshData then sets
			// curPageIndex, so later calls post nothing more.
			if (curPageIndex == -1) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshData();
					}
				}, 0);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Logger.d(TAG, "on instantiateItem");
			return super.instantiateItem(container, position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public Fragment getItem(int position) {
			return DataViewFragment.create(position);
		}

		@Override
		public int getCount() {
			return FRAGMENTNUM;
		}

	}

	private void findView() {
		tv_title1 = (TextView) findViewById(R.id.tv_title1);

		iv_preDate = (ImageView) findViewById(R.id.iv_datePre);
		iv_nextDate = (ImageView) findViewById(R.id.iv_dateNext);

		tv_dateTime = (TextView) findViewById(R.id.tv_dateTime);

		datamenu = (ImageView) findViewById(R.id.datamenu);

		viewPager = (ViewPager) findViewById(R.id.pageView1);
		viewPager.setOffscreenPageLimit(FRAGMENTNUM);

		mPagerAdapter = new DataViewPagerAdapter(getFragmentManager(), this);

		viewPager.setAdapter(mPagerAdapter);

		viewPager.setPageTransformer(false, new ZoomOutPageTransformer());

		// After a page change the sleep detail of the old fragment is hidden and the options menu
		// rebuilt; the data load waits until scrolling settles to idle, so dragging across pages
		// loads only the page it stops on.
		viewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						if (dataViewFragment != null) {
							dataViewFragment.showSleepDetail(false);
						}
						invalidateOptionsMenu();
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
						super.onPageScrolled(position, positionOffset,
								positionOffsetPixels);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						super.onPageScrollStateChanged(state);
						Logger.d(TAG, "pagescroolstate Change:" + state);
						if (state == ViewPager.SCROLL_STATE_IDLE) {

							refreshData();

						}

					}
				});

	}

	/**
	 * Picks the title string from viewType; kinds 6 and 9 share the sleep title, and any other
	 * kind leaves the title as it is.
	 */
	private void setTitle() {
		Logger.i(TAG, "view type : " + viewType);
		switch (viewType) {
		case 3:
			tv_title1.setText(R.string.bar_title_steps);
			break;
		case 4:
			tv_title1.setText(R.string.bar_title_calories);
			break;
		case 5:
			tv_title1.setText(R.string.bar_title_distance);
			break;
		case 6:
			tv_title1.setText(R.string.bar_title_sleep);
			break;
		case 9:
			tv_title1.setText(R.string.bar_title_sleep);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads data for the current page, but only when the page differs from the last one loaded, so
	 * repeated idle events on the same page do nothing. The kind comes from the fragment itself,
	 * so this.viewType always follows the visible page.
	 */
	private void refreshData() {
		Logger.d(TAG, "-->refreshData()");
		if (popupDataMenu != null && popupDataMenu.isShowing()) {
			popupDataMenu.dismiss();
		}
		if (viewPager.getCurrentItem() != curPageIndex) {
			curPageIndex = viewPager.getCurrentItem();
			dataViewFragment = (DataViewFragment) mPagerAdapter
					.instantiateItem(viewPager, viewPager.getCurrentItem());
			final int viewType = dataViewFragment.viewKindType;
			// only the sleep page has a day view
			if (viewDateType == 0
					&& viewType != 6) {
				viewDateType = 1;
			}
			this.viewType = viewType;

			Logger.i(TAG, "viewType = " + this.viewType);
			setTitle();
			if (dataViewFragment != null) {
				changeCurPageFace(viewDateType);
				getsportData(calendar, viewType, viewDateType);
			}
		}

	}

	/**
	 * Draws cached values before the cloud reply arrives. Day view only does work for sleep: the
	 * cached records become phase segments and the stored day total becomes the shown value, or
	 * four empty phase lists are drawn when the cache returns null. Week and month copy the stored
	 * per-day values into mDatas.
	 */
	private void showDBDayData(int viewType, String startTime, String endTime) {
		// Clears the shown value first so an earlier page's number isn't left on screen while data
		// loads.
		setCurVal(0.0f);
		switch (viewDateType) {
		case 0:
			switch (viewType) {
			case 6:
				int[] re = new int[1];
				List<SleepData> sleepDatas = dbService.getSleepCacheDataList(
						startTime, endTime, re);
				if (sleepDatas != null) {
					Map<String, List<SleepTime>> maps = DataService
							.getOneDaySleepTimeList2local(sleepDatas);
					setCurVal(dbService.getDayData(6,
							startTime, endTime)[0]);
					dataViewFragment.initData(maps);
				} else {
					Map<String, List<SleepTime>> maps = new HashMap<String, List<SleepTime>>();
					maps.put("DEEP", new ArrayList<SleepTime>());
					maps.put("LIGHT", new ArrayList<SleepTime>());
					maps.put("AWAKE", new ArrayList<SleepTime>());
					maps.put("EXIT", new ArrayList<SleepTime>());
					dataViewFragment.initData(maps);
				}
			}

			break;
		case 1:
			mDatas = dbService.getDayData(viewType, startTime, endTime);
			dataViewFragment.initData(mDatas, maxDays);
			break;
		case 2:
			mDatas = dbService.getDayData(viewType, startTime, endTime);
			dataViewFragment.initData(mDatas, maxDays);
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_step_view, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records the requested range and only asks the fragment to switch layout when its own
	 * viewDateType differs, avoiding a rebuild when the range is unchanged.
	 */
	private void changeCurPageFace(int aViewDayType) {
		dataViewFragment = (DataViewFragment) mPagerAdapter.instantiateItem(
				viewPager, viewPager.getCurrentItem());
		viewDateType = aViewDayType;
		final int viewType = dataViewFragment.viewKindType;
		if (dataViewFragment != null
				&& aViewDayType != dataViewFragment.viewDateType) {
			dataViewFragment.setViewType(viewType, aViewDayType);
			Logger.i(TAG, "-->changeCurPageFace():viewDateType = "
					+ viewDateType);
		}
	}

	/**
	 * Shifts every DEEP, LIGHT and AWAKE segment by the gap between the device's raw zone offset
	 * and UTC+8, replacing each list with a shifted copy; EXIT is left as it is. All three keys
	 * must be present, since each list is iterated directly.
	 */
	private void chgTimeByTimeZone(Map<String, List<SleepTime>> mapOneDaySleepTime) {

		if (mapOneDaySleepTime != null) {
			final TimeZone tz = TimeZone.getDefault();
			int offset = tz.getRawOffset() / 1000;
			// Example: on a UTC+1 device the raw offset is 3600 s, so offset becomes 3600 - 28800
			// = -25200, and subtracting it moves each time 7 hours later.
			offset = offset - 8 * 3600;
			Logger.i(TAG, "offset : " + offset);
			List<SleepTime> deepSleepTimes = mapOneDaySleepTime
					.get("DEEP");

			List<SleepTime> lightSleepTimes = mapOneDaySleepTime
					.get("LIGHT");
			List<SleepTime> awakeSleepTimes = mapOneDaySleepTime
					.get("AWAKE");

			List<SleepTime> shiftedDeepTimes = new ArrayList<SleepTime>();
			for (SleepTime st : deepSleepTimes) {
				Logger.i(TAG, "深睡:转换前:"
						+ NumberUtils.timeStamp2format(st.startTime) + "  转换后:"
						+ NumberUtils.timeStamp2format(st.startTime - offset));
				shiftedDeepTimes.add(new SleepTime(st.startTime - offset,
						st.endTime - offset));
			}
			mapOneDaySleepTime.remove("DEEP");
			mapOneDaySleepTime.put("DEEP", shiftedDeepTimes);

			List<SleepTime> shiftedLightTimes = new ArrayList<SleepTime>();
			for (SleepTime st1 : lightSleepTimes) {
				Logger.i(TAG, "浅睡:转换前:"
						+ NumberUtils.timeStamp2format(st1.startTime) + "  转换后:"
						+ NumberUtils.timeStamp2format(st1.startTime - offset));
				shiftedLightTimes.add(new SleepTime(st1.startTime - offset,
						st1.endTime - offset));
			}
			mapOneDaySleepTime.remove("LIGHT");
			mapOneDaySleepTime.put("LIGHT", shiftedLightTimes);

			List<SleepTime> shiftedAwakeTimes = new ArrayList<SleepTime>();
			for (SleepTime st2 : awakeSleepTimes) {
				Logger.i(TAG, "清醒:转换前:"
						+ NumberUtils.timeStamp2format(st2.startTime) + "  转换后:"
						+ NumberUtils.timeStamp2format(st2.startTime - offset));
				shiftedAwakeTimes.add(new SleepTime(st2.startTime - offset,
						st2.endTime - offset));
			}
			mapOneDaySleepTime.remove("AWAKE");
			mapOneDaySleepTime.put("AWAKE", shiftedAwakeTimes);
		}

	}

	/**
	 * Parses a reply of the form {result, message, data[]} where result "0" means success; any
	 * other reply leaves the arrays zeroed. Sport kinds and sleep week/month place one value per
	 * day entry into mDatas and save it per day, while sleep day view turns the detail records
	 * into SleepData entries and a total.
	 */
	private void parseData(String respondBody) {
		try {
			// Zeroing first means days missing from the reply show as 0 instead of values from the
			// previous range.
			Arrays.fill(mDatas, 0.0f);
			if (viewType != 6) {

				// A cheap substring check that the three keys exist before the JSON is parsed;
				// replies lacking any of them are skipped without an exception.
				if ((respondBody.indexOf("\"result\"") != -1)
						&& (respondBody.indexOf("\"message\"") != -1)
						&& (respondBody.indexOf("\"data\"") != -1)) {
					JSONObject jsonObj = new JSONObject(respondBody);

					String result = jsonObj.getString("result");
					if ("0".equals(result)) {

						JSONArray jsonArray = jsonObj.getJSONArray("data");
						Logger.d(TAG, ">>jsonArray Length:"
								+ jsonArray.length());
						Map<Integer, Integer> map = new HashMap<Integer, Integer>();
						if (jsonArray != null && !"".equals(jsonArray)
								&& jsonArray.length() > 0) {

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject json = jsonArray.getJSONObject(i);

								String day1 = json.getString("days");
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyyMMdd");
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(sdf.parse(day1));

								// Turns DAY_OF_WEEK (Sunday 1 to Saturday 7) into Monday 1 to
								// Sunday 7: Sunday gives 1 - 1 = 0, which becomes 7 and lands in
								// slot 6.
								int weekDay = calendar
										.get(Calendar.DAY_OF_WEEK) - 1; // Sunday becomes 7 below
								if (weekDay == 0) {
									weekDay = 7;
								}
								final int weekindex = weekDay;

								// The last two characters of the yyyyMMdd string are the day of
								// month; for example day 15 is written to slot 14 in month view.
								int days = Integer.parseInt(json
										.getString("days").substring(6));

								long nextDay = calendar.getTimeInMillis();
								switch (viewType) {
								case 3:
									if (viewDateType == 1) {
										mDatas[weekindex - 1] = json
												.getInt("steps");
									} else {
										mDatas[days - 1] = json.getInt("steps");
									}
									dbService.saveDayData(
											3, nextDay,
											json.getInt("steps"));
									break;
								case 4:
									if (viewDateType == 1) {
										mDatas[weekindex - 1] = json
												.getInt("cal");
									} else {
										mDatas[days - 1] = json.getInt("cal");
									}
									dbService
											.saveDayData(4,
													nextDay,
													json.getInt("cal"));
									break;
								// Distance is shown as StepToM of the step count, but the cache
								// row saved below is the raw steps under kind 3.
								case 5:
									if (viewDateType == 1) {
										mDatas[weekindex - 1] = CommonUtil
												.StepToM(json.getInt("steps"));
									} else {
										mDatas[days - 1] = CommonUtil
												.StepToM(json.getInt("steps"));
									}
									dbService.saveDayData(
											3, nextDay,
											json.getInt("steps"));
									break;
								case 7:
									if (viewDateType == 1) {
										mDatas[weekindex - 1] = json
												.getInt("sportDuration");
									} else {
										mDatas[days - 1] = json
												.getInt("sportDuration");
									}
									dbService.saveDayData(viewType, nextDay,
											json.getInt("sportDuration"));
									break;

								}
							}

						}

					}
				}
			} else {
				// This formatter only renders times in GMT for the log lines; the stored
				// timestamps are not changed by it.
				SimpleDateFormat sdf1 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
				if ((respondBody.indexOf("\"result\"") != -1)
						&& (respondBody.indexOf("\"message\"") != -1)
						&& (respondBody.indexOf("\"data\"") != -1)) {
					JSONObject jsonObj = new JSONObject(respondBody);

					String result = jsonObj.getString("result");
					 SimpleDateFormat sdf = new SimpleDateFormat(
					 "yyyyMMdd");
					final String input = sdf.format(calendar.getTime());
					if ("0".equals(result)) {

						JSONArray jsonArray = jsonObj.getJSONArray("data");
						Logger.d(TAG, ">>jsonArray Length:"
								+ jsonArray.length());

						if (jsonArray != null && !"".equals(jsonArray)
								&& jsonArray.length() > 0) {
							// Day view: every record's details are flattened into mSleepDataList
							// in order, and each record's totalDuration is summed into the value
							// shown.
							if (viewDateType == 0) {
								mSleepDataList.clear();
								int total = 0;
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonobject = jsonArray
											.getJSONObject(i);

									JSONArray details = jsonobject
											.getJSONArray("details");
									Logger.i(TAG, "请求开始时间:"
											+ jsonobject.getLong("startTime")
											+ "  "
											+ sdf1.format(new Date(jsonobject
													.getLong("startTime"))));
									Logger.i(TAG, "请求结束时间:"
											+ jsonobject.getLong("endTime")
											+ "  "
											+ sdf1.format(new Date(jsonobject
													.getLong("endTime"))));
									List<SleepData> cachedSleepData = dbService
											.getAllSleepCacheDataList();
									Logger.d("DetailDataViewActivity",
											"before add sleep data,count is "
													+ cachedSleepData.size());
									// a leading status 16 record is added unless the details already contain one
									boolean needAdd16flag = true;
									for (int j = 0; j < details.length(); j++) {
										JSONObject json = details
												.getJSONObject(j);
										final int sleep_type = json.getInt("status");
										if (16 == sleep_type) {
											needAdd16flag = false;
										}
									}	
									// Each detail's startTime is in milliseconds and is cut to
									// seconds before the zone shift, so SleepData timestamps are
									// seconds.
									for (int j = 0; j < details.length(); j++) {
										JSONObject json = details
												.getJSONObject(j);
										final int id = json.getInt("id");
										final int sleep_type = json.getInt("status");
										long sleep_time_stamp = json.getLong("startTime") / 1000;
									
										// server times are UTC+8
										final int offset = TimeZone.getDefault().getRawOffset() / 1000 - 8 * 3600;
										Logger.i(TAG, "现在时区是:" + offset + "未转换的时间是(东八区):"+ sdf1.format(new Date(sleep_time_stamp * 1000)) + "  转换后的时间是:" +sdf1.format(new Date((sleep_time_stamp-offset) * 1000)));
										sleep_time_stamp =sleep_time_stamp-offset;
										
										// The synthetic status 16 entry gets id -1 and the first
										// detail's shifted time, and the flag is cleared so it is
										// added at most once per record.
										if(needAdd16flag)
										{
											final SleepData mData = new SleepData(
													-1, 16, sleep_time_stamp);
											needAdd16flag=false;
											Logger.i("DetailDataViewActivity","getSleep mData.type="+mData.sleep_type+"date"+sdf1.format(new Date(sleep_time_stamp * 1000)));
											
											mSleepDataList.add(mData);
										}
										
										final SleepData mData = new SleepData(
												id, sleep_type, sleep_time_stamp);
										Logger.i("DetailDataViewActivity","getSleep mData.type="+mData.sleep_type+"date"+sdf1.format(new Date(sleep_time_stamp * 1000)));
										
										mSleepDataList.add(mData);
										
									}

									
									JSONObject json = jsonArray.getJSONObject(i);

									final int totalDuration = json
											.getInt("totalDuration");
									
									total += totalDuration;

								}
								// The whole list replaces or joins the local sleep cache before
								// being grouped into phase segments for drawing.
								dbService.saveSleepCacheDataList(mSleepDataList);
								
								
								mMapSleepTimes = DataService.getOneDaySleepTimeList2local(mSleepDataList);
								setCurVal(total);

							} else {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject json = jsonArray
											.getJSONObject(i);

									String day1 = json.getString("days");
									SimpleDateFormat sdf2 = new SimpleDateFormat(
											"yyyyMMdd");
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(sdf2.parse(day1));
									// Setting Sunday as first day doesn't change DAY_OF_WEEK, so
									// the Monday-based slot mapping below is the same as in the
									// sport branch.
									calendar.setFirstDayOfWeek(Calendar.SUNDAY);
									int weekDay = calendar
											.get(Calendar.DAY_OF_WEEK) - 1; // Sunday becomes 7 below
									if (weekDay == 0) {
										weekDay = 7;
									}
									final int weekindex = weekDay;

									int days = Integer.parseInt(json
											.getString("days").substring(6));

									// Days without a sleepDuration value are skipped and keep the
									// zero set at the start.
									if (!json.isNull("sleepDuration")) {
										final double sleepDuration = json
												.getDouble("sleepDuration");
										final double awakeDuration = json
												.getDouble("awakeDuration");
										final double lightDuration = json
												.getDouble("lightDuration");
										final double deepDuration = json
												.getDouble("deepDuration");

										// The four durations are summed and multiplied by 60; for
										// example 6.0 + 0.5 + 0 + 1.0 gives 7.5, stored as 450.
										final double sleepMinutes = (sleepDuration + awakeDuration + lightDuration + deepDuration) * 60;
										if (viewDateType == 1) {
											mDatas[weekindex - 1] = (float) sleepMinutes;
										} else {

											mDatas[days - 1] = (float) sleepMinutes;

										}
										dbService.saveDayData(
												6,
												calendar.getTimeInMillis(),
												(float) sleepMinutes);
									}

								}

							}

						} else {

							Logger.d(TAG, "==>>HIDDEN_DIALOG!");
						}
					} else {

						Logger.d(TAG, "==>>HIDDEN_DIALOG!");
					}
				} else {

					Logger.d(TAG, "==>>HIDDEN_DIALOG!");
				}
			}

		} catch (JSONException e) {
			Logger.e(e);
		} catch (ParseException e) {
			Logger.e(e);
		}

	}

	/**
	 * Handles the menu button, the date arrows and the three popup rows; each path that changes
	 * the range or date ends in getsportData.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.datamenu:

			// A second press on the menu button while the popup is open just closes it.
			if (popupDataMenu != null) {
				if (popupDataMenu.isShowing()) {
					isPopShowing = false;
					popupDataMenu.dismiss();
					return;
				} else {
					isPopShowing = true;
				}

			}
			popupDataMenu = null;
			if (popupDataMenu == null) {
				View menuView = null;

				LayoutInflater menuInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				menuView = menuInflater.inflate(R.layout.datamenu, null);

				Logger.i(TAG, "viewType = " + viewType);
				// The sleep popup is taller (180dp against 120dp) because only kind 6 also shows
				// the day row.
				if (viewType == 6) {
					popupDataMenu = new PopupWindow(menuView, dp2px(110),
							dp2px(180));
				} else {
					popupDataMenu = new PopupWindow(menuView, dp2px(110),
							dp2px(120));
				}
				dataMenuDay = (LinearLayout) menuView
						.findViewById(R.id.datamenu_day);
				dataMenuWeek = (LinearLayout) menuView
						.findViewById(R.id.datamenu_week);
				dataMenuMonth = (LinearLayout) menuView
						.findViewById(R.id.datamenu_month);
				iv_menuDay = (ImageView) menuView
						.findViewById(R.id.iv_datamenu_day);
				iv_menuWeek = (ImageView) menuView
						.findViewById(R.id.iv_datamenu_week);
				iv_menuMonth = (ImageView) menuView
						.findViewById(R.id.iv_datamenu_month);

				dataMenuDay.setOnClickListener(this);
				dataMenuWeek.setOnClickListener(this);
				dataMenuMonth.setOnClickListener(this);

				popupDataMenu.setOutsideTouchable(true);

				if (viewType == 6) {
					dataMenuDay.setVisibility(View.VISIBLE);
				}

				// Marks the row of the current range with its check image and hides the other two.
				switch (viewDateType) {
				case 0:
					iv_menuDay.setVisibility(View.VISIBLE);
					iv_menuWeek.setVisibility(View.INVISIBLE);
					iv_menuMonth.setVisibility(View.INVISIBLE);
					break;

				case 1:
					iv_menuDay.setVisibility(View.INVISIBLE);
					iv_menuWeek.setVisibility(View.VISIBLE);
					iv_menuMonth.setVisibility(View.INVISIBLE);
					break;

				case 2:
					iv_menuDay.setVisibility(View.INVISIBLE);
					iv_menuWeek.setVisibility(View.INVISIBLE);
					iv_menuMonth.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}

				popupDataMenu.showAsDropDown(datamenu);

			} else {
				if (popupDataMenu.isShowing()) {
					popupDataMenu.dismiss();
					return;
				} else {
					popupDataMenu.showAsDropDown(datamenu);
				}
			}

			break;

		case R.id.iv_datePre:
			Logger.i(TAG,
					"===>>calendar: "
							+ new SimpleDateFormat("MM/dd").format(calendar
									.getTime()));
			// Moves back by one unit of the current range: one day, seven days or one month.
			if (viewDateType == 0) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			} else if (viewDateType == 1) {
				calendar.add(Calendar.DAY_OF_MONTH, -7);
			} else if (viewDateType == 2) {
				calendar.add(Calendar.MONTH, -1);
			}

			changeCurPageFace(viewDateType);
			getsportData(calendar, viewType, viewDateType);
			Logger.i(TAG,
					"===>>calendar: "
							+ new SimpleDateFormat("MM/dd").format(calendar
									.getTime()));

			break;

		case R.id.iv_dateNext:
			Logger.i(TAG,
					"===>>calendar: "
							+ new SimpleDateFormat("MM/dd").format(calendar
									.getTime()));
			// Holds "now" for the month check and a trial date for the week check.
			final Calendar calendar1 = Calendar.getInstance();

			if (viewDateType == 0) {
				// Stops at today: if the shown day is already today or later, no forward step is
				// allowed.
				if (isBigerorEqualDay(calendar, Calendar.getInstance())) {
					Toast.makeText(this, getString(R.string.no_more_data),
							Toast.LENGTH_SHORT).show();
					break;
				}
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			} else if (viewDateType == 1) {
				calendar1.setTime(calendar.getTime());
				// Steps forward by at most 7 days but never past today. Example: shown date 3 days
				// before today gives diffDate 3, so the trial date is today; if that is still the
				// same Monday-based week, no more data is shown.
				final int diffDate = diffDate(Calendar.getInstance(), calendar1);
				int addDate;
				if (diffDate > 7) {
					addDate = 7;
				} else {
					addDate = diffDate;
				}
				calendar1.add(Calendar.DAY_OF_MONTH, addDate);
				if (isBigerorEqualDay(calendar, Calendar.getInstance())
						|| isinSameWeek(calendar, calendar1)) {
					Toast.makeText(this, getString(R.string.no_more_data),
							Toast.LENGTH_SHORT).show();
					break;
				}
				calendar.add(Calendar.DAY_OF_MONTH, addDate);
			} else if (viewDateType == 2) {
				// A forward month step is refused when the shown month is already the current
				// month and year; otherwise it moves to the 1st of the next month.
				if (isBigerorEqualDay(calendar, Calendar.getInstance())
						|| isinSameMonth(calendar, calendar1)) {
					Logger.i(TAG,
							"===>>calendar: "
									+ new SimpleDateFormat("MM/dd")
											.format(calendar.getTime()));
					Toast.makeText(this, getString(R.string.no_more_data),
							Toast.LENGTH_SHORT).show();

					break;
				}
				calendar.add(Calendar.MONTH, 1);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
			}

			changeCurPageFace(viewDateType);
			getsportData(calendar, viewType, viewDateType);
			Logger.i(TAG,
					"===>>calendar: "
							+ new SimpleDateFormat("MM/dd").format(calendar
									.getTime()));

			break;

		case R.id.datamenu_day:
			Logger.i("mytest", "day........");
			iv_menuDay.setVisibility(View.VISIBLE);
			iv_menuWeek.setVisibility(View.INVISIBLE);
			iv_menuMonth.setVisibility(View.INVISIBLE);

			// The adapter is replaced so every page fragment is rebuilt for the new range, and the
			// page index is restored so the user stays on the same metric.
			viewDateType = 0;
			int pageindex = viewPager.getCurrentItem();
			viewPager.setAdapter(null);
			mPagerAdapter = new DataViewPagerAdapter(getFragmentManager(), this);
			viewPager.setAdapter(mPagerAdapter);
			viewPager.setCurrentItem(pageindex);

			getsportData(calendar, viewType, 0);

			// dataViewFragment was just reassigned to the current page's fragment while
			// getsportData drew cached data.
			dataViewFragment.showSleepDetail(false);
			popupDataMenu.dismiss();
			break;

		case R.id.datamenu_week:
			iv_menuDay.setVisibility(View.INVISIBLE);
			iv_menuWeek.setVisibility(View.VISIBLE);
			iv_menuMonth.setVisibility(View.INVISIBLE);
			viewDateType = 1;
			int pageindex0 = viewPager.getCurrentItem();
			viewPager.setAdapter(null);
			mPagerAdapter = new DataViewPagerAdapter(getFragmentManager(), this);
			viewPager.setAdapter(mPagerAdapter);
			viewPager.setCurrentItem(pageindex0);

			getsportData(calendar, viewType, 1);
			dataViewFragment.showSleepDetail(false);
			popupDataMenu.dismiss();
			break;

		case R.id.datamenu_month:
			iv_menuDay.setVisibility(View.INVISIBLE);
			iv_menuWeek.setVisibility(View.INVISIBLE);
			iv_menuMonth.setVisibility(View.VISIBLE);
			viewDateType = 2;

			int pageindex2 = viewPager.getCurrentItem();
			viewPager.setAdapter(null);
			mPagerAdapter = new DataViewPagerAdapter(getFragmentManager(), this);
			viewPager.setAdapter(mPagerAdapter);
			viewPager.setCurrentItem(pageindex2);

			getsportData(calendar, viewType, 2);

			dataViewFragment.showSleepDetail(false);
			popupDataMenu.dismiss();
			break;

		}

	}

	/**
	 * Compares whole-day counts since the epoch: millis divided by 86,400,000, so the counting is
	 * done on UTC day boundaries, not local ones.
	 */
	private boolean isBigerorEqualDay(Calendar cal1, Calendar cal2) {
		final long day1 = cal1.getTimeInMillis() / (1000 * 60 * 60 * 24);
		final long day2 = cal2.getTimeInMillis() / (1000 * 60 * 60 * 24);
		return day1 >= day2;

	}

	/**
	 * Returns cal1 minus cal2 in the same UTC day counts; positive when cal1 is later.
	 */
	private int diffDate(Calendar cal1, Calendar cal2) {
		final long day1 = cal1.getTimeInMillis() / (1000 * 60 * 60 * 24);
		final long day2 = cal2.getTimeInMillis() / (1000 * 60 * 60 * 24);
		return (int) (day1 - day2);

	}

	/**
	 * Compares only the WEEK_OF_YEAR numbers after setting Monday as first day, which also changes
	 * that setting on both passed calendars.
	 */
	private boolean isinSameWeek(Calendar cal1, Calendar cal2) {
		cal1.setFirstDayOfWeek(Calendar.MONDAY);
		cal2.setFirstDayOfWeek(Calendar.MONDAY);

		final int week1 = cal1.get(Calendar.WEEK_OF_YEAR);
		final long week2 = cal2.get(Calendar.WEEK_OF_YEAR);
		return week1 == week2;

	}

	/**
	 * Same month needs both the month field and the year to match.
	 */
	private boolean isinSameMonth(Calendar cal1, Calendar cal2) {
		final int mon1 = cal1.get(Calendar.MONTH);
		final long mon2 = cal2.get(Calendar.MONTH);
		return mon1 == mon2 && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

	}

	/**
	 * Central load step: stores the kind and range, shows the date label, computes the range as
	 * text and as millisecond bounds, draws cached data, then sends the matching cloud request
	 * whose reply comes back as message 0 on mHandler.
	 */
	private void getsportData(Calendar calendar, int aviewType,
			int aViewTimeType) {

		showProgressDialog();

		viewType = aviewType;
		viewDateType = aViewTimeType;
		Logger.i(TAG, "==>>viewDateType = " + viewDateType);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		showDataRegion(calendar);

		final String curDay = sdf.format(calendar.getTime());
		String startTime = curDay + " 00:00:00";
		String endTime = curDay + " 23:59:59";
		long startTimeL = 0, endTimeL = 0;
		TimeZone.getDefault().getRawOffset();
		// Added to every millisecond bound below; being 0, it leaves the bounds unchanged.
		final int offset = 0;
		
		Calendar c = Calendar.getInstance();
		String queryTimeType = "1";
		if (viewDateType == 0) {
			Logger.i(TAG, "---Dataview day");
			startTime = curDay + " 00:00:00";
			endTime = curDay + " 23:59:59";
			queryTimeType = "1";
			c.setTime(calendar.getTime());
			// getTimesMorning's result is multiplied by 1000, so it is taken as seconds; the end
			// bound adds 86400 s, the next midnight.
			startTimeL = (TimesrUtils.getTimesMorning(c)) * 1000L +offset;
			endTimeL = (TimesrUtils.getTimesMorning(c) + 86400) * 1000L + offset;
			
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Logger.i("mytest", "日  startTimeL:" + sdf1.format(new Date(startTimeL))
					+ " endTimeL:" + sdf1.format(new Date(endTimeL)));
			Logger.i("mytest", "现在是:"+sdf1.format(new Date(System.currentTimeMillis())));
		} else if (viewDateType == 1) {
			Logger.i(TAG, "---Dataview week");

			Date w_begin = CommonUtil
					.getFirstDayOfWeek(calendar.getTime());
			c.setTime(w_begin);
			
			startTimeL = (TimesrUtils.getTimesMorning(c)) * 1000L +offset;
			
			Date w_end = CommonUtil
				.getLastDayOfWeek(w_begin);
			c.setTime(w_end);
			endTimeL = (TimesrUtils.getTimesMorning(c) + 86400) * 1000L + offset;
			
			startTime = sdf.format(w_begin) + " 00:00:00";
			endTime = sdf.format(w_end) + " 23:59:59";
			Logger.i("mytest", "周  startTime:" + startTime + " endTime:" + endTime);
			queryTimeType = "1";
		} else if (viewDateType == 2) {
			Logger.i(TAG, "---Dataview month");
			final DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
			final DateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			// Example: a 30-day month gives maxDays 30 and sdays "30", so the range ends on day 30
			// at 23:59:59.
			final int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			maxDays = days;
			final String sdays = String.format(Locale.ENGLISH, "%02d", days);
			final String year_month = sdf2.format(calendar.getTime());
			
			startTime = year_month + "-01" + " 00:00:00";
			endTime = year_month + "-" + sdays + " 23:59:59";
			Logger.i("mytest", "月  startTime:" + startTime + " endTime :" + endTime);
			
			Date d1 = null;
			Date d2 = null;

			try {
				d1 = sdf3.parse(startTime);

			} catch (Exception e) {

			}

			try {
				d2 = sdf3.parse(endTime);

			} catch (Exception e) {

			}
			
			c.setTime(d1);

			startTimeL =  (TimesrUtils.getTimesMorning(c)) * 1000L+offset;

			c.setTime(d2);

			endTimeL = (TimesrUtils.getTimesMorning(c) + 86400) * 1000L + offset;
			queryTimeType = "1";

		}

		// A new service is made on each load, so the handler reads respondBody from the latest
		// request's instance.
		cloudDataService = new CloudDataService(this, mHandler);

		cloudDataService.setData();
		// Sleep day view uses millisecond bounds formatted as text for the cache and raw millis
		// for the record request; sleep week and month ask for totals by millis; other kinds send
		// the text bounds.
		if (aviewType == 6) {
			if (viewDateType == 0) {
				Logger.d(TAG, "-->getsportData: call getCloudSleepData");
				final SimpleDateFormat sdf1 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				showDBDayData(viewType,
						sdf1.format(startTimeL),
						sdf1.format(endTimeL));
				getCloudSleepData(startTimeL, endTimeL);

			} else {
				showDBDayData(viewType, startTime, endTime);
				cloudDataService.getCloudSleepTotalData(startTimeL,
						endTimeL, "1");
			}

		} else {
			showDBDayData(viewType, startTime, endTime);

			cloudDataService.getCloudSportData(startTime, endTime, queryTimeType);
		}

	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dp2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel; for example 110dp at density
		// 2.0 gives 220 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Writes the date label for the current range and hides the sleep start and end labels, which
	 * setSleepRange shows again when a day of sleep is drawn.
	 */
	private void showDataRegion(Calendar cal1) {

		PublicData.curShowCal = cal1;

		Logger.i(
				TAG,
				"===>>curShowCal: "
						+ new SimpleDateFormat("MM/dd")
								.format(PublicData.curShowCal.getTime()));

		switch (viewDateType) {
		case 0:
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
			String startDate = sdf.format(cal1.getTime());
			tv_dateTime.setText(startDate);
			tv_beginSleep.setVisibility(View.GONE);
			tv_endSleep.setVisibility(View.GONE);
			break;
		case 1:
			sdf = new SimpleDateFormat("MM/dd");
			startDate = sdf.format(CommonUtil.getFirstDayOfWeek(cal1.getTime()));
			final String endDate = sdf.format(CommonUtil.getLastDayOfWeek(cal1
					.getTime()));
			DataViewChart.curWeek[1] = endDate;
			DataViewChart.curWeek[0] = startDate;
			// The loop fills indices 1 to 6 with the days after the week's first day, so
			// DataViewChart.curWeek needs at least seven slots.
			for (int i = 0; i <= 5; i++) {
				DataViewChart.curWeek[i + 1] = sdf.format(CommonUtil
						.getDayOfWeek(
								CommonUtil.getFirstDayOfWeek(cal1.getTime()),
								i + 1));
			}
			tv_dateTime.setText(startDate + "-" + endDate);
			tv_beginSleep.setVisibility(View.GONE);
			tv_endSleep.setVisibility(View.GONE);
			break;

		case 2:
			sdf = new SimpleDateFormat("yyyy/MM");
			startDate = sdf.format(cal1.getTime());
			tv_dateTime.setText(startDate);
			tv_beginSleep.setVisibility(View.GONE);
			tv_endSleep.setVisibility(View.GONE);

			break;

		default:
			break;
		}

	}

	@Override
	public void setCurVal(float curVal) {
		// Looks up the current page's fragment each time, so the value always goes to the page on
		// screen and the field follows it.
		dataViewFragment = (DataViewFragment) mPagerAdapter.instantiateItem(
				viewPager, viewPager.getCurrentItem());
		dataViewFragment.setCurVal(curVal);
	}

	@Override
	public void setTimeDisplay(String s) {

	}

	@Override
	public void setSleepRange(String begin, String end) {
		tv_beginSleep.setVisibility(View.VISIBLE);
		tv_endSleep.setVisibility(View.VISIBLE);
		tv_beginSleep.setText(begin);
		tv_endSleep.setText(end);
	}

	/**
	 * Creates the service only if none exists yet, then sends the sleep record request for the
	 * given millisecond bounds.
	 */
	private void getCloudSleepData(long startTime, long endTime) {
		if (cloudDataService == null) {
			cloudDataService = new CloudDataService(this, mHandler);
		}
		cloudDataService.setData();
		cloudDataService.getCloudSleepRecordData(startTime, endTime);
	}

}
