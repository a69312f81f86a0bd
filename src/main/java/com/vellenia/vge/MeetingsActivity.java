/*
 * Runs the meetings screen that sits inside MainTab. It lists scheduled calendar conferences,
 * all-day events, favourites and groups in tabs, and starts or joins audio and video conferences
 * from scanned codes, links, notifications and stored auto-join data. onCreate and the two
 * orientation rebuilds inflate meetings_layout and look up their views again, then bind adapters
 * and listeners to them. onResume runs a fixed chain of one-shot checks driven by flags on AppMVC
 * and keys in Storage, clearing each one when it is used, and posts list refreshes and dialogs 200
 * ms later. Every schedule and all-day refresh reads the shared selected day offset: 0 is today,
 * and the landscape week strip allows up to 6. The video* and versionValidationFailed methods are
 * public callbacks for login and version results, and they show their dialogs on the UI thread.
 */
package com.vellenia.vge;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract.Events;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.CalendarScanUtils;
import com.lanvenix.mvc.CallbackInterface;
import com.lanvenix.mvc.DateUtil;
import com.lanvenix.mvc.MicrosoftCalendarMVC;
import com.lanvenix.mvc.Storage;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.CalendarEventBean;
import com.vellenia.vge.bean.ConferenceBean;
import com.vellenia.vge.bean.VGEAccountBean;
import com.rogansoft.remotelogger.RemoteLogger;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MeetingsActivity extends VGEParentActivity
{
    private static final String TAG = "MeetingsActivity";

	/**
	 * The tab widgets come in two sets, and each set is looked up again in initTabView after every
	 * setContentView. This set of three tabs (schedule, favourites, groups) lives inside
	 * tabMainLayout.
	 */
	private RelativeLayout mScheduledCallTabLayout;
	private TextView mScheduledCallTabTextView;
	private View mScheduledCallTabBottomLine;

	private RelativeLayout mFavouritesTabLayout;
	private TextView mFavouritesTabTextView;
	private View mFavouritesTabBottomLine;

	private RelativeLayout mGroupsTabLayout;
	private TextView mGroupsTabTextView;
	private View mGroupsTabBottomLine;
	
	private ListView mFavoriteListView;
	
	private ToggleButton mFavourites;
	private ToggleButton mScheduleCall;
	private ToggleButton mJoinMeeting;
	
	
	private ExpandableHeightListView mScheduleListView;
	private RelativeLayout mScheduleListViewSeparator;
	private RelativeLayout mCalendarScanIndicator;
	private ListView mGroupsListView;
	private ToggleButton mGroups;
	private TextView versionNumberView; 
	private boolean mUpdateUserInfo;
	/**
	 * Static so that it survives across instances: onActivityResult sets it when the conference
	 * screen returns, and the next onResume clears it and schedules release of the portrait lock.
	 */
	public  static boolean mOnActivityResultForConferenceActivity;
	/**
	 * True while the landscape layout is active; it decides whether the week strip, the separator
	 * and the landscape header are used.
	 */
	private boolean mScreenOrientationLandScape;
	
	private TextView mMonthTextView;
	private TextView mYearTextView;
	
	boolean showVersionIndicator = true;
	
	String version = "0.0";
	
	private LinearLayout mMainTabAreaManager;

	private RelativeLayout mReturnToCallButton;
	
	/**
	 * Number of days after today that the schedule and all-day lists show. Portrait always resets
	 * it to 0, and a tap on the landscape week strip sets it from 0 to 6.
	 */
	private int mSelectedDateDayOffset = 0;
	
	/**
	 * The full tab bar, and a reduced bar with only schedule and favourites that is shown when no
	 * audio account is registered; onCreate and setStateOnPortraitMode show exactly one of the
	 * two.
	 */
	private LinearLayout mMainTabLayoutForNoAudioRegister, mMainTabLayoutForBothRegistered;
	private RelativeLayout mScheduleCallTabLayoutForNoAudioRegistered;
	private TextView mScheduleCallTabTextViewForNoAudioRegistered;
	private View mScheduleCallTabBottomLineForNoAudioRegistered;
	private RelativeLayout mFavouritesTabLayoutForNoAudioRegistered;
	private TextView mFavouritesTabTextViewForNoAudioRegistered;
	private View mFavouritesTabBottomLineForNoAudioRegistered;
	
	/**
	 * The landscape separator between the timed and all-day lists; it stays null until
	 * setStateOnLandScapeMode looks it up, so every use checks for null first.
	 */
	private LinearLayout mRefreshArea;
	
	private RelativeLayout mAllDayEventMainManager;
	private ExpandableHeightListView mAllDayEventListView;
	RegisterView mRegisterView;
	
	/**
	 * Read once from the register MVC in onCreate; it picks which tab bar is shown.
	 */
	private boolean mIsAudionRegistered = false;
	/**
	 * Set just before authenticateVideoLogin is called. While it is set, onResume holds back the
	 * user info update, and videoAuthenticationSuccessful runs the update when login succeeds.
	 */
	private boolean authenticationPending = false;
	
	private MainTab mMainTab;
	AllDayCalendarEventAdapter mAllDayEventAdapter;
	
	/**
	 * Both are -1 until setAllCalendarDatesViews runs. The first holds the selected day offset and
	 * the second the view id of the selected week-day layout, so the next tap can restore the
	 * previous highlight.
	 */
	private int mSelectedWeekDayIndex = -1; 
	private int mSelectedWeekLayoutIndex = -1;

	/**
	 * Request code for the add-event screens started by startActivityForAddEvent.
	 */
	private static final int ADD_EVENT_REQUEST =1000;
	
	FavouritesEfficientAdapter favAdapter;
	ScheduleEfficientAdapter scheduledAdapter;
	GroupsEfficientAdapter groupsAdapter;
	
	MeetingsView view;
	private Activity activity;
	
	/**
	 * Static flag that is true between onResume and onPause, so code outside this instance can
	 * tell whether the screen is in front.
	 */
	public  static boolean mActivityIsRunning;
	
	/**
	 * The orientation the layout was last built for. onCreate starts it at ORIENTATION_UNDEFINED,
	 * so the delayed orientation check in the first onResume always rebuilds for the actual
	 * orientation.
	 */
	public int mLastOrientation;

	/**
	 * The time at which startMeetingScan showed the scan indicator; refreshScheduleListUiThread
	 * reads it to decide how long to keep the indicator up.
	 */
	private Timestamp calendarScanIndicatorTimestamp;


	/**
	 * Returns to the ongoing call and hides the button right away, so the button does not stay
	 * visible when this screen is shown again.
	 */
	private OnClickListener backToCallButtonListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
				{
					Utils.backToCallScreen(activity);
					v.setVisibility(View.GONE);
				}
		};

	/**
	 * Handles a tap on one of the seven landscape week-day cells. It greys out the previous cell,
	 * turns the tapped one red, maps the cell id to an offset from 0 to 6, and reloads the header
	 * and both lists for that day.
	 */
	OnClickListener weekDayLayoutClick = new OnClickListener()
		{

			@Override
			public void onClick(View v)
				{
					int weekDayLayouts[] = {R.id.weekDayOne, R.id.weekDayTwe, R.id.weekDayThree, R.id.weekDayFour, R.id.weekDayFive, R.id.weekDaySix, R.id.weekDaySeven};
					int day = 0;

					// Both indexes are -1 before the week strip is built, and then there is no
					// earlier cell to recolor.
					if ( (mSelectedWeekDayIndex != -1) && (mSelectedWeekLayoutIndex != -1))
						{
							LinearLayout ll = (LinearLayout) MeetingsActivity.this.findViewById(mSelectedWeekLayoutIndex);
							TextView weekDayName = (TextView) ll.findViewById(R.id.weekDayName);
							TextView weekDayDate = (TextView) ll.findViewById(R.id.weekDayDate);
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.DATE, mSelectedWeekDayIndex);

							// These are the same unselected colors that setAllCalendarDatesViews
							// uses: dark grey for the date and light grey for the name.
							weekDayDate.setTextColor(Color.parseColor("#333333"));
							weekDayName.setTextColor(Color.parseColor("#999999"));
						}
							TextView weekDayName = (TextView) MeetingsActivity.this.findViewById(v.getId()).findViewById(R.id.weekDayName);
							TextView weekDayDate = (TextView) MeetingsActivity.this.findViewById(v.getId()).findViewById(R.id.weekDayDate);

							weekDayDate.setTextColor(Color.parseColor("#e00000"));
							weekDayName.setTextColor(Color.parseColor("#e00000"));

							mSelectedWeekLayoutIndex = v.getId();
							// The order of the ids matches the order used in
							// setAllCalendarDatesViews, where cell i shows today plus i days. For
							// example, weekDayThree gives day 2, the day after tomorrow.
							switch (((v.getId())))
								{
									case R.id.weekDayOne:
										day = 0;
										break;
									case R.id.weekDayTwe:
										day = 1;
										break;
									case R.id.weekDayThree:
										day = 2;
										break;
									case R.id.weekDayFour:
										day = 3;
										break;
									case R.id.weekDayFive:
										day = 4;
										break;
									case R.id.weekDaySix:
										day = 5;
										break;
									case R.id.weekDaySeven:
										day = 6;
										break;

								}
							updateDateDetails(day);
							// The offset field must be set before refreshAllDayEventList, because
							// that method reads the field and takes no parameter.
							// refreshScheduleList gets the offset as an argument.
							mSelectedDateDayOffset = day;
							mSelectedWeekDayIndex = day;
							refreshScheduleList(mSelectedDateDayOffset);
							refreshAllDayEventList();
						
				}
		};

	/**
	 * Shared by all five tab views of both bars. It first resets every label and underline to the
	 * unselected colors, then highlights only the tapped tab and switches the visible list.
	 */
	OnClickListener tabClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
				{
					mScheduledCallTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
					mScheduledCallTabBottomLine.setBackgroundColor(getResources().getColor(R.color.gray_light_for_line));

					mFavouritesTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
					mFavouritesTabBottomLine.setBackgroundColor(getResources().getColor(R.color.gray_light_for_line));

					mGroupsTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
					mGroupsTabBottomLine.setBackgroundColor(getResources().getColor(R.color.gray_light_for_line));

					mFavouritesTabTextViewForNoAudioRegistered.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
					mFavouritesTabBottomLineForNoAudioRegistered.setBackgroundColor(getResources().getColor(R.color.gray_light_for_line));

					mScheduleCallTabTextViewForNoAudioRegistered.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
					mScheduleCallTabBottomLineForNoAudioRegistered.setBackgroundColor(getResources().getColor(R.color.gray_light_for_line));
					switch (v.getId())
						{
							case R.id.scheduleTabLayout:
								mScheduledCallTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
								mScheduledCallTabBottomLine.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selected));
								// The schedule and favourites tabs reload their data before
								// showing it. The groups tab only switches the view and relies on
								// refreshList, which onResume posts.
								refreshScheduleList(mSelectedDateDayOffset);
								refreshAllDayEventList();
								MeetingsActivity.this.view.showScheduled(mScreenOrientationLandScape);
								break;
							case R.id.favouritesTabLayout:
								mFavouritesTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
								mFavouritesTabBottomLine.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selected));
								refreshFavList();
								MeetingsActivity.this.view.showFavourites();
								break;
							case R.id.groupsTabLayout:
								mGroupsTabTextView.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
								mGroupsTabBottomLine.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selected));
								MeetingsActivity.this.view.showGroups();
								break;

							case R.id.favouritesTabLayoutForNoAudioRegistered:
								mFavouritesTabTextViewForNoAudioRegistered.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
								mFavouritesTabBottomLineForNoAudioRegistered.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selected));
								refreshFavList();
								MeetingsActivity.this.view.showFavourites();
								break;

							case R.id.scheduleTabLayoutForNoAudioRegistered:
								mScheduleCallTabTextViewForNoAudioRegistered.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
								mScheduleCallTabBottomLineForNoAudioRegistered.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selected));
								refreshScheduleList(mSelectedDateDayOffset);
								refreshAllDayEventList();
								MeetingsActivity.this.view.showScheduled(mScreenOrientationLandScape);
								break;
							
						}
				}
		};
		
		/**
		 * Falls back to "0.0" when the package lookup fails; this local variable hides the version
		 * field of the same name.
		 */
		private String getVersionNumber()
		{
			
			String version = "0.0";
			PackageInfo pInfo = null;
			try
				{
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = pInfo.versionName;
				}
			catch (NameNotFoundException e)
				{
					e.printStackTrace();
				}
			return version;
		}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
			MenuInflater inflater = this.getMenuInflater();
			return super.onCreateOptionsMenu(menu);
		}
		
	/**
	 * Request codes: 10 is the conference screen returning, 7 runs the pending "onsend" option, 1
	 * and 2 start the user's own meeting from a scanned code, 3 joins another user's meeting, and
	 * 4 builds a dial-in assistance URL. Every invalid scan sets isInvalidQRCode, so at most one invalid-code
	 * dialog is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		    String TAG = "MeetingsActivity";
		    VLog.d(TAG, "ONACTIVITYRESULT MeetingsActivity " + requestCode+ " " + resultCode);
			// Locks the screen in portrait. onResume releases the lock 200 ms after it sees
			// mOnActivityResultForConferenceActivity set.
			if (requestCode == Constant.REQUEST_CODE_FOR_CONFERENCE_ACTIVITY) // For startConfActivity
				{
					mOnActivityResultForConferenceActivity = true;	
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);					
				}
			
			if (requestCode == 7 && resultCode == RESULT_OK)
				{
					// Clearing mUpdateUserInfo makes the next onResume skip the user info update
					// once, and onResume then sets it back to true.
					mUpdateUserInfo = false;
					if(AppMVCUtils.options!=null && AppMVCUtils.options.has("onsend") )
						{
							AppMVCUtils.options.invoke("onsend");
						}
				}
			boolean isInvalidQRCode = false;
			if (requestCode == 1 || requestCode == 2)
				{
					mUpdateUserInfo = false;
					if (resultCode == RESULT_OK)
						{
							if (data != null)
								{
									String qrCode = data.getStringExtra("qr_code");

									VGEAccountBean vgeAccount = null;
									String myconfName = null;
									if (qrCode.startsWith("sip:") || view.getCallsMVC().matchSelbenexURL(qrCode) || view.getCallsMVC().matchVCURL(qrCode) || view.getCallsMVC().matchSipURI(qrCode))
										{
											// replaceAll treats its first argument as a regular
											// expression, but "sip:" has no special characters, so
											// every occurrence is removed. For example,
											// "sip:room@host" becomes "room@host".
											qrCode = qrCode.replaceAll("sip:", "");
											myconfName = data.getStringExtra("note");
											// The user's own meeting is started with the account's
											// VMR URL and host PIN. The scanned code is passed on
											// as the endpoint, and the "note" extra as the meeting
											// name.
											vgeAccount = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData();
											view.startVideoConference("My Meeting", true, vgeAccount.getVideoVMRUrl(), vgeAccount.getVideoHostPin(), true, qrCode, myconfName);
										}
									else
										{
											isInvalidQRCode = true;
										}

								}
						}
				}
			if (requestCode == 3)
				{
					mUpdateUserInfo = false;
					if (resultCode == RESULT_OK)
						{
							if (data != null)
								{
									String qrCode = data.getStringExtra("qr_code");
									String myconfName = data.getStringExtra("confName");
									String fVideoVMRUrl = data.getStringExtra("videoConferenceURI");
									String myconfNotes = data.getStringExtra("note");

									// A code with the "sip:" prefix is accepted without running
									// the three URL matchers, while a code without the prefix has
									// to pass one of them.
									if (qrCode.startsWith("sip:"))
										{
											qrCode = qrCode.replaceAll("sip:", "");
											view.startVideoMeetingForOtherUser(this, myconfName, fVideoVMRUrl, true, qrCode, myconfNotes);
										}
									else
										{
											if(view.getCallsMVC().matchSelbenexURL(qrCode) || view.getCallsMVC().matchVCURL(qrCode) || view.getCallsMVC().matchSipURI(qrCode)){
												qrCode = qrCode.replaceAll("sip:", "");
												view.startVideoMeetingForOtherUser(this, myconfName, fVideoVMRUrl, true, qrCode, myconfNotes);														
											}else{
												isInvalidQRCode = true;
											}											
										}
								}
						}
				}
			if (requestCode == 4)
				{
					mUpdateUserInfo = false;
					if (resultCode == RESULT_OK)
						{
							if (data != null)
								{
									String videoConferenceURI = null;
									String qrCode = data.getStringExtra("qr_code");

									if (qrCode.startsWith("sip:") || view.getCallsMVC().matchSelbenexURL(qrCode) || view.getCallsMVC().matchVCURL(qrCode) || view.getCallsMVC().matchSipURI(qrCode))
										{
											qrCode = qrCode.replaceAll("sip:", "");
											videoConferenceURI = data.getStringExtra("videoConferenceURI");
											// The conference URI and the scanned endpoint are
											// added to the query as they are, with no URL
											// encoding; the timestamp from getTimeStamp already
											// has %20 in place of its space.
											String url = "https://dialin.example/confassist/confassist.aspx?confURI=" + videoConferenceURI + "&endpointURI=" + qrCode + "&timeStamp=" + getTimeStamp();
											showCiscoDialog(url);
										}
									else
										{
											isInvalidQRCode = true;
										}
								}
						}
				}

			if (isInvalidQRCode)
				{ // The scanned code is not a valid address
					showInvalidQRCodeDialog();
				}
		}
		
	private void showInvalidQRCodeDialog()
		{
			final AlertDialog dialog = new AlertDialog.Builder(this).create();

			dialog.setCancelable(true);
			dialog.setTitle(R.string.QRCodeInvalidDialogTitle);
			dialog.setMessage(getString(R.string.QRCodeInvalidDialogMsg));

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OKButtonText), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
						{
							dialog.dismiss();
						}

				});

			dialog.show();
		}
		
	/**
	 * Formats the current time in the default locale and time zone. Because '%', '2' and '0' are
	 * not pattern letters, the output is the date, a literal %20, then HH:mm:ss and an offset such
	 * as +0100, which can be placed straight into a query string.
	 */
	public String getTimeStamp()
		{

			String dateFormat = "yyyy-MM-dd%20HH:mm:ssZ";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			return sdf.format(new Date());
		}

	/**
	 * The dialog shows the full URL as its message and cannot be cancelled by tapping outside it.
	 * The positive button opens the URL in whatever app handles ACTION_VIEW for it.
	 */
	private void showCiscoDialog(final String aCiscoURL)
		{
			AlertDialog dialog = new AlertDialog.Builder(this).create();

			dialog.setCancelable(false);
			dialog.setTitle(R.string.CiscoDialogTitle);
			dialog.setMessage(aCiscoURL);
			
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OKButtonText), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
						{
							Intent about = new Intent(Intent.ACTION_VIEW, Uri.parse(aCiscoURL));
							startActivity(about);
						}

				});

			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CancelButtonText), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
						{
							try
								{
									dialogInterface.dismiss();
								}
							catch (Exception e)
								{

									e.printStackTrace();
								}
						}

				});

			dialog.show();
		}
		
	@Override
	@SuppressLint("StringFormatMatches")
	public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Deletes the remote log for this context each time the screen is created.
			RemoteLogger.deleteLog(this);
			mUpdateUserInfo = true;

			VLog.d("MeetingsActivity", "onCreate. Mod to check if Blackberry");

			if (Utils.isBlackberry())
				{
					VLog.d("MeetingsActivity", "Alex. This is blackberry");
				}
			else
				{
					VLog.d("MeetingsActivity", "Alex. This is not ok");
				}

			  mLastOrientation = Configuration.ORIENTATION_UNDEFINED;
		      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			   
			mScreenOrientationLandScape = false;

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					mScreenOrientationLandScape = true;

				}

			this.version = getVersionNumber();

			this.showVersionIndicator = false;

			this.activity = this;
			// This activity is hosted inside MainTab, and the cast assumes that parent. The action
			// bar and menu options belong to the parent, not to this activity.
			this.mMainTab = ((MainTab) this.getParent());

			ActionBar actionbar = this.mMainTab.getActionBar();
			
			if(actionbar !=null)
				actionbar.show();

			this.invalidateOptionsMenu();
			this.mMainTab.changeMenuOptionForMeetingView(this.mScreenOrientationLandScape);

			// Starts the registration handshake, then reads the audio registration state once;
			// that state decides which tab bar is shown below.
			AppMVC.getInstance().getRegisterView(this).getRegisterMVC().registerHandshake();
			mRegisterView = AppMVC.getInstance().getRegisterView(activity);

			mIsAudionRegistered = mRegisterView.getRegisterMVC().isAudioRegistered();
			// The layout has to be inflated before initTabView and the other findViewById calls,
			// because they look views up in it.
			setContentView(R.layout.meetings_layout);

			view = AppMVC.getInstance().getMeetingsView(this);
			initTabView();

			if (mScreenOrientationLandScape)
				{
					// Landscape hides the full tab bar right after initTabView finds it.
					mMainTabLayoutForBothRegistered.setVisibility(View.GONE);
				}

			// Spins on the UI thread, logging on every pass, until AppMVC reports ready. The
			// restart check and the adapters created below depend on that state.
			while (!AppMVC.getInstance().isReady())
				{
					VLog.d("MeetingsActivity", "appMVC still not ready. Waiting till it's ready...");
				}

			checkIntentForRestartMeeting();

			view.meetingActivity = this;

			// Portrait shows only today's date header and creates the all-day adapter for offset
			// 0. Landscape builds the seven-day strip further down.
			if (!mScreenOrientationLandScape)
				{
					initPortraitViewAllDayEventLayout();
				}

			view.setCurrentActivity(this);

			// initBackButton has to come first, because it looks up the button that
			// visibilityOfBackButton shows or hides depending on whether a call is running.
			initBackButton();
			visibilityOfBackButton();

			versionNumberView = (TextView) findViewById(R.id.versionNumberText);

			if (this.showVersionIndicator)
				{
					versionNumberView.setText(version);
					versionNumberView.setVisibility(View.VISIBLE);
				}

			if (mScreenOrientationLandScape)
				{
					if (mMainTabAreaManager != null)
						{
							mMainTabAreaManager.setVisibility(View.GONE);
						}
					setAllCalendarDatesViews();
					initLandScapeViewAllDayEventLayout();
					
				}

			// Adapters are created after the layout branches so that they use the offset chosen
			// above, which is always 0 at this point.
			favAdapter = new FavouritesEfficientAdapter(this, view);
			scheduledAdapter = new ScheduleEfficientAdapter(this, view, mSelectedDateDayOffset);
			groupsAdapter = new GroupsEfficientAdapter(this, view);
			mAllDayEventAdapter = new AllDayCalendarEventAdapter(this, view, mSelectedDateDayOffset);
			mScheduleListView = (ExpandableHeightListView) this.findViewById(R.id.scheduleListView);
			mScheduleListView.setExpanded(true);
			mScheduleListView.setAdapter(scheduledAdapter);
			
			mAllDayEventListView = (ExpandableHeightListView) findViewById(R.id.lv_scheduleAllDayEvent);
			
			mAllDayEventListView.setExpanded(true);
			mAllDayEventListView.setAdapter(mAllDayEventAdapter);
			
			// The empty click listener makes the scan indicator take taps without acting on them.
			mCalendarScanIndicator = (RelativeLayout) this.findViewById(R.id.calendarScanIndicator);
			mCalendarScanIndicator.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
				}});


			mFavoriteListView = (ListView) this.findViewById(R.id.favouriteListView);
			mFavoriteListView.setAdapter(favAdapter);
			
			mGroupsListView = (ListView) this.findViewById(R.id.groupListView);
			mGroupsListView.setAdapter(groupsAdapter);

			VLog.d("MeetingsActivity", "Check if device is blackberry");
			// The scan indicator stays hidden when Utils.isBlackberry() reports true.
			if (Utils.isBlackberry())
				{
					VLog.d("MeetingsActivity", "The device is a Blackberry. Hide the schedule scan");
					mCalendarScanIndicator.setVisibility(View.GONE);
				}

			// Both branches show the schedule list; they differ only in which tab bar is shown.
			if (mIsAudionRegistered)
				{
					mMainTabLayoutForNoAudioRegister.setVisibility(View.GONE);
					mMainTabLayoutForBothRegistered.setVisibility(View.VISIBLE);
					view.showScheduled(mScreenOrientationLandScape);
				}
			else
				{
					mMainTabLayoutForNoAudioRegister.setVisibility(View.VISIBLE);
					mMainTabLayoutForBothRegistered.setVisibility(View.GONE);
					view.showScheduled(mScreenOrientationLandScape);
				}

		
				Intent intent = getIntent();
				VLog.d("MeetingsActivity", "Action : " + intent.getAction());
				Bundle extras = intent.getExtras();
				Uri data = intent.getData();

				/* This Part is for Deep Linking*/
				
				if (data != null)
					{
						String tuneUrl = URLDecoder.decode(data.toString());

						String[] cuttedArray = tuneUrl.split("://");
						VLog.d("MeetingsActiv", "Uri scheme: " + cuttedArray[0]);
						boolean isCallBackEnabled = false;
						String audioURL = "";
						String videoURL = "";
						String audio = "";
						if (cuttedArray[0] != null && cuttedArray[0].equals("http"))
							{
								VLog.d("MeetingsActivity", "uri " + data.toString());
								String[] newUri = tuneUrl.split("&");
								for (int j = 0; j < newUri.length; j++)
									{
										// now we have the field-value
										String[] cuttedField = newUri[j].split("=");
										// A field with an empty value or no "=" keeps its default.
										if (cuttedField.length < 2)
											continue;
										if (cuttedField[0].equals("na"))
											{
												audio = cuttedField[1];
											}
										if (cuttedField[0].equals("di"))
											{
												audioURL = cuttedField[1];
											}
										if (cuttedField[0].equals("co"))
											{
												videoURL = cuttedField[1];
											}
										if (cuttedField[0].equals("cb"))
											{
												if (cuttedField[1].equals("true"))
													{
														isCallBackEnabled = true;
													}
											}
									}
							}
						
						
						String btnCallbackText = getString(R.string.RequestCallbackButtonText);
						// The video code decides whether the dialog starts the user's own meeting
						// or joins someone else's. A callback is offered only when the link asks
						// for it and the account allows it.
						boolean isUserConferenceCode = AppMVC.getInstance().getConferenceView(this).mvc.isUserConferenceCode(videoURL);
						boolean isCallbackEnabledInAccount = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData().isCallbackEnabled();
						String message = "";
						String title = "";
						VLog.d("MeetingsActivity", "START CALL: isUserConferenceCode: " + isUserConferenceCode + " isCallbackEnabledInAccount: " + isCallbackEnabledInAccount);
						
						if (isUserConferenceCode)
							{

								title = getString(R.string.StartCallWindowTitle);

								String btnStartCallText = getString(R.string.StartCallButtonText);
								if (isCallBackEnabled && isCallbackEnabledInAccount)
									{
										if (audio.length() > 0)
											{
												message = getString(R.string.StartCallMessage, audio, btnStartCallText, btnCallbackText);
											}
										else
											{
												// With no meeting name, the audio argument is still
												// passed, but it is empty here.
												message = getString(R.string.StartUntilledCallMessage, audio, btnStartCallText, btnCallbackText);
											}
										
									}
								else
									{
										message = getString(R.string.StartCallNoCallbackMessage, audio, btnStartCallText);
									}

							}
						else
							{

								title = getString(R.string.JoinCallWindowTitle);

								String btnJoinCallText = getString(R.string.JoinCallButtonText);
								if (isCallBackEnabled && isCallbackEnabledInAccount)
									{
										if (audio.length() > 0)
											{
												message = getString(R.string.JoinCallMessage, audio, btnJoinCallText, btnCallbackText);
											}
										else
											{
												message = getString(R.string.JoinUntitledCallMessage, btnJoinCallText, btnCallbackText);
											}
									}
								else
									{
										if (audio.length() > 0)
											{
												message = getString(R.string.JoinCallNoCallbackMessage, audio, btnJoinCallText);
											}
										else
											{
												message = getString(R.string.JoinUntitledCallNoCallbackMessage, btnJoinCallText);
											}
									}
							}
					
						// The dialog is built whatever the scheme or field values were, even with
						// empty audio, dial-in and video strings.
						view.createDialogJoinCall(audio, audioURL, videoURL, this, message, title, getString(R.string.JoinCallButtonText), true, isCallBackEnabled, true);
					}
		}
	
		
	@Override
	protected void onResume()
		{
			VLog.d(TAG, "MeetingsActivity onResume");
			super.onResume();
			// Audio account removal check, done when flagged
			if	(mRegisterView.getRegisterMVC().isAudioRegistered() &&
					AppMVC.getInstance().checkAudioRemovalPopupOnNextResume)
			{
				// The flag is cleared before the check, so the audio removal check runs at most
				// once for each time applicationDidEnterForeground sets the flag.
				AppMVC.getInstance().checkAudioRemovalPopupOnNextResume = false;
				if (AppMVC.getInstance().hasAudioRemovalDatePassed())
					{
						VLog.d("AudioRemoval", "Date has passed");
						// Once the removal date has passed, the app is reset instead of showing
						// the popup.
						mRegisterView.getRegisterMVC().resetApp(true,false);
						
					}
				else
					{
						checkAndShowAudioRemovalPopup();
					}
			}
			// Video authentication check, done when flagged
			if (AppMVC.getInstance().doLoginCheckOnNextResumeOfMeetingActivity)
				{
					// The flag is cleared first, so this login check runs once.
					// authenticationPending then holds back the user info update until a login
					// callback arrives.
					AppMVC.getInstance().doLoginCheckOnNextResumeOfMeetingActivity = false;
					if (mRegisterView.getRegisterMVC().isVideoRegistered())
						{
							authenticationPending = true;
							mRegisterView.getRegisterMVC().authenticateVideoLogin();
						}
				}
	
				// Skip the user info update while a login related dialog is pending
				if(AppMVC.getInstance().showEnterPasswordDialogForVideoLogin ||
					AppMVC.getInstance().showResetPasswordDialogForExpiredPassword ||
					AppMVC.getInstance().showLockedAccountDialog)
				{
					mUpdateUserInfo = false;
				}
				//initializing global flags
				MeetingsActivity.mActivityIsRunning = true;
				AlarmReceiver.setMeetingActivity(this);
				view.setCurrentActivity(this);
				MicrosoftCalendarMVC calendarMVC = AppMVC.getInstance().getMicrosoftCalendarMVC();
				// Device calendars are scanned only after the silent login has finished. The
				// calendar ids come from the MS account selection when the user is logged in to
				// it, and from the device selection otherwise.
				if (calendarMVC!= null && calendarMVC.getIsSilentLoginCompleted()) {
					String calendarIds;
					if(calendarMVC.isUserLoggedInToMSAcc()){
						calendarIds = mRegisterView.getRegisterMVC().getSelectedMicrosoftCalendarIds();
					}else{
						calendarIds = mRegisterView.getRegisterMVC().getSelectedCalendarIdsStr();
					}
					
					VLog.d("MeetingsActivity", "Scanning Calendars");
					view.getCallsMVC().scanDeviceCalendarForMeetings(calendarIds);
				}
				// Both handlers read stored keys and remove them after use, so an auto-join or
				// deep link acts once.
				handleAutoJoinByNotification();
				handleDeepMeetingLink();

			// When the update is skipped, mUpdateUserInfo goes back to true so that only one
			// resume is skipped. If authenticationPending was the reason,
			// videoAuthenticationSuccessful runs the update later.
			if (mUpdateUserInfo && !authenticationPending)
				{
					checkForVersionAndUpdateUserInfo();
				}
			else
				{
					mUpdateUserInfo = true;
				}
			
			Handler handler = new Handler();
			Runnable runnable = new Runnable(){ 
			    @Override 
			    public void run()
			    { 
			        refreshList(); 
			    } 
			}; 
			// The refresh is posted 200 ms later instead of run right away. The other delayed
			// dialogs and checks below use the same delay.
			handler.postDelayed(runnable, 200);
				
			AppMVCUtils.setCurrentSelectedTab(AppMVCUtils.tabMeetingsTag);
			this.invalidateOptionsMenu();
			this.mMainTab.changeMenuOptionForMeetingView(this.mScreenOrientationLandScape);	
			this.visibilityOfBackButton();

			VLog.d(TAG, "Handling intent from notification");
			Intent intent = getIntent();
			String action1 = intent.getAction();
			Bundle extras = intent.getExtras();

			// A notification for a calendar meeting arrives as an ACTION_DIAL intent. Its extras
			// hold the event id, title, dial-in number, meeting code and flags, and the event is
			// looked up again in the selected calendars.
			if (action1 != null && action1.equals(Intent.ACTION_DIAL) && extras != null)
				{
					String confID = extras.getString("id");
					final String name = extras.getString("title");
					String description = extras.getString("description");
					final boolean isWebex = extras.getBoolean("isWebex");
					final String audioURL = extras.getString("number");
					final String videoURL = extras.getString("meetingCode");
					String dateNotAdjusted = extras.getString("dateDescription");
					final String webexURL = extras.getString("webexURL");
					final boolean callBackEnabled = extras.getBoolean("callback");
					final boolean isAutoJoinEnable = extras.getBoolean("isAutoJoinEnable");
					boolean isCallbackEnabledInAccount = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData().isCallbackEnabled();
					CalendarEventBean event;
					ConferenceBean conf = null;

					VLog.d(TAG, "Intent from notification. ACTION_DIAL: Handling intent from notificafication. confID: " + confID + " title: " + name);
					VLog.d(TAG, "isWebex: " + isWebex + " webexURL: " + webexURL + " callbackEnabled: " + callBackEnabled);

					CalendarScanUtils scan = new CalendarScanUtils(this);
					String calendarsIds ;
				
					if(AppMVC.getInstance().getMicrosoftCalendarMVC().isUserLoggedInToMSAcc()){
						calendarsIds = mRegisterView.getRegisterMVC().getSelectedMicrosoftCalendarIds();
					}else{
						calendarsIds = mRegisterView.getRegisterMVC().getSelectedCalendarIdsStr();
					}
					
					event = scan.getEventById(confID, calendarsIds);

					if (event != null)
						{
							VLog.d(TAG, "Event was found in calendar.");
							conf = new ConferenceBean(event);
						}
					else
						{
							VLog.d(TAG, "Event is NULL because not found in calendar: Name: " + name + " Description:  " + description);
						}

					boolean isUserConferenceCode = AppMVC.getInstance().getConferenceView(this).mvc.isUserConferenceCode(videoURL);

					// A missing event shows a message. A start time that no longer matches the
					// notification asks for confirmation first. A running call shows an alert. In
					// every other case the conference starts at once.
					if (conf == null)
						{
							VLog.d(TAG, "conf is null. Event was not found in calendar: AutomaticCallJoiningMeetingNotFoundMessage");
							view.showMessage("AutomaticCallJoiningMeetingNotFoundMessage");
						}
					else if (dateNotAdjusted != null && !dateNotAdjusted.equals(conf.getStartDateHumanReadable()))
						{
							// Callback for the confirmation dialog about a changed meeting: OK
							// starts the conference only if no call began while the dialog was
							// open, and Cancel does nothing.
							class Callback implements CallbackInterface
								{
									Activity activity;

									public Callback(Activity aActivity){
										this.activity = aActivity;
									}

									@Override
									public void onOk()
										{
											if(AppMVC.getInstance().getConferenceView(activity).mvc.isCallInProgress() == false)
												{
													startConferenceFromNotification(name, audioURL, videoURL, isWebex, webexURL, callBackEnabled, this.activity, isAutoJoinEnable);
												}
										}

									@Override
									public void onCancel()
										{
										}
								}
	
							Utils.showOkDialog(this, getString(R.string.AutomaticCallJoiningMeetingChangedMessage), getString(R.string.OKButtonText), new Callback(this));
						}
					else if(AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress() == true)
						{
							// Whether or not the code belongs to the user, the same
							// call-in-progress alert is shown and nothing is started.
							if (isUserConferenceCode)
								{
									Utils.showOkDialog(this, getString(R.string.AlertCallInProgressJoinTitle), getString(R.string.AlertCallInProgressJoinMessage),"OK");
								}
							else
								{
									Utils.showOkDialog(this, getString(R.string.AlertCallInProgressJoinTitle), getString(R.string.AlertCallInProgressJoinMessage),"OK");
								}
						}
					else
						{
							startConferenceFromNotification(name, audioURL, videoURL, isWebex, webexURL, callBackEnabled, this, isAutoJoinEnable);
						}
				// Clearing the action keeps this same intent from being handled again on the next
				// resume.
				getIntent().setAction("");
				}

				// Moves focus to the content root, and 200 ms later hides the soft keyboard for
				// whatever view has focus then.
				View rootView = this.getWindow().getDecorView().findViewById(android.R.id.content); 
				rootView.requestFocus();
				View currentFocus = getWindow().getCurrentFocus();
				Handler hideKeyboardHandler = new Handler();
				Runnable hideKeyboardRunnable = new Runnable(){ 
				@Override 
				public void run() { 
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Only hide the keyboard when a view has focus
					if(getCurrentFocus()!=null){
						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
					} 
			    }
			};
			
			hideKeyboardHandler.postDelayed(hideKeyboardRunnable, 200);

			// Undoes the portrait lock that onActivityResult set when the conference screen
			// returned, 200 ms after this resume.
			if(mOnActivityResultForConferenceActivity == true)
				{
					mOnActivityResultForConferenceActivity = false;
					
					// Release the portrait lock set in onActivityResult after a short delay
					Handler orientationReleaseHandler = new Handler();
					Runnable orientationReleaseRunnable = new Runnable(){ 
					    @Override 
					    public void run() { 
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);	
					    }
					}; 

					
					orientationReleaseHandler.postDelayed(orientationReleaseRunnable, 200);
					
				}
			
			if(AppMVC.getInstance().showEnterPasswordDialogForVideoLogin)
				{
					// Each dialog flag is cleared before its dialog is posted, so the dialog
					// appears on one resume only.
					AppMVC.getInstance().showEnterPasswordDialogForVideoLogin = false;
					Handler showEnterPasswordDialogForVideoLoginHandler = new Handler();
					Runnable showEnterPasswordDialogForVideoLoginRunnable = new Runnable()
						{ 
							@Override 
							public void run()
							{
								showDialogForEnterPasswordForVideoAccount();
							} 
						};
					showEnterPasswordDialogForVideoLoginHandler.postDelayed(showEnterPasswordDialogForVideoLoginRunnable, 200);
				}
			
			if(AppMVC.getInstance().showResetPasswordDialogForExpiredPassword)
				{
					AppMVC.getInstance().showResetPasswordDialogForExpiredPassword = false;
					Handler showResetPasswordHandler = new Handler();
					Runnable showResetPasswordRunnable = new Runnable()
						{ 
							@Override 
							public void run()
							{
								goToResetPasswordActivity(AppMVC.getInstance().resetPasswordErrorMsgForExpiredPassword);
							} 
						};
					showResetPasswordHandler.postDelayed(showResetPasswordRunnable, 200);
				}
			
			if(AppMVC.getInstance().showLockedAccountDialog)
				{
					AppMVC.getInstance().showLockedAccountDialog = false;
					Handler accountLockedHandler = new Handler();
					Runnable accountLockedRunnable = new Runnable()
						{ 
							@Override 
							public void run()
							{
								goToLockedAccountDialog(AppMVC.getInstance().lockedAccountDialogMsg);
							} 
						};
					accountLockedHandler.postDelayed(accountLockedRunnable, 200);
				}
			
			Handler orientationCheckHandler = new Handler();
			Runnable orientationCheckRunnable = new Runnable()
				{ 
					@Override 
					public void run()
					{
						// Compares the current orientation with the one the layout was last built
						// for, and rebuilds only when they differ. Because onCreate starts
						// mLastOrientation at ORIENTATION_UNDEFINED, the first resume always
						// rebuilds.
						int orientation  = activity.getResources().getConfiguration().orientation;
				        
						if(orientation != mLastOrientation)
							{
								if(orientation == Configuration.ORIENTATION_LANDSCAPE)
									{
										mLastOrientation = orientation;
										setStateOnLandScapeMode();
									}
								else if(orientation == Configuration.ORIENTATION_PORTRAIT)
									{
										mLastOrientation = orientation;
										setStateOnPortraitMode();
									}
							}
					} 
				};
			orientationCheckHandler.postDelayed(orientationCheckRunnable, 200);
			
		}
	/**
	 * Shows a dialog that offers a download of another app or lets the user dismiss it. Either
	 * button records the current date in AppMVC. After month 2, canShowPopup is false, so nothing
	 * is shown.
	 */
	private void checkAndShowAudioRemovalPopup()
		{
			Date today = new Date();
			Storage store = new Storage(this);
			
			Date lastAudioRemovalNotificationDate = AppMVC.getInstance().lastAudioRemovalPopupDate;
			
			// Before month 2 the popup is shown only while it has not been shown yet; in month 2 it is always shown
			boolean canShowPopup = DateUtil.getMonthFromDate(today) < 2 ? lastAudioRemovalNotificationDate == null : DateUtil.getMonthFromDate(today) == 2;
			if (canShowPopup)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.AudioRemovalAlertMessage);
					builder.setTitle(R.string.AudioRemovalAlertTitle);
					final AlertDialog dialog = builder.create();
	
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Download", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
								{
									AppMVC.getInstance().lastAudioRemovalPopupDate = new Date();
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=com.intercall.android.mobilemeet&hl=en"));
									startActivity(intent);
									dialog.dismiss();
								}
						});
	
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Dismiss", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
								{
									AppMVC.getInstance().lastAudioRemovalPopupDate = new Date();
									dialogInterface.dismiss();
								}
						});
					dialog.show();
				}
			else
				{
					VLog.d("MeetingsActivity", "Popup not required");
				}
		}

	/**
	 * Parses the compact form, eight date digits, a literal T and six time digits, in the default
	 * locale and time zone.
	 */
	private Date convertStrToDate(String aDateStr){
		
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
        Date d = null;
		try {
			d = curFormater.parse(aDateStr);
		} catch (Exception e) {
			// an unparsable date yields null
		}
        return d;
	}
	
	/**
	 * The inverse of convertStrToDate, with precision down to the second in the same format and
	 * locale.
	 */
	private String convertDateToStr(Date aDate){
        
        Calendar c = Calendar.getInstance();
        c.setTime(aDate);
        
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
        return df.format(c.getTime());
	}
	
	/**
	 * Sends the installed version name for validation, then refreshes video user info if a video
	 * account is registered. If the package lookup fails, only the validation step is skipped.
	 */
	private void checkForVersionAndUpdateUserInfo()
		{
			PackageInfo pinfo;
			try{
				pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
				String versionNumber = pinfo.versionName;
				mRegisterView.getRegisterMVC().validateAppVersion(versionNumber);
			}catch (NameNotFoundException e)
				{
					e.printStackTrace();
				}
			
			if(mRegisterView.getRegisterMVC().isVideoRegistered())
				{
					mRegisterView.getRegisterMVC().updateVideoUserInfo();
				}
		}
	
	@Override
	protected void applicationDidEnterForeground()
		{
			// Sets authenticationPending before starting login, so the onResume that follows holds
			// back the user info update until the login result arrives.
			if(mRegisterView.getRegisterMVC().isVideoRegistered())
				{
					authenticationPending = true;
					mRegisterView.getRegisterMVC().authenticateVideoLogin();
				}
			
			Date today = new Date();
			// Foregrounding in month 2 arms the audio removal check for the next onResume.
			if(DateUtil.getMonthFromDate(today) == 2){
				AppMVC.getInstance().checkAudioRemovalPopupOnNextResume = true;
			}
		}
	
	/**
	 * Chooses how to start a meeting from a notification. A link with the isWebex flag opens the
	 * link dialog. The user's own code starts the call, automatically when both the account allows
	 * callback and auto-join is on. Any other code opens a join dialog whose callback option
	 * follows the notification's flag, not the account setting.
	 */
	private void startConferenceFromNotification(String name, String audioURL, String videoURL, boolean isWebex, String webexURL, boolean callBackEnabled, Activity activity, boolean isAutoJoinEnable)
		{
		  VLog.d(TAG, "onResume startConference. From notification: " + name + " isWebex: " + isWebex);

			boolean isUserConferenceCode = AppMVC.getInstance().getConferenceView(this).mvc.isUserConferenceCode(videoURL);
			boolean isCallbackEnabledInAccount = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData().isCallbackEnabled();

			String title;
			String message;

			if (isWebex && webexURL != null && !webexURL.equals(""))
				{
					view.showWebexDialog(activity, name, webexURL);
				}
			else if (isUserConferenceCode)
				{

					title = getString(R.string.StartCallWindowTitle);
					String btnText = getString(R.string.StartCallButtonText);
					String btnCallback = getString(R.string.RequestCallbackButtonText);
					
					if (isCallbackEnabledInAccount)
						{
							if (isAutoJoinEnable)
								{
									view.joinCallByAutoJoin(videoURL, audioURL, name, true, callBackEnabled);
								}
							else
								{
									message = getString(R.string.StartCallMessage, name, btnText, btnCallback);
									view.createAlertDialogJoinCall(title, audioURL, videoURL, activity, message, title, btnText, true, true, false);
								}
						}
					else
						{
							message = getString(R.string.StartCallNoCallbackMessage, name, btnText);
							view.createAlertDialogJoinCall(title, audioURL, videoURL, activity, message, title, btnText, true, false, false);
						}
				}
		else
				{
					title = getString(R.string.JoinCallWindowTitle);
					String btnText = getString(R.string.JoinCallButtonText);
					String btnCallback = getString(R.string.RequestCallbackButtonText);

					if (callBackEnabled)
						{
							message = getString(R.string.JoinCallMessage, name, btnText, btnCallback);
							view.createAlertDialogJoinCall(title, audioURL, videoURL, activity, message, title, btnText, false, true, false);
						}
					else
						{
							message = getString(R.string.JoinCallNoCallbackMessage, name, btnText);
							view.createAlertDialogJoinCall(title, audioURL, videoURL, activity, message, title, btnText, false, false, false);
						}

				}
		}
		
/**
 * Reloads all four lists for the currently selected day offset.
 */
public void refreshList()
	{
		VLog.d("MeetingsActivity", "refreshList");
		refreshFavList();
		refreshScheduleList(mSelectedDateDayOffset);
		refreshAllDayEventList();
		refreshGroupsList();
	}


public void refreshFavList()
{
		// An empty favourites list is hidden without refreshing the adapter, so the adapter
		// refreshes only when there are entries.
		if (view.getCallsMVC().getFavs().isEmpty()){
			mFavoriteListView.setVisibility(View.GONE);
		}else{
			mFavoriteListView.setVisibility(View.VISIBLE);
			favAdapter.refresh();
		}
}

public void refreshGroupsList(){
		TextView group = (TextView)findViewById(R.id.createGroupInfoText);	 	
		// The adapter is refreshed first. An empty group list is replaced by the create-group hint
		// text.
		groupsAdapter.refresh();
 	if(view.getGroupsMVC().getGroups().isEmpty())
		{
			mGroupsListView.setVisibility(View.GONE);
			group.setVisibility(View.VISIBLE);
		}
	else
	    {
	     	mGroupsListView.setVisibility(View.VISIBLE);
	     	group.setVisibility(View.GONE);
	    }
}
	
/**
 * Records when the scan started, then shows the scan indicator 500 ms later on the UI thread,
 * unless Utils.isBlackberry() reports true.
 */
public void startMeetingScan()
	{
		runOnUiThread(new Runnable()
			{

				@Override
				public void run()
					{
						calendarScanIndicatorTimestamp = new Timestamp(new Date().getTime());
						int delayMillis = 500;

						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								    {
										if (Utils.isBlackberry())
											{
												//The device is a Blackberry. Hide the schedule scan
												mCalendarScanIndicator.setVisibility(View.GONE);
											}
										else
											{
												//The device is NOT a Blackberry. Show the schedule scan
												mCalendarScanIndicator.setVisibility(View.VISIBLE);
											}
									}
							}, delayMillis);	
					}
			});
	}

	/**
	 * Can be called off the UI thread, so all view changes run through runOnUiThread. The list and
	 * indicator update after a 2000 ms delay whenever the scan start time is before now plus 2 s;
	 * for example, a scan started 300 ms ago gives the full 2000 ms delay. Only a start time more
	 * than 2 s ahead gives 0.
	 */
	public void refreshScheduleListUiThread()
	{
		if (view.getCallsMVC().getConfs(mSelectedDateDayOffset).isEmpty()&& view.getCallsMVC().getAllDayEvents(mSelectedDateDayOffset).isEmpty())
			{
				VLog.d(TAG, "b = " + view.getCallsMVC().getConfs(mSelectedDateDayOffset).isEmpty());
				this.runOnUiThread(new Runnable() {
					public void run() {	
						Timestamp displayMessageFrom = new Timestamp(System.currentTimeMillis() + 2000);
						int delayMillis = 0;
						if (calendarScanIndicatorTimestamp.before(displayMessageFrom))
							{
								delayMillis = 2000;
							}
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									mScheduleListView.setVisibility(View.GONE);
									mCalendarScanIndicator.setVisibility(View.GONE);
								}
								
							}, delayMillis);				
					}
				});
			}
		else
			{
				this.runOnUiThread(new Runnable() {
					public void run() {	
						Timestamp displayMessageFrom = new Timestamp(System.currentTimeMillis() + 2000);
						int delayMillis = 0;
						// If startMeetingScan has not yet set the timestamp, the exception is
						// caught and the update runs with no delay.
						try
							{
								if (calendarScanIndicatorTimestamp.before(displayMessageFrom))
									{
										delayMillis = 2000;
									}
							}
						catch (Exception e)
							{
								e.printStackTrace();
							}
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										mScheduleListView.setVisibility(View.VISIBLE);
										mAllDayEventListView.setVisibility(View.VISIBLE);
										mCalendarScanIndicator.setVisibility(View.GONE);
										scheduledAdapter.refresh(mSelectedDateDayOffset);
										refreshAllDayEventList();
									}
								
							}, delayMillis);
					}		
				});
			}
	}

	/**
	 * The conference list uses the argument, while the all-day check uses the field. The list
	 * stays visible when either source has entries for the day.
	 */
	public void refreshScheduleList(int selectedDateDayOffset)
		{
			if (view.getCallsMVC().getConfs(selectedDateDayOffset).isEmpty() && view.getCallsMVC().getAllDayEvents(mSelectedDateDayOffset).isEmpty())
				{
					mScheduleListView.setVisibility(View.GONE);
				}
			else
				{
					mScheduleListView.setVisibility(View.VISIBLE);
					scheduledAdapter.refresh(selectedDateDayOffset);
				}
		}

	/**
	 * The landscape separator is shown only when there are all-day events. It may still be null if
	 * the landscape layout has not been built, hence the null checks.
	 */
	public void refreshAllDayEventList()
		{
			if (view.getCallsMVC().getAllDayEvents(mSelectedDateDayOffset).isEmpty())
				{
					if (mScreenOrientationLandScape)
						{
							if (mScheduleListViewSeparator != null)
								{
									mScheduleListViewSeparator.setVisibility(View.GONE);
								}
						}
					mAllDayEventListView.setVisibility(View.GONE);
				}
			else
				{
					if (mScreenOrientationLandScape)
						{
							if (mScheduleListViewSeparator != null)
								{
									mScheduleListViewSeparator.setVisibility(View.VISIBLE);
								}
						}
					mAllDayEventListView.setVisibility(View.VISIBLE);
					mAllDayEventAdapter.refresh(mSelectedDateDayOffset);
				}
		}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
		{
		  VLog.d("MeetingsActivity", "Orientation Changed : " + newConfig.orientation);
		  
		    super.onConfigurationChanged(newConfig);
		    
		    // The landscape rebuild goes through runOnUiThread and then Handler.post, so it runs
		    // after the current message finishes. Portrait is rebuilt right away. Both paths
		    // update mLastOrientation so that onResume's check does not rebuild a second time.
		    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					Runnable runnable = new Runnable(){ 
					    @Override 
					    public void run()
					        { 
							Handler landscapeHandler = new Handler();
							Runnable landscapeRunnable = new Runnable(){ 
							    @Override 
							    public void run() { 
							    	mLastOrientation= Configuration.ORIENTATION_LANDSCAPE;
									MeetingsActivity.this.setStateOnLandScapeMode();
							    	}
							}; 

							
							landscapeHandler.post(landscapeRunnable);
					        }
					}; 

					
					runOnUiThread(runnable);
					
				}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					mLastOrientation= Configuration.ORIENTATION_PORTRAIT;
					setStateOnPortraitMode();
				}

		}
	
	/**
	 * Reads whether a call is in progress on every call, so it has to run again after each layout
	 * rebuild and resume.
	 */
	private void visibilityOfBackButton()
		{
			if (AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress())
				{
					mReturnToCallButton.setVisibility(View.VISIBLE);
				}
			else
				{
					mReturnToCallButton.setVisibility(View.GONE);
				}
		}
	
	@SuppressLint("WrongViewCast")
	private void initBackButton()
		{
			mReturnToCallButton = (RelativeLayout) findViewById(R.id.backToCallButton);
			mReturnToCallButton.setVisibility(View.GONE);
			// Returns to the call in progress
			mReturnToCallButton.setOnClickListener(backToCallButtonListener);
		}

	/**
	 * Rebuilds the screen for landscape: it inflates the layout again, swaps the title bar image,
	 * finds the views again, hides both tab bars and builds the week strip. The existing schedule
	 * adapter is reused; the all-day adapter is created again for the current offset.
	 */
	private void setStateOnLandScapeMode()
		{
			mScreenOrientationLandScape = true;

			setContentView(R.layout.meetings_layout);
			ActionBar actionbar = ((MainTab)getParent()).getActionBar();
			if(actionbar!= null){
				actionbar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.titlebar_landscape));
			}
			this.mMainTab.changeMenuOptionForMeetingView(this.mScreenOrientationLandScape);	
	
			this.invalidateOptionsMenu();
			initBackButton();
			visibilityOfBackButton();

			initTabView();

			mMainTabLayoutForNoAudioRegister.setVisibility(View.GONE);
			mScheduleListViewSeparator = (RelativeLayout)findViewById(R.id.scheduleListViewSeparator);

			mCalendarScanIndicator = (RelativeLayout) this.findViewById(R.id.calendarScanIndicator);
			mCalendarScanIndicator.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View arg0) 
																{
																}			
											   }
							);


			mMainTabLayoutForBothRegistered.setVisibility(View.GONE);

			initLandScapeViewAllDayEventLayout();

				mScheduleListView = (ExpandableHeightListView) this.findViewById(R.id.scheduleListView);

				mScheduleListView.setExpanded(true);
				mScheduleListView.setAdapter(scheduledAdapter);
		
				mAllDayEventListView = (ExpandableHeightListView) findViewById(R.id.lv_scheduleAllDayEvent);
				mAllDayEventListView.setExpanded(true);
				mAllDayEventAdapter = new AllDayCalendarEventAdapter(this, view, mSelectedDateDayOffset);
				mAllDayEventListView.setAdapter(mAllDayEventAdapter);
			
			// Resets the week strip highlight to the first cell and sets the selection indexes.
			refreshCalendarEventView();
			
			refreshScheduleList(mSelectedDateDayOffset);
			refreshAllDayEventList();
		}

	private void setStateOnPortraitMode()
		{
			// Portrait shows only today, so the offset goes back to 0 before the lists are
			// refreshed.
			mSelectedDateDayOffset = 0;
			mScreenOrientationLandScape = false;

			setContentView(R.layout.meetings_layout);
			MainTab mainTab = ((MainTab) this.getParent());
			ActionBar actionbar = mainTab.getActionBar();
			this.mMainTab = mainTab;
			this.mMainTab.changeMenuOptionForMeetingView(this.mScreenOrientationLandScape);	

			if (actionbar != null)
				{
					actionbar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.titlebar));
				}

			initBackButton();
			visibilityOfBackButton();

			initTabView();

			mMainTabLayoutForNoAudioRegister.setVisibility(View.GONE);
			
			// Creates a new all-day adapter for offset 0, which the list view further down is
			// bound to.
			initPortraitViewAllDayEventLayout();
			
			this.mCalendarScanIndicator = (RelativeLayout) this.findViewById(R.id.calendarScanIndicator);
			mCalendarScanIndicator.setOnClickListener(new OnClickListener()
									{

										@Override
										public void onClick(View arg0)
																{
																}			
											   }
							);
			
	if (mIsAudionRegistered)
					{
						mMainTabLayoutForNoAudioRegister.setVisibility(View.GONE);
						mMainTabLayoutForBothRegistered.setVisibility(View.VISIBLE);
						view.showScheduled(mScreenOrientationLandScape);
					}
				else
					{
						mMainTabLayoutForNoAudioRegister.setVisibility(View.VISIBLE);
						mMainTabLayoutForBothRegistered.setVisibility(View.GONE);
						view.showScheduled(mScreenOrientationLandScape);
					}

			mScheduleListView = (ExpandableHeightListView) this.findViewById(R.id.scheduleListView);

			mScheduleListView.setExpanded(true);
			mScheduleListView.setAdapter(scheduledAdapter);
			
			mAllDayEventListView = (ExpandableHeightListView) findViewById(R.id.lv_scheduleAllDayEvent);
			mAllDayEventListView.setExpanded(true);
			mAllDayEventListView.setAdapter(mAllDayEventAdapter);

			// The favourites and group adapters are created again here, but the landscape rebuild
			// does not do this.
			favAdapter = new FavouritesEfficientAdapter(this, view);
			groupsAdapter = new GroupsEfficientAdapter(this, view);

			mFavoriteListView = (ListView) this.findViewById(R.id.favouriteListView);
			mFavoriteListView.setAdapter(favAdapter);
			
			mGroupsListView = (ListView) this.findViewById(R.id.groupListView);
			mGroupsListView.setAdapter(groupsAdapter);

			refreshScheduleList(mSelectedDateDayOffset);
			refreshAllDayEventList();
		}
	private void refreshCalendarEventView()
		{
			setAllCalendarDatesViews();
		}
	
	//Portrait view layout
	private void initPortraitViewAllDayEventLayout()
		{
			// Fills the portrait header with today's day of the month and week-day name, and
			// creates the all-day adapter for offset 0.
			mSelectedDateDayOffset = 0;
			TextView dateTextView = (TextView) findViewById(R.id.date);
			TextView dayTextView = (TextView) findViewById(R.id.day);
			Calendar cal= Calendar.getInstance();
			dateTextView.setText( cal.get(Calendar.DAY_OF_MONTH)+"");
			dayTextView.setText( getWeekDayName(cal));
			
			mAllDayEventAdapter = new AllDayCalendarEventAdapter(this, this.view, mSelectedDateDayOffset);
		}
	//Landscape view layout
	private void initLandScapeViewAllDayEventLayout()
		{
			// Sets the landscape header to today's month abbreviation and year in the default
			// locale.
			LinearLayout scheduleTabview = (LinearLayout)findViewById(R.id.scheduleTab);// Schedule tab view
			mMonthTextView = (TextView)findViewById(R.id.monthName);
			mYearTextView = (TextView)findViewById(R.id.yearName);
			Calendar cal= Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("MMM");
		    
			mMonthTextView.setText(sdf.format(cal.getTime()));
			mYearTextView.setText( cal.get(Calendar.YEAR)+"");
			
		}
	
	/**
	 * Uses Locale.US and uppercase, so a Calendar set to a Monday gives "MON" whatever the device
	 * language.
	 */
	private String getWeekDayName(Calendar aCalendar)
		{
			 SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", Locale.US);
			 return dateFormat.format(aCalendar.getTime()).toUpperCase();
		}
	/**
	 * Fills the seven cells with today and the next six days. Calendar.add carries over month
	 * ends, so starting on the 30th of a 30-day month gives 30, 1, 2, 3, 4, 5, 6. Only the first
	 * cell is red, and the selection indexes point to it.
	 */
	private void setAllCalendarDatesViews()
		{
			int weekDayLayouts[] = {R.id.weekDayOne, R.id.weekDayTwe, R.id.weekDayThree, R.id.weekDayFour, R.id.weekDayFive, R.id.weekDaySix, R.id.weekDaySeven};
	
			Calendar currentDate = Calendar.getInstance();

			for (int i = 0; i < weekDayLayouts.length; i++)
				{
					int day = currentDate.get(Calendar.DAY_OF_MONTH);
					LinearLayout ll = (LinearLayout) findViewById(weekDayLayouts[i]);

					TextView weekDayName = (TextView) findViewById(weekDayLayouts[i]).findViewById(R.id.weekDayName);
					TextView weekDayDate = (TextView) findViewById(weekDayLayouts[i]).findViewById(R.id.weekDayDate);

					weekDayDate.setText(day + "");
	
					String name = getWeekDayName(currentDate);
	
					weekDayName.setText(name);

					weekDayDate.setTextColor(Color.parseColor("#333333"));
					weekDayName.setTextColor(Color.parseColor("#999999"));
					if (i == 0)
						{
							weekDayDate.setTextColor(Color.parseColor("#e00000"));
							weekDayName.setTextColor(Color.parseColor("#e00000"));
							mSelectedWeekDayIndex = i;
						}
					ll.setOnClickListener(weekDayLayoutClick);
	
					currentDate.add(Calendar.DAY_OF_MONTH, 1);
				}
	
				mSelectedWeekDayIndex = 0;
				mSelectedWeekLayoutIndex = R.id.weekDayOne;
		}
	
	/**
	 * Shows the month and year of today plus the offset. For example, offset 3 from the 30th of a
	 * 30-day month shows next month's abbreviation, and the year changes across the end of
	 * December.
	 */
	private void updateDateDetails(int aCalendarIndex)
		{
			Calendar currentDate = Calendar.getInstance();
			currentDate.add(Calendar.DAY_OF_MONTH, aCalendarIndex);	
			SimpleDateFormat sdf = new SimpleDateFormat("MMM");
		    
			mMonthTextView.setText(sdf.format(currentDate.getTime()));
			mYearTextView.setText( currentDate.get(Calendar.YEAR)+"");
			
		}
		
	/**
	 * Looks up both tab bars and attaches tabClickListener. It has to run after every
	 * setContentView, because the old views belong to the discarded layout.
	 */
	private void initTabView(){
			this.mMainTabLayoutForBothRegistered = (LinearLayout)findViewById(R.id.tabMainLayout);
			this.mMainTabLayoutForNoAudioRegister = (LinearLayout)findViewById(R.id.tabMainLayoutForNoAudioRegistered);
	
			this.mScheduledCallTabLayout = (RelativeLayout)findViewById(R.id.scheduleTabLayout);
			this.mScheduledCallTabTextView = (TextView)findViewById(R.id.scheduleTabTextView);
			this.mScheduledCallTabBottomLine = findViewById(R.id.scheduleTabBottomLine);
			
			this.mFavouritesTabLayout = (RelativeLayout)findViewById(R.id.favouritesTabLayout);
			this.mFavouritesTabTextView = (TextView)findViewById(R.id.favouritesTabTextView);
			this.mFavouritesTabBottomLine = findViewById(R.id.favouritesTabBottomLine);

			this.mGroupsTabLayout = (RelativeLayout)findViewById(R.id.groupsTabLayout);
			this.mGroupsTabTextView = (TextView)findViewById(R.id.groupsTabTextView);
			this.mGroupsTabBottomLine = findViewById(R.id.groupsTabBottomLine);
			
			this.mScheduledCallTabLayout.setOnClickListener(tabClickListener);
			this.mFavouritesTabLayout.setOnClickListener(tabClickListener);
			this.mGroupsTabLayout.setOnClickListener(tabClickListener);
					
			
			this.mScheduleCallTabLayoutForNoAudioRegistered = (RelativeLayout)findViewById(R.id.scheduleTabLayoutForNoAudioRegistered);
			this.mScheduleCallTabTextViewForNoAudioRegistered = (TextView)findViewById(R.id.scheduleTabTextViewForNoAudioRegistered);
			this.mScheduleCallTabBottomLineForNoAudioRegistered = findViewById(R.id.scheduleTabBottomLineForNoAudioRegistered);
	
			this.mFavouritesTabLayoutForNoAudioRegistered = (RelativeLayout)findViewById(R.id.favouritesTabLayoutForNoAudioRegistered);
			this.mFavouritesTabTextViewForNoAudioRegistered = (TextView)findViewById(R.id.favouritesTabTextViewForNoAudioRegistered);
			this.mFavouritesTabBottomLineForNoAudioRegistered = findViewById(R.id.favouritesTabBottomLineForNoAudioRegistered);
			this.mFavouritesTabLayoutForNoAudioRegistered.setOnClickListener(tabClickListener);
			this.mScheduleCallTabLayoutForNoAudioRegistered.setOnClickListener(tabClickListener);
	
	}
	
/**
 * Opens an event editor with an empty title, aDept as the description and aTime as the location.
 * An MS account login uses the app's own editor; otherwise the system calendar insert intent is
 * used, and when no app can handle it a dialog is shown instead.
 */
public void startActivityForAddEvent(String aTime,String aDept)
	{
		if (AppMVC.getInstance().getMicrosoftCalendarMVC().isUserLoggedInToMSAcc())
			{
				Intent intent = new Intent(this, AddUpdateCalendarEventActivity.class);
				intent.putExtra(Events.TITLE, "");
				intent.putExtra(Events.DESCRIPTION, aDept);
				intent.putExtra(Events.EVENT_LOCATION, aTime);
	
				startActivityForResult(intent, ADD_EVENT_REQUEST);
			}
		else
			{
				Intent intent = new Intent(Intent.ACTION_INSERT);
	
				intent.setData(Events.CONTENT_URI);
				intent.putExtra(Events.TITLE, "");
				intent.putExtra(Events.DESCRIPTION, aDept);
				intent.putExtra(Events.EVENT_LOCATION, aTime);
				intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
	
				if (intent.resolveActivity(getPackageManager()) != null)
					{
						startActivityForResult(intent, ADD_EVENT_REQUEST);
					}
				else
					{
						final AlertDialog dialog = new AlertDialog.Builder(this).create();
	
						dialog.setCancelable(true);
						dialog.setTitle(R.string.MissingCalendarAlertTitle);
						dialog.setMessage(getString(R.string.MissingCalendarAlertDesc));
	
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OKButtonText), new DialogInterface.OnClickListener()
							{
	
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
									{
										dialog.dismiss();
									}
							});
	
						dialog.show();
					}
			}
	
	}

public int getSelectedDayOffset(){
	return mSelectedDateDayOffset;
}

@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only request code 103 is handled. An empty result, which is what a cancelled request
		// returns, adds nothing.
		switch (requestCode)
			{
				case 103:
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
							view.addAudioEventInCalendar();
						}
			}
	}	


	/**
	 * Reads the stored deep link and dials it as audio or video depending on its type. All five
	 * keys are removed even when nothing was dialled, so a link is handled at most once.
	 */
	private void handleDeepMeetingLink(){
		Storage store = new Storage(this);
		boolean isDeepLink = store.getBoolean("isDeepLink");
		String deepLinkURL = store.getString("OpenByDeepLink");
		String openType = store.getString("DeepLink.Type");
		
		if(isDeepLink && !deepLinkURL.equals("")){
			if(openType !=null)
				{
					if(openType.equals("DeepLink.Audio"))
						{
							dialAudioURL(deepLinkURL);
						}
					if(openType.equals("DeepLink.Video"))
						{
							dialVideoURL(deepLinkURL);
						}
				}
		}
		
		store.removeProperty("isDeepLink");
		store.removeProperty("OpenByDeepLink");
		store.removeProperty("DeepLink.Type");
		
		store.removeProperty("DeepLink.Audio");
		store.removeProperty("DeepLink.Video");
	}
	
	/**
	 * Needs more than two "&&"-separated pairs; "na=W&&di=1&&co=2&&cb=true" has four. Each pair is
	 * split at its first "=", so values may contain "=". cb counts only when longer than three
	 * characters, so "true" enables callback. The number dialled is the account's dial-in number,
	 * not the link's.
	 */
	private void dialAudioURL(String scheduleMeetingURL){
		VGEAccountBean vgeAccount = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData();	
		
		Map<String,String> dataMap = new HashMap<String,String>();
		String [] splitDataArray = scheduleMeetingURL.split("&&");
		boolean isCallBackEnabled = false;
		String audioURL ;
		String videoURL;
		String displayName; 
		String dialInNumber;
		
		if(splitDataArray.length >2)
			{
				for(int i = 0 ; i<splitDataArray.length ; i++)
					{
						String currentData = splitDataArray[i];
						int sepIndex = currentData.indexOf("=");
						if(sepIndex !=-1)
							{
								String key =currentData.substring(0, sepIndex);
								String value = currentData.substring(sepIndex+1,currentData.length());
								dataMap.put(key, value);
							}
					}
				
				displayName = dataMap.get("na");
				audioURL = dataMap.get("di");	
				videoURL = dataMap.get("co");
				String callBackEnable = dataMap.get("cb");
				if(callBackEnable != null && callBackEnable.length() > 3)
					{
						isCallBackEnabled = Boolean.valueOf(callBackEnable);
					}
				dialInNumber = vgeAccount.getDialInNumber();
			}
		else return;
		
		 if(this.mRegisterView.getRegisterMVC().isAudioRegistered()){
			
			 Bundle bundle = new Bundle();
			 bundle.putString("confName", displayName);
			 bundle.putBoolean("callback",isCallBackEnabled);
			 bundle.putString("meetingCode", videoURL);
			 bundle.putString("number", dialInNumber);
			 bundle.putString("note", null);
			 
			 Intent intent = new Intent(this, ConferenceActivity.class);
			 intent.putExtras(bundle);
			 
			 // With a call already running, an alert is shown. Otherwise ConferenceActivity is
			 // started with the request code that onActivityResult uses to lock the screen in
			 // portrait.
			 if(AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress())
				{
					Utils.showAlert(this, getString(R.string.AlertCallInProgressStartMessage)); // alert user message
					
				}else{
					
					startActivityForResult(intent, Constant.REQUEST_CODE_FOR_CONFERENCE_ACTIVITY); // return callBack
				}
		 }
	}
	
	/**
	 * Needs at least two "&&"-separated pairs, one of them "di", which carries the video address
	 * here. Automatic login with the host PIN happens only when that address, trimmed, equals the
	 * account's VMR URL exactly.
	 */
	private void dialVideoURL(String scheduleMeetingURL){
		
		VGEAccountBean vgeAccount = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData();	
		
		Map<String,String> dataMap = new HashMap<String,String>();
		String [] splitDataArray = scheduleMeetingURL.split("&&");
		String audioURL ;
		String displayName; 
		if(splitDataArray.length >=2)
			{
				for(int i = 0 ; i<splitDataArray.length ; i++)
					{
						String currentData = splitDataArray[i];
						int sepIndex = currentData.indexOf("=");
						if(sepIndex !=-1)
							{
								String key =currentData.substring(0, sepIndex);
								String value = currentData.substring(sepIndex+1,currentData.length());
								dataMap.put(key, value);
							}
					}
				
				displayName = dataMap.get("na");
				audioURL = dataMap.get("di");				
			}
		else return;
		
		// Needs a video account and a "di" value; if "na" is missing, the display name is null.
		if (audioURL != null && mRegisterView.getRegisterMVC().isVideoRegistered())
			{		
				boolean isAutomaticLogin = false ;
				String securePin = "";
				isAutomaticLogin = false;

				if (vgeAccount.getVideoVMRUrl().equals(audioURL.trim()))
					{
						isAutomaticLogin = true;
						securePin = vgeAccount.getVideoHostPin();
					}
			
				view.startVideoConference(displayName, isAutomaticLogin, audioURL, securePin, false, null, null);
			}

	}
	
	@Override
	protected void onPause()
		{
			super.onPause();
			// Only clears the running flag; the AlarmReceiver reference is cleared in onDestroy.
			MeetingsActivity.mActivityIsRunning = false;
		}

	@Override
	protected void onDestroy()
		{
			super.onDestroy();
			MeetingsActivity.mActivityIsRunning = false;
			AlarmReceiver.setMeetingActivity(null);
		}
	
	/**
	 * Builds a ConferenceBean from the auto-join keys in Storage and hands it to
	 * handleAutoJoinInApp, then removes every key so the auto-join runs once. An empty type
	 * becomes 6, which handleAutoJoinInApp ignores; a non-numeric type makes Integer.valueOf
	 * throw.
	 */
	public void handleAutoJoinByNotification()
	{        
		Storage store = new Storage(this);
		boolean isAutoJoin = store.getBoolean("AutoJoin.IsAutoJoin");

        if(isAutoJoin){
        	
        	String confId = store.getString("AutoJoin.ConfId");
        	String title = store.getString("AutoJoin.ConfTitle");
        	String dialInNumber = store.getString("AutoJoin.DialInNumber");
        	String meetingCode = store.getString("AutoJoin.MeetingCode");
        	boolean isCallBackEnabled = store.getBoolean("AutoJoin.EnableCallBack");
        	boolean isAutoJoinEnable = store.getBoolean("AutoJoin.IsAutoJoinEnable");
    		String url = store.getString("AutoJoin.URL");  
    		String conferenceType = store.getString("AutoJoin.ConfType");
			int typeInt = (!conferenceType.equals(""))? Integer.valueOf(conferenceType):6;
	        
			ConferenceBean conference = new ConferenceBean();
			conference.setId(confId);
			conference.setTitle(title);
			conference.setDialNumber(dialInNumber);
			conference.setMeetingCode(meetingCode);
			conference.setEnableCallBack(isCallBackEnabled);
			conference.setConfType(typeInt);
			conference.setURL(url);
		
			handleAutoJoinInApp(conference,isAutoJoinEnable);

			store.removeProperty("AutoJoin.IsAutoJoin");
			store.removeProperty("AutoJoin.ConfId");
			store.removeProperty("AutoJoin.ConfTitle");
			store.removeProperty("AutoJoin.DialInNumber");
			store.removeProperty("AutoJoin.MeetingCode");
			store.removeProperty("AutoJoin.EnableCallBack");
			store.removeProperty("AutoJoin.IsAutoJoinEnable");
			store.removeProperty("AutoJoin.URL");
			store.removeProperty("AutoJoin.ConfType");
        }	
	}
	/**
	 * Acts only when no call is running. Type 0 starts an audio conference and type 4 a video one;
	 * any other type does nothing.
	 */
	public void handleAutoJoinInApp(ConferenceBean conference,boolean isAutoJoinEnable)
	{
		VGEAccountBean vgeAccount = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData();	
		boolean isCallInProgress = AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress();
        if(!isCallInProgress)
        {
	        boolean isLeader = true;
			boolean isCallBackEnable = false;
			boolean isCallBackRequired = false;
			boolean isCall = false;
			
	        int type = conference.getConferenceType();
	        String uri;
			String dialInNumber;
			String confName;
			String meetingCode;
			
			// Audio conference
			if(type == 0)
	        {
				if(mRegisterView.getRegisterMVC().isAudioRegistered())
	        	{
	        		meetingCode = conference.getMeetingCode();
	        		dialInNumber = conference.getDialNumber();
	        		boolean isUserConferenceCode = AppMVC.getInstance().getConferenceView(this).mvc.isUserConferenceCode(meetingCode);			
	    		    isCallBackEnable = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData().isCallbackEnabled();
	    			isCallBackRequired  = conference.getEnableCallBack();
	    			
	        		// With the user's own code and callback allowed on the account, the call is
	        		// placed directly unless auto-join is on. Without account callback, callback
	        		// is forced on. For someone else's code, the user is not the leader and the
	        		// stored callback flag is used.
	        		if(isUserConferenceCode == true)
	    		    {
	    		    	if(isCallBackEnable == true){//user enabled call back        	
	    		    		if(isAutoJoinEnable == false){
	    		    			isCall = true;
	    		    		}
	    		    	}else{//enable call back if user does not has call back 
	    		    		isCallBackRequired = true;		    
	    		    	}
	    		    }else{// User joined a conference that user is not host of.
	    		    	if(conference.getEnableCallBack() ==false){
	    		    		isCallBackRequired = false;//join meeting without call back
	    		    		isLeader = false;
	    	        	}else{
	    	        		isCallBackRequired = true;// join meeting with call back
	    	        		isLeader = false;
	    	        	}
	    		    }
	        		Bundle bundle = new Bundle();
		            bundle.putBoolean("leader", isLeader);
		            bundle.putBoolean("callback", isCallBackRequired);
		            bundle.putString("meetingCode", meetingCode);
		            bundle.putString("number", dialInNumber);
		            bundle.putString("confName",conference.getTitle());
		            bundle.putBoolean("call", isCall);
		            view.startConferenceWithIntent(bundle);
	        	}
	        }
	        // Video conference
	        else if(type == 4)
	        {
	      	  if( mRegisterView.getRegisterMVC().isVideoRegistered()){
	      		  
	      		uri = conference.getURL();
	      		confName = conference.getTitle();
	      		
	      		boolean isAutomaticLogin = false ;
	      		String securePin = "";
	      		isAutomaticLogin = false;

	      		// Host login with the PIN happens only when the meeting URL, trimmed, equals the
	      		// account's VMR URL exactly.
	      		if (vgeAccount.getVideoVMRUrl().equals(uri.trim())){
	      			isAutomaticLogin = true;
	      			securePin = vgeAccount.getVideoHostPin();
	      		}
	          	
	      		view.startVideoConference(confName, isAutomaticLogin, uri, securePin, false, null, null);
	      	  }
	        }
	     }
	}

	/**
	 * If AppMVC still holds a meeting bundle, asks whether to rejoin that meeting.
	 */
	private void checkIntentForRestartMeeting()
	{
        Bundle bundle = AppMVC.getInstance().getMeetingBundle();
        if(bundle != null){
			showDialogForRestartMeeting(this, bundle);
        }
	}
	
	private void showDialogForRestartMeeting(Context context, final Bundle aBundle)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				                   .setTitle(context.getString(R.string.RestartMeetingTitleText))
				                   .setMessage(context.getString(R.string.RestartMeetingMsgText))
				                   .setCancelable(false)
				                   .setPositiveButton(context.getString(R.string.RestartMeetingJoinButtonText),
				                		   new AlertDialog.OnClickListener() {
				                        @Override
				                        public void onClick(DialogInterface dialog, int which)
				                        {
				                            dialog.dismiss();
				                            // Join keeps the stored bundle, while Cancel clears
				                            // it, so only a cancel stops the prompt from appearing
				                            // again.
				                            view.startConferenceWithIntent(aBundle);
				                        }
				                    }).setNegativeButton(context.getString(R.string.RestartMeetingCancelButtonText),
					                		   new AlertDialog.OnClickListener() {
					                        @Override
					                        public void onClick(DialogInterface dialog, int which)
					                        {
					                            dialog.dismiss();
					                            AppMVC.getInstance().setMeetingBundle(null);
					                        }
					                    }).create();
		alertDialog.show();
	}
	
	/**
	 * Asks for the video account password. The message puts the account email in bold by finding
	 * its first occurrence in the formatted text. Continue sends a non-empty password to
	 * updateVideoLoginWithPassword and an empty entry sends nothing; Cancel resets the app.
	 */
	private void showDialogForEnterPasswordForVideoAccount()
		{
			View view = LayoutInflater.from(this).inflate(R.layout.video_account_enter_password, null);
			
			final AlertDialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
			alertDialog.setView(view);
			
			VGEAccountBean vgeAccount = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData();
			TextView videoAccountEnterPasswordMsg = (TextView) view.findViewById(R.id.tv_videoAccountEnterPasswordMsg);
			String msg = String.format(getString(R.string.VideoAccountLoginFailedDialogMsg), vgeAccount.getVideoEmailStr());
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(msg);
			spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), msg.indexOf(vgeAccount.getVideoEmailStr()), msg.indexOf(vgeAccount.getVideoEmailStr()) + vgeAccount.getVideoEmailStr().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			videoAccountEnterPasswordMsg.setText(spannableStringBuilder);
			final EditText enterPwdText = (EditText)view.findViewById(R.id.et_videoAccountEnterPassword);
			
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ContinueText), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
							String enteredPwd = enterPwdText.getText().toString();
							if(enteredPwd.length() > 0)
								{
									dialog.dismiss();
									mRegisterView.getRegisterMVC().updateVideoLoginWithPassword(enteredPwd);
								}
						}
				});
			
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CancelButtonText), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface di, int i)
					{
						try
							{
								di.dismiss();
								mRegisterView.getRegisterMVC().resetApp(false,true);
							}
						catch (Exception e)
							{
								e.printStackTrace();
							}
					}
			});
	
			alertDialog.show();
		}
	
	/**
	 * Opens the reset-password screen with the expired-password origin and error text; CLEAR_TOP
	 * removes any activities above an existing instance of it.
	 */
	public void goToResetPasswordActivity(String errorMessage){
		 Intent intent = new Intent(MeetingsActivity.this, ResetPasswordActivity.class);
		 intent.putExtra("resetPasswordOrigin", "resetPasswordOriginAuthorizeExpired");
		 intent.putExtra("ResetPasswordExtraErrorMessage", errorMessage);
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivityForResult(intent,111);
	}
	
	/**
	 * Can be called from any thread. The dialog cannot be cancelled, and its OK button resets the
	 * app.
	 */
	public void goToLockedAccountDialog(final String message)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
				{
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
					builder.setMessage(message);
					AlertDialog dialog = builder.create();
					dialog.setTitle(activity.getResources().getString(R.string.VideoAccountLoginFailedDialogHeader));
					dialog.setCancelable(false);
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1)
							{
								AppMVC.getInstance().getRegisterView(activity).getRegisterMVC().resetApp(false,true);
							}
						});
					dialog.show();
				}
		});
	}
	// Callbacks for video account registration
	public void videoAuthenticationSuccessful(){
		VLog.d("MeetingsActivity", "videoAuthenticationSuccessful");
		
		if(authenticationPending){
			checkForVersionAndUpdateUserInfo();
			authenticationPending = false;
		}
	}
	
	/**
	 * Failed logins and relogins both show the password dialog on the UI thread.
	 */
	public void videoAuthenticationFailedForInvalidLogin(){
		VLog.d("MeetingsActivity", "videoAuthenticationFailedForInvalidLogin");

		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
				{
					showDialogForEnterPasswordForVideoAccount();
				}
		});	
	}
	
	/**
	 * Only logs; authenticationPending stays set, so onResume keeps holding back the user info
	 * update until a later success clears it.
	 */
	public void videoAuthenticationFailed(){
		VLog.d("MeetingsActivity", "videoAuthenticationFailed");
	}
	
	public void videoAuthenticationFailedForExpiredPassword(String errorMsg){
		goToResetPasswordActivity(errorMsg);
	}
	
	public void videoAuthenticationFailedForLockedAccount(final String errorMsg){
		goToLockedAccountDialog(errorMsg);
	}
	
	/**
	 * Clears the pending flag without running the update; the next onResume does that.
	 */
	public void videoAccountReloginSuccessful(){
		authenticationPending = false;
		VLog.d("MeetingsActivity", "videoAccountReloginSuccessful");
	}
	
	public void videoAccountReloginFailedForInvalidLogin(){
		VLog.d("MeetingsActivity", "videoAccountReloginFailedForInvalidLogin");

		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
				{
					showDialogForEnterPasswordForVideoAccount();
				}
		});	
	}
	
	public void videoAccountReloginFailed(){
		VLog.d("MeetingsActivity", "videoAccountReloginFailed");
	}

	/**
	 * Shows a dialog on the UI thread that cannot be cancelled. Its only button opens the app's
	 * store page.
	 */
	public void versionValidationFailed(){
		VLog.d("MeetingsActivity", "versionValidationFailed");
		
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
				{
	    			final AlertDialog.Builder alert =  new AlertDialog.Builder(activity);
	    			alert.setTitle(activity.getString(R.string.UpdateAppTitle));
	    			alert.setMessage(activity.getString(R.string.UpdateAppMessage));
	    			alert.setCancelable(false);
	    			alert.setPositiveButton(R.string.UpdateButtonTitle,new DialogInterface.OnClickListener()
	    				{
	    					@Override
	    					public void onClick(DialogInterface dialog, int which)
	    						{
	    				            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vellenia.vge")));
	    				            dialog.cancel();
	    			            }
	    				});	    			

					alert.show();
				}
		});
		
	}
}
