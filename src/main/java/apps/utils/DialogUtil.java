package apps.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import cn.l11.selnorex.pedometer.activity.R;

/**
 * 常用对话框
 */
public class DialogUtil {
	private static ProgressDialog msgDialog;

	/** 显示一个提示框，dismiss() 关闭它 */
	public static ProgressDialog showMsg(Context context, String msg) {
		dismiss();
		msgDialog = comProDialog(context, null, msg);
		msgDialog.show();
		return msgDialog;
	}

	public static void dismiss() {
		if (msgDialog != null) {
			try {
				msgDialog.dismiss();
			} catch (Exception e) {
				Logger.e(e);
			}
			msgDialog = null;
		}
	}

	public static ProgressDialog syncing(Context context) {
		return comProDialog(context, null, context.getString(R.string.util_syncing));
	}

	public static ProgressDialog logining(Context context) {
		return comProDialog(context, null, context.getString(R.string.util_logining));
	}

	public static ProgressDialog updateing(Context context) {
		return comProDialog(context, null, context.getString(R.string.util_updating));
	}

	public static ProgressDialog comProDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		if (title != null) dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	public static void commonDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 手环固件是否低于 2.04 (不支持该功能)
	 * @param unknownIsOld 固件版本未知 (0.0) 时是否按旧版本处理
	 * @param showHint 旧版本时提示用户升级
	 * @return true: 旧版本
	 */
	public static boolean checkFw204(Context context, boolean unknownIsOld, boolean showHint) {
		int major = (Integer) ConfigHelper.getSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
		int minor = (Integer) ConfigHelper.getSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
		boolean unknown = major <= 0 && minor <= 0;
		boolean old = unknown ? unknownIsOld : (major < 2 || (major == 2 && minor < 4));
		if (old && showHint) {
			commonDialog(context, context.getString(R.string.util_tips), context.getString(R.string.util_fw_too_old));
		}
		return old;
	}
}
