/*
 * Shows the privacy policy by loading a fixed web page into the WebView of the help layout, and
 * looks up the meetings view from the AppMVC singleton; nothing else happens after onCreate.
 */
package com.vellenia.vge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

public class RegisterPrivacyPolicyActivity extends VGEParentActivity {

	private WebView mAboutWebView;
	private static final String BASE_URL = "https://privacy.example/privacypolicy-app.html";

	MeetingsView meetingsView;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_help_layout);

		mAboutWebView = (WebView) findViewById(R.id.aboutWebView);
		mAboutWebView.loadUrl(BASE_URL);

		meetingsView = AppMVC.getInstance().getMeetingsView(this);
	}
}
