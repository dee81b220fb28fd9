package apps.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import cn.l11.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.service.BluetoothLeService;

/**
 * 全局共享数据
 */
public class PublicData {
	/** 应用的全局context (GlobalApp.onCreate / CommonUtil.updateGobalcontext) */
	public static Context appContext;
	public static BluetoothLeService tmpBluetoothLeService;

	/** "setting" 中保存已绑定手环ID的键 */
	public static final String CURRENT_BIND_ID_ITEM = "CURRENT_BIND_ID_ITEM";

	public static boolean BindingPedometer = false;
	/** "L28H", "TOUCH", "TIME", "L50A", "BASIC" 或 "" */
	public static String selectDeviceName = "";
	public static String bindDeviceName = "";
	/** server.custom: "hengbao" 或 "shaoxing" */
	public static String serverCustom = "hengbao";
	public static volatile boolean isSynningSportData = false;
	public static volatile boolean isScreenOn = true;

	/** 本地已同步的区间，单位: 天 (TimesrUtils.getUnixDate) */
	public static long synSport_date_begin = 0;
	public static long synSport_date_end = 0;
	public static long synSleep_date_begin = 0;
	public static long synSleep_date_end = 0;

	/** 云端目标 */
	public static int cloud_goal_step = 7000;
	public static int cloud_goal_dis = 5;
	public static int cloud_goal_cal = 350;
	public static int cloud_goal_activity = 60;
	public static int cloud_goal_sleep = 8;

	/** 身高滚轮的当前位置 (NewHeightPop) */
	public static int heightVal_int;
	public static int heightVal_dec;
	public static int heightVal_unit;
	/** 身高滚轮: 厘米的整数和小数部分，英尺和英寸 */
	public static String[] arrHeight_Int = range(90, 240, "");
	public static String[] arrHeight_Dec = range(0, 9, "");
	public static String[] arrHeightFt_Int = range(3, 7, "'");
	public static String[] arrHeightFt_Dec = range(0, 11, "\"");

	public static Calendar curShowCal = Calendar.getInstance();
	public static String SAVE_IMG_PATH = "";

	/** 固件升级: 1 Nordic, 2 Freescale, 3 两者 */
	public static int updateStep = 1;
	public static String nordicZipName = "application.zip";
	public static String freescaleBinName = "freescale.bin";

	private static String[] range(int from, int to, String suffix) {
		String[] arr = new String[to - from + 1];
		for (int i = from; i <= to; i++) {
			arr[i - from] = i + suffix;
		}
		return arr;
	}

	public static boolean isBindingPedometer(Context context) {
		return isBindingPedometer(context, true);
	}

	/**
	 * 是否已绑定手环 (保存了手环ID)
	 * @param showHint 未绑定时提示用户 (须在主线程)
	 */
	public static boolean isBindingPedometer(Context context, boolean showHint) {
		String id = (String) ConfigHelper.getSharePref(context, "setting", CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
		boolean bound = id != null && !"".equals(id);
		if (!bound && showHint && context != null) {
			Toast.makeText(context, R.string.util_no_bound_band, Toast.LENGTH_SHORT).show();
		}
		return bound;
	}

	/**
	 * 按系统当前语言刷新资源配置
	 */
	public static void setCurrentLang(Context context) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.setLocale(Locale.getDefault());
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * 初始化列表数据: 身高滚轮的列表已在类加载时建好，其余列表无需准备
	 */
	public static void InitDragListData(Context context) {
		Logger.d("PublicData", "InitDragListData: " + arrHeight_Int.length + " height items");
	}
}
