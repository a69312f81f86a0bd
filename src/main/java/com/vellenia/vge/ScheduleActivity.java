/*
 * Runs a form for creating or editing a scheduled telemote conference and sends or deletes its
 * invite through the calls model reached from the meetings view. onCreate wires the views into a
 * Holder and fills them with defaults or with the chosen existing conference, and it loads dial-in
 * numbers from the account data. Participants pass through a shared in-memory store in
 * AppMVCUtils, which this screen and the participant editor both read and write. Pressing send
 * copies the form values into the ConferenceBean on a background thread and sends the invite.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvenix.js.JSObject;
import com.lanvenix.mvc.RegisterMVC;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.ConferenceBean;
import com.vellenia.vge.bean.ParticipantBean;
import com.vellenia.vge.bean.VGEAccountBean;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 
 *         Purpose: Activity which allows the user to create or edit a telemote
 *         session. It fills a ConferenceBean with the values entered in the
 *         form, which is then used to send the invite.
 */

public class ScheduleActivity extends VGEParentActivity {
	
	/**
	 * Groups the form's widgets with the selection state that the spinner listeners record and the
	 * send thread later reads. Both TelemoteDateTime parts are built in the constructor, and
	 * populateScreenNewTelemote then attaches their buttons.
	 */
	private class Holder{
		   TelemoteDateTime endDateTime;
		   TelemoteDateTime startDateTime;
		   Spinner reminderSpinner;
		   Spinner repeatsSpinner;
		   Button attendeesButton;
		   TextView conferenceCode;
		   Spinner dialInNumber;
		   CheckBox enableCallBack;		   
		   TextView title;
		   TextView description;
		   /**
		    * The spinner listeners write the chosen option values here, but the send step reads
		    * the reminderPosition and repeatsPosition fields below instead.
		    */
		   String reminder;
		   String repeats;		   
		   /**
		    * These indexes point into reminderOptionsValues and repeatOptionsValues. They start at
		    * 0 so that a send made before any selection uses the first option.
		    */
		   int reminderPosition = 0;
		   int repeatsPosition = 0;
		   
		   Holder()
		   {
		      endDateTime = new TelemoteDateTime();
		      startDateTime = new TelemoteDateTime();
		   }
	}
	Holder holder;
	
	/**
	 * Holds the conference being edited or created. It is replaced in onCreate and filled in by
	 * the send thread and the participant updates.
	 */
	ConferenceBean conf;
	/**
	 * Items of the dial-in spinner. Each item's toString() is the number text that is compared and
	 * stored.
	 */
	List<Object> dialInNumList;
	MeetingsView view;
	RegisterView registerView;
	/**
	 * The label and value lists run in parallel: index i of a label list shows the option whose
	 * stored value is at index i of the matching value list.
	 */
	List<String> reminderOptionsLabels = new ArrayList<String>();
	List<String> reminderOptionsValues = new ArrayList<String>();

	List<String> repeatOptionsLabels = new ArrayList<String>();
	List<String> repeatOptionsValues = new ArrayList<String>();

	boolean editMode = false;
	/**
	 * Index of the edited conference in the list returned by getConfs(0). It comes from the
	 * "position" extra.
	 */
	int position = 0;
	/**
	 * Id of the edited conference, or null for a new one. It is put back on conf before a send or
	 * a delete.
	 */
	String confId = null;
	
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog. SELECT_EMAIL_DIALOG and
	 * VIEW_PARTICIPANTS are request codes for onActivityResult.
	 */
	static final int START_TIME_DIALOG_ID = 0;
	static final int START_DATE_DIALOG_ID = 1;
	static final int END_TIME_DIALOG_ID = 3;
	static final int END_DATE_DIALOG_ID = 4;
	static final int SELECT_EMAIL_DIALOG = 5;
	static final int PICK_CONTACT = 6;
	static final int VIEW_PARTICIPANTS = 7;
	private static JSObject options;
	
	Activity activity = this;

	/**
	 * A result for SELECT_EMAIL_DIALOG is passed up to this activity's caller with the same code,
	 * and the form closes. Any other request code, such as VIEW_PARTICIPANTS, reloads the
	 * participant list from the shared in-memory store.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		System.out.println("ON ACTIVITY RESULT Schedule requestCode "+requestCode + " result code : "+resultCode);
		if (requestCode==SELECT_EMAIL_DIALOG){
			 setResult(resultCode);
			 finish();
		}
		else
			 updatePartOnActivityResults();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("on create");		
		super.onCreate(savedInstanceState);
		// The order matters here: the Holder must exist before populateScreenNewTelemote fills it.
		// That method runs before the intent extras are read, so editMode is still false and the
		// current date and time are always set first; edit mode then overwrites them with the
		// conference's values.
		setContentView(R.layout.schedule_new_layout);
		
		try {
			view = AppMVC.getInstance().getMeetingsView(this);
			registerView = AppMVC
					.getInstance()
					.getRegisterView(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
		view.setCurrentActivity(this);
		view.scheduleActivity = this;
		Button e = (Button) findViewById(R.id.ScheduleSendButton);
		e.setOnClickListener(inviteButtonListener);

		Button delete = (Button) findViewById(R.id.ScheduleDeleteButton);
		Button invite = (Button) findViewById(R.id.ScheduleSendButton);
		
		holder = new Holder();
		populateScreenNewTelemote();
		Bundle b = this.getIntent().getExtras();
		//Check if in AddNew mode or Edit mode
		if (b != null) {
			editMode = b.getBoolean("editmode");
			position = b.getInt("position");
		}

		// Edit mode needs both the "editmode" extra and a non-empty conference list; otherwise the
		// form starts a new conference.
		if (editMode && view.getCallsMVC().getConfs(0).size()>0) {
			//Edit mode. Initialize fields with current telemote and show the delete button
			System.out.println("EDIT MODE");
			delete.setVisibility(View.VISIBLE);
			System.out.println("EDIT telemote : id "+position);
			conf = view.getCallsMVC().getConfs(0).get(position);
			
            confId =  conf.getId();
			// An empty stored title leaves the title field with its layout text.
			if (conf.getTitle().length()>0)
			   holder.title.setText(conf.getTitle());
			holder.description.setText(conf.getDescription());
			holder.startDateTime.setDate(conf.getStartDate());
			holder.endDateTime.setDate(conf.getEndDate());
			
			System.out.println("POPULATING : REM "+conf.getReminder());
			System.out.println("POPULATING : REP "+conf.getRepeats());
			System.out.println("POSITION : REM : "+getReminderPosition(conf.getReminder()) );
			System.out.println("POSITION : REP : "+getRepeatsPosition(conf.getRepeats()) );
			// Each option value is mapped back to its spinner index. A value that is not in the
			// list selects index 0.
			holder.reminderSpinner.setSelection( getReminderPosition(conf.getReminder()) );
			holder.repeatsSpinner.setSelection( getRepeatsPosition(conf.getRepeats()) );

			holder.enableCallBack.setChecked( conf.getEnableCallBack() );
			// This pushes the conference's participants into the shared store, so the participant
			// editor and a later send see the same list.
			updatePartFromMVC(conf.getParticipants());

		} else {
			delete.setVisibility(View.GONE);
			invite.setVisibility(View.VISIBLE);
			
			//New Telemote. Start with an empty participant list
			conf = new ConferenceBean();
			List<ParticipantBean> participants = new ArrayList<ParticipantBean>();
			// A new conference starts from an empty shared store. The refresh that follows sets
			// that empty list on conf and shows the default attendees title.
			AppMVCUtils.clearParticipantsFromMemory();
			updatePartOnActivityResults();
			holder.reminderPosition = 0;
			holder.repeatsPosition = 0;
		}
		
		//Populate Dialling number
	    VGEAccountBean account = registerView.getRegisterMVC().getVGEAccountData();	    
		dialInNumList = account.getDialInNumbers(); 
		ArrayAdapter<Object> dialInAdapter = new ArrayAdapter<Object>(
				this, android.R.layout.simple_spinner_item,
				dialInNumList);
		dialInAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.dialInNumber.setAdapter(dialInAdapter);
		// Each choice in this spinner is written back to the account as its default dial-in
		// number.
		holder.dialInNumber.setOnItemSelectedListener(new dialInNumSpinnerOnItemSelectedListener() );
		String defaultDialInNum = account.getDialInNumber();
		
		
		// The account's default number picks the first selection. If it matches no item, the first
		// item is selected.
		int pos = getDialInPosition(defaultDialInNum, dialInNumList);
		System.out.println("Reading pos for num : "+defaultDialInNum+"  pos : "
				+ pos);
		holder.dialInNumber.setSelection(pos);

		//Populate Conferenece Code
		holder.conferenceCode.setText(account.getConferenceCode());
		// This is set last, after edit-mode values are loaded. From here on, user picks of the
		// start date or time also move the end date or time.
		holder.startDateTime.isStartDate = true;
	}

	//Auxiliary method to get position of item in the reminder array
	private int getReminderPosition(String value) {
		int position = 0;
		for (int i = 0; i < reminderOptionsValues.size(); i++) {
			System.out.println(reminderOptionsValues.get(i));
			if (reminderOptionsValues.get(i).equals(value)) {
				position = i;
			}
		}
		return position;
	}
	
	//Auxiliar method to get position of item in the repeats array
	private int getRepeatsPosition(String value) {
		int position = 0;
		for (int i = 0; i < repeatOptionsValues.size(); i++) {
			System.out.println(repeatOptionsValues.get(i));
			if (repeatOptionsValues.get(i).equals(value)) {
				position = i;
			}
		}
		return position;
	}
		
	//Auxiliar method to show an alert popup which contains a string.
	public void showAlert(String value) {
		final String v = value;
		runOnUiThread(new Runnable() {
			public void run() {
				Utils.showAlert(activity, v);
			}
		});

	}

	/**
	 * Compares each item's toString() with number and returns the last matching index, or 0 when
	 * none matches, for example when the list is empty or number is null.
	 */
	private int getDialInPosition(String number, List<Object> dialInNumList) {
		int pos = 0;
		for (int i = 0; i < dialInNumList.size(); i++) {
			String e = dialInNumList.get(i).toString();
			if (e.equals(number)) {
				pos = i;
			}

		}
		return pos;
	}


	/**
	 * Reads the participants from the shared store, sets them on conf and shows their primary
	 * emails on the attendees button. Each email is followed by a comma, so two participants show
	 * two emails and a trailing comma. An empty list shows the attendees title string instead.
	 */
	private void updatePartOnActivityResults() {
		List<ParticipantBean> allParticipans = AppMVCUtils
				.getParticipantsFromMemory();
		conf.setParticipants(allParticipans);

		String emailsStr = "";

		for (int i = 0; i < allParticipans.size(); i++) {
			emailsStr += allParticipans.get(i).getPrimaryEmail() + ",";
		}
		if (allParticipans.size() == 0)
			holder.attendeesButton.setText(R.string.ScheduleFormAttendeesTitle);
		else
			holder.attendeesButton.setText(emailsStr);
	}
	/**
	 * Works like updatePartOnActivityResults, but takes the list as an argument and first stores
	 * it in the shared store.
	 */
	private void updatePartFromMVC( List<ParticipantBean> participants ) {
		System.out.println("UpdatePartFromMVC : "+participants.size());
		AppMVCUtils
				.setParticipantsInMemory(participants);
		List<ParticipantBean> allParticipans = participants;
		conf.setParticipants(allParticipans);

		String emailsStr = "";

		for (int i = 0; i < allParticipans.size(); i++) {
			emailsStr += allParticipans.get(i).getPrimaryEmail() + ",";
		}
		if (allParticipans.size() == 0)
			holder.attendeesButton.setText(R.string.ScheduleFormAttendeesTitle);
		else
			holder.attendeesButton.setText(emailsStr);
	}

	protected void startLongRunningOperation() {
		// The send work runs on its own thread. Looper.prepare lets code that needs a Looper run
		// on that thread. The looper is quit before Looper.loop, which then runs what the send
		// posted to it and returns, so the thread ends.
		Thread t = new Thread() {
			public void run() {
				// Each value is read from the form when the send runs, so any changes made after
				// the form loaded are included.
				Looper.prepare(); // For Preparing Message Pool for the child
				// Thread
				if (confId != null)
					conf.setId(confId);
				// Set all values for the telemote based on values filled in the UI.
				conf.setTitle(holder.title.getText().toString());
				conf.setDescription(holder.description.getText()
						.toString());				
				conf.setStartDate( holder.startDateTime.getDate() );
				conf.setEndDate( holder.endDateTime.getDate() );
				
				// The positions recorded by the spinner listeners are turned into stored option
				// values here; the label lists are not used.
				conf.setReminder(reminderOptionsValues
								.get(holder.reminderPosition));
				conf.setRepeats(repeatOptionsValues
									.get(holder.repeatsPosition));
				System.out.println("SENDING INVITE : ");

				conf.setEnableCallBack( holder.enableCallBack.isChecked());
									
				RegisterMVC mvc = AppMVC.getInstance()
						.getRegisterView(activity).getRegisterMVC();
				// The location text comes from the account's current default number and code, not
				// from the fields shown in the form. Picking a dial-in number updates that default
				// first, so the location uses the chosen number.
				String location = "Telephone: " + mvc.getVGEAccountData().getDialInNumber() + " Code: "
						+ mvc.getVGEAccountData().getConferenceCode();
				conf.setLocation(location);
				
				try {
					String defaultDialNum = AppMVC.getInstance().getRegisterView(activity).getRegisterMVC().getVGEAccountData().getDialInNumber();
					conf.setDialNumber(defaultDialNum);
				} catch (Exception e) {
					e.printStackTrace(); 
				}	
				// Participants are read from the shared store once more at send time, which picks
				// up any edits made in the participant editor.
				conf.setParticipants(AppMVCUtils
						.getParticipantsFromMemory());				

				view.getCallsMVC().sendInviteEmail(conf);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		t.start();
	}

	
	
	
	/**
	 * Binds every view and listener of the form. When editMode is false it also sets the start to
	 * now and the end to one hour later. In onCreate this always runs before editMode is read from
	 * the extras.
	 */
	private void populateScreenNewTelemote() {
		holder.title = (TextView) findViewById(R.id.ScheduleFormTitle); 		
		holder.description = (TextView) findViewById(R.id.ScheduleFormDescription);
		
		holder.startDateTime.setDateButton((Button)findViewById(R.id.pickStartDate));
		holder.startDateTime.setTimeButton((Button)findViewById(R.id.pickStartTime));
		holder.endDateTime.setDateButton((Button)findViewById(R.id.pickEndDate));
		holder.endDateTime.setTimeButton((Button)findViewById(R.id.pickEndTime));
		holder.dialInNumber = (Spinner) findViewById(R.id.ScheduleFormDialNumber);
		holder.conferenceCode = (TextView) findViewById(R.id.ScheduleFormConferenceCode);
		holder.enableCallBack = (CheckBox) findViewById(R.id.ScheduleFormEnableCallBack);
		if (editMode == false)
		{
			System.out.println("SETING CURRENT TIME");
			holder.startDateTime.setCurrentDateTime();
			holder.endDateTime.setCurrentDateTimePlusOneHour();
			holder.startDateTime.updateDisplays();
			holder.endDateTime.updateDisplays();
			
		}	
		
		
		// The four picker buttons open their dialogs by id; onCreateDialog links each dialog to
		// the matching TelemoteDateTime listener.
		holder.startDateTime.datePickerButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 ScheduleActivity.this.showDialog(START_DATE_DIALOG_ID);
             }
           });        		
		
        holder.endDateTime.datePickerButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	  ScheduleActivity.this.showDialog(END_DATE_DIALOG_ID);
           }
         });          
		
        holder.startDateTime.timePickerButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
        	 ScheduleActivity.this.showDialog(START_TIME_DIALOG_ID);
         }
       });  
        holder.endDateTime.timePickerButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		ScheduleActivity.this.showDialog(END_TIME_DIALOG_ID);
        	}
        });
		
       
		
		// Each list is loaded twice from Utils, once with true and once with false, which gives
		// the label list and the value list in the same order.
		reminderOptionsLabels = Utils.getReminderOptionsList(this,true);
		reminderOptionsValues = Utils.getReminderOptionsList(this,false);

			
		holder.reminderSpinner = (Spinner) findViewById(R.id.ScheduleFormReminder);
		ArrayAdapter<String> reminderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,reminderOptionsLabels);
		reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.reminderSpinner.setAdapter(reminderAdapter);
        holder.reminderSpinner.setOnItemSelectedListener( new reminderSpinnerOnItemSelectedListener() );
        
        
        
		repeatOptionsLabels = Utils.getRepeatOptionsList(this,true);
		repeatOptionsValues = Utils.getRepeatOptionsList(this,false);
		holder.repeatsSpinner = (Spinner) findViewById(R.id.ScheduleFormRepeat);
		ArrayAdapter<String> repeatsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,repeatOptionsLabels);
		repeatsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.repeatsSpinner.setAdapter(repeatsAdapter);
        holder.repeatsSpinner.setOnItemSelectedListener( new repeatSpinnerOnItemSelectedListener() );
        
		holder.attendeesButton = (Button) findViewById(R.id.ScheduleFormAttendeesButton);	
		holder.attendeesButton .setOnClickListener(viewParticipantsButtonListener);
		
		Button inviteButton = (Button) findViewById(R.id.ScheduleSendButton);
		inviteButton.setOnClickListener(inviteButtonListener);
		
		Button deleteButton = (Button) findViewById(R.id.ScheduleDeleteButton);
		deleteButton.setOnClickListener(deleteButtonListener);
		
		Button cancelButton = (Button) findViewById(R.id.ScheduleCancelButton);
		cancelButton.setOnClickListener(cancelButtonListener);

		
	}

	/**
	 * Holds one editable date and time as separate fields and shows them on its date and time
	 * buttons. month is zero-based, as in Calendar.MONTH and DatePicker, so it indexes monthName
	 * directly. dayOfWeek is kept as display text and must be recomputed whenever the date
	 * changes.
	 */
	private class TelemoteDateTime {
		private int year;
		private int month;
		private int day;
		private int hour;
		private int minute;
				
		private String dayOfWeek;
		private TextView dateView;
		private TextView timeView;
		private Button datePickerButton;
		private Button timePickerButton;
		
		
		
		/**
		 * These arrays are filled from string resources when each instance is created, so the
		 * activity's resources must be available at that point; onCreate meets this by creating
		 * the Holder.
		 */
		private String [] monthName = {getString(R.string.ShortMonth0),
				                       getString(R.string.ShortMonth1),
				                       getString(R.string.ShortMonth2),
				                       getString(R.string.ShortMonth3),
				                       getString(R.string.ShortMonth4),
				                       getString(R.string.ShortMonth5),
				                       getString(R.string.ShortMonth6),
				                       getString(R.string.ShortMonth7),
				                       getString(R.string.ShortMonth8),
				                       getString(R.string.ShortMonth9),
				                       getString(R.string.ShortMonth10),
				                       getString(R.string.ShortMonth11)
				                      };
		
		/**
		 * The array starts with Sunday, because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7
		 * (Saturday). Callers subtract 1 from it to index the array; Date.getDay() (0 is Sunday)
		 * indexes it as it is.
		 */
		private String [] daysOfWeekName = {getString(R.string.sunday),
				                            getString(R.string.monday),
				                            getString(R.string.tuesday),
				                            getString(R.string.wednesday),
				                            getString(R.string.thursday),
				                            getString(R.string.friday),
				                            getString(R.string.saturday)
				                           };	
		
		
		
		boolean isStartDate = false;

		// Picking a start date also moves the end date to the same day
		private DatePickerDialog.OnDateSetListener mDateSetListener = new
		DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int years, int monthOfYear, int dayOfMonth) {
				TelemoteDateTime.this.updateDateValues(years, monthOfYear, dayOfMonth);
				if ( TelemoteDateTime.this.isStartDate)
					holder.endDateTime.updateDateValues(years, monthOfYear, dayOfMonth);
			}
		};

		// Picking a start time sets the end time one hour later
		private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			// The end's minute is not changed here; only its hour moves.
			public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
				TelemoteDateTime.this.hour = hourOfDay;
				TelemoteDateTime.this.minute   = minutes;
				TelemoteDateTime.this.updateTimeDisplay();
				if ( TelemoteDateTime.this.isStartDate) {
					holder.endDateTime.hour = hourOfDay+1;
					holder.endDateTime.updateTimeDisplay();
				}
			}
		};
		
		public Timestamp getTimestamp()
		{
			// The date fields are passed to the deprecated Timestamp constructor exactly as they
			// are stored.
			return new Timestamp(year,month,day,hour,minute,0,0);
		}
		
		@SuppressWarnings("deprecation")
		public Date getDate()
		{
			// year holds the full year, so subtracting 1900 gives the offset that the deprecated
			// Date constructor expects. month is already zero-based, and seconds are zero.
			return new Date(year-1900,month,day,hour,minute);
		}
		
		public String getIso8601Date() {
			// The output has no time zone and no milliseconds; it uses the device's default zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return sdf.format(getDate());
		}

		
		@SuppressWarnings("deprecation")
		public void setDate(Date date)
		{
			// This reverses getDate: adding 1900 restores the full year. getDay() returns 0 for
			// Sunday, which matches the order of daysOfWeekName.
			year = date.getYear()+1900;
			month = date.getMonth();
			day = date.getDate();
			hour = date.getHours();
			minute = date.getMinutes();
			dayOfWeek = daysOfWeekName[date.getDay()];
			updateDateDisplay();
			updateTimeDisplay();
		}	
		
		public void setCurrentDateTime()
		{
			setCurrentDate();
			setCurrentTime();
			updateDisplays();
		}	
		
		/**
		 * This sets the end time for a new form: today's date with the hour one above the current
		 * hour and the same minute.
		 */
		public void setCurrentDateTimePlusOneHour()
		{
			setCurrentDate();
			setCurrentTimePlusOneHour();
			updateDisplays();
		}
		
		public void setCurrentDate()
		{
			Calendar dateCalendar = Calendar.getInstance();
			year = dateCalendar.get(Calendar.YEAR);
			month = dateCalendar.get(Calendar.MONTH);
			day = dateCalendar.get(Calendar.DATE);
			// DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives indexes 0 to 6 in
			// daysOfWeekName.
			dayOfWeek = daysOfWeekName[dateCalendar.get(Calendar.DAY_OF_WEEK)-1];
			updateDisplays();
		}
		
		public void setCurrentTime()
		{
			Calendar timeCalendar = Calendar.getInstance(); 
			hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
			if (  hour == 24)
				hour = 0;
			minute = timeCalendar.get(Calendar.MINUTE);
		}
		
		public void setCurrentTimePlusOneHour()
		{
			Calendar timeCalendar = Calendar.getInstance(); 
			hour = timeCalendar.get(Calendar.HOUR_OF_DAY) + 1;
			minute = timeCalendar.get(Calendar.MINUTE);
		}
		
			
		private void updateDisplays()
		{
			updateDateDisplay();
			updateTimeDisplay();
		}
		
		
		/**
		 * Sets only the date. Hour and minute are kept, and only the date button is refreshed.
		 */
		public void updateDateValues(int year,int month, int day)
		{
			this.day = day;
			this.month = month;
			this.year = year;

			// A Date is built from the new values only to find the weekday through Calendar.
			@SuppressWarnings("deprecation")
			Date date = new Date(year-1900,month,day); 
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
 
			dayOfWeek = daysOfWeekName[cal.get(Calendar.DAY_OF_WEEK)-1];
			
			updateDateDisplay();
		}
			
		/**
		 * For example, with day 5 and month 0 the button shows the weekday name, "5", the
		 * ShortMonth0 string and the year, each followed by a space.
		 */
		private void updateDateDisplay() {		
			String dayString = String.valueOf(day);
		    datePickerButton.setText(
			       new StringBuilder()
			       .append(dayOfWeek + " ")
			       .append(dayString + " ")
			       .append(monthName[month] + " ")
			       .append(year + " "));
		}		

		/**
		 * Adds an English ordinal suffix: 1, 2 and 3 get "st", "nd" and "rd", and every other
		 * value gets "th", so 4 gives "4th".
		 */
		private String getFormatedDayString(int day) {
			String dayString = null;
			switch (day) {
			case 1:
				dayString = "1st";
				break;
			case 2:
				dayString = "2nd";
				break;
			case 3:
				dayString = "3rd";
				break;
			default:
				dayString = day + "th";
			}		
			return dayString;
		}
			
	   
		/**
		 * Shows the hour and minute as two digits each; hour 9 and minute 5 show "09:05".
		 */
		private void updateTimeDisplay() {	    	
	    	timePickerButton.setText(
	    		new StringBuilder()
	           .append(pad(hour)).append(":")
	           .append(pad(minute)));
		}

		
		public int getmYear() {
			return year;
		}


		public void setmYear(int mYear) {
			this.year = mYear;
		}


		public int getmMonth() {
			return month;
		}


		public void setmMonth(int mMonth) {
			this.month = mMonth;
		}


		public int getmDay() {
			return day;
		}


		public void setmDay(int mDay) {
			this.day = mDay;
		}


		public int getmHour() {
			return hour;
		}


		public void setmHour(int mHour) {
			this.hour = mHour;
		}


		public int getmMinute() {
			return minute;
		}


		public void setmMinute(int mMinute) {
			this.minute = mMinute;
		}


		public TextView getDateView() {
			return dateView;
		}


		public TextView getTimeView() {
			return timeView;
		}
		
		public Button getDateButton() {
			return datePickerButton;
		}
		
		public TextView getTimeButton() {
			return timePickerButton;
		}	
		
		


		public void setDateButton(Button button) {
			this.datePickerButton = button;
			
		}
		
		public void setTimeButton(Button button) {
			this.timePickerButton = button;
			
		}		

		public void setDateView(TextView dateView) {
			this.dateView = dateView;
		}


		public void setTimeView(TextView timeView) {
			this.timeView = timeView;
		}
		
		

	}
	
    
    /**
     * Activity.showDialog builds the dialog for each id once through this method and then reuses
     * it. Each picker therefore opens on the values held at its first opening. The time pickers
     * use the 24-hour view, and an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case START_TIME_DIALOG_ID:		
            return new TimePickerDialog(this,
            		holder.startDateTime.mTimeSetListener, holder.startDateTime.getmHour(), holder.startDateTime.getmMinute(), true);
        case START_DATE_DIALOG_ID:
            return new DatePickerDialog(this,
            		holder.startDateTime.mDateSetListener,
            		holder.startDateTime.getmYear(), holder.startDateTime.getmMonth(), holder.startDateTime.getmDay());
        case END_TIME_DIALOG_ID:             
        	return new TimePickerDialog(this,
            		holder.endDateTime.mTimeSetListener, holder.endDateTime.getmHour(), holder.endDateTime.getmMinute(), true);
        case END_DATE_DIALOG_ID:            
        	return new DatePickerDialog(this,
            		holder.endDateTime.mDateSetListener,
            		holder.endDateTime.getmYear(), holder.endDateTime.getmMonth(), holder.endDateTime.getmDay());
                      
        }
        return null;
    }
     
    /**
     * Adds a leading zero to values below 10, so 7 gives "07" and 10 stays "10".
     */
    private static String pad(int number) {
        if (number >= 10)
		    return String.valueOf(number);
		else
			return "0" + String.valueOf(number);
    }
    
   /**
    * Starts the send on a background thread, so the click handler returns straight away.
    */
   private View.OnClickListener inviteButtonListener = new View.OnClickListener() {
       public void onClick(View v) {	
			System.out.println("SENDINVITE");
			startLongRunningOperation();
       }
   };    
   
   private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
       public void onClick(View v) {
    	   activity.finish(); 
       }
   };    
   
    /**
     * confId is put back on conf before the delete request, so the edited conference's id is the
     * one sent.
     */
    private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	System.out.println("Schedule call invite ...");
        	conf.setId(confId);
			view.getCallsMVC().deleteInvite(conf);
        }
    };    
	
    /**
     * Opens the participant editor and passes this form's edit flag under the key "edit". Its
     * result comes back to onActivityResult with VIEW_PARTICIPANTS, which refreshes the attendees
     * from the shared store.
     */
    private View.OnClickListener viewParticipantsButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
			Intent i = new Intent(v.getContext(), EditParticipantsEmailsActivity.class);
			Bundle b = new Bundle();			
		    final boolean editmodeFlagValue = editMode;
			b.putBoolean("edit",editmodeFlagValue);
			i.putExtras(b);					
			startActivityForResult(i, VIEW_PARTICIPANTS);
        }
    };    



   /**
    * Records the chosen reminder value and its index. The send step uses the index.
    */
   public class reminderSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

	   public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {   
           holder.reminder = reminderOptionsValues.get(pos);        
           holder.reminderPosition = pos;	
	    }
	   public void onNothingSelected(AdapterView parent) {
	    }	   
   }   

   /**
    * Records the chosen repeat value and its index. The send step uses the index.
    */
   public class repeatSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

	   public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {    
           holder.repeats = repeatOptionsValues.get(pos);  
           holder.repeatsPosition = pos;
	   }
	   public void onNothingSelected(AdapterView parent) {
	   }	   
   }  
   
   /**
    * Makes each selected dial-in number the account's default, so the account, not this form,
    * holds the choice.
    */
   public class dialInNumSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

	   public void onItemSelected(AdapterView<?> parent, View v,int pos, long id) {    
           System.out.println("Number selected :  pos : "+ dialInNumList.get(pos).toString());
           registerView.getRegisterMVC().setDefaultAudDialingNumber(dialInNumList.get(pos).toString());
	   }

	
	   public void onNothingSelected(AdapterView parent) {
	   }	   
   }
}
