/*
 * Shows one day's scheduled meetings as list rows and turns taps on a row into join, dial or edit
 * flows. scheduleList holds the rows for the day selected by mDayOffset. notifyDataSetChanged
 * refills it from CallsMVC, refreshes alarms and reloads the auto-join list. getView binds each
 * ConferenceBean, colours it by whether the meeting has ended or started, and picks a type icon
 * allowed by the audio and video licences. Row taps look the conference up again through CallsMVC
 * and hand it to a chain of AlertDialogs, which end by starting an activity, opening a URL or
 * calling a MeetingsView method.
 */
package com.vellenia.vge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.CallsMVC;
import com.lanvenix.mvc.DateUtil;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.ConferenceBean;
import com.vellenia.vge.bean.VGEAccountBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getCount and getItem read scheduleList, while the click handlers in getView fetch conferences
 * again through CallsMVC.getConfByPosition, so both sources must list the same day in the same
 * order for a position to mean the same meeting.
 */
public class ScheduleEfficientAdapter extends BaseAdapter implements Filterable {
	
	public static final int MEETING_TYPE = 0;
	public static final int ALL_DAY_EVENT_TYPE = 1;
	
	private static final String TAG = "ScheduleEffAdapter";
	private LayoutInflater mInflater;
	/**
	 * Set from the same constructor argument as currentActivity, so both name one Activity; some
	 * methods use one and some the other.
	 */
	private Activity context;
	/**
	 * Day offset handed to CallsMVC.getConfs and getConfByPosition; click handlers read this field
	 * when tapped, not when the row was bound.
	 */
	private int mDayOffset = 0;
	private Activity currentActivity;
	/**
	 * Source of CallsMVC and the entry point used to start video conferences, meetings for other
	 * users and the QR code activity.
	 */
	private MeetingsView view;
	/**
	 * Package-private and filled in place by notifyDataSetChanged; getView indexes it directly, so
	 * each position handed to getView must be below its current size.
	 */
	List<ConferenceBean> scheduleList;

	
	/**
	 * Loads the conferences for dayOffset once at construction; later days come in through
	 * refresh, which reloads through notifyDataSetChanged.
	 */
	public ScheduleEfficientAdapter(Activity context, MeetingsView mView, int dayOffset) {
		view = mView;
		currentActivity = context;
		mDayOffset = dayOffset;
		List<ConferenceBean> newConfs = view.getCallsMVC().getConfs(mDayOffset);
		if(scheduleList == null) {
			scheduleList = new ArrayList<ConferenceBean>();
			scheduleList.addAll(newConfs);
		} 
		mInflater = LayoutInflater.from(context);
		this.context = context;
		mDayOffset = dayOffset;
	}
	
	/**
	 * The offset must be stored before notifyDataSetChanged runs, because that override reads
	 * mDayOffset to choose which day's conferences to load.
	 */
	public void refresh(int dayOffset) {
		mDayOffset = dayOffset;
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		VLog.d(TAG, "SCHEDULE NOTIFY DATA CHANGED");
		// The list is emptied and refilled in place, so the adapter keeps the same list object;
		// observers are told once it holds the new day, and alarms are then recomputed from the
		// new contents.
		scheduleList.clear();
		// mDayOffset picks the day; for example, after refresh(1) this loads whatever CallsMVC
		// returns for offset 1.
		List<ConferenceBean> newConfs = view.getCallsMVC().getConfs(mDayOffset);
		scheduleList.addAll(newConfs);
		super.notifyDataSetChanged();
        view.getCallsMVC().refreshAlarms(scheduleList, context);

		// Autojoin Meeting
        view.getCallsMVC().readAutoJoinConferenceFromFile();
	}
	
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		VLog.d(TAG, "SCHEDULE GET VIEW");
		ConferenceViewHolder holder;
		VLog.d(TAG, "get view position : " + position);
		
		// Binding data comes from the cached scheduleList, while the click handlers below re-query
		// CallsMVC with the same position.
		final ConferenceBean item = scheduleList.get(position);
		
		// A recycled view is reused only when its tag is a ConferenceViewHolder; a null view or
		// one carrying another tag gets a fresh inflation.
		boolean createNewView = false;
		if(convertView == null) {
			createNewView = true;
		} else if(!(convertView.getTag() instanceof ConferenceViewHolder)) {
			createNewView = true;
		}

		if (createNewView) {
			holder = new ConferenceViewHolder();

			// Inflated with no parent, so the list sizes the row itself; the holder caches every
			// child view so later binds skip findViewById.
			convertView = mInflater.inflate(R.layout.schedule_normal_event_row_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.favoriteName);
			holder.details = (TextView) convertView.findViewById(R.id.favoriteDetails);
			holder.startTime = (TextView) convertView.findViewById(R.id.startTime);
			holder.endTime = (TextView) convertView.findViewById(R.id.endTime);
			holder.scheduledMeetingTypeBtn = (Button) convertView.findViewById(R.id.scheduledMeetingTypeButton);
			holder.activateCallDivider = (ImageView) convertView.findViewById(R.id.meetingProgressDevider);

			holder.infoButton = (Button) convertView.findViewById(R.id.infoButton);
			holder.mMeetingActionLayout = (RelativeLayout) convertView.findViewById(R.id.rl_scheduleMeetingActionLayout);
			holder.mCallInfoLayout = (RelativeLayout) convertView.findViewById(R.id.infoLayout);
			// Saved once per inflated row so a row that earlier showed the past-meeting icon can
			// get its first background back.
			holder.infoBackground = holder.infoButton.getBackground();
			convertView.setTag(holder);
			
	    } else {
	    	holder = (ConferenceViewHolder) convertView.getTag();
	    	// An earlier bind may have hidden the type button with GONE; it is shown again here
	    	// and hidden again below only if this item needs it.
	    	holder.scheduledMeetingTypeBtn.setVisibility(View.VISIBLE);
		}

		holder.name.setText(item.getTitle());
		holder.startTime.setText(item.getStartTime());
		holder.endTime.setText(item.getEndTime());
		holder.details.setText(item.getLocation());

		// A meeting counts as past once its end date has passed; past rows get one grey-like
		// colour for all text and the divider.
		boolean isDatePast = DateUtil.isDatePast(item.getEndDate());

		int titleColor = context.getResources().getColor(R.color.schedule_row_cur_event_color);
		int detailColor = context.getResources().getColor(R.color.gray_dark_dark);
		int iconColor = context.getResources().getColor(R.color.in_call_participant_number_color);

		// With isDatePast true, titleColor, detailColor and iconColor all become
		// schedule_row_past_event_color and the info button gets the passed icon.
		if (isDatePast) {
			titleColor = context.getResources().getColor(R.color.schedule_row_past_event_color);
			holder.infoButton.setBackgroundResource(R.drawable.ic_calendar_info_passed);
			detailColor = titleColor;
			iconColor = titleColor;
		} else {
			// A row recycled from a past meeting gets the info button's own background back.
			holder.infoButton.setBackground(holder.infoBackground);
			// True once the start date has passed; only when it is still false, meaning the
			// meeting has not begun, does the time text switch to the upcoming colour.
			boolean isDateUpcoming = DateUtil.isDatePast(item.getStartDate());
			if (!isDateUpcoming) {
				titleColor = context.getResources().getColor(R.color.schedule_row_upcoming_event_color);
			}
		}

		// The title text takes detailColor, both times and the divider take titleColor, and the
		// location takes iconColor; for a meeting in progress the times keep
		// schedule_row_cur_event_color.
		holder.name.setTextColor(detailColor);
		holder.startTime.setTextColor(titleColor);
		holder.endTime.setTextColor(titleColor);
		holder.details.setTextColor(iconColor);
		holder.activateCallDivider.setBackgroundColor(titleColor);

		String test = item.getTitle();
		
         // Licence flags read once per bind; they decide which meeting types get an icon.
         boolean audioLicense = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().isAudioRegistered();
		boolean videoLicense = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().isVideoRegistered();

	    // Checks run in order and the first match wins; isCiscoVideo and isPexkitVideo rows need
	    // the video licence and isInterCall rows the audio licence, otherwise the button is
	    // hidden, as it is for any other type.
	    if(item.isWebex()) {
	    	holder.scheduledMeetingTypeBtn.setBackgroundResource(R.drawable.btn_calendar_webex_active);
	    }else if(item.isLync()){
	    	holder.scheduledMeetingTypeBtn.setBackgroundResource(R.drawable.btn_calendar_skype);
	    }else if(item.isCiscoVideo()){
        	if (videoLicense) {
        		 holder.scheduledMeetingTypeBtn.setBackgroundResource(R.drawable.btn_calendar_vma);
        	} else {
        		holder.scheduledMeetingTypeBtn.setVisibility(View.GONE);
        	}
        }else if(item.isInterCall()){
        	if (audioLicense) {
        		holder.scheduledMeetingTypeBtn.setBackgroundResource(R.drawable.btn_calendar_call);
        	} else {
        		holder.scheduledMeetingTypeBtn.setVisibility(View.GONE);
        	} 
        }else if(item.isPexkitVideo()){
        	if (videoLicense) {
        		holder.scheduledMeetingTypeBtn.setBackgroundResource(R.drawable.btn_calendar_vma);
        	} else {
        		holder.scheduledMeetingTypeBtn.setVisibility(View.GONE);
        	}
        }else{
        		holder.scheduledMeetingTypeBtn.setVisibility(View.GONE);
        }
	    
	    // Autojoin Meeting
	    ConferenceBean confBean = view.getCallsMVC().getConfByPosition(position, mDayOffset);
	    String conferenceId = confBean.getId();
	    if (!view.getCallsMVC().isConferenceIdInAutoCallList(conferenceId)) {
	    	VLog.d(TAG,"The conference is new");
	    	boolean enableAutoCall = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().isAutoJoinCallsEnabled() ;
	    	view.getCallsMVC().saveAutoCallJoining(confBean, enableAutoCall, mDayOffset, context);
	    } else {
	    	view.getCallsMVC().isAutoCallJoining(confBean.getId());
	    }

		// The type button and info button do not take clicks themselves, so taps fall through to
		// the enclosing layouts whose listeners are set below.
		holder.scheduledMeetingTypeBtn.setClickable(false);

		holder.mMeetingActionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked at tap time: with a call already running the user only sees an OK dialog
				// and no join flow starts.
				boolean isInCall = AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress();

				if(isInCall){
					Utils.showOkDialog(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinTitle),
							currentActivity.getString(R.string.AlertCallInProgressStartMessage), "OK");
				}else {
					// position and the current mDayOffset are used to fetch the conference again,
					// so the tap acts on what CallsMVC holds at that moment.
					final ConferenceBean startItem = ScheduleEfficientAdapter.this.view.getCallsMVC().getConfByPosition(position, mDayOffset);
					handleCallButtonLayoutClick(startItem, v);
				}
			}
		});

		holder.infoButton.setClickable(false);
		// Tapping the info area opens the editor or viewer for the meeting at this position.
		holder.mCallInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConferenceBean startItem = ScheduleEfficientAdapter.this.view.getCallsMVC().getConfByPosition(position, mDayOffset);
				editMeetingSchedule(startItem);
			}
		});

        return convertView;
	}


	/**
	 * Sends the tap to the join flow that matches the meeting type; a type not listed in the
	 * switch does nothing.
	 */
	private void handleCallButtonLayoutClick(ConferenceBean aConfBean, View aView) {
		int meetingType = aConfBean.getConferenceType();

		switch (meetingType) {
			case Constant.CALENDAR_MEETING_TYPE_INTER_CALL:
				dialInterCallMeeting(aConfBean, aView);
				break;
			case Constant.CALENDAR_MEETING_TYPE_WEBEX:
				dialWebexMeeting(aConfBean);
				break;
			case Constant.CALENDAR_MEETING_TYPE_LYNC:
				dialLyncMeeting(aConfBean);
				break;
			case Constant.CALENDAR_MEETING_TYPE_CISCO_VIDEO:
				dialCiscoVideoMeeting(aConfBean);
				break;
			case Constant.CALENDAR_MEETING_TYPE_PEX_KIT_VIDEO:
				dialPexKitVideoMeeting(aConfBean);
				break;
		}
	}

	/**
	 * Microsoft-account users get the in-app editor, either directly for a single event or through
	 * a single-versus-series dialog for a recurring one; others get the system calendar's view of
	 * the event.
	 */
	private void editMeetingSchedule(ConferenceBean aConf) {
		final ConferenceBean aConfForOpen = aConf;
		// The whole decision, including the JSON lookup, runs on the UI thread because it starts
		// activities and may show a dialog.
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(AppMVC.getInstance().getMicrosoftCalendarMVC().isUserLoggedInToMSAcc()) {
					JSONObject eventJSONObject = AppMVC.getInstance().getMicrosoftCalendarMVC().getEventJSONObject(aConfForOpen.getId());
					String masterEventId = null;
					try {
						// A missing key throws, which leaves masterEventId null and treats the
						// event as a single event. So is an event not held while a new scan
						// refills the cache; the editor fetches it.
						masterEventId = eventJSONObject == null ? null : eventJSONObject.getString("seriesMasterId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Besides null and empty, the literal text "null" is treated as no series
					// master, so such events open as single events.
					if(masterEventId == null || masterEventId.isEmpty() || masterEventId.equals("null")){
						Intent intent = new Intent(context, AddUpdateCalendarEventActivity.class);
						intent.putExtra("eventId", aConfForOpen.getId());
						context.startActivity(intent);
					}else {
						createEditMeetingButtonDialog(context, aConfForOpen, masterEventId);
					}
				}else {
					Intent eIntent = new Intent(Intent.ACTION_VIEW);
					// This branch treats the conference id as a calendar provider event id; the id
					// must be decimal text, since Integer.parseInt throws NumberFormatException
					// otherwise.
					Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(aConfForOpen.getId()));
					eIntent.setData(uri);
					context.startActivity(eIntent);
				}
			}
		});
	}


	/**
	 * Builds the join dialog for a dial-in meeting from the account's dial-in number, the meeting
	 * code and a default note; nothing happens without audio registration.
	 */
	private void dialInterCallMeeting(ConferenceBean aConfBean, View aView) {
		ConferenceBean conference = aConfBean;
		String confName = conference.getTitle();

		boolean isAudioRegistered = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().isAudioRegistered();

		if(isAudioRegistered) {
			VGEAccountBean aVGEAccData = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData();
			String note =  getDefaultNoteForMeeting(aConfBean, false);
			boolean enableCallBack = conference.getEnableCallBack();
			boolean isUserMeetingCode = conference.isUserMeetingCode();
			boolean enableDialOutForUser = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData().isCallbackEnabled();
			boolean isUserConferenceCode = AppMVC.getInstance().getConferenceView(context).mvc.isUserConferenceCode(conference.getMeetingCode());

			String title = context.getString(R.string.JoinCallButtonText);
			String msg = confName;
			// Example: isUserMeetingCode true with dial-out on gives a Start Call dialog with
			// callback; enableCallBack true but dial-out off skips both callback branches and
			// gives a plain join dialog with no callback button.
			if(isUserMeetingCode && enableDialOutForUser) {
				String startCallTitle = context.getString(R.string.StartCallButtonText);
				String callbackButtonTitle  = context.getString(R.string.RequestCallbackButtonText);
				String startCallMessage = context.getString(R.string.StartCallMessage, confName, context.getString(R.string.StartCallButtonText), callbackButtonTitle);
				showStartCallDialog(confName, aVGEAccData.getDialInNumber(), conference.getMeetingCode(), aView.getContext(),
						startCallMessage, startCallTitle, aView.getContext().getResources().getString(R.string.StartCallButtonText), true, true,note);
			} else if(enableCallBack && enableDialOutForUser) {
				msg = aView.getContext().getString(R.string.JoinCallbackCallMessage, confName);
				showStartCallDialog(confName, aVGEAccData.getDialInNumber(), conference.getMeetingCode(), aView.getContext(),
						msg, title, aView.getContext().getResources().getString(R.string.JoinCallWindowTitle), true, true,note);
			} else {
				msg = aView.getContext().getString(R.string.JoinCallMessageMeetingTitle, confName);
				showStartCallDialog(confName, aVGEAccData.getDialInNumber(), conference.getMeetingCode(), aView.getContext(),
						msg, title, aView.getContext().getResources().getString(R.string.JoinCallWindowTitle), true, false,note);
			}

		}
	}

	/**
	 * Shows a confirm dialog that opens the meeting URL when accepted.
	 */
	private void dialWebexMeeting(ConferenceBean aConfBean) {
		VLog.d(TAG, "Start webex meeting");
		ConferenceBean conference = aConfBean;
		showWebexDialog(conference.getTitle(), conference.getURL());
	}

	private void dialLyncMeeting(ConferenceBean aConfBean) {
		ConferenceBean conference = aConfBean;
		showLyncDialog(conference.getTitle(), conference.getURL());
	}

	/**
	 * Goes straight to the shared video dialog in its isCiscoMeeting mode, which only opens with
	 * the video licence.
	 */
	private void dialCiscoVideoMeeting(ConferenceBean aConfBean) {
		createAndShowCiscoMeetingDialog(currentActivity, aConfBean);
	}

	/**
	 * Decides whether the meeting belongs to this account before showing the video join dialog;
	 * without the video licence the tap does nothing.
	 */
	private void dialPexKitVideoMeeting(ConferenceBean aConfBean) {
		boolean videoLicenseActive = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().isVideoRegistered();

		boolean isOwnMeeting;

		if (videoLicenseActive) {
			VGEAccountBean vgeAccData = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData();
			isOwnMeeting = (vgeAccData.getVideoVMRUrl().equals(aConfBean.getURL()));

			if ((vgeAccData.getVideoMeetingCode() + "@vma.video").equals(aConfBean.getURL())) {
				isOwnMeeting = true;
			}

			createVideoMeetingButtonDialog(currentActivity, isOwnMeeting, aConfBean, false);
		}
	}

	@Override
	public Object getItem(int position) {
		return scheduleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return scheduleList.size();
	}

	/**
	 * Caches a row's child views, plus the info button's first background, so getView can rebind
	 * recycled rows without lookups.
	 */
	static class ConferenceViewHolder {
		TextView name;
		RelativeLayout mCallInfoLayout;
		RelativeLayout mMeetingActionLayout;
		TextView startTime;
		TextView endTime;
		TextView details;
		Button scheduledMeetingTypeBtn;
		ImageView activateCallDivider;
		Button infoButton;
		Drawable infoBackground;
	}

	/**
	 * The dialog can't be cancelled by back or outside taps, so it closes only through its two
	 * buttons; the positive one opens the URL with ACTION_VIEW.
	 */
	private void showWebexDialog(String aTitle, String aWebexURL) {
		final String webexURL = aWebexURL;
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		
		alertDialog.setCancelable(false);

		alertDialog.setTitle(context.getString(R.string.StartWebexDialogTitle));
		alertDialog.setMessage(context.getString(R.string.StartWebexDialogMessage, aTitle));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.StartWebexButtonText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webexURL));
				context.startActivity(intent);
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		alertDialog.show();
		
	}

	private void showLyncDialog(String aTitle, String aJoinURL) {
		final String message =  context.getString(R.string.StartLyncDialogMessage, aTitle);
		final String url = aJoinURL;
		showDialog(context.getString(R.string.StartLyncDialogTitle), message, context.getString(R.string.StartLyncButtonText), url);
    }
	
	/**
	 * Reuses showDialog with the StartLyncDialogTitle title and its own message and button text.
	 */
	private void showCiscoVideoDialog(String aTitle, String aJoinURL) {
		String message =  context.getString(R.string.StartCiscoJabberDialogMessage, aTitle);
		final String url = aJoinURL;
		showDialog(context.getString(R.string.StartLyncDialogTitle), message, context.getString(R.string.StartCiscoJabberButtonText), url);
    }
	
	/**
	 * Shared non-cancellable confirm dialog: the positive button opens aJoinURL with ACTION_VIEW
	 * and the negative one closes.
	 */
	private void showDialog(String aTitle, String aMessage, String aPositiveButtonText, String aJoinURL) {
		final String url = aJoinURL;
		
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setCancelable(false);
		
		alertDialog.setTitle(aTitle);
		alertDialog.setMessage(aMessage);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, aPositiveButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		alertDialog.show();
	}
	
	@Override
	public Filter getFilter() {
		return null;
	}

	/**
	 * The in-call check is repeated here because the dialog may have stayed open while a call
	 * started; ConferenceActivity is started for a result with
	 * REQUEST_CODE_FOR_CONFERENCE_ACTIVITY.
	 */
	private void startConferenceWithIntent(Bundle bundle) {

		Intent intent = new Intent(context, ConferenceActivity.class);
		intent.putExtras(bundle);

		boolean isInCall = AppMVC.getInstance().getConferenceView(context).mvc.isCallInProgress();

		if(isInCall){
			Utils.showAlert(context, context.getString(R.string.AlertCallInProgressStartMessage));
		}else{
			context.startActivityForResult(intent, Constant.REQUEST_CODE_FOR_CONFERENCE_ACTIVITY);
		}

	}
	
	public void showStartCallDialog(final String name, final String number,final String meetingCode, Context cxt, String aMessage, String aTitle,
			String aPositiveButtonText, boolean callPossible, final boolean callbackPossible,
			final String aNote) {
		
		// This local shadows the context field: the dialog is built on cxt, while
		// startConferenceWithIntent still uses the field Activity.
		final Context context = cxt;
		final String message = aMessage;
		final String title = aTitle;
		final String positiveButtonText  = aPositiveButtonText;
		
		// The Runnable is run directly below on the caller's thread, so no thread switch happens
		// and the caller must already be on the UI thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCancelable(false);
				
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The join path passes confName, number, meetingCode, note, callback false
						// and call true to ConferenceActivity.
						Bundle bundle = new Bundle();
						bundle.putString("confName", name);
						bundle.putBoolean("callback", false);
						bundle.putString("meetingCode", meetingCode);
						bundle.putString("number", number);
						bundle.putString("note", aNote);
                                                VLog.d(TAG, "Dismiss");
						dialog.dismiss();

						bundle.putBoolean("call", true);

						startConferenceWithIntent(bundle);
					}
                });
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				// Only with callbackPossible is a third button added; it sends callback true with
				// number, meetingCode and note but no confName or call key.
				if(callbackPossible){
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.RequestCallbackButtonText), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								Bundle bundle = new Bundle();
								bundle.putBoolean("callback", true);
								bundle.putString("number", number);
								bundle.putString("meetingCode", meetingCode);
								bundle.putString("note", aNote);
								dialog.dismiss();
								
								startConferenceWithIntent(bundle);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				alertDialog.show();
			}
		};
		r.run();

	}
	
	/**
	 * Builds a plain-text note of subject, date, location, host and participant lines, each ending
	 * in a newline; the host is taken from the description.
	 */
	public String getDefaultNoteForMeeting(ConferenceBean confBean, boolean isVideo){
		String tempString = confBean.getDescription();
		String hostString = "";
		
		// The host is the description text before the first video or audio invite marker, trimmed;
		// with no description or no marker the host stays empty.
		if (isVideo) {		
			if (tempString != null) {
				if(tempString.contains(context.getResources().getString(R.string.VideoMeetingInviteText))){
					hostString = tempString.substring(0, tempString.indexOf(context.getResources().getString(R.string.VideoMeetingInviteText))).trim();
				}
			}
		}else{
			if (tempString != null) {
				if(tempString.contains(context.getResources().getString(R.string.AudioMeetingInviteText))){
					hostString = tempString.substring(0, tempString.indexOf(context.getResources().getString(R.string.AudioMeetingInviteText))).trim();
				}
			}
		}

		String defaultNoteForMeeting = "";
		defaultNoteForMeeting += context.getResources().getString(R.string.NoteSubject) + " " + confBean.getTitle() + "\n";
		defaultNoteForMeeting += context.getResources().getString(R.string.NoteDate) + " " + confBean.getStartAndEndFullInfo()+ "\n";
		defaultNoteForMeeting += context.getResources().getString(R.string.NoteLocation) + " " + confBean.getLocation()+ "\n";
		defaultNoteForMeeting += context.getResources().getString(R.string.NoteHost) + " " + hostString + "\n";

		List<String> attendees = confBean.getAttendeeEmailList();
		String attendeeString = "";

		if(attendees != null){
			int count = attendees.size();
			if(count > 0){
				// Under 20 attendees they are joined as " a, b, c" with blank names skipped; 20 or
				// more give only the count, for example 25 yields " 25".
				if (count < 20) {
					for (int memberIndex = 0; memberIndex < count; memberIndex++) {
						String singleUserName = attendees.get(memberIndex);
						if (singleUserName.length() > 0) {
							attendeeString += " " + singleUserName;
							if (memberIndex != count - 1) {
								attendeeString += ",";
							}
						}
					}
				} else {
					attendeeString += " " + count;
				}
			}
		}	
		defaultNoteForMeeting += context.getResources().getString(R.string.NoteParticipant) + " " + attendeeString+ "\n";
		return defaultNoteForMeeting;
	}
	
	/**
	 * Reuses the video join layout as a chooser for a recurring event: the first button opens this
	 * occurrence, the second opens the series master with this occurrence as subEventId.
	 */
	public void createEditMeetingButtonDialog(Context aContext, ConferenceBean aConfBean, String masterEventId) {
		final ConferenceBean confBean = aConfBean;
		final Context aCntxt = aContext;

		LayoutInflater li = LayoutInflater.from(aContext);
		View dialogView = li.inflate(R.layout.video_meeting_row_dialog_layout, null);
				
		final AlertDialog alertDialog = new AlertDialog.Builder(aContext, AlertDialog.THEME_HOLO_LIGHT).create();
		alertDialog.setView(dialogView);
		alertDialog.show();

		// The event's calendarId decides whether the buttons say edit or view; if the key is
		// missing, getString throws, the flag stays false and view wording is used.
		JSONObject eventJSONObject = AppMVC.getInstance().getMicrosoftCalendarMVC().getEventJSONObject(aConfBean.getId());
		boolean isCalendarEditable = false;
		try {
			 isCalendarEditable = AppMVC.getInstance().getMicrosoftCalendarMVC().isCalendarEditable(eventJSONObject.getString("calendarId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView tvHeaderText = (TextView)dialogView.findViewById(R.id.tv_videoMeetingRowDialogHeaderText);
		Button bJoinViaVMAApp = (Button)dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinViaVMAApp);
		Button bJoinViaRoomSystem = (Button)dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinRoomSystem);
		Button bJoinByAudio = (Button)dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinByAudio);
		Button bCancel = (Button)dialogView.findViewById(R.id.b_videoMeetingRowDialogCancel);

		tvHeaderText.setText(confBean.getTitle());

		bJoinViaVMAApp.setText(aContext.getResources().getString(isCalendarEditable?R.string.MSGraphEditSingleEventButtonTitle: R.string.MSGraphViewSingleEventButtonTitle));
		bJoinViaVMAApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();

				Intent intent = new Intent(aCntxt, AddUpdateCalendarEventActivity.class);
				intent.putExtra("eventId", confBean.getId());
				aCntxt.startActivity(intent);
			}
		});	
		
		bJoinViaRoomSystem.setText(aContext.getResources().getString(isCalendarEditable?R.string.MSGraphEditMasterEventButtonTitle: R.string.MSGraphViewMasterEventButtonTitle));
		bJoinViaRoomSystem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();

				JSONObject eventJSONObject = AppMVC.getInstance().getMicrosoftCalendarMVC().getEventJSONObject(confBean.getId());

				Intent intent = new Intent(aCntxt, AddUpdateCalendarEventActivity.class);
				intent.putExtra("eventId", masterEventId);
				intent.putExtra("subEventId", confBean.getId());
				aCntxt.startActivity(intent);
			}
		});
		
		// Not used for editing, so hidden.
		bJoinByAudio.setVisibility(View.GONE);
		
		bCancel.setText(currentActivity.getResources().getString(R.string.CancelButtonText));
		bCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  alertDialog.dismiss();				
			}
		});
	}
	
	/**
	 * Video join chooser with an app button, a room-system button, a dial-in-by-audio button shown
	 * only for isCiscoMeeting, and cancel; every button dismisses the dialog first.
	 */
	public void createVideoMeetingButtonDialog (Context aContext, boolean aIsOwnMeeting, ConferenceBean aConfBean, boolean aIsCiscoMeeting) {
		final ConferenceBean confBean = aConfBean;
		final Context aCntxt = aContext;
		final boolean isOwnMeeting = aIsOwnMeeting;
		final boolean isCiscoMeeting = aIsCiscoMeeting;
		
		LayoutInflater li = LayoutInflater.from(aContext);
		View dialogView = li.inflate(R.layout.video_meeting_row_dialog_layout, null);
				
		final AlertDialog alertDialog = new AlertDialog.Builder(aContext, AlertDialog.THEME_HOLO_LIGHT).create();
		alertDialog.setView(dialogView);
		alertDialog.show();
		
		TextView tvHeaderText = (TextView)dialogView.findViewById(R.id.tv_videoMeetingRowDialogHeaderText);
		Button bJoinViaVMAApp = (Button)dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinViaVMAApp);
		Button bJoinViaRoomSystem = (Button)dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinRoomSystem);
		Button bJoinByAudio = (Button)dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinByAudio);
		Button bCancel = (Button)dialogView.findViewById(R.id.b_videoMeetingRowDialogCancel);

		tvHeaderText.setText(confBean.getTitle());

		bJoinViaVMAApp.setText(currentActivity.getResources().getString(R.string.ScheduleVideoJoinByAppButtonText));
		bJoinViaVMAApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				
				// isCiscoMeeting is checked before isOwnMeeting, so a meeting flagged both way
				// takes the isCiscoMeeting path.
				if (isCiscoMeeting) {
					handleCiscoJoinViaVMRAction(confBean);
				} else if (isOwnMeeting) {
					joinPxpOwnVideoMeetingViaApp(aCntxt, confBean);
				} else {
					joinPxpOtherVideoMeetingViaApp(aCntxt, confBean);
				}
			}
		});	
		
		bJoinViaRoomSystem.setText(currentActivity.getResources().getString(R.string.ScheduleVideoJoinByRoomSystemText));
		bJoinViaRoomSystem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				
				// All three room-system paths open the same room system dialog and differ only in
				// the flags they pass on.
				if (isCiscoMeeting) {
					joinCiscoVideoMeetingViaRoomSystem(isOwnMeeting, confBean, isCiscoMeeting);
				} else {
					if (isOwnMeeting) {
						joinPxpOwnVideoMeetingViaRoomSystem(isOwnMeeting, confBean, isCiscoMeeting);
					} else {
						joinPxpOtherVideoMeetingViaRoomSystem(isOwnMeeting, confBean, isCiscoMeeting);
					}
				}
			}
		});

		if (isCiscoMeeting) {
            bJoinByAudio.setText(R.string.ScheduleVideoJoinByAudio);
			bJoinByAudio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					// With no dial-in data from the register model the dialog just closes and
					// nothing is dialled.
					JSObject ciscoDialin = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getCiscoDialin();
					if (ciscoDialin != null) {
						final String ciscoLocale = ciscoDialin.getString("locale");
						final String ciscoDialinNumber = ciscoDialin.getString("telephone_number");
						final String ciscoDescription = ciscoDialin.getString("description");
						// The meeting number is the URL text before the first '@'; for "777@host"
						// it is "777". The URL must contain '@', since substring(0, -1) throws
						// StringIndexOutOfBoundsException.
						final String ownCiscoNumber = confBean.getURL().substring(0, confBean.getURL().indexOf('@'));

						new AlertDialog.Builder(aCntxt).
								setTitle(aCntxt.getString(R.string.ConferenceByAudioDialogTitle))
                                .setMessage(currentActivity.getString(R.string.JoinVideoConferenceByAudioDialogMessage))
								.setCancelable(true)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										dialCiscoAudioOnlyConference(aCntxt, ciscoDialinNumber, ownCiscoNumber);
									}
								}).create().show();
					}
				}
			});
		} else {
			bJoinByAudio.setVisibility(View.GONE);
		}
		
		bCancel.setText(currentActivity.getResources().getString(R.string.CancelButtonText));
		bCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  alertDialog.dismiss();				
			}
		});
	}

	public void dialCiscoAudioOnlyConference(Context aContext, String aDialinNumber, String aOwnCiscoNumber) {
		// Two commas are dialer pauses before the meeting number and '#'; dial-in "5551000" and
		// number "777" give "tel:5551000,,777#".
		String dialURL = "tel:" + aDialinNumber + ",," + aOwnCiscoNumber + "#";
		Utils.openURL(aContext, dialURL);
	}

	/**
	 * Own meetings join through the app using the account's host PIN, with no room-system URI.
	 */
	private void joinPxpOwnVideoMeetingViaApp(Context aContext, ConferenceBean aConfBean) {
		VGEAccountBean vgeAccData = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData();
		String pin = vgeAccData.getVideoHostPin();
		view.startVideoConference(aConfBean.getTitle(), true, aConfBean.getURL(), pin, false, null, getDefaultNoteForMeeting(aConfBean, true));
	}

	private void joinPxpOwnVideoMeetingViaRoomSystem(boolean aIsOwnMeeting, ConferenceBean aConfBean, boolean aIsCiscoMeeting) {
		createVideoMeetingRoomSystemDialog(currentActivity, aIsOwnMeeting, aConfBean, aIsCiscoMeeting);
	}
	
	/**
	 * Another user's meeting joins through the app with the meeting URL, manual mode off and no
	 * SIP URI.
	 */
	private void joinPxpOtherVideoMeetingViaApp(Context aContext, ConferenceBean aConfBean) {
		String sipURIExtra = null;
		boolean manualExtra = false;

		view.startVideoMeetingForOtherUser(aContext, aConfBean.getTitle(), aConfBean.getURL(), manualExtra, sipURIExtra, getDefaultNoteForMeeting(aConfBean, true));
	}

	private void joinPxpOtherVideoMeetingViaRoomSystem(boolean aIsOwnMeeting, ConferenceBean aConfBean, boolean aIsCiscoMeeting) {
		createVideoMeetingRoomSystemDialog(currentActivity, aIsOwnMeeting, aConfBean, aIsCiscoMeeting);
	}
	
	private void joinCiscoVideoMeetingViaRoomSystem(boolean aIsOwnMeeting, ConferenceBean aConfBean, boolean aIsCiscoMeeting) {
		createVideoMeetingRoomSystemDialog(currentActivity, aIsOwnMeeting, aConfBean, aIsCiscoMeeting);
	}

    /**
     * Room system chooser: scan a QR code or type a SIP URI, with the same flags carried into
     * whichever path is picked.
     */
    public void createVideoMeetingRoomSystemDialog (Context aContext, boolean aIsOwnMeeting, ConferenceBean aConfBean, boolean aIsCiscoMeeting) {
        final ConferenceBean confBean = aConfBean;
        final Context cntxt = aContext;
        final boolean isOwnMeeting = aIsOwnMeeting;
        final boolean isCiscoMeeting = aIsCiscoMeeting;

        LayoutInflater li = LayoutInflater.from(aContext);
        View dialogView = li.inflate(R.layout.video_meeting_room_system_dialog_layout, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(aContext, AlertDialog.THEME_HOLO_LIGHT).create();
        alertDialog.setView(dialogView);
        alertDialog.show();

        TextView tvHeaderText = (TextView)dialogView.findViewById(R.id.tv_videoMeetingRoomSystemDialogHeaderText);
        Button bQRCode = (Button)dialogView.findViewById(R.id.b_videoMeetingRoomSystemDialogScanQRCode);
        Button bSIPURI = (Button)dialogView.findViewById(R.id.b_videoMeetingRoomSystemDialogSipURI);
        Button bCancel = (Button)dialogView.findViewById(R.id.b_videoMeetingRoomSystemDialogCancel);

        tvHeaderText.setText(currentActivity.getResources().getString(R.string.ScheduleVideoJoinByRoomSystemText));

        bQRCode.setText(currentActivity.getResources().getString(R.string.MeetingScanORCodeText));
        bQRCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pin;
                int qrCodeType;

                // QR code type values: 4 for isCiscoMeeting through handleCiscoScanQRCodeAction, 2
                // with the host PIN for own meetings, 3 with an empty PIN for others.
                if (isCiscoMeeting) {
                    handleCiscoScanQRCodeAction(confBean);
                } else {
                    if (isOwnMeeting) {
                        VGEAccountBean vgeAccData = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData();
                        qrCodeType = 2;
                        pin = vgeAccData.getVideoHostPin();
                    } else {
                        qrCodeType = 3;
                        pin = "";
                    }
                    view.startQRCodeActivity(qrCodeType, confBean.getTitle(), confBean.getURL(), pin, getDefaultNoteForMeeting(confBean, true));
                }
                // Dismissed after the QR activity is asked to start.
                alertDialog.dismiss();
            }
        });

        bSIPURI.setText(currentActivity.getResources().getString(R.string.MeetingVideoRoomSIPButtonText));
        bSIPURI.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                createSipUriDialog(cntxt, confBean, isOwnMeeting, isCiscoMeeting);
            }
        });

        bCancel.setText(currentActivity.getResources().getString(R.string.CancelButtonText));
        bCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Reads a typed room address and, once it is accepted, joins or opens a web page; the checks
     * differ by meeting kind, and any unmatched input shows the invalid SIP URI dialog.
     */
    private void createSipUriDialog(Context aContext, ConferenceBean aConfBean, boolean aIsOwnMeeting, boolean aIsCiscoMeeting) {
        final ConferenceBean confBean = aConfBean;
        final Context cntxt = aContext;
        final boolean isOwnMeeting = aIsOwnMeeting;
        final boolean isCiscoMeeting = aIsCiscoMeeting;

        LayoutInflater li = LayoutInflater.from(aContext);
        View dialogView = li.inflate(R.layout.video_meeting_sip_uri_dialog_layout, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(aContext, AlertDialog.THEME_HOLO_LIGHT).create();
        alertDialog.setView(dialogView);

        TextView tvHeaderText = (TextView) dialogView.findViewById(R.id.tv_videoMeetingSipURIHeaderText);
        tvHeaderText.setText(context.getString(R.string.MeetingVideoSipURIText));

        final EditText sipURIEditText = (EditText) dialogView.findViewById(R.id.et_videoMeetingSipURI);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.DoneText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String inputSipURI = sipURIEditText.getText().toString();
                // replaceAll removes every "sip:" in the text, not only a leading one;
                // "sip:room@host" becomes "room@host".
                final String sipURIWithoutPrefix = inputSipURI.replaceAll("sip:", "");
                final RegisterView regView = AppMVC.getInstance().getRegisterView(currentActivity);
                boolean isInvalid = false;

                if (isCiscoMeeting) {
                    // Cisco meeting
                    if (inputSipURI.startsWith("sip:") || CallsMVC.matchSelbenexURL(inputSipURI) || view.getCallsMVC().matchVCURL(inputSipURI) || view.getCallsMVC().matchSipURI(inputSipURI)) {
                        // Builds the web address from the meeting URL, the typed input with its
                        // prefix kept, and getTimeStamp, then asks before opening it.
                        String ciscoURL = "https://dialin.example/confassist/confassist.aspx?confURI=" + confBean.getURL() +
                                "&endpointURI=" + inputSipURI + "&timeStamp=" + getTimeStamp();

                        showCiscoDialog(cntxt, ciscoURL);
                    } else {
                        isInvalid = true;
                    }
                } else if (isOwnMeeting) {
                    if (inputSipURI.startsWith("sip:") || view.getCallsMVC().matchVCURL(inputSipURI) || CallsMVC.matchSelbenexURL(inputSipURI) || view.getCallsMVC().matchSipURI(inputSipURI)) {
                        VGEAccountBean vgeAccData = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData();
                        // Own meetings always join the account's VMR URL with its host PIN,
                        // whatever the calendar entry's URL, and pass the stripped room URI.
                        view.startVideoConference(confBean.getTitle(), true, vgeAccData.getVideoVMRUrl(), vgeAccData.getVideoHostPin(), true, sipURIWithoutPrefix, getDefaultNoteForMeeting(confBean, true));
                    } else if (view.getCallsMVC().isValidBaseVMR(inputSipURI)) {
                        // A base VMR entry is completed by appending the register model's VMR
                        // domain to the stripped input.
                        String vmrSipURI = sipURIWithoutPrefix + regView.getRegisterMVC().getVmrDomain();
                        VGEAccountBean vgeAccData = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData();
                        view.startVideoConference(confBean.getTitle(), true, vgeAccData.getVideoVMRUrl(), vgeAccData.getVideoHostPin(), true, vmrSipURI, getDefaultNoteForMeeting(confBean, true));
                    } else {
                        isInvalid = true;
                    }
                } else {
                    if (inputSipURI.startsWith("sip:") || view.getCallsMVC().matchVCURL(inputSipURI) || CallsMVC.matchSelbenexURL(inputSipURI) || view.getCallsMVC().matchSipURI(inputSipURI)) {
                        // Other users' meetings keep the calendar entry's URL and pass manual mode
                        // on with the stripped room URI.
                        view.startVideoMeetingForOtherUser(cntxt, confBean.getTitle(), confBean.getURL(), true, sipURIWithoutPrefix, getDefaultNoteForMeeting(confBean, true));
                    } else if (view.getCallsMVC().isValidBaseVMR(inputSipURI)) {
                        String vmrSipURI = sipURIWithoutPrefix + regView.getRegisterMVC().getVmrDomain();
                        view.startVideoMeetingForOtherUser(cntxt, confBean.getTitle(), confBean.getURL(), true, vmrSipURI, getDefaultNoteForMeeting(confBean, true));
                    } else {
                        isInvalid = true;
                    }
                }

                // Only input that passed none of the checks for its meeting kind reaches this
                // dialog; a valid entry never shows it.
                if (isInvalid) {
                    showInvalidSipURIDialog(cntxt);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alertDialog.show();
    }

	/**
	 * Cancellable notice with a single OK button that only closes it.
	 */
	private void showInvalidSipURIDialog(Context aContext) {
		AlertDialog alertDialog = new AlertDialog.Builder(aContext).create();

		alertDialog.setCancelable(true);

		alertDialog.setTitle(R.string.SIPURIInvalidDialogTitle);
		alertDialog.setMessage(aContext.getString(R.string.SIPURIInvalidDialogMsg));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, aContext.getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

    /**
     * Without the video licence the tap does nothing; otherwise the shared video dialog opens in
     * isCiscoMeeting mode and never as an own meeting.
     */
    private void createAndShowCiscoMeetingDialog(Context aContext, ConferenceBean aConfBean) {
        boolean videoLicenseActive = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().isVideoRegistered();
        if (videoLicenseActive) {
            createVideoMeetingButtonDialog(currentActivity, false, aConfBean, true);
        }
    }

	/**
	 * Uses QR code type 4 with an empty PIN and the meeting URL.
	 */
	private void handleCiscoScanQRCodeAction(ConferenceBean aConfBean) {
		view.startQRCodeActivity(4, aConfBean.getTitle(), aConfBean.getURL(), "", getDefaultNoteForMeeting(aConfBean, true));
	}

	/**
	 * Joins through the account's VMR URL and host PIN, passing the meeting URL unchanged as the
	 * room URI with manual mode off.
	 */
	private void handleCiscoJoinViaVMRAction(ConferenceBean aConfBean) {
		final String ciscoURLWithoutSuffix = aConfBean.getURL();
		VGEAccountBean vgeAccData = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData();
		view.startVideoConference(aConfBean.getTitle(), true, vgeAccData.getVideoVMRUrl(), vgeAccData.getVideoHostPin(), false, ciscoURLWithoutSuffix, getDefaultNoteForMeeting(aConfBean, true));
	}

    //open cisco web page
    private void showCiscoDialog(Context aContext, String aCiscoURL) {
        // Shows the built address as the message; OK opens it with ACTION_VIEW from
        // currentActivity, and the dialog is not cancellable.
        final String ciscoURL = aCiscoURL;
        AlertDialog alertDialog = new AlertDialog.Builder(aContext).create();

        alertDialog.setCancelable(false);

        alertDialog.setTitle(R.string.CiscoDialogTitle);
        alertDialog.setMessage(aCiscoURL);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, aContext.getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ciscoURL));
                currentActivity.startActivity(intent);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, aContext.getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alertDialog.show();
    }

    public String getTimeStamp(){
        // In the pattern, '%', '2' and '0' are not pattern letters and print as written, giving a
        // percent-encoded space between date and time; Z adds a zone offset such as +0100, in the
        // default locale and time zone.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ssZ");
        Date now = new Date();
        return sdfDate.format(now);
    }
}
