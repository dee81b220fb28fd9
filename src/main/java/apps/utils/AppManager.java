package apps.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 打开的界面
 */
public class AppManager {
	public static Stack<Activity> activityStack = new Stack<Activity>();
}
