/*
 * Edits the user's profile of nickname, sex, birthday, height and weight. onCreate loads these
 * from the "setting" preferences and fills in defaults. The birthday and height pickers update the
 * fields year/month/day and height/heightUnit. save_clicked checks the weight, writes everything
 * back to preferences and starts UploadRunnable on a worker thread, which posts a JSON userInfo
 * form to the server and reports through mHandler on the main thread. On success with a stored
 * band MAC, synToBand sends metric values to SynBaseInfoActivity, and onActivityResult closes the
 * progress dialog and shows the outcome; without a MAC the dialog closes right away.
 */
package cn.selnorex.pedometer.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.UI.BirthdayWheelPopupWindow;
import cn.selnorex.pedometer.UI.NewHeightPop;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 个人资料：昵称、性别、生日、身高、体重。保存时写入设置，上传服务器 (server.set.userinfo)，
 * 再由 SynBaseInfoActivity 发给手环（已配对时），结果显示在本界面。
 * 单位与设置一致："heightunit"/"weightunit" 为 "0" 公制 (厘米/千克)，"1" 英制 (英寸/磅)。
 */
public class BaseSettingActivity extends BaseActivity {
	private static final String TAG = "BaseSettingActivity";

	/** 头像图片在 PublicData.SAVE_IMG_PATH 下的文件名 */
	public static final String SAVED_FACE_IMG = "face_img.png";

	/**
	 * Request code that lets onActivityResult pick out the SynBaseInfoActivity reply; other
	 * requests go to the superclass.
	 */
	private static final int REQUEST_SYN_BASEINFO = 0x1B01;
	/** SynBaseInfoActivity 在手环确认后返回的结果码 */
	private static final int RESULT_DATA_LOADED = 333;
	/**
	 * What codes of the messages UploadRunnable sends to mHandler; any other code is ignored
	 * there.
	 */
	private static final int UPLOAD_SUCCESS = 0x1B02;
	private static final int UPLOAD_FAIL = 0x1B03;

	private EditText et_nickname;
	private EditText et_weight;
	private RadioButton rb_male;
	private RadioButton rb_female;
	private TextView tv_birthday;
	private TextView tv_height;

	/**
	 * Birthday as shown and saved; month and day are 1-based, e.g. 1990-1-1.
	 */
	private int year, month, day;
	/** info_height 的值，单位见 heightUnit */
	private String height;
	private String heightUnit;
	private String weightUnit;

	private NewHeightPop heightPop;
	private ProgressDialog mProgressDialog;

	/**
	 * Created on the main thread, so the worker's sendEmptyMessage brings the upload result back
	 * there for dialogs and the band sync.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_SUCCESS:
				String mac = (String) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
				// An empty MAC_KEY means no band address is stored, so the flow ends here;
				// otherwise the progress dialog stays up until onActivityResult.
				if ("".equals(mac)) {
					closeProgress();
					DialogUtil.commonDialog(BaseSettingActivity.this, getString(R.string.app_name), getString(R.string.success));
				} else {
					synToBand();
				}
				break;
			case UPLOAD_FAIL:
				closeProgress();
				DialogUtil.commonDialog(BaseSettingActivity.this, getString(R.string.app_name), getString(R.string.NetWorkError));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_setting_view);
		((TextView) findViewById(R.id.title)).setText(R.string.bs_title);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_weight = (EditText) findViewById(R.id.et_weight);
		rb_male = (RadioButton) findViewById(R.id.rb_male);
		rb_female = (RadioButton) findViewById(R.id.rb_female);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_height = (TextView) findViewById(R.id.tv_height);

		et_nickname.setText((String) ConfigHelper.getSharePref(this, "setting", "CURRENT_NAME_ITEM", ConfigHelper.DATA_STRING));
		boolean isMale = (Boolean) ConfigHelper.getSharePref(this, "setting", "SEX_ITEM", ConfigHelper.DATA_BOOLEAN);
		rb_male.setChecked(isMale);
		rb_female.setChecked(!isMale);
		year = (Integer) ConfigHelper.getSharePref(this, "setting", "YEAR_ITEM", ConfigHelper.DATA_INT);
		month = (Integer) ConfigHelper.getSharePref(this, "setting", "MONTH_ITEM", ConfigHelper.DATA_INT);
		day = (Integer) ConfigHelper.getSharePref(this, "setting", "DAY_ITEM", ConfigHelper.DATA_INT);
		// If any part of the birthday is unset (zero or less), all three reset to 1990-1-1, so the
		// picker indexes in birthday_clicked are not negative.
		if (year <= 0 || month <= 0 || day <= 0) {
			year = 1990;
			month = 1;
			day = 1;
		}
		height = (String) ConfigHelper.getSharePref(this, "setting", "info_height", ConfigHelper.DATA_STRING);
		heightUnit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", ConfigHelper.DATA_STRING);
		// The default height of 170 is metric, so the unit is forced to "0" together with it,
		// whatever unit was stored.
		if ("".equals(height)) {
			height = "170";
			heightUnit = "0";
		}
		weightUnit = (String) ConfigHelper.getSharePref(this, "setting", "weightunit", ConfigHelper.DATA_STRING);
		// Any weight unit other than "1", including an empty one, is treated as metric.
		if (!"1".equals(weightUnit)) {
			weightUnit = "0";
		}
		String weight = (String) ConfigHelper.getSharePref(this, "setting", "info_weight", ConfigHelper.DATA_STRING);
		et_weight.setText("".equals(weight) ? "70" : weight);
		((TextView) findViewById(R.id.tv_weight_unit)).setText("1".equals(weightUnit) ? R.string.pounds : R.string.kilograms);
		showValues();
	}

	private void showValues() {
		tv_birthday.setText(year + "-" + month + "-" + day);
		// Imperial heights are whole inches and the float is truncated, e.g. "70" shows as 5' 10".
		if ("1".equals(heightUnit)) {
			int inches = (int) Float.parseFloat(height);
			tv_height.setText(inches / 12 + "' " + inches % 12 + "\"");
		} else {
			tv_height.setText(height + " cm");
		}
	}

	public void btn_return_clicked(View view) {
		finish();
	}

	/**
	 * 生日选择，年份从 1900 到今年
	 */
	public void birthday_clicked(View view) {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// One entry per year from 1900 up to and including the current year, so a year's picker
		// index is year - 1900.
		String[] years = new String[thisYear - 1900 + 1];
		for (int i = 0; i < years.length; i++) {
			years[i] = "" + (1900 + i);
		}
		String[] months = new String[12];
		for (int i = 0; i < months.length; i++) {
			months[i] = "" + (i + 1);
		}
		String[] days = new String[31];
		for (int i = 0; i < days.length; i++) {
			days[i] = "" + (i + 1);
		}
		// Starting indexes are 0-based, e.g. 1990-1-1 opens at 90, 0, 0; the callback adds the
		// offsets back.
		BirthdayWheelPopupWindow pop = new BirthdayWheelPopupWindow(this, years, year - 1900, months, month - 1, days,
				day - 1, 5, new BirthdayWheelPopupWindow.BirthdayCallBack() {
					public void callBack(int y, int m, int d) {
						year = 1900 + y;
						month = m + 1;
						day = d + 1;
						showValues();
					}
				});
		pop.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 身高选择；NewHeightPop 的单位轮 0 为英尺英寸，1 为厘米，结果在 PublicData.heightVal_*
	 */
	public void height_clicked(View view) {
		// Turns the current height into wheel positions. Imperial 70 in gives unit 0, feet item
		// 70/12-3 = 2 and inch item 70%12 = 10. Metric 170.5 gives unit 1, item 170-90 = 80 and
		// decimal item round(0.5*10) = 5.
		float h = Float.parseFloat(height);
		int unitItem = "1".equals(heightUnit) ? 0 : 1;
		int intItem = unitItem == 0 ? (int) h / 12 - 3 : (int) h - 90;
		int decItem = unitItem == 0 ? (int) h % 12 : Math.round((h - (int) h) * 10);
		heightPop = new NewHeightPop(this, unitItem == 0 ? PublicData.arrHeightFt_Int : PublicData.arrHeight_Int, intItem,
				unitItem == 0 ? PublicData.arrHeightFt_Dec : PublicData.arrHeight_Dec, decItem, null, unitItem, 5,
				new View.OnClickListener() {
					public void onClick(View v) {
						if (v.getId() == R.id.HeightWheelSave) {
							// Reverses the offsets used in height_clicked: feet item 2 and inch
							// item 10 give (3+2)*12+10 = 70 inches, and metric item 80 with
							// decimal 5 gives "170.5".
							if (PublicData.heightVal_unit == 0) {
								heightUnit = "1";
								height = "" + ((3 + PublicData.heightVal_int) * 12 + PublicData.heightVal_dec);
							} else {
								heightUnit = "0";
								height = (90 + PublicData.heightVal_int) + "." + PublicData.heightVal_dec;
							}
							showValues();
						}
						// Every click that reaches this listener closes the pop, but only the save
						// button changes the height.
						heightPop.dismiss();
					}
				});
		heightPop.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 保存到设置，再上传服务器
	 */
	public void save_clicked(View view) {
		String name = et_nickname.getText().toString().trim();
		String weight = et_weight.getText().toString().trim();
		// The weight is only checked for being a number; if it is not, nothing is stored or
		// uploaded.
		try {
			Float.parseFloat(weight);
		} catch (NumberFormatException e) {
			DialogUtil.commonDialog(this, getString(R.string.app_name), getString(R.string.bs_weight_wrong));
			return;
		}
		boolean isMale = rb_male.isChecked();
		ConfigHelper.setSharePref(this, "setting", "CURRENT_NAME_ITEM", name);
		ConfigHelper.setSharePref(this, "setting", "SEX_ITEM", isMale);
		ConfigHelper.setSharePref(this, "setting", "SEX_OLD_ITEM", isMale);
		ConfigHelper.setSharePref(this, "setting", "YEAR_ITEM", year);
		ConfigHelper.setSharePref(this, "setting", "MONTH_ITEM", month);
		ConfigHelper.setSharePref(this, "setting", "DAY_ITEM", day);
		// HEIGHT_ITEM is the rounded height in its own unit. HEIGHT_OLD_ITEM is whole centimetres
		// from heightCm(), which is read after setHeightPref has stored the new height.
		ConfigHelper.setHeightPref(this, height, heightUnit);
		ConfigHelper.setSharePref(this, "setting", "HEIGHT_ITEM", Math.round(Float.parseFloat(height)));
		ConfigHelper.setSharePref(this, "setting", "HEIGHT_OLD_ITEM", (int) Float.parseFloat(heightCm()));
		ConfigHelper.setSharePref(this, "setting", "info_weight", weight);
		ConfigHelper.setSharePref(this, "setting", "WEIGHT_ITEM", Math.round(Float.parseFloat(weight)));
		Logger.d(TAG, "saved: " + name + "," + isMale + "," + year + "-" + month + "-" + day + "," + height + "/" + heightUnit
				+ "," + weight + "/" + weightUnit);

		// This dialog is closed by mHandler on failure or when no band is bound, or by
		// onActivityResult after the band sync.
		mProgressDialog = DialogUtil.comProDialog(this, null, getString(R.string.syndata));
		mProgressDialog.show();
		new Thread(UploadRunnable).start();
	}

	/** 身高的厘米值：英制时取设置里换算好的 TMP_INFO_HEIGHT */
	private String heightCm() {
		// Metric heights are already in centimetres and are returned as they are.
		if ("1".equals(heightUnit)) {
			return (String) ConfigHelper.getSharePref(this, "setting", "TMP_INFO_HEIGHT", ConfigHelper.DATA_STRING);
		}
		return height;
	}

	/**
	 * 按 AdvancedActivity 的格式上传个人资料
	 */
	private Runnable UploadRunnable = new Runnable() {
		// Runs off the main thread. Most values are read back from the preferences that
		// save_clicked just wrote, while height, units and birthday come from the activity fields.
		public void run() {
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(BaseSettingActivity.this, R.raw.server);
			String url = pu.getPropsObj().getProperty("server.set.userinfo", "http://api.pedometer.example/sport/api/set_user_info");
			String userId = (String) ConfigHelper.getCommonSharePref(BaseSettingActivity.this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String mail = (String) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "CURRENT_EMAIL_ITEM1", ConfigHelper.DATA_STRING);
			String countryCode = "" + (Integer) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "country_code_key", ConfigHelper.DATA_INT);
			String imgUrl = (String) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "img_face_key", ConfigHelper.DATA_STRING);
			String name = (String) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "CURRENT_NAME_ITEM", ConfigHelper.DATA_STRING);
			boolean isMale = (Boolean) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "SEX_ITEM", ConfigHelper.DATA_BOOLEAN);
			String weight = (String) ConfigHelper.getSharePref(BaseSettingActivity.this, "setting", "info_weight", ConfigHelper.DATA_STRING);

			// Gender is "0" for male and "1" for female, the same code that synToBand sends as
			// "sex".
			String params = "userInfo={\"userId\":\"" + userId + "\"" + ",\"userName\":\"" + name + "\""
					+ ",\"gender\":\"" + (isMale ? "0" : "1") + "\"" + ",\"countryCode\":\"" + countryCode + "\""
					+ ",\"imgUrl\":\"" + imgUrl + "\"" + ",\"email\":\"" + mail + "\"" + ",\"height\":\"" + height + "\""
					+ ",\"heightUnit\":\"" + heightUnit + "\"" + ",\"weight\":\"" + weight + "\"" + ",\"weightUnit\":\""
					+ weightUnit + "\"" + ",\"birthDay\":\"" + year + "-" + month + "-" + day + "\"" + ",\"nickName\":\""
					+ name + "\"" + ",\"telephone\":\"\",\"city\":\"\",\"QQ\":\"\",\"weibo\":\"\"}";
			Logger.d(TAG, "update params: " + params);
			HttpUtil httpUtil = new HttpUtil(BaseSettingActivity.this);
			int respondStatus = httpUtil.httpReq("post", url, params);
			// A commonParse result of 0 counts as success; any other value is reported as a
			// network error.
			int ret = new HttpResDataService(getApplicationContext()).commonParse(respondStatus, httpUtil.httpResponseResult, "3");
			Logger.i(TAG, "------------->>>:" + ret);
			mHandler.sendEmptyMessage(ret == 0 ? UPLOAD_SUCCESS : UPLOAD_FAIL);
		}
	};

	/**
	 * 把个人资料交给 SynBaseInfoActivity 发给手环（身高厘米、体重千克）
	 */
	private void synToBand() {
		String weight = (String) ConfigHelper.getSharePref(this, "setting", "info_weight", ConfigHelper.DATA_STRING);
		// The band gets kilograms: pounds times 0.4535924, kept to one decimal, so 150 lb gives
		// "68.0". Locale.US keeps the dot as the decimal separator.
		if ("1".equals(weightUnit)) {
			weight = String.format(Locale.US, "%.1f", Float.parseFloat(weight) * 0.4535924);
		}
		Intent intent = new Intent(this, SynBaseInfoActivity.class);
		intent.putExtra("sex", rb_male.isChecked() ? "0" : "1");
		intent.putExtra("height", heightCm());
		intent.putExtra("weight", weight);
		intent.putExtra("year", "" + year);
		intent.putExtra("month", "" + month);
		intent.putExtra("day", "" + day);
		// unit sends the height unit choice as an int, while height and weight are already in
		// metric.
		intent.putExtra("unit", Integer.parseInt(heightUnit));
		startActivityForResult(intent, REQUEST_SYN_BASEINFO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SYN_BASEINFO) {
			closeProgress();
			// Only RESULT_DATA_LOADED counts as success; any other result code, including the user
			// backing out, shows setting_failed.
			DialogUtil.commonDialog(this, getString(R.string.app_name),
					getString(resultCode == RESULT_DATA_LOADED ? R.string.success : R.string.setting_failed));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void closeProgress() {
		// The dialog exists only once save_clicked has run.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
