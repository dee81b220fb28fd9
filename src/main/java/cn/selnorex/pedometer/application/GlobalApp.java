/*
 * Application subclass that publishes itself through getInstance() and PublicData.appContext in
 * onCreate, so getInstance() returns null before then.
 */
package cn.selnorex.pedometer.application;

import android.app.Application;

import apps.utils.PublicData;

public class GlobalApp extends Application {
	private static GlobalApp instance;

	public static GlobalApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		PublicData.appContext = this;
	}
}
