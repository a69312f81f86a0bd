/*
 * Uses the landing layout as the activity content. Two helpers put the same layout in a
 * non-cancelable dialog and dismiss it after three seconds.
 */
package com.vellenia.vge;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

public class SpashActivity extends VGEParentActivity {

	private Dialog mSplashDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.landing_layout);
	}
	
	protected void showSplashScreen() {

		mSplashDialog = new Dialog(SpashActivity.this);

		mSplashDialog.setContentView(R.layout.landing_layout);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen();
			}
		}, 3000);
	}
	
	/**
	 * The null check makes a second call a no-op, such as the 3000 ms callback arriving after a
	 * manual dismiss.
	 */
	protected void removeSplashScreen() {
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}
}
