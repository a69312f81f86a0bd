/*
 * Runs the help screen inside a parent TabActivity with three tabs, About, FAQ and Contact, each
 * showing a bundled HTML page in its own WebView; tabClickListener switches which one is visible
 * and highlighted. onCreate wires the views before anything uses them, waits until AppMVC reports
 * ready, and exposes the app's version to the About page's script. currentUrl records the last
 * page loaded in the About or FAQ WebView, so the back key can return that tab to its start page
 * before leaving the activity. A back-to-call button is shown whenever a conference call is in
 * progress.
 */
package com.vellenia.vge;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;

public class HelpActivity extends VGEParentActivity
{
	private static final String TAG = "HelpActivity";

	MeetingsView meetingsView;
	Activity activity;

	/**
	 * Static so the JavaScript bridge can read it; onCreate sets it before the About page loads.
	 */
	public static String versionNumber;
	public static final String ABOUT_BASE_URL = "file:///android_asset/html/aboutvideo.html";
	/**
	 * Not final: setFAQBaseUrl may switch it to the video FAQ page, and because it is static the
	 * switch lasts for the process and also changes what the back key treats as the FAQ start
	 * page.
	 */
	private static String FAQ_BASE_URL = "file:///android_asset/html/info.html";
	private static final String CONTACT_BASE_URL = "file:///android_asset/html/contactvideo.html";

	/**
	 * Adds the help submenu items to the panel menu before the superclass handles it;
	 * invalidateOptionsMenu in onResume rebuilds it.
	 */
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {


		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.submenu_help, menu);

		return super.onCreatePanelMenu(featureId, menu);
	}
	// views
	private RelativeLayout mReturnToCallButton;

	private View mAboutTabBottomLine;
	private View mFAQTabBottomLine;
	private View mContactTabBottomLine;

	private TextView mAboutTabTextView;
	private TextView mFAQTabTextView;
	private TextView mContactTabTextView;

	private RelativeLayout mAboutTabLayout;
	private RelativeLayout mFAQTabLayout;
	private RelativeLayout mContactTabLayout;

	private WebView mFaqWebView;
	private WebView mAboutWebView;
	private WebView mContactWebView;

	private View mAboutView;
	private View mFaqView;
	private View mContactView;

	/**
	 * Last URL loaded in the About or FAQ WebView; the Contact WebView has no client, so its loads
	 * are not recorded.
	 */
	private String currentUrl;



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		VLog.d(TAG,"onCreate HelpActivity");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_layout);
		activity = this;

		// This activity must be hosted in a TabActivity; the action bar shown, with its up
		// affordance, is the parent's.
		TabActivity parent;
		parent = (TabActivity) this.getParent();
		parent.getTabHost();
		ActionBar actionBar = parent.getActionBar();
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Order matters: these setup calls assign the button and WebViews that
		// setBackToCallButtonVisibility and the URL loads below use.
		initTabView();
		initializeMVCView();
		fetchViewsAndSetListeners();
		setBackToCallButtonVisibility();
		setFAQBaseUrl();
		mContactWebView.loadUrl(CONTACT_BASE_URL);
		versionNumber = getActualVersionNumber();

		// JavaScript is enabled only for About, whose page can call Android.getVersionNumber()
		// through the bridge.
		mAboutWebView.getSettings().setJavaScriptEnabled(true);
		mAboutWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		mAboutWebView.loadUrl(ABOUT_BASE_URL);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume registers this activity with meetingsView again, rechecks the call state and
		// marks the help tab selected.
		meetingsView.setCurrentActivity(HelpActivity.this);
		setBackToCallButtonVisibility();
		AppMVCUtils.setCurrentSelectedTab(AppMVCUtils.tabHelpTag);	
		invalidateOptionsMenu();
		
	
	}


	private void fetchViewsAndSetListeners()
	{
		mReturnToCallButton = (RelativeLayout) findViewById(R.id.backToCallButton);
		mReturnToCallButton.setVisibility(View.GONE);
		mReturnToCallButton.setOnClickListener(backToCallButtonListener);

		mFaqWebView= (WebView)findViewById(R.id.faqWebView);
		// About and FAQ share one client, so link loads in either update currentUrl.
		mFaqWebView.setWebViewClient(customWebViewClient);

		mContactWebView= (WebView)findViewById(R.id.contactWebView);

		mAboutWebView = (WebView)findViewById(R.id.aboutWebView);
		mAboutWebView.setWebViewClient(customWebViewClient);

		mAboutView = findViewById(R.id.aboutTab);
		mFaqView = findViewById(R.id.FAQTab);
		mContactView = findViewById(R.id.contactTab);

	}

	/**
	 * Visible only while the conference model reports a call in progress.
	 */
	private void setBackToCallButtonVisibility()
	{
		mReturnToCallButton.setVisibility(View.GONE);
		if( AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress() )
			mReturnToCallButton.setVisibility(View.VISIBLE);
		else
			mReturnToCallButton.setVisibility(View.GONE);
	}

	private void initializeMVCView()
	{
		meetingsView = AppMVC.getInstance().getMeetingsView(this);
		// Spins on the UI thread, logging on each pass, until AppMVC reports ready.
		while (!AppMVC.getInstance().isReady())
		{
			VLog.d(HelpActivity.TAG, "appMVC still not ready...");
		}
		meetingsView.setCurrentActivity(HelpActivity.this);
	}

	private void setFAQBaseUrl()
	{
		// Once the audio removal date has passed, the video FAQ page replaces the default one.
		if (AppMVC.getInstance().hasAudioRemovalDatePassed())
		{
			FAQ_BASE_URL = "file:///android_asset/html/infovideo.html";
		}

		mFaqWebView.loadUrl(FAQ_BASE_URL);
		// Recording the start page makes the next back press in the FAQ tab leave the activity
		// rather than reload the page.
		currentUrl = FAQ_BASE_URL;
	}

	private void setAboutBaseUrl()
	{
		mAboutWebView.loadUrl(ABOUT_BASE_URL);
		currentUrl = ABOUT_BASE_URL;
	}

	/**
	 * In the About or FAQ tab, back first returns that tab to its start page whenever currentUrl
	 * is anything else, and consumes the key. Example: onCreate leaves currentUrl at the FAQ page,
	 * so with About visible the first back reloads About and sets currentUrl to it, and a second
	 * back falls through to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if( mAboutView.getVisibility() == View.VISIBLE)
		{
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (!(currentUrl==null)))
			{
				if (!(currentUrl.equals(ABOUT_BASE_URL)))
				{
					VLog.d("Key pressed: ",currentUrl);
					setAboutBaseUrl();
					return true;
				}
			}
		}
		if( mFaqView.getVisibility() == View.VISIBLE)
		{
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (!(currentUrl==null)))
			{
				if (!(currentUrl.equals(FAQ_BASE_URL)))
				{
					VLog.d("Key pressed: ",currentUrl);
					setFAQBaseUrl();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Returns the installed package's versionName, or 0.0 if the package can't be found.
	 */
	private String getActualVersionNumber()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(),0).versionName;			
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return "0.0";
		}
	}

	private View.OnClickListener aboutTabButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAboutView.setVisibility(View.VISIBLE);
			mFaqView.setVisibility(View.GONE);
			mContactView.setVisibility(View.GONE);
		}
	};
	private View.OnClickListener faqTabButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAboutView.setVisibility(View.GONE);
			mFaqView.setVisibility(View.VISIBLE);
			mContactView.setVisibility(View.GONE);
		}
	};
	private View.OnClickListener contactTabButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAboutView.setVisibility(View.GONE);
			mFaqView.setVisibility(View.GONE);
			mContactView.setVisibility(View.VISIBLE);

		}
	};
	/**
	 * Returns to the call screen and hides the button until the next visibility check.
	 */
	private View.OnClickListener backToCallButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.backToCallScreen(activity);
			v.setVisibility(View.GONE);

		}
	};



	/**
	 * Bridge object registered as Android on the About WebView; only methods marked
	 * JavascriptInterface can be called from the page.
	 */
	public class JavaScriptInterface 
	{
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/** Return the app version number to the web page */
		@JavascriptInterface
		public String getVersionNumber() {

			return versionNumber;
		}
	}

	/**
	 * Records each link's URL in currentUrl and loads it in the same WebView; returning false lets
	 * the WebView go on with the load as well.
	 */
	private WebViewClient customWebViewClient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			currentUrl = url;
			view.loadUrl(url);
			return false; 
		}
	};

	/**
	 * Shared by all three tabs: every tab is first reset to the unselected colours, then the
	 * tapped layout's id picks the tab to highlight and the only view left visible. An unknown id
	 * leaves all tabs unselected and visibility unchanged.
	 */
	View.OnClickListener tabClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// 모두 일단 꺼진 상태로 초기화
            mAboutTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
            mAboutTabBottomLine.setBackgroundColor(getResources().getColor(R.color.gray_light_for_line));
            mFAQTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
            mFAQTabBottomLine.setBackgroundColor(getResources().getColor(R.color.gray_light_for_line));
            mContactTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
            mContactTabBottomLine.setBackgroundColor(getResources().getColor(R.color.gray_light_for_line));

			switch (v.getId()) {

				case R.id.rl_helpAboutLayout:
					mAboutTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
					mAboutTabBottomLine.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selected));
                    mAboutView.setVisibility(View.VISIBLE);
                    mFaqView.setVisibility(View.GONE);
                    mContactView.setVisibility(View.GONE);
					break;

				case R.id.rl_helpFAQ:
					mFAQTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
					mFAQTabBottomLine.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selected));
                    mAboutView.setVisibility(View.GONE);
                    mFaqView.setVisibility(View.VISIBLE);
                    mContactView.setVisibility(View.GONE);
					break;

				case R.id.rl_helpContact:
					mContactTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
					mContactTabBottomLine.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selected));
                    mAboutView.setVisibility(View.GONE);
                    mFaqView.setVisibility(View.GONE);
                    mContactView.setVisibility(View.VISIBLE);
					break;

			}
		}
	};

	/**
	 * Looks up each tab's layout, label and underline and attaches tabClickListener to the three
	 * layouts; that listener relies on these fields being set.
	 */
	private void initTabView() {

		mAboutTabLayout = (RelativeLayout) findViewById(R.id.rl_helpAboutLayout);
		mAboutTabTextView = (TextView) findViewById(R.id.tv_helpAbout);
		mAboutTabBottomLine = findViewById(R.id.v_helpAboutBottom);

		mFAQTabLayout = (RelativeLayout) findViewById(R.id.rl_helpFAQ);
		mFAQTabTextView = (TextView) findViewById(R.id.tv_helpFAQ);
		mFAQTabBottomLine = findViewById(R.id.v_helpFAQBottom);

		mContactTabLayout = (RelativeLayout) findViewById(R.id.rl_helpContact);
		mContactTabTextView = (TextView) findViewById(R.id.tv_helpContact);
		mContactTabBottomLine = findViewById(R.id.v_helpContactBottom);

		mAboutTabLayout.setOnClickListener(tabClickListener);
		mFAQTabLayout.setOnClickListener(tabClickListener);
		mContactTabLayout.setOnClickListener(tabClickListener);
	}
}
