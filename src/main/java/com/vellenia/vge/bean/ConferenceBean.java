/*
 * Models a scheduled conference: its title, times, location, reminder and repeat text, dial-in
 * details, participant list and flags naming the meeting service. A bean can be filled from a
 * script object, from a CalendarEventBean, or field by field through setters. It also turns its
 * participants back into script arrays for page code. The script constructor derives one
 * conference type from the service flags and the all-day flag, while isVideoTypeConference and
 * isAudioTypeConference read the flags directly. The date formatters need the start and end dates
 * to be set, because a null date makes them throw NullPointerException.
 */
package com.vellenia.vge.bean;

import android.content.Context;

import com.lanvenix.js.JSEnv;
import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.DateUtil;
import com.vellenia.vge.Constant;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class ConferenceBean {

	public static final String TITLE = "TITLE";
	public static final String _ID = "_ID";
	public static final String START_DATE = "START_DATE";
	public static final String END_DATE = "END_DATE";
	public static final String LOCATION = "LOCATION";
	public static final String NOTE = "NOTE";
	public static final String REPEATS = "REPEATS";
	public static final String REMINDER = "REMINDER";

	public static final String PARTICIPANTS = "PARTICIPANTS_KEY";

	private static final String TAG = "ConferenceBean";

	private String id;
	private String title;
	private Date startDate;
	private Date endDate;
	private String location;
	private String description;
	private String reminder;
	private String repeats;

	private List<ParticipantBean> participants;

	private boolean isWebex = false;
	private boolean isLync = false;
	private boolean isCiscoVideo = false;
	private boolean isInterCall = false;

	private boolean isPexkitVideo = false;

	private boolean isAutoJoinActive = false;

	private String dialNumber;
	private String meetingCode;
	private String url;

	private boolean enableCallBack;

	private boolean isUserMeetingCode;

	/**
	 * Set only through setReminderPosition and kept independently of the reminder text.
	 */
	private int reminderPositions;

	private int repeatsPosition;

	/**
	 * Only the no-argument and script constructors create this list; the other two constructors
	 * leave it null.
	 */
	private List<String> mAttendeeEmailList;

	/**
	 * Filled only by the script constructor, from isUsersMeetingCode inside its try block. It
	 * therefore stays false when an earlier read fails, unlike isUserMeetingCode, which is read
	 * from the same key outside that block.
	 */
	private boolean mIsUserCode = false;

	/**
	 * Description and the attendee email list are left null by this constructor.
	 */
	public ConferenceBean(String id, String mTitle, Date mStart, Date mEnd, String mLocation, String mReminders,	String mRepeat, String owner) {
		this.id = id;
		this.title = mTitle;
		this.startDate = mStart;
		this.endDate = mEnd;
		this.location = mLocation;
		reminder = mReminders;
		repeats = mRepeat;
		participants = new ArrayList<ParticipantBean>();
	}

	public ConferenceBean() {
		participants = new ArrayList<ParticipantBean>();
		mAttendeeEmailList = new ArrayList<String>();
	}

	/**
	 * Stays zero unless the script constructor or setConfType assigns it.
	 */
	private int mConferenceType;

	public ConferenceBean(JSObject jsConferenceBean) {
		String id = null;
		String title = null;
		String desc = null;
		String meetingCode = null;
		String startDate = null;
		String endDate = null;
		String repeats = null;
		String location = null;
		String reminder = null;
		String url = null;
		String dialNumber = null;

		// Values read before a failing one are kept; the rest stay null
		try {
			id = jsConferenceBean.getString("id");
			title = jsConferenceBean.getString("title");
			desc = jsConferenceBean.getString("description");
			meetingCode = jsConferenceBean.getString("meetingCode");
			startDate       = jsConferenceBean.getString("startDate");
			endDate         = jsConferenceBean.getString("endDate");
			repeats         = jsConferenceBean.getString("repeats");
			location        = jsConferenceBean.getString("location");
			reminder        = jsConferenceBean.getString("reminder");
			url				= jsConferenceBean.getString("url");
			dialNumber      = jsConferenceBean.getString("dialInNumber");
			mIsUserCode     = jsConferenceBean.getBoolean("isUsersMeetingCode");
		}
		catch (Exception e){
			VLog.w(TAG, "Warning: some value in conference json not type parsed.");
		}

		// The type starts as none, and each check below may overwrite it, so the last true flag in
		// the order Webex, Lync, Cisco video, InterCall, Pexkit video, all-day wins. For example,
		// isWebex and isLync both true give the Lync type, and an all-day Webex meeting gets the
		// all-day type.
		mConferenceType = Constant.CALENDAR_MEETING_TYPE_NONE;

		// These reads come after the try block, so they run even when one of the earlier reads
		// failed.
		boolean callBackEnabled = jsConferenceBean.getBoolean("callbackEnabled");

		isAllDayEvent 	= jsConferenceBean.getBoolean("isAllDayEvent");
		boolean userMeetingCode = jsConferenceBean.getBoolean("isUsersMeetingCode");

		// Each service flag is guarded by has, so a missing key leaves its field false;
		// isAllDayEvent is read without such a check.
		if(jsConferenceBean.has("isWebex")) {
			isWebex = jsConferenceBean.getBoolean("isWebex");

			if (jsConferenceBean.getBoolean("isWebex"))
				mConferenceType = Constant.CALENDAR_MEETING_TYPE_WEBEX;
		}

		if(jsConferenceBean.has("isLync")) {
			isLync = jsConferenceBean.getBoolean("isLync");

			if (jsConferenceBean.getBoolean("isLync"))
				mConferenceType = Constant.CALENDAR_MEETING_TYPE_LYNC;
		}

		if(jsConferenceBean.has("isCiscoVideo")) {
			isCiscoVideo = jsConferenceBean.getBoolean("isCiscoVideo");

			if (jsConferenceBean.getBoolean("isCiscoVideo"))
				mConferenceType = Constant.CALENDAR_MEETING_TYPE_CISCO_VIDEO;
		}

		if(jsConferenceBean.has("isInterCall")) {
			isInterCall = jsConferenceBean.getBoolean("isInterCall");

			if (jsConferenceBean.getBoolean("isInterCall"))
				mConferenceType = Constant.CALENDAR_MEETING_TYPE_INTER_CALL;
		}

		if(jsConferenceBean.has("isPexkitVideo")) {
			isPexkitVideo = jsConferenceBean.getBoolean("isPexkitVideo");

			if (jsConferenceBean.getBoolean("isPexkitVideo"))
				mConferenceType = Constant.CALENDAR_MEETING_TYPE_PEX_KIT_VIDEO;
		}

		if(jsConferenceBean.getBoolean("isAllDayEvent"))
			mConferenceType = Constant.CALENDAR_MEETING_TYPE_ALL_DAY;

		// Each attendee object supplies an email and a label, and the label becomes the
		// participant name. The collected list replaces participants at the end of the
		// constructor.
		Iterator<JSObject> iter = jsConferenceBean.iterate(JSObject.class, "attendees");
		List<ParticipantBean> parts = new ArrayList<ParticipantBean>();
		while(iter.hasNext()) {
			JSObject obj = iter.next();
			ParticipantBean pBean = new ParticipantBean();
			String email = obj.getString("email");
			String label = obj.getString("label");
			pBean.setName(label);
			pBean.setPrimaryEmail(email);
			
			

			parts.add(pBean);
		}

		mAttendeeEmailList = new ArrayList<String>();
		String attendeeStr = jsConferenceBean.getString("attendeeStr");

		// Splitting on commas with any surrounding whitespace turns "a , b,c" into ["a", "b",
		// "c"]. Arrays.asList returns a fixed-size list, so adding to it later throws
		// UnsupportedOperationException. A null or empty string keeps the empty ArrayList created
		// above.
		if(attendeeStr != null && attendeeStr.length() > 0)
			mAttendeeEmailList = Arrays.asList(attendeeStr.split("\\s*,\\s*"));


		// Only values that were read successfully are applied; the others keep their defaults.
		if(id != null)
			this.setId(id);

		if(title != null)
			this.setTitle(title);

		if(desc != null)
			this.setDescription(desc);

		if(dialNumber != null)
			this.setDialNumber(dialNumber);

		if(meetingCode != null)
			this.setMeetingCode(meetingCode);

		if(location != null)
			this.setLocation(location);

		if(url != null)
			this.setURL(url);

		this.setUserMeetingCode(userMeetingCode);

		this.setEnableCallBack(callBackEnabled);

		// Start and end are parsed with DateUtil's JavaScript date parser, unlike the String
		// setters, which use Timestamp.valueOf.
		setStartDate(DateUtil.parseFromJavaScriptDate(startDate));
		setEndDate(DateUtil.parseFromJavaScriptDate(endDate));

		if(reminder != null)
			this.setReminder(reminder);

		if(repeats != null)
			this.setRepeats(repeats);


		this.setParticipants(parts);

	}

	/**
	 * Although this field is declared after the script constructor, its initializer runs before
	 * every constructor body, so the value the constructor assigns is kept.
	 */
	private boolean isAllDayEvent = false;

	/**
	 * Copies only the id, title, dates and location. Participants stay null, so setParticipants
	 * must be called before either participant array method is used.
	 */
	public ConferenceBean(CalendarEventBean mEvent) {
		id = mEvent.getId();
		title = mEvent.getTitle();
		startDate = mEvent.getStartDate();
		endDate = mEvent.getEndDate();
		location = mEvent.getLocation();
	}

	/**
	 * @return the isAutoJoinActive
	 */
	public boolean isAutoJoinActive() {
		return isAutoJoinActive;
	}

	/**
	 * @param isActived the autojoin active status
	 */
	public void setAutoJoinActive(boolean isActived) {
		isAutoJoinActive = isActived;
	}

	public String getMeetingCode() {
		return meetingCode;
	}

	public void setMeetingCode(String code) {
		meetingCode = code;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	public String getDialNumber() {
		return dialNumber;
	}

	/**
	 * @return the url
	 */
	public String getURL() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setURL(String url) {
		this.url = url;
	}

	public boolean isWebex() {
		return isWebex;
	}

	public void setWebex(boolean isWebex) {
		this.isWebex = isWebex;
	}

	public boolean isLync() {
		return isLync;
	}

	public void setLync(boolean isLync) {
		this.isLync = isLync;
	}

	public boolean isCiscoVideo() {
		return isCiscoVideo;
	}

	public boolean isInterCall() {
		return isInterCall;
	}

	public void setCiscoVideo(boolean isCisco) {
		this.isCiscoVideo = isCisco;
	}

	public void setDialNumber(String dial) {
		dialNumber = dial;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String mTitle) {
		this.title = mTitle;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getStartDateGMTString() {
		return startDate.toGMTString();
	}


	public String getISO8601StartDate() {
		// The pattern has no zone offset and formats in the device's default time zone.
		SimpleDateFormat sdfISO = new SimpleDateFormat( "yyyyMMdd'T'HHmmss" );
		return sdfISO.format(startDate);
	}

	public String getISO8601EndDate() {
		SimpleDateFormat sdfISO = new SimpleDateFormat( "yyyyMMdd'T'HHmmss" );
		return sdfISO.format(endDate);
	}
	public String getEndDateGMTString() {
		return endDate.toGMTString();
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Timestamp.valueOf accepts only yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
	 * IllegalArgumentException for anything else; the raw text is logged first so a failing value
	 * shows up in the log.
	 */
	public void setStartDate(String startDate) {


		VLog.d(TAG, "START DATE : " + startDate);

		this.startDate = Timestamp.valueOf(startDate);
	}

	public String getStartDateString() {
		// Produces the same escape format that Timestamp.valueOf reads, so the text round-trips
		// through setStartDate(String).
		Timestamp ts = new Timestamp(startDate.getTime());
		return ts.toString();
	}

	public String getStartDateHumanReadable() {
		SimpleDateFormat sdfDate = new SimpleDateFormat( "dd-MM-yy HH:mm" );
		return sdfDate.format(startDate);
	}

	/**
	 * The date and time styles come from the device settings through the context. Only the start
	 * supplies the date, so an event that runs past midnight shows just its starting day.
	 */
	public String getAndroidFormattedFullDateInfo(Context cxt) {
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(cxt);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(cxt);

		return dateFormat.format(startDate) + " " + timeFormat.format(startDate) + " - " + timeFormat.format(endDate);
	}

	public String getStartTime() {
		SimpleDateFormat sdfDate = new SimpleDateFormat( "HH:mm" );
		return sdfDate.format(startDate);
	}

	public String getEndTime() {
		SimpleDateFormat sdfDate = new SimpleDateFormat( "HH:mm" );
		return sdfDate.format(endDate);
	}

	/**
	 * Gives the same output as getEndTime; getStartAndEndFullInfo is the one that calls it.
	 */
	public String getEndDateTime() {
		SimpleDateFormat sdfDate = new SimpleDateFormat( "HH:mm" );
		return sdfDate.format(this.endDate);
	}

	/**
	 * The result has the form "dd-MM-yy HH:mm - HH:mm"; the end part carries only a time, with no
	 * date of its own.
	 */
	public String getStartAndEndFullInfo() {
		return this.getStartDateHumanReadable() + " - " + this.getEndDateTime();
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = Timestamp.valueOf(endDate);
	}

	/**
	 * @return the isAllDayEvent
	 */
	public boolean isAllDayEvent() {
		return isAllDayEvent;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return the reminderPositions
	 */
	public int getReminderPosition() {
		return reminderPositions;
	}

	/**
	 * @param reminderPosition the reminderPositions to set
	 */
	public void setReminderPosition(int reminderPosition) {
		this.reminderPositions = reminderPosition;
	}

	public int getRepeatsPosition() {
		return repeatsPosition;
	}

	public void setRepeatsPosition(int repeatsPosition) {

		this.repeatsPosition = repeatsPosition;
	}

	public String getReminder() {
		return reminder;
	}

	public void setReminder(String string) {
		reminder = string;
	}

	/**
	 * @return the repeats
	 */
	public String getRepeats() {
		return repeats;
	}

	/**
	 * @param repeats the repeats to set
	 */
	public void setRepeats(String repeats) {
		this.repeats = repeats;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;

	}

	public void setParticipants(List<ParticipantBean> participants) {
		this.participants = participants;
	}


	public List<ParticipantBean> getParticipants() {
		return participants;
	}

	public Scriptable getParticipantsEmailsJSArray(Scriptable maybeWindow) {
		// Each element is built in a fresh environment, while the array itself is created in the
		// caller's scope maybeWindow.
		Object[] participantJSobj = new Object[this.participants.size()];
		for (int i = 0; i < this.participants.size(); i++) {

			ParticipantBean pBean = this.participants.get(i);

			JSEnv env = new JSEnv();
			JSObject jsConf = new JSObject(env.getScriptable(), env);

			jsConf.set("email", pBean.getPrimaryEmail());
			VLog.d(TAG, "PART PRIMARY EMAIL : " + pBean.getPrimaryEmail());
			// The name is passed on as is, even when null or empty, whereas getParticipansJsObject
			// falls back to the email in that case.
			jsConf.set("label", pBean.getName());

			participantJSobj[i] = jsConf.getScriptable();

		}

		Scriptable jsPart = JSObject.newArray(maybeWindow, participantJSobj);

		VLog.d(TAG, "Array : " + jsPart);
		return jsPart;
	}


	public Scriptable getParticipansJsObject(Scriptable maybeWindow) {
		VLog.d(TAG,"getParticipantsJsObject");

		Object[] participantJSobj = new Object[this.participants.size()];
		for (int i = 0; i < this.participants.size(); i++) {
			VLog.d(TAG,"Adding part " + i);
			ParticipantBean pBean = this.participants.get(i);

			JSEnv env = new JSEnv();
			JSObject jsConf = new JSObject(env.getScriptable(), env);

			jsConf.set("email", pBean.getPrimaryEmail());
			// A missing or empty name falls back to the email, so a participant without a name is
			// labelled by its address.
			if (pBean.getName() == null  || pBean.getName().length() == 0) {
				jsConf.set("label", pBean.getPrimaryEmail());
			}
			else {
				jsConf.set("label",  pBean.getName());
			}


			VLog.d(TAG, "Adding jsOb to array : " + jsConf.toJSON());
			participantJSobj[i] = jsConf.getScriptable();

		}

		Scriptable jsPart = JSObject.newArray(maybeWindow, participantJSobj);

		return jsPart;
	}

	public boolean getEnableCallBack() {
		return enableCallBack;
	}

	public void setEnableCallBack(boolean enableCallBack) {
		this.enableCallBack = enableCallBack;
	}

	/**
	 * @return the isUserMeetingCode
	 */
	public boolean isUserMeetingCode() {
		return isUserMeetingCode;
	}

	/**
	 * @param isUserMeetingCode the isUserMeetingCode to set
	 */
	public void setUserMeetingCode(boolean isUserMeetingCode) {
		this.isUserMeetingCode = isUserMeetingCode;
	}

	/**
	 * @return the isPexkitVideo
	 */
	public boolean isPexkitVideo() {
		return isPexkitVideo;
	}

	/**
	 * Reads the raw flags, so a Cisco video meeting marked all-day still counts as video even
	 * though its conference type is all-day.
	 */
	public boolean isVideoTypeConference() {
		return isPexkitVideo || isCiscoVideo;
	}

	/**
	 * A conference can count as both audio and video when the script object set several service
	 * flags to true.
	 */
	public boolean isAudioTypeConference() {
		return isInterCall || isLync || isWebex;
	}


	public int getConferenceType() { return mConferenceType; }

	/**
	 * @return the isUserCode
	 */
	public boolean isIsUserCode() {
		return mIsUserCode;
	}

	/**
	 * @return the mAttendeeEmailList
	 */
	public List<String> getAttendeeEmailList() {
		return mAttendeeEmailList;
	}

	/**
	 * Replaces the derived type without changing any of the individual service flags.
	 */
	public void setConfType(int type) {
		mConferenceType = type;
	}


}
