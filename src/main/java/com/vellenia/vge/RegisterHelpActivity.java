package com.vellenia.vge;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Help page loaded from bundled assets. The variant is chosen once, in onCreate.
 */
public class RegisterHelpActivity extends VGEParentActivity {

	private WebView mAboutWebView;
    private static final String BASE_URL_VIDEO_ONLY = "file:///android_asset/html/helpvideo.html";
    private static final String BASE_URL  = "file:///android_asset/html/help.html";


	MeetingsView meetingsView;

	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_help_layout);
		// Up is handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
        mAboutWebView = (WebView) findViewById(R.id.aboutWebView);

		// once the audio removal date has passed, only the video help is shown
		AppMVC appMVC = AppMVC.getInstance();
		if (appMVC.hasAudioRemovalDatePassed()) {
			mAboutWebView.loadUrl(BASE_URL_VIDEO_ONLY);
		} else {
			mAboutWebView.loadUrl(BASE_URL);
		}

		meetingsView = AppMVC.getInstance().getMeetingsView(this);

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
	        // Up closes this screen rather than starting a parent activity.
	        case android.R.id.home:
	            // This is called when the Home (Up) button is pressed
	            // in the Action Bar.
	            finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	
}
