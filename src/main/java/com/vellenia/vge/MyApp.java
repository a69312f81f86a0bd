/*
 * Application subclass that sets up the app-wide AppMVC instance once, at process start, and logs
 * and swallows any failure.
 */
package com.vellenia.vge;

import android.app.Application;

import com.lanvenix.logging.VLog;

public class MyApp extends Application {

	private static final String TAG = "MyApp";
	AppMVC appMVC;

	public MyApp() {

		VLog.d(TAG, "APP");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		VLog.i(TAG, "Creating MyApp: Robin build");

		try {
			appMVC = AppMVC.init(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
