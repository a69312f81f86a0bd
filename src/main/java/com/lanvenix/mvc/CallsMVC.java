/*
 * Presents a meetings-and-favourites controller to Android code by running JavaScript MVC scripts
 * in an embedded engine and turning the JS objects they return into bean lists. Calendar
 * conferences and all-day events are loaded one day offset at a time and cached in seven-slot
 * lists until refreshConferences clears them. Each conference's auto-join flag is kept in a JSON
 * map persisted through JSONUtils. Saving a flag re-reads and rewrites that map, cancels every
 * alarm it registered, then schedules one AlarmManager broadcast to AlarmReceiver per future
 * auto-join conference of the chosen day.
 */
package com.lanvenix.mvc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;
import com.vellenia.vge.AlarmReceiver;
import com.vellenia.vge.AppMVC;
import com.vellenia.vge.MeetingsView;
import com.vellenia.vge.bean.ConferenceBean;
import com.vellenia.vge.bean.FavouriteBean;
import com.vellenia.vge.bean.ParticipantBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

public class CallsMVC extends MVC {

	/**
	 * Handle on the JS CallsMVC instance; every delegate method below calls into it, so it must be
	 * set by loadJS before any of them run.
	 */
	private JSObject callsMvc;
	
	private static final String TAG = "CallMVC";

	/**
	 * Index of each slot is a day offset from 0 to 6; a null slot means that day has not been
	 * loaded yet.
	 */
	List<ConferenceBean> conferences;
	List<List<ConferenceBean>> confArr;
	List<List<ConferenceBean>> allDayArr;
	private int mDayOffset;
	/**
	 * Must hold the MeetingsView before loadJS runs, because getMVC passes this field to the JS
	 * factory.
	 */
	private Object view = null;	
	
	private String alarmId = "meetingAlarm";
	
	private JSONObject alarmsJSON;
	private JSONUtils alarmsJSONUtils;
	private int alarmCounter; //AlarmCounter to give different ID for sending messages. 
	/**
	 * PendingIntents of alarms currently scheduled by setAlarm, kept so they can be cancelled
	 * later.
	 */
	private List<PendingIntent> pendingIntentsList = new ArrayList<PendingIntent>();
	
	/**
	 * Maps conference id to its auto-join boolean; loaded lazily from the "meetingsMeta" file on
	 * first lookup.
	 */
	private JSONObject autoJoinConferencesJSONObject;
	private JSONUtils autoJoinJSONUtils;
	
	private AlarmManager alarmManager;
	
	public CallsMVC(Context ctx, MeetingsView view){
		
		// If loadJS throws, the catch below leaves confArr and allDayArr unassigned, so the day
		// caches stay unusable for this instance.
		super();

		// Create JSONUtils instances to store data in local JSON Files.  
		autoJoinJSONUtils = new JSONUtils(ctx, "meetingsMeta");
		autoJoinJSONUtils = new JSONUtils(ctx, "meetingsMeta");

		alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
		try {
			
			// Assigned before loadJS because loadJS reads this field when it creates the JS
			// instance.
			this.view = view;
			
			loadJS(ctx);
			
			// Created here and then filled with seven null slots by refreshConferences.
			confArr = new ArrayList<List<ConferenceBean>>();
			allDayArr = new ArrayList<List<ConferenceBean>>();
			
			// Refresh the Arrays 
			refreshConferences();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public void setAndroidContext(Context context) {
		
		super.setAndroidContext(context);
	}
	
	@Override
	public void loadJS(Context ctx) {
		// Order matters: the dialing-code and register scripts are evaluated before calls-mvc.js,
		// and each factory is defined before it is invoked.
		super.loadJS(ctx);
		
		evalFile(ctx, "i18n-dialing-codes.js");
		
		evalFile(ctx, "register-mvc.js");
		evalLine("function createRegisterMVC(view){ return new RegisterMVC( view, settings )}");
		// Calls the factory with no view argument, so the global registerMVC is created without a
		// wrapper view.
		evalLine("registerMVC = createRegisterMVC()");

		super.evalFile(ctx, "calls-mvc.js");
		super.evalLine("function createCallsMVC(view){ return new CallsMVC( view, settings )}");
		
		// Create instance of a CallsMVC, with the view passed in as its wrapper view. 
		callsMvc = new JSObject( getMVC(view), getEnv() );
		
		// Needs callsMvc from the line above, since loadHistory invokes the JS instance.
		loadHistory();
	}
	
	/**
	 * Runs the JS createCallsMVC function, which returns new CallsMVC(view, settings) as a
	 * scriptable object.
	 */
	private Scriptable getMVC(Object view) { 
		return (Scriptable)getEnv().invoke("createCallsMVC", view ); 
	}
	
	/**
	 * Builds a new list from the JS favourites on every call; returns an empty list when JS
	 * returns null.
	 */
	public List<FavouriteBean> getFavs() {
		
		List<FavouriteBean> favList = new ArrayList<FavouriteBean>();
		
		JSObject favs = callsMvc.invoke(JSObject.class, "getFavs");
		
		if ( favs != null ) {
		
			Iterator<JSObject> it = favs.iterate(JSObject.class);
		
			while( it.hasNext() ){
				JSObject fav = it.next();
				
				String name = fav.getString("name");
				String dialNumber = fav.getString("dialNumber");				
				String meetingCode = fav.getString("meetingCode");
				String favId = fav.getString("id");
				String type = fav.getString("favType");
								
				favList.add(new FavouriteBean(favId, name, dialNumber, meetingCode, type));
			} 
			
			VLog.d(TAG, "getting favs total : " + favList.size());
		}
		
		return favList;
	}
	
	public void loadHistory() {
		callsMvc.invoke("loadHistory");
	}
	
	public String getScheduleMeetingBaseUrlVideo() {
		return (String)callsMvc.invoke("getScheduleMeetingBaseUrlVideo");
	}
	
	/**
	 * favId is used as a position in the fresh getFavs list, not matched against the "id" field,
	 * so it must be between 0 and size minus 1.
	 */
	public FavouriteBean getFavById(int favId) {
		
		return getFavs().get(favId);
	}
	
	public void saveFav(String favId, String adHocName, String adHocNumber, String adHocConfID, String favType) {
		VLog.d(TAG, "saveFavs : " + favId + " " + adHocName + " " + adHocNumber + adHocConfID);
		callsMvc.invoke("saveFav", favId, adHocName, adHocNumber, adHocConfID, favType);
	}

	
	public void deleteFav( String favId) {
		callsMvc.invoke("deleteFav", favId);
	}
	
	public void favDialed( String favId ) {
		callsMvc.invoke("favDialed", favId);
	}
	/**
	 * (Set) The day for which we need to get conferences. 
	 * Ranges from 0(today) to 6(number of the weekday after 7 days)
	 * @param dayNum
	 */
	public void setDayOffset(int dayNum) {
		mDayOffset = dayNum;
	}

	
	/**
	 * dayNum must be 0 to 6, the slots made by refreshConferences. On the first call for a day, JS
	 * setDayOffset is set to that day and getCalConfs is read; later calls return the cached list.
	 * For example, getConfs(2) twice queries JS once.
	 */
	public List<ConferenceBean> getConfs(int dayNum) {
		VLog.d(TAG, "getConfs (from memory) " + dayNum);
		
		List<ConferenceBean> conferencesList = confArr.get(dayNum);
		
		if(conferencesList == null){
			conferencesList = new ArrayList<ConferenceBean>();
							
			// Set the day offset in callsMVC.
			callsMvc.invoke("setDayOffset", dayNum);
			
			// get the Calendar Conferences from the CallsMVC
			JSObject conferences = callsMvc.invoke(JSObject.class, "getCalConfs");

			// Conferences found -> add them to the list. 
			if ( conferences != null ) {
			
				Iterator<JSObject> it = conferences.iterate(JSObject.class);
			
				while( it.hasNext() ) {
					JSObject jsObject = it.next();
					ConferenceBean confObj = new ConferenceBean(jsObject);
					// The result is not used here; the call loads the auto-join map from file on
					// its first use.
					isAutoCallJoining(confObj.getId()); 
					
					conferencesList.add(confObj);
				}
			}

			VLog.d(TAG, "Total number of conferences : " + conferencesList.size());
			
			if ( conferencesList.size() != 0) {
				VLog.d(TAG, "confsObj = " + conferencesList.get(0).getTitle());
			} 

			// Caches the list, which may be empty, so a day with no conferences is not queried
			// again until refreshConferences runs.
			confArr.set(dayNum, conferencesList);
		} 

		return conferencesList;
	}
	
	/**
	 * Same load-once-per-day cache as getConfs, filled from JS getAllDayEvents into allDayArr.
	 */
	public List<ConferenceBean> getAllDayEvents(int dayNum) {
		
		List<ConferenceBean> allDayList = allDayArr.get(dayNum);
		
		if(allDayList == null){
			allDayList = new ArrayList<ConferenceBean>();
			
			callsMvc.invoke("setDayOffset", dayNum);
			JSObject allDayEvents = callsMvc.invoke(JSObject.class, "getAllDayEvents");

			if ( allDayEvents != null ) {
			
				Iterator<JSObject> it = allDayEvents.iterate(JSObject.class);
			
				while( it.hasNext() ) {
					JSObject jsObject = it.next();
					ConferenceBean confObj = new ConferenceBean(jsObject);
					allDayList.add(confObj);
				}
			}
		
			VLog.d(TAG, "Total number of all day Event : " + allDayList.size());
			
			allDayArr.set(dayNum, allDayList);
		}
		
		return allDayList;
	}

	
	// Private function to use only in the CallsMVC
	private ConferenceBean getConferenceFromJSON(JSObject conference) {
		
		String id = null, title = null, description = null, dialNumber = null, meetingCode = null;
		String startDate = null, endDate = null, repeats = null, location = null, reminder = null, url = null; 
		boolean callbackEnabled;
		boolean isUsersMeetingCode;
		boolean isWebex = false;
		boolean isLync = false;
		
		// If any getString throws, the fields not yet read stay null and the method still builds
		// the bean.
		try {
			VLog.d(TAG, "getConferenceFromJson: "+conference.toJSON());
	    	id = conference.getString("id"); 			
	    	title = conference.getString("title"); 
	        description = conference.getString("description"); 
	        meetingCode = conference.getString("meetingCode");
	    	startDate= conference.getString("startDate"); 
	    	endDate= conference.getString("endDate"); 
	    	repeats= conference.getString("repeats"); 
	        location = conference.getString("location"); 
	        reminder= conference.getString("reminder");	
	        url= conference.getString("url");	
	    	dialNumber= conference.getString("dialInNumber"); 
		} catch (Exception ex)   {
			ex.printStackTrace();
		}
		
		// The booleans are read outside the try, so their failures are not caught here; isWebex
		// and isLync default to false when the key is absent.
		callbackEnabled = conference.getBoolean("callbackEnabled");
		isUsersMeetingCode = conference.getBoolean("isUsersMeetingCode");
		if (conference.has("isWebex")) {
			VLog.d(TAG, "The conference is webex!");
			isWebex = conference.getBoolean("isWebex");
		}
		if(conference.has("isLync")){
			isLync = conference.getBoolean("isLync");
		}
		
		List<ParticipantBean> participants = new ArrayList<ParticipantBean>();
		
		// Each attendee becomes a participant with "label" as its name and "email" as its primary
		// address.
		Iterator<JSObject> it = conference.iterate(JSObject.class, "attendees");

		while( it.hasNext() ){
			JSObject participantObject = it.next();
			ParticipantBean participant = new ParticipantBean();
			String email = participantObject.getString("email");
			participant.setName( participantObject.getString("label") );
			participant.setPrimaryEmail(email);
			participants.add(participant); 
		}
		
		
		ConferenceBean data = new ConferenceBean();
		data.setId(id);
		data.setTitle(title);
		data.setDescription(description);
		data.setDialNumber(dialNumber);
		data.setMeetingCode(meetingCode);
		data.setEnableCallBack(callbackEnabled);
		data.setLocation(location);
		data.setUserMeetingCode(isUsersMeetingCode);
		data.setWebex(isWebex);
		data.setLync(isLync);
		data.setURL(url);
		
		// Start and end strings are converted with DateUtil.parseFromJavaScriptDate.
		data.setStartDate(DateUtil.parseFromJavaScriptDate(startDate));
		data.setEndDate(DateUtil.parseFromJavaScriptDate(endDate));
		data.setReminder(reminder);
		data.setRepeats(repeats);
		data.setMeetingCode(meetingCode);
		data.setParticipants(participants);
		isAutoCallJoining(data.getId());			           
		
		return data;

	}
	
	/**
	 * Returns the conference at position confId in the day's list, or a new empty ConferenceBean
	 * when confId is at or past the end; confId must not be negative. The cached list means only
	 * the first getConfs call can query JS.
	 */
	public ConferenceBean getConfByPosition(int confId, int dayNum) {
		ConferenceBean data = new ConferenceBean();
	
		VLog.i("TAG", "getConfByPosition pos: "+confId+" total size of conf: "+getConfs(dayNum).size());
		
		if(confId < getConfs(dayNum).size()) {
			data = getConfs(dayNum).get(confId);
		}
		else {
			VLog.e(TAG, "getConfByPosition(id): Size of getConf is Returning an empty conference to prevent exception");
		}
		return data;
	}
	
	/**
	 * Searches only days already loaded into confArr and never triggers a load; returns null for a
	 * null id or no match. Every cached conference must have a non-null id for the equals call.
	 */
	public ConferenceBean getConfByIdFromMemory(String conferenceId) {
		
		VLog.i(TAG, "getConfById: " + conferenceId);
		
		if (conferenceId != null) {
			// The conferences in memory are the day lists getConfs has loaded so far.
			for (List<ConferenceBean> dayConferences : confArr) {
				if (dayConferences == null) continue;
				for (ConferenceBean conference : dayConferences) {
					if (conference.getId().equals(conferenceId))  {
						VLog.d(TAG, "Conf found: "+conferenceId);
						return conference;
					}  
				}
			}
		} 

		return null;
	}	
	
	
	/**
	 * Copies the bean into a JS "values" object and passes it to JS sendInvite. The description is
	 * added only when non-empty, so getDescription must not return null.
	 */
	public void sendInviteEmail(ConferenceBean conference) {
		
		VLog.d(TAG, "sendInviteEmail");
		
		JSObject v = callsMvc.newJSObject("values");
		
		v.push("values");
		
		if(conference.getId() != null) {
			v.set("id", conference.getId());
		}
		
		v.set("title", conference.getTitle());
		
		if(conference.getDescription().length() > 0) 
			v.set("description", conference.getDescription());
		v.set("starts", conference.getISO8601StartDate());
		v.set("ends", conference.getISO8601EndDate());		
		v.set("dialNumber", conference.getDialNumber());		
		v.set("enableCallBack", conference.getEnableCallBack());
		v.set("repeat", conference.getRepeats());
		v.set("reminder", conference.getReminder());
		v.set("location", conference.getLocation());
		// Attendees are converted into a JS object in the scope of the callsMvc instance.
		v.set("attendees", conference.getParticipansJsObject(callsMvc.getScriptable() ));
		
		callsMvc.invoke("sendInvite", v.getScriptable());
		
	}
	
	public void copyInviteToClipboard(){
		callsMvc.invoke("copyInviteToClipboard");
	}
	
	/**
	 * Only the id is sent; JS deleteInvite receives a values object holding just that key.
	 */
	public void deleteInvite(ConferenceBean conference) {
		
		JSObject v = callsMvc.newJSObject("values");
		v.set("id", conference.getId());
		
		VLog.d(TAG, "Delete invite "+conference.getId());
		
		callsMvc.invoke("deleteInvite", v.getScriptable());
	}
	
	@Override
	public void getEmailOptions() {
		super.getEmailOptions();
	}
	
	public void startAutoCalendarScan(String attemptNum) {
		
		callsMvc.invoke("startAutoCalendarScan", attemptNum);
	}

	public void scanDeviceCalendarForMeetings(String attemptNum) {
		
		callsMvc.invoke("scanDeviceCalendarForMeetings", attemptNum);
	}
	

	/**
	 * Reads the stored map again from file, sets conferenceId to isAutoCallOn, writes it back,
	 * then rebuilds alarms for the day given by the mDayOffset parameter. With a null id the bean
	 * flag is still set, but nothing is stored and alarms are left unchanged.
	 */
	public void saveAutoCallJoining(ConferenceBean conference, boolean isAutoCallOn, int mDayOffset, Activity context){

		VLog.d(TAG, "saveAutoCallJoin conference. confId: "+conference.getId()+ " to "+isAutoCallOn);
		
		String conferenceId = conference.getId();
		conference.setAutoJoinActive(isAutoCallOn);

		if(conferenceId != null) {
			// Replaces the in-memory map with the file contents, so isAutoCallJoining sees the
			// same data that is written back.
			autoJoinConferencesJSONObject = autoJoinJSONUtils.readContentFromFile();
			if(autoJoinConferencesJSONObject == null)
				autoJoinConferencesJSONObject = new JSONObject();
		
			try {
				
				autoJoinConferencesJSONObject.put(conferenceId, isAutoCallOn);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			autoJoinJSONUtils.writeInFile(autoJoinConferencesJSONObject);	
			
			// Refresh the alarms
			refreshAlarms(mDayOffset, context);
		}
		else {
			VLog.w(TAG, "Not possible to setAutoCallJoining because conference id is null.");
		}
		
	}	
	
	
	//********* METHOD TO RETRIEVE CONFERENCES CALL JOINING ********* //
	public void readAutoJoinConferenceFromFile() {
		
		VLog.d(TAG, "readAutoJoinConferenceFromFile (and store in memory to be used in the future)");
		autoJoinConferencesJSONObject = autoJoinJSONUtils.readContentFromFile();
	}

	/**
	 * Returns the stored boolean for the id; an id missing from the map gives false, and so does a
	 * stored false.
	 */
	public boolean isAutoCallJoining(String conferenceId) {
		
		if(autoJoinConferencesJSONObject == null)
			readAutoJoinConferenceFromFile();
		
		boolean isSet = false;
		if(autoJoinConferencesJSONObject.has(conferenceId)) {
			try {
				isSet = autoJoinConferencesJSONObject.getBoolean(conferenceId); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isSet;
	}	
	
	/**
	 * True for any id present in the map, even one stored as false, unlike isAutoCallJoining.
	 */
	public boolean isConferenceIdInAutoCallList(String conferenceId) {
		
		VLog.d(TAG, "isConferenceIfInAutoCallList");
		
		if(autoJoinConferencesJSONObject == null)
			readAutoJoinConferenceFromFile();
		
		return autoJoinConferencesJSONObject.has(conferenceId);
	}
	// ********** /METHODS TO RETRIEVE CONFERENCES CALL JOINING **********//

	// ********** METHODS TO SET(/CANCEL) THE ALARM ********** //
	public void setAlarm(Activity ctx, ConferenceBean conference) {
		
		Date now = new Date();
		
		if(conference.getStartDate().after(now)) {

			setAlarm(
					ctx,
					conference.getId(),
					conference.getTitle(), 
					conference.getDescription(),
					conference.getDialNumber(), 
					conference.getMeetingCode(), 
					conference.getStartDate(),
					conference.getStartDateHumanReadable(),
					conference.isWebex(),
					conference.getURL(),
					conference.getEnableCallBack(),
					conference.getConferenceType(),
					conference.getURL()
					
			);
		} else {
			VLog.d(TAG, "ALARM: Alarm not set because the start time was in the past");
		}
		
	}
	
	/**
	 * Packs the meeting details into extras for AlarmReceiver and schedules an RTC_WAKEUP alarm at
	 * the start time on the wall clock. The PendingIntent is recorded in pendingIntentsList so it
	 * can be cancelled later.
	 */
	private void setAlarm(Activity ctx, String id, String title, String subject,
			String number, String meetingCode, Date date, String dateDescription, boolean isWebex, String webexURL,
			boolean callback, int confType, String confURL) {
		
		VLog.d(TAG, "ALARM: setEventAlarm for: " +title + "  "+dateDescription + " isWebex: "+isWebex + " webexURL: "+ webexURL);
		
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("subject", subject);
		intent.putExtra("number", number);
		intent.putExtra("meetingCode", meetingCode);
		intent.putExtra("dateDescription", dateDescription);
		intent.putExtra("isWebex", isWebex);
		intent.putExtra("webexURL", webexURL);
		intent.putExtra("callback", callback);
		intent.putExtra("confType", confType);
		intent.putExtra("confURL", confURL);
		
		boolean isAutoJoinOn = true;
		intent.putExtra("AutoJoin.IsAutoJoin", isAutoJoinOn );

		boolean userCallBackEnable = AppMVC.getInstance().getRegisterView(ctx).getRegisterMVC().getVGEAccountData().isCallbackEnabled();
		intent.putExtra("userCallbackEnable", userCallBackEnable );
		// When reached from refreshAlarms this is true, since that path only schedules ids whose
		// stored flag is true.
		boolean isAutoJoinEnable = isConferenceIdInAutoCallList(id);
		intent.putExtra("isAutoJoinEnable", isAutoJoinEnable );
		
		intent.putExtra("alarm", "0");
		
		intent.toUri(Intent.URI_INTENT_SCHEME);

		// Each alarm gets its own request code so the PendingIntents don't replace each other.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, alarmCounter++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		                				
		// Converts the start Date to epoch milliseconds through a Calendar for AlarmManager.
		Calendar regDate = Calendar.getInstance();
		
		regDate.setTime(date);        
		alarmManager.set(AlarmManager.RTC_WAKEUP, regDate.getTimeInMillis(), pi);
		
		pendingIntentsList.add(pi);
	}
	
	
	/**
	 * Cancels every alarm recorded in pendingIntentsList and leaves that list empty, because each
	 * cancelAlarm call removes its entry.
	 */
	public void cancelAllPendingAlarms(){
		
		VLog.d(TAG, "cancelAllPendingAlarms");

		PendingIntent pi = null;
		// Iterate over a copy, cancelAlarm removes entries from pendingIntentsList.
		ListIterator<PendingIntent> li = new ArrayList<PendingIntent>(pendingIntentsList).listIterator();

		while(li.hasNext()) { 
			pi = li.next();
			cancelAlarm(pi);
		} 

	}
	
	public void alternativeCancelAllPendingAlarms() {
		
		// context is the field inherited from MVC, so it must be set before this is called.
		Intent intent = new Intent(context, AlarmReceiver.class);
		
		intent.setData(Uri.parse("custom://" + alarmId));
		
		PendingIntent toCancelPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		cancelAlarm(toCancelPendingIntent);
	}
	
	/**
	 * Remove the alarm that has the giving pendingIntent.
	 * The PendingIntent as to be the same used to create the Alarm. 
	 * @param pi - the PendingIntent of the alarm to remove.
	 */
	public void cancelAlarm(PendingIntent pi){
		
		VLog.d(TAG, "canceling alarm: "+pi.toString());
		
    	alarmManager.cancel(pi);
		pendingIntentsList.remove(pi);

	}
	// ********** /METHODS TO SET(/CANCEL) THE ALARM ********** //

	/* ********** METHODS TO SET/REFRESH ALARMS FOR UPCOMING MEETINGS  ***********/
	public void refreshAlarms(int mDayOffset, Activity context){
		refreshAlarms(getConfs(mDayOffset), context);
	}

	/**
	 * Reset all the alarms based on the list provided.
	 * @param conferenceLists
	 */
	public void refreshAlarms(List<ConferenceBean> conferenceLists, Activity context){
		
		VLog.d(TAG, "refresh alarms");
		
		// Cancelling first and then resetting alarmCounter keeps request codes unique among live
		// alarms. For example, three auto-join conferences get codes 0, 1 and 2, and alarmCounter
		// ends at 3.
		cancelAllPendingAlarms();
		ListIterator<ConferenceBean> conferenceIterator = conferenceLists.listIterator();
		// Request codes restart at 0 only after cancelAllPendingAlarms has run, so no alarm from
		// the previous batch is still using a code this batch hands out again.
		alarmCounter = 0;
		
		while(conferenceIterator.hasNext()){
			ConferenceBean conference = conferenceIterator.next();
			
			if(isAutoCallJoining(conference.getId())){
				// Only conferences with auto-join on that are InterCall or PexkitVideo get an
				// alarm, and setAlarm still skips past starts.
				if(conference.isInterCall() || conference.isPexkitVideo())
					setAlarm(context,conference);
			}
		}
	}

	/* ********** /METHODS TO SET/REFRESH ALARMS FOR UPCOMING MEETINGS  ***********/
	
	
	public String getDefaultPrefix() {
		
		// Both methods below delegate to JS and return its result converted to the requested Java
		// type.
		return callsMvc.invoke(String.class, "getDefaultPrefix");
	}	
	
	public boolean numberIncludesPrefix(String phoneNumber) {

		return callsMvc.invoke(boolean.class, "numberIncludesPrefix", phoneNumber);
	}	
	
	/**
	 * Forwards event entries found elsewhere to the JS eventsFound handler.
	 */
	public void returnEventEntries(Scriptable eventList) {
		
		callsMvc.invoke("eventsFound", eventList);
		
	}	
	
	public boolean matchVCURL (String phoneNumber) {

		return phoneNumber.matches("(\\d+)@vc\\.telco\\.example");
	}
	
	static public boolean matchSelbenexURL (String phoneNumber) {
		
		// True for any non-space user at "trial.meetings.example" or at a host ending in
		// "roomhost.example", or for digits only at exactly "rooms.example".
		return phoneNumber.matches("(\\S+@(?:trial\\.meetings\\.example|\\S*roomhost\\.example))") ||
				phoneNumber.matches("(^[0-9]+@(?:rooms\\.example)$)");
	}
	public boolean matchSipURI (String phoneNumber) {
		
		// Requires the whole string to be non-space text, "@", then at least three non-space
		// characters: "x@abc" matches, "x@ab" does not.
		return phoneNumber.matches("(\\S+@\\S{3,})");
	}

	/**
	 * Valid only when the value has no "@", is not empty and has no whitespace: "room1" passes,
	 * "room 1" and "" fail.
	 */
	public boolean isValidBaseVMR (String vmr) {
		
		if(vmr.contains("@")) {
			return false;
		}
		
		return vmr.matches("(\\S+)");
	}
	
	/**
	 * Refresh all the conferences
	 */
	public void refreshConferences() {

		// Resets both caches to seven null slots, day offsets 0 to 6, so the next getConfs or
		// getAllDayEvents call for any day loads it from JS again.
		confArr.clear();
		for(int i=0; i<7; i++){
			confArr.add(null);
		}
		allDayArr.clear();
		for(int i=0; i<7; i++){
			allDayArr.add(null);
		}
		
	}

}
