/*
 * Drives a form that creates a calendar event, or shows and edits an existing one, through
 * MicrosoftCalendarMVC. onCreate picks the mode from the extras: no event id prefills a new event,
 * a cached event goes straight to setupView, and otherwise the details are fetched and setupView
 * runs from the callback. setupView finds the widgets, fills them from the event JSON, decides
 * whether editing is allowed and attaches the listeners, so the pickers and onActivityResult rely
 * on it having run. Choices are kept as section and row indices into option arrays built from
 * resources, and the Done item turns them, the start and end Calendars and the invitees into an
 * add or update request.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvenix.mvc.MicrosoftCalendarMVC;
import com.vellenia.vge.bean.CalendarBean;
import com.vellenia.vge.bean.CustomContactBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen serves both adding and viewing or editing. The mode follows from whether the
 * launching intent carries an "eventId" extra.
 */
public class AddUpdateCalendarEventActivity extends VGEParentActivity {

    private static String TAG = "AddUpdateCalendarEventActivity";

    /**
     * Set to this in onCreate so the anonymous listeners and callbacks have a context for dialogs
     * and for starting the picker activities.
     */
    private Activity mActivity;

    /**
     * Every REPEAT_OPTION_* value except NONE is a row index inside section 1 of the repeat
     * options, and sendEventRequest sends that row number as the recurrence pattern type. NONE's
     * -1 equals the value sendEventRequest sends when section 0 is selected.
     */
    public static final int REPEAT_OPTION_NONE = -1;

    public static final int REPEAT_OPTION_DAILY = 0;

    public static final int REPEAT_OPTION_WEEKLY = 1;

    public static final int REPEAT_OPTION_BI_WEEKLY = 2;

    public static final int REPEAT_OPTION_MONTHLY = 3;

    public static final int REPEAT_OPTION_YEARLY = 4;

    /**
     * Used both as the row index of the "on date" entry in section 0 of the end-repeat options and
     * as the optionType tag that setupView puts on that entry, which makes updateEndRepeat show a
     * formatted date instead of the row name.
     */
    public static final int END_REPEAT_OPTION_ON_DATE = 1;

    /**
     * ALERT_OPTION_* values are row indices inside section 1 of the alert options.
     * sendEventRequest maps each row to minutes before start, and setupView maps stored minutes
     * back onto a row.
     */
    public static final int ALERT_OPTION_AT_THE_TIME_OF_EVENT = 0;

    public static final int ALERT_OPTION_5_MINS_BEFORE = 1;

    public static final int ALERT_OPTION_15_MINS_BEFORE = 2;

    public static final int ALERT_OPTION_30_MINS_BEFORE = 3;

    public static final int ALERT_OPTION_1_HOUR_BEFORE = 4;

    public static final int ALERT_OPTION_2_HOURS_BEFORE = 5;

    public static final int ALERT_OPTION_1_DAY_BEFORE = 6;

    public static final int ALERT_OPTION_2_DAY_BEFORE = 7;

    public static final int ALERT_OPTION_1_WEEK_BEFORE = 8;

    /**
     * All widget fields are looked up in setupView and stay null until it has run.
     */
    private TextView mEventStartDateTextView;
    private TextView mEventStartTimeTextView;
    private TextView mEventEndDateTextView;
    private TextView mEventEndTimeTextView;
    private EditText mInviteesEditText;
    private EditText mDescriptionEditText;
    private EditText mTitleEditText;
    private EditText mLocationEditText;
    private CheckedTextView mAllDayCheckBox;
    private TextView mEndRepeatTextView;
    private EditText mRepeatEditText;
    private EditText mEndRepeatEditText;
    private EditText mCalendarEditText;
    private EditText mAlertEditText;
    private Button mDeleteButton;

    /**
     * Filled in setupView. mSelectedCalendarRow indexes this list, and its ids decide whether an
     * existing event's calendar counts as editable and which calendarId a save sends.
     */
    private ArrayList<CalendarBean> mEditableCalendars;

    /**
     * Null means a new event is being created. When non-null it is the id used to look up, fetch,
     * update or delete the event.
     */
    private String mEventId;
    /**
     * Only used when the main event is not cached: the cached sub-event's calendarId decides the
     * screen title and is passed to fetchEventDetails.
     */
    private String mSubEventId;
    /**
     * The event being shown, either taken from the MVC's cache or set by the fetch callback. It
     * stays null for a new event, and setupView keys almost every prefill on it.
     */
    private JSONObject mEventJSONObject;

    /**
     * Prefill values read from the extras only when no event id is given.
     */
    private String mEventLocationText;
    private String mEventDescriptionText;
    /**
     * Starts empty in onCreate, gets one contact per attendee in setupView, and is replaced as a
     * whole by the contact picker's result.
     */
    private ArrayList<CustomContactBean> mInviteesList;

    /**
     * Indexed as [section][row], built by initOptionsArrayFromStringResources, and passed
     * serialized to the list picker, which returns the chosen section and row.
     */
    private SingleSelectOptionRowData[][] mRepeatOptionsArr;
    private SingleSelectOptionRowData[][] mEndRepeatOptionsArr;
    private SingleSelectOptionRowData[][] mAlertOptionsArr;

    /**
     * The repeat default is section 0, row 0. updateEndRepeat and sendEventRequest treat section 0
     * row 0 as no repeat, so the end-repeat row is hidden and no recurrence is sent. The row only
     * happens to equal REPEAT_OPTION_DAILY.
     */
    private int mSelectedRepeatSection = 0;
    private int mSelectedRepeatRow = REPEAT_OPTION_DAILY;
    private int mSelectedEndRepeatSection = 0;
    private int mSelectedEndRepeatRow = 0;
    private int mSelectedCalendarSection = 0;
    private int mSelectedCalendarRow = 0;
    /**
     * Alert default is section 0, row 0. sendEventRequest sends no reminder minutes unless section
     * 1 is selected.
     */
    private int mSelectedAlertSection = 0;
    private int mSelectedAlertRow = 0;

    /**
     * The event start and end as edited on screen. The start listeners shift the end to keep the
     * duration, and an all-day save rewrites both to midnight.
     */
    private Calendar startsDateTimeCal;
    private Calendar endsDateTimeCal;
    /**
     * Starts true and is set false once the end-repeat row "on date" is selected, either by the
     * picker or from the stored event. From then on updateEndRepeat keeps the chosen end date
     * instead of computing a default.
     */
    private boolean updateDefaultDateForEndRepeat = true;

    /**
     * One non-cancelable dialog is reused for the fetch, save and delete requests. It is set to
     * null after a successful request, just before the screen finishes.
     */
    private ProgressDialog progressDialog;
    /**
     * Set true in onCreate when the extras carry no event id. For an existing event setupView
     * recomputes it by matching the event's calendarId against mEditableCalendars.
     */
    private boolean eventInEditableCalendar;
    /**
     * Becomes true in setupView when the user is not the organizer or the event's calendar is not
     * editable. Editable fields are then disabled and most click listeners are not attached.
     */
    private boolean disableEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_update_calendar_event);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Default times for a new event: the start is the current hour with minutes and seconds
        // zeroed, and the end is one hour later. At 14:37, for example, the form shows 14:00 to
        // 15:00.
        startsDateTimeCal = Calendar.getInstance();
        startsDateTimeCal.set(Calendar.MINUTE, 0);
        startsDateTimeCal.set(Calendar.SECOND, 0);
        endsDateTimeCal = (Calendar) startsDateTimeCal.clone();
        endsDateTimeCal.add(Calendar.HOUR_OF_DAY, 1);

        // setCancelable(false) keeps the user from dismissing the dialog while a request is
        // running.
        progressDialog = new ProgressDialog(AddUpdateCalendarEventActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Please wait...");
        if (progressDialog.isShowing()) {
            progressDialog.hide();
        }

        // Without extras, mEventId stays null and the form opens as a new event.
        if (bundle != null) {
            mEventId = bundle.getString("eventId");
            if (mEventId != null) {
                mSubEventId = bundle.getString("subEventId");
                // The cached copy is tried first. Only when it is missing are the details fetched
                // over the network.
                mEventJSONObject = AppMVC.getInstance().getMicrosoftCalendarMVC().getEventJSONObject(mEventId);

                if (mEventJSONObject == null) {
                    try {
                        JSONObject subEventJsonObject = AppMVC.getInstance().getMicrosoftCalendarMVC().getEventJSONObject(mSubEventId);
                        // The title says the event can be edited only if the cached sub-event
                        // exists and its calendar is editable. Otherwise the screen opens as
                        // view-only.
                        if (subEventJsonObject != null && AppMVC.getInstance().getMicrosoftCalendarMVC().isCalendarEditable(subEventJsonObject.getString("calendarId"))) {
                            setTitle("View/Edit Event");
                        } else {
                            setTitle("View Event");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Stays an empty string when there is no sub-event id or the sub-event is not
                    // cached, and that empty id is what fetchEventDetails then receives.
                    String subEventCalendarId = "";

                    if (mSubEventId != null) {
                        subEventCalendarId = "";

                        JSONObject subEventJsonObject = AppMVC.getInstance().getMicrosoftCalendarMVC().getEventJSONObject(mSubEventId);
                        try {
                            subEventCalendarId = subEventJsonObject != null ? subEventJsonObject.getString("calendarId") : "";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Created on the UI thread in onCreate, so the delayed show below runs on the
                    // UI thread. Both fetch callbacks clear its queue first, which cancels the
                    // pending show when the fetch ends within the delay.
                    final Handler delayedProgressModalHandler = new Handler();
                    AppMVC.getInstance().getMicrosoftCalendarMVC().fetchEventDetails(mEventId, subEventCalendarId, new MicrosoftCalendarMVC.MSFetchEventDetailsCallback() {
                        @Override
                        public void fetchEventDetailCompleted(JSONObject jsonResponse) {
                            delayedProgressModalHandler.removeCallbacksAndMessages(null);
                            progressDialog.hide();
                            // The fetched event is stored before setupView is queued, so setupView
                            // reads it. runOnUiThread runs setupView at once if the callback is
                            // already on the UI thread and posts it otherwise.
                            mEventJSONObject = jsonResponse;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    setupView();
                                }
                            });
                        }

                        @Override
                        public void fetchEventDetailFailed() {
                            delayedProgressModalHandler.removeCallbacksAndMessages(null);
                            progressDialog.hide();
                            // Without the event's details there is no form to show.
                            finish();
                        }
                    });

                    // The progress modal is shown only 200 ms after the fetch starts, unless it has ended
                    // (a failure before this line has already closed the screen).
                    delayedProgressModalHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!isFinishing()) {
                                progressDialog.show();
                            }
                        }
                    }, 200);
                } else {
                    // With a cached event only the title is decided here; the form itself is built
                    // by the setupView call at the end of onCreate.
                    try {
                        if (AppMVC.getInstance().getMicrosoftCalendarMVC().isCalendarEditable(mEventJSONObject.getString("calendarId"))) {
                            setTitle("View/Edit Event");
                        } else {
                            setTitle("View Event");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mEventLocationText = bundle.getString("eventLocation");
                mEventDescriptionText = bundle.getString("description");

                // A new event is treated as belonging to an editable calendar, which lets
                // setupView show the chosen calendar's name from mEditableCalendars.
                eventInEditableCalendar = true;

            }
        }

        mActivity = this;

        mInviteesList = new ArrayList<CustomContactBean>();

        // Equivalent to "no event id, or the event JSON is already known". When the details are
        // still being fetched, setupView runs from the fetch callback instead. From onCreate,
        // runOnUiThread executes immediately because onCreate is already on the UI thread.
        if (mEventId == null || (mEventId != null && mEventJSONObject != null)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setupView();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each picker returns its choice as "selectedSection" and "selectedRow" extras. The extras
        // are read only on RESULT_OK, so a cancelled picker leaves the earlier selection
        // untouched.
        switch (requestCode) {
            case Constant.REQUEST_CODE_FOR_CALENDAR_REPEAT_OPTIONS: // Repeat activity
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    mSelectedRepeatSection = bundle.getInt("selectedSection");
                    mSelectedRepeatRow = bundle.getInt("selectedRow");
                    // updateEndRepeat runs after the new repeat choice because it hides the
                    // end-repeat row for section 0 row 0 and may recompute the default end date
                    // for the new pattern.
                    mRepeatEditText.setText(mRepeatOptionsArr[mSelectedRepeatSection][mSelectedRepeatRow].optionName);
                    updateEndRepeat();
                }
                break;
            case Constant.REQUEST_CODE_FOR_CALENDAR_ALERT_OPTIONS: // Alert activity
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    mSelectedAlertSection = bundle.getInt("selectedSection");
                    mSelectedAlertRow = bundle.getInt("selectedRow");
                    mAlertEditText.setText(mAlertOptionsArr[mSelectedAlertSection][mSelectedAlertRow].optionName);
                }
                break;
            case Constant.REQUEST_CODE_FOR_CALENDAR_END_REPEAT_OPTIONS: // End Repeat activity
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    mSelectedEndRepeatSection = bundle.getInt("selectedSection");
                    mSelectedEndRepeatRow = bundle.getInt("selectedRow");
                    // The picker returns the whole options array, including any date chosen for
                    // the "on date" row, so it replaces the local array and updateEndRepeat reads
                    // the new date from [0][1].
                    mEndRepeatOptionsArr = (SingleSelectOptionRowData[][]) bundle.getSerializable("updatedOptionData");
                    updateEndRepeat();
                }
                break;
            case Constant.REQUEST_CODE_FOR_CALENDAR_CHOOSE_CAL_OPTIONS: // Calendar activity
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The calendar list has one section, so only the row is read. It indexes
                    // mEditableCalendars directly.
                    mSelectedCalendarRow = bundle.getInt("selectedRow");
                    mCalendarEditText.setText(mEditableCalendars.get(mSelectedCalendarRow).name);
                }
                break;
            case Constant.REQUEST_CODE_FOR_CALENDAR_INVITEES_OPTIONS: // Invitees activity
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    mInviteesList = (ArrayList<CustomContactBean>) bundle.getSerializable("selectedContacts");
                    setInviteesCount();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The invitees field shows only how many contacts are selected, not their names.
     */
    private void setInviteesCount() {
        mInviteesEditText.setText(Integer.toString(mInviteesList.size()));
    }

    /**
     * Builds the whole form from mEventJSONObject, or from defaults and extras for a new event. It
     * runs once from onCreate or once from the fetch callback and has to come before any listener
     * or onActivityResult use, because it creates the widget fields and option arrays they read.
     */
    private void setupView() {
        try {
            mEditableCalendars = AppMVC.getInstance().getMicrosoftCalendarMVC().getEditableMicrosoftCalendarArr();

            if (mEventJSONObject != null) {
                // An event the user does not organize is shown read-only, and so is one whose
                // calendar is not among the editable calendars.
                disableEditing = !mEventJSONObject.getBoolean("isOrganizer");

                String eventCalendarId = mEventJSONObject.getString("calendarId");
                eventInEditableCalendar = false;

                for (int i = 0; i < mEditableCalendars.size(); i++) {
                    if (mEditableCalendars.get(i).id.equals(eventCalendarId)) {
                        eventInEditableCalendar = true;
                        break;
                    }
                }

                if (!eventInEditableCalendar) {
                    disableEditing = true;
                }
            }

            mTitleEditText = (EditText) findViewById(R.id.Et_AddUpdateEventFormEventTitleValue);

            if (mEventJSONObject != null) {
                String title = mEventJSONObject.getString("subject");
                mTitleEditText.setText(title);
            }
            mTitleEditText.setEnabled(!disableEditing);

            mLocationEditText = (EditText) findViewById(R.id.Et_AddUpdateEventFormEventLocationValue);

            if (mEventJSONObject != null) {
                String locationName = mEventJSONObject.getJSONObject("location").getString("displayName");
                mLocationEditText.setText(locationName);
            } else if (mEventLocationText != null) {
                mLocationEditText.setText(mEventLocationText);
            }

            mLocationEditText.setEnabled(!disableEditing);

            boolean isAllDay = false;

            if (mEventJSONObject != null) {
                // Start and end are converted from the event's dateTime and timeZone strings by
                // the MVC into Calendars.
                isAllDay = mEventJSONObject.getBoolean("isAllDay");

                String startStr = mEventJSONObject.getJSONObject("start").getString("dateTime");
                String startTimeZone = mEventJSONObject.getJSONObject("start").getString("timeZone");

                startsDateTimeCal = AppMVC.getInstance().getMicrosoftCalendarMVC().getCalendarFromDateTimeMicroUTCStr(startStr, startTimeZone);

                String endStr = mEventJSONObject.getJSONObject("end").getString("dateTime");
                String endTimeZone = mEventJSONObject.getJSONObject("end").getString("timeZone");

                endsDateTimeCal = AppMVC.getInstance().getMicrosoftCalendarMVC().getCalendarFromDateTimeMicroUTCStr(endStr, endTimeZone);

                // The stored end of an all-day event is midnight after its last day, so one day is
                // subtracted to show the last day itself. An all-day event on the 10th with end
                // 00:00 on the 11th shows the 10th as its end date; sendEventRequest adds the day
                // back.
                if (isAllDay) {
                    endsDateTimeCal.add(Calendar.DAY_OF_MONTH, -1);
                }
            }

            mAllDayCheckBox = (CheckedTextView) findViewById(R.id.Ctv_AddUpdateEventFormEventAllDay);
            mAllDayCheckBox.setOnClickListener(allDayCheckBoxClickListener);
            mAllDayCheckBox.setChecked(isAllDay);
            mAllDayCheckBox.setEnabled(!disableEditing);

            mEventStartDateTextView = (TextView) findViewById(R.id.Tv_AddUpdateEventFormEventStartsDate);
            mEventStartDateTextView.setText(getStartDateStr());
            // When editing is disabled the date and time views stay enabled but get no click
            // listener, so tapping them opens no picker.
            if (!disableEditing) {
                mEventStartDateTextView.setOnClickListener(startDateTextViewClickListener);
            }

            mEventStartTimeTextView = (TextView) findViewById(R.id.Tv_AddUpdateEventFormEventStartsTime);
            mEventStartTimeTextView.setText(getStartTimeStr());
            if (!disableEditing) {
                mEventStartTimeTextView.setOnClickListener(startTimeTextViewListener);
            }
            if (isAllDay) {
                mEventStartTimeTextView.setVisibility(View.GONE);
            }

            mEventEndDateTextView = (TextView) findViewById(R.id.Tv_AddUpdateEventFormEventEndsDate);
            mEventEndDateTextView.setText(getEndDateStr());
            if (!disableEditing) {
                mEventEndDateTextView.setOnClickListener(endDateTextViewClickListener);
            }

            mEventEndTimeTextView = (TextView) findViewById(R.id.Tv_AddUpdateEventFormEventEndsTime);
            mEventEndTimeTextView.setText(getEndTimeStr());
            if (!disableEditing) {
                mEventEndTimeTextView.setOnClickListener(endTimeTextViewListener);
            }
            if (isAllDay) {
                mEventEndTimeTextView.setVisibility(View.GONE);
            }

            mRepeatEditText = (EditText) findViewById(R.id.Et_AddUpdateEventFormEventRepeat);
            if (!disableEditing) {
                mRepeatEditText.setOnClickListener(repeatEditTextClickListener);
            }
            mRepeatOptionsArr = initOptionsArrayFromStringResources(R.array.CalendarEventRepeat);
            // Shows the repeat option at the current selection, section 0 row 0 unless
            // updateRecurrenceFromJSON changes it below.
            mRepeatEditText.setText(mRepeatOptionsArr[mSelectedRepeatSection][mSelectedRepeatRow].optionName);

            mEndRepeatTextView = (TextView) findViewById(R.id.Tv_AddUpdateEventFormEventEndRepeat);
            mEndRepeatEditText = (EditText) findViewById(R.id.Et_AddUpdateEventFormEventEndRepeat);

            if (!disableEditing) {
                mEndRepeatEditText.setOnClickListener(endRepeatEditTextClickListener);
            }
            mEndRepeatOptionsArr = initOptionsArrayFromStringResources(R.array.CalendarEventEndRepeat);
            // Marks row 1 of section 0 as the "on date" entry, so updateEndRepeat shows the picked
            // date in place of that row's name.
            mEndRepeatOptionsArr[0][1].optionType = END_REPEAT_OPTION_ON_DATE;

            // Order matters here: updateRecurrenceFromJSON needs mRepeatEditText and both option
            // arrays to exist, and updateEndRepeat needs the selections it sets. With a stored end
            // date, row 1 makes updateEndRepeat keep that date instead of a computed default.
            updateRecurrenceFromJSON();

            updateEndRepeat();

            mCalendarEditText = (EditText) findViewById(R.id.Et_AddUpdateEventFormEventCalendar);

            // Only a new event can be moved to another calendar. For an existing event the field
            // is disabled.
            if (mEventId == null) {
                mCalendarEditText.setOnClickListener(calendarEditTextListener);
            } else {
                mCalendarEditText.setEnabled(false);
            }

            mSelectedCalendarSection = 0;

            // For an existing event the row is the editable calendar whose id matches the event's
            // calendarId. If none matches, row 0 is kept, but the name shown then comes from
            // getCalendarNameForId below.
            if (mEventJSONObject != null) {
                String eventCalendarId = mEventJSONObject.getString("calendarId");
                mSelectedCalendarRow = 0;

                for (int i = 0; i < mEditableCalendars.size(); i++) {
                    if (mEditableCalendars.get(i).id.equals(eventCalendarId)) {
                        mSelectedCalendarRow = i;
                        break;
                    }
                }
            } else { // Get selected calendar from list if it is a new event
                mSelectedCalendarRow = 0;

                for (int i = 0; i < mEditableCalendars.size(); i++) {
                    if (mEditableCalendars.get(i).isSelected()) {
                        mSelectedCalendarRow = i;
                        break;
                    }
                }
            }

            // An event outside the editable calendars has no row in mEditableCalendars, so its
            // calendar name is looked up by id instead.
            if (eventInEditableCalendar) {
                mCalendarEditText.setText(mEditableCalendars.get(mSelectedCalendarRow).name);
            } else {
                String eventCalendarId = mEventJSONObject.getString("calendarId");
                String eventCalendarName = AppMVC.getInstance().getMicrosoftCalendarMVC().getCalendarNameForId(eventCalendarId);
                mCalendarEditText.setText(eventCalendarName);
            }

            mInviteesEditText = (EditText) findViewById(R.id.Et_AddUpdateEventFormEventInvitees);
            mInviteesEditText.setOnClickListener(inviteesEditTextListener);

            if (mEventJSONObject != null) {
                // retrieve invitees
                JSONArray attendeeJsonArray = mEventJSONObject.getJSONArray("attendees");

                // Each attendee's emailAddress object becomes a contact holding its name and
                // address. They are appended to the list created in onCreate.
                for (int attendeeIdx = 0; attendeeIdx < attendeeJsonArray.length(); attendeeIdx++) {
                    JSONObject attendeeJsonObject = attendeeJsonArray.getJSONObject(attendeeIdx);
                    JSONObject attendeeEmailJsonObject = attendeeJsonObject.getJSONObject("emailAddress");

                    String name = attendeeEmailJsonObject.getString("name");
                    String address = attendeeEmailJsonObject.getString("address");

                    CustomContactBean contactBean = new CustomContactBean();
                    contactBean.displayName = name;
                    contactBean.contactDetail = address;
                    mInviteesList.add(contactBean);
                }
            }

            setInviteesCount();

            // The invitees listener is always attached; disabling the field is what keeps a
            // read-only event from opening the contact picker.
            mInviteesEditText.setEnabled(!disableEditing);

            mDescriptionEditText = (EditText) findViewById(R.id.Et_AddUpdateEventFormEventDescriptionValue);

            if (mEventJSONObject != null) {
                String body = mEventJSONObject.getJSONObject("body").getString("content");
                mDescriptionEditText.setText(body);
            } else if (mEventDescriptionText != null) {
                mDescriptionEditText.setText(mEventDescriptionText);
            }
            mDescriptionEditText.setEnabled(!disableEditing);

            mAlertEditText = (EditText) findViewById(R.id.Et_AddUpdateEventFormEventAlert);
            // The alert picker opens whenever the calendar is editable, even for an event the user
            // does not organize, unlike the other fields, which follow disableEditing.
            if (eventInEditableCalendar) {
                mAlertEditText.setOnClickListener(alertEditTextClickListener);
            }
            mAlertOptionsArr = initOptionsArrayFromStringResources(R.array.CalendarEventAlert);

            // When a reminder is on, the stored minutes pick the largest option that does not
            // exceed them. For example 45 minutes gives "30 mins before", 90 gives "1 hour before"
            // and 3000 gives "2 days before"; a reminder that is off keeps section 0 row 0.
            if (mEventJSONObject != null) {
                if (mEventJSONObject.getBoolean("isReminderOn")) {
                    mSelectedAlertSection = 1;
                    int minutesBeforeStart = mEventJSONObject.getInt("reminderMinutesBeforeStart");

                    if (minutesBeforeStart < 5) {
                        mSelectedAlertRow = ALERT_OPTION_AT_THE_TIME_OF_EVENT;
                    } else if (minutesBeforeStart < 15) {
                        mSelectedAlertRow = ALERT_OPTION_5_MINS_BEFORE;
                    } else if (minutesBeforeStart < 30) {
                        mSelectedAlertRow = ALERT_OPTION_15_MINS_BEFORE;
                    } else if (minutesBeforeStart < 60) {
                        mSelectedAlertRow = ALERT_OPTION_30_MINS_BEFORE;
                    } else if (minutesBeforeStart < 120) {
                        mSelectedAlertRow = ALERT_OPTION_1_HOUR_BEFORE;
                    } else if (minutesBeforeStart < 1440) {
                        mSelectedAlertRow = ALERT_OPTION_2_HOURS_BEFORE;
                    } else if (minutesBeforeStart < 2880) {
                        mSelectedAlertRow = ALERT_OPTION_1_DAY_BEFORE;
                    } else if (minutesBeforeStart < 10080) {
                        mSelectedAlertRow = ALERT_OPTION_2_DAY_BEFORE;
                    } else  {
                        mSelectedAlertRow = ALERT_OPTION_1_WEEK_BEFORE;
                    }
                }
            }

            mAlertEditText.setText(mAlertOptionsArr[mSelectedAlertSection][mSelectedAlertRow].optionName);

            mDeleteButton = (Button) findViewById(R.id.b_AddUpdateEventFormDeleteButton);
            mDeleteButton.setOnClickListener(deleteButtonClickListener);
            // Delete is offered only for an existing event in an editable calendar.
            mDeleteButton.setVisibility(mEventId != null && eventInEditableCalendar ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stored recurrence into the repeat and end-repeat selections. An event without a
     * "recurrence" object, or one missing any key read before the selection is set, throws and
     * keeps the defaults: no repeat and end-repeat row 0.
     */
    private void updateRecurrenceFromJSON() {
        if (mEventJSONObject != null) {
            try {
                JSONObject recurrenceJSONObject = mEventJSONObject.getJSONObject("recurrence");
                JSONObject recurrencePatternJSONObject = recurrenceJSONObject.getJSONObject("pattern");
                JSONObject recurrenceRangeJSONObject = recurrenceJSONObject.getJSONObject("range");

                String recurrenceType = recurrencePatternJSONObject.getString("type");
                int recurrenceInterval = recurrencePatternJSONObject.getInt("interval");

                String rangeType = recurrenceRangeJSONObject.getString("type");
                String rangeEndDate = recurrenceRangeJSONObject.getString("endDate");

                // A stored recurrence lands in section 1, the section whose rows are the
                // REPEAT_OPTION_* values. One that no row shows (another type, or an interval above
                // 1 other than a weekly 2) stays in section 0, so saving leaves the series' own
                // recurrence as it was.
                mSelectedRepeatSection = 1;

                if (recurrenceType.equals("daily") && recurrenceInterval == 1) {
                    mSelectedRepeatRow = REPEAT_OPTION_DAILY;
                } else if (recurrenceType.equals("weekly")) {
                    if (recurrenceInterval == 1) {
                        mSelectedRepeatRow = REPEAT_OPTION_WEEKLY;
                    } else if (recurrenceInterval == 2) {
                        mSelectedRepeatRow = REPEAT_OPTION_BI_WEEKLY;
                    } else {
                        mSelectedRepeatSection = 0;
                    }
                } else if (recurrenceType.equals("absoluteMonthly") && recurrenceInterval == 1) {
                    mSelectedRepeatRow = REPEAT_OPTION_MONTHLY;
                } else if (recurrenceType.equals("absoluteYearly") && recurrenceInterval == 1) {
                    mSelectedRepeatRow = REPEAT_OPTION_YEARLY;
                } else {
                    mSelectedRepeatSection = 0;
                }

                mRepeatEditText.setText(mRepeatOptionsArr[mSelectedRepeatSection][mSelectedRepeatRow].optionName);

                // Any range type other than "noEnd" and "endDate" leaves the end-repeat row as it
                // was.
                if (rangeType.equals("noEnd")) {
                    mSelectedEndRepeatRow = 0;
                } else if (rangeType.equals("endDate")) {
                    mSelectedEndRepeatRow = 1;
                }

                // The end date is parsed as "yyyy-MM-dd": characters 0 to 3 give the year, 5 and 6
                // the month, and 8 onwards the day. The month is stored zero-based to match
                // Calendar and DatePicker, so "03" becomes 2. These fields are written even for a
                // "noEnd" range.
                int endDateYear = Integer.parseInt(rangeEndDate.substring(0, 4));
                int endDateMonth = Integer.parseInt(rangeEndDate.substring(5, 7));
                int endDateDay = Integer.parseInt(rangeEndDate.substring(8));

                mEndRepeatOptionsArr[0][1].datePickerYear = endDateYear;
                mEndRepeatOptionsArr[0][1].datePickerMonth = endDateMonth - 1;
                mEndRepeatOptionsArr[0][1].datePickerDayOfMonth = endDateDay;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * CheckedTextView does not toggle itself on click, so this handler flips the checked state and
     * shows or hides both time views. The branch tests the state before the flip.
     */
    private View.OnClickListener allDayCheckBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAllDayCheckBox.isChecked()) {
                mEventStartTimeTextView.setVisibility(View.VISIBLE);
                mEventEndTimeTextView.setVisibility(View.VISIBLE);
                mAllDayCheckBox.setChecked(false);
            } else {
                mEventStartTimeTextView.setVisibility(View.GONE);
                mEventEndTimeTextView.setVisibility(View.GONE);
                mAllDayCheckBox.setChecked(true);
            }
        }
    };

    private View.OnClickListener startDateTextViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog dateDialog = new DatePickerDialog(
                    mActivity,
                    android.R.style.Theme_DeviceDefault_Dialog,
                    startDateSetListener,
                    startsDateTimeCal.get(Calendar.YEAR),
                    startsDateTimeCal.get(Calendar.MONTH),
                    startsDateTimeCal.get(Calendar.DATE));
            // The start date cannot be picked earlier than the current moment.
            dateDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
            dateDialog.show();
        }
    };

    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The duration is measured before the start changes so the end can be moved by the
            // same amount. For 14:00 to 15:30, moving the start to the next day gives an end of
            // 15:30 on that day.
            long offsetTime = endsDateTimeCal.getTimeInMillis() - startsDateTimeCal.getTimeInMillis();
            startsDateTimeCal.set(Calendar.YEAR, year);
            startsDateTimeCal.set(Calendar.MONTH, monthOfYear);
            startsDateTimeCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mEventStartDateTextView.setText(getStartDateStr());
            updateEndDateOnStartDateChange(offsetTime);
            validateEndDateAndUpdateStrikethrough();
        }
    };

    private View.OnClickListener endDateTextViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog dateDialog = new DatePickerDialog(
                    mActivity,
                    android.R.style.Theme_DeviceDefault_Dialog,
                    endDateSetListener,
                    endsDateTimeCal.get(Calendar.YEAR),
                    endsDateTimeCal.get(Calendar.MONTH),
                    endsDateTimeCal.get(Calendar.DATE));
            // The end date picker does not allow dates before the current start.
            dateDialog.getDatePicker().setMinDate(startsDateTimeCal.getTimeInMillis());
            dateDialog.show();
        }
    };

    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Changing the end never moves the start. A conflict is only marked by strikethrough,
            // and the Done item refuses to save it.
            endsDateTimeCal.set(Calendar.YEAR, year);
            endsDateTimeCal.set(Calendar.MONTH, monthOfYear);
            endsDateTimeCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mEventEndDateTextView.setText(getEndDateStr());
            validateEndDateAndUpdateStrikethrough();
        }
    };

    private View.OnClickListener startTimeTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The last argument false opens the time picker in 12-hour mode, matching the "hh:mm
            // a" text.
            TimePickerDialog timeDialog = new TimePickerDialog(
                    mActivity,
                    android.R.style.Theme_DeviceDefault_Dialog,
                    startTimeSetListener,
                    startsDateTimeCal.get(Calendar.HOUR_OF_DAY),
                    startsDateTimeCal.get(Calendar.MINUTE),
                    false);
            timeDialog.show();
        }
    };

    private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Same duration-keeping step as the start date listener, so changing the start time
            // moves the end by the same amount.
            long offsetTime = endsDateTimeCal.getTimeInMillis() - startsDateTimeCal.getTimeInMillis();
            startsDateTimeCal.set(Calendar.HOUR_OF_DAY, hour);
            startsDateTimeCal.set(Calendar.MINUTE, minute);
            mEventStartTimeTextView.setText(getStartTimeStr());
            updateEndDateOnStartDateChange(offsetTime);
            validateEndDateAndUpdateStrikethrough();
        }
    };

    private View.OnClickListener endTimeTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TimePickerDialog timeDialog = new TimePickerDialog(
                    mActivity,
                    android.R.style.Theme_DeviceDefault_Dialog,
                    endTimeSetListener,
                    endsDateTimeCal.get(Calendar.HOUR_OF_DAY),
                    endsDateTimeCal.get(Calendar.MINUTE),
                    false);
            timeDialog.show();
        }
    };

    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            endsDateTimeCal.set(Calendar.HOUR_OF_DAY, hour);
            endsDateTimeCal.set(Calendar.MINUTE, minute);
            mEventEndTimeTextView.setText(getEndTimeStr());
            validateEndDateAndUpdateStrikethrough();
        }
    };

    private View.OnClickListener repeatEditTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the sectioned list picker with the current selection marked. The choice
            // returns through onActivityResult under the repeat request code.
            Intent singleSelectOptionListActivityIntent = new Intent(mActivity, SingleSelectSectionedOptionListActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("optionsArray", mRepeatOptionsArr);
            bundle.putInt("selectedSection", mSelectedRepeatSection);
            bundle.putInt("selectedRow", mSelectedRepeatRow);
            singleSelectOptionListActivityIntent.putExtras(bundle);

            mActivity.startActivityForResult(singleSelectOptionListActivityIntent, Constant.REQUEST_CODE_FOR_CALENDAR_REPEAT_OPTIONS);
        }
    };

    private View.OnClickListener endRepeatEditTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent singleSelectOptionListActivityIntent = new Intent(mActivity, SingleSelectSectionedOptionListActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("optionsArray", mEndRepeatOptionsArr);
            bundle.putInt("selectedSection", mSelectedEndRepeatSection);
            bundle.putInt("selectedRow", mSelectedEndRepeatRow);
            singleSelectOptionListActivityIntent.putExtras(bundle);

            mActivity.startActivityForResult(singleSelectOptionListActivityIntent, Constant.REQUEST_CODE_FOR_CALENDAR_END_REPEAT_OPTIONS);
        }
    };

    /**
     * Shows or hides the end-repeat row and sets its text. Section 0 row 0 means no repeat: the
     * row is hidden and the end-repeat choice resets to row 0. Any other choice shows it, and
     * until an end date has been chosen the default end date is computed from the start: 7 days
     * for daily, 1 month for weekly, 2 months for bi-weekly, 1 year for monthly and 5 years for
     * yearly. A weekly repeat from the 10th thus defaults to the 10th of the next month.
     */
    private void updateEndRepeat() {
        // This check comes before the reset below, so an "on date" choice made earlier keeps the
        // chosen date from being overwritten even after repeat is turned off and on again.
        if (mSelectedEndRepeatRow == END_REPEAT_OPTION_ON_DATE) {
            updateDefaultDateForEndRepeat = false;
        }
        if ((mSelectedRepeatSection == 0) && (mSelectedRepeatRow == REPEAT_OPTION_DAILY)) {
            mEndRepeatTextView.setVisibility(View.GONE);
            mEndRepeatEditText.setVisibility(View.GONE);
            mSelectedEndRepeatSection = 0;
            mSelectedEndRepeatRow = 0;
        } else {
            mEndRepeatTextView.setVisibility(View.VISIBLE);
            mEndRepeatEditText.setVisibility(View.VISIBLE);
            if (updateDefaultDateForEndRepeat) {
                Calendar futureCal = (Calendar) startsDateTimeCal.clone();
                switch (mSelectedRepeatRow) {
                    case REPEAT_OPTION_DAILY:
                        futureCal.add(Calendar.DATE, 7);
                        break;
                    case REPEAT_OPTION_WEEKLY:
                        futureCal.add(Calendar.MONTH, 1);
                        break;
                    case REPEAT_OPTION_BI_WEEKLY:
                        futureCal.add(Calendar.MONTH, 2);
                        break;
                    case REPEAT_OPTION_MONTHLY:
                        futureCal.add(Calendar.YEAR, 1);
                        break;
                    case REPEAT_OPTION_YEARLY:
                        futureCal.add(Calendar.YEAR, 5);
                        break;
                }
                mEndRepeatOptionsArr[0][1].datePickerYear = futureCal.get(Calendar.YEAR);
                mEndRepeatOptionsArr[0][1].datePickerMonth = futureCal.get(Calendar.MONTH);
                mEndRepeatOptionsArr[0][1].datePickerDayOfMonth = futureCal.get(Calendar.DATE);
            }
        }
        // The selected row's name is shown unless that row is tagged as the "on date" entry, in
        // which case its stored year, month and day are formatted as a date.
        String endRepeatStr = mEndRepeatOptionsArr[mSelectedEndRepeatSection][mSelectedEndRepeatRow].optionName;
        if (mEndRepeatOptionsArr[mSelectedEndRepeatSection][mSelectedEndRepeatRow].optionType == END_REPEAT_OPTION_ON_DATE) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, mEndRepeatOptionsArr[mSelectedEndRepeatSection][mSelectedEndRepeatRow].datePickerYear);
            cal.set(Calendar.MONTH, mEndRepeatOptionsArr[mSelectedEndRepeatSection][mSelectedEndRepeatRow].datePickerMonth);
            cal.set(Calendar.DATE, mEndRepeatOptionsArr[mSelectedEndRepeatSection][mSelectedEndRepeatRow].datePickerDayOfMonth);

            endRepeatStr = new SimpleDateFormat("E, dd MMM yyyy", Locale.getDefault()).format(cal.getTime());
        }
        mEndRepeatEditText.setText(endRepeatStr);
    }

    private View.OnClickListener calendarEditTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rebuilt on each click from mEditableCalendars as a single section of calendar names,
            // which is why the result handler reads only the row.
            SingleSelectOptionRowData[][] calendarOptionArray;

            calendarOptionArray = new SingleSelectOptionRowData[1][mEditableCalendars.size()];

            for (int calendarIdx = 0; calendarIdx < mEditableCalendars.size(); calendarIdx++) {
                calendarOptionArray[0][calendarIdx] = new SingleSelectOptionRowData();
                calendarOptionArray[0][calendarIdx].optionName = mEditableCalendars.get(calendarIdx).name;
            }

            Intent singleSelectOptionListActivityIntent = new Intent(mActivity, SingleSelectSectionedOptionListActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("optionsArray", calendarOptionArray);
            bundle.putInt("selectedSection", mSelectedCalendarSection);
            bundle.putInt("selectedRow", mSelectedCalendarRow);
            singleSelectOptionListActivityIntent.putExtras(bundle);

            mActivity.startActivityForResult(singleSelectOptionListActivityIntent, Constant.REQUEST_CODE_FOR_CALENDAR_CHOOSE_CAL_OPTIONS);
        }
    };

    private View.OnClickListener inviteesEditTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent customContactsActivityIntent = new Intent(mActivity, CustomContactsActivity.class);

            Bundle bundle = new Bundle();
            // The contact picker is opened in email mode with the current invitees, and its result
            // replaces mInviteesList wholesale.
            bundle.putBoolean("customContactModeEmail", true);
            bundle.putSerializable("existingContacts", mInviteesList);

            customContactsActivityIntent.putExtras(bundle);

            mActivity.startActivityForResult(customContactsActivityIntent, Constant.REQUEST_CODE_FOR_CALENDAR_INVITEES_OPTIONS);

        }
    };

    private View.OnClickListener alertEditTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent singleSelectOptionListActivityIntent = new Intent(mActivity, SingleSelectSectionedOptionListActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("optionsArray", mAlertOptionsArr);
            bundle.putInt("selectedSection", mSelectedAlertSection);
            bundle.putInt("selectedRow", mSelectedAlertRow);
            singleSelectOptionListActivityIntent.putExtras(bundle);

            mActivity.startActivityForResult(singleSelectOptionListActivityIntent, Constant.REQUEST_CODE_FOR_CALENDAR_ALERT_OPTIONS);
        }
    };

    private View.OnClickListener deleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletes without a confirmation step. On failure an alert is shown, and its OK button
            // also closes the screen.
            if (mEventId != null) {
                progressDialog.show();
                AppMVC.getInstance().getMicrosoftCalendarMVC().deleteEvent(mEventId, new MicrosoftCalendarMVC.MSDeleteEventCallback() {
                    @Override
                    public void deleteEventCompleted() {
                        progressDialog.hide();
                        progressDialog = null;
                        finish();
                    }

                    @Override
                    public void deleteEventFailed() {
                        progressDialog.hide();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                        builder.setMessage(mActivity.getResources().getString(R.string.MSGraphDeleteEventAlertMessage));
                        final AlertDialog dialog = builder.create();
                        dialog.setTitle(mActivity.getResources().getString(R.string.MSGraphDeleteEventAlertTitle));
                        dialog.setCancelable(true);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.OKButtonText),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialog.cancel();
                                        mActivity.finish();
                                    }
                                });
                        dialog.show();
                    }
                });
            }
        }
    };

    /**
     * Turns a resource whose entries are themselves string arrays into [section][row] option rows,
     * one section per entry. A resource with two entries of 1 and 5 strings gives sections of 1
     * and 5 rows, each holding only its option name.
     */
    private SingleSelectOptionRowData[][] initOptionsArrayFromStringResources(int resourceId) {
        TypedArray optionsArray = getResources().obtainTypedArray(resourceId);
        SingleSelectOptionRowData[][] outArr = new SingleSelectOptionRowData[optionsArray.length()][];

        for (int sectionCounter = 0; sectionCounter < optionsArray.length(); sectionCounter++) {
            CharSequence[] section = optionsArray.getTextArray(sectionCounter);
            outArr[sectionCounter] = new SingleSelectOptionRowData[section.length];
            for (int rowCounter = 0; rowCounter < section.length; rowCounter++) {
                outArr[sectionCounter][rowCounter] = new SingleSelectOptionRowData();
                outArr[sectionCounter][rowCounter].optionName = section[rowCounter].toString();
            }
        }

        return outArr;
    }

    /**
     * Dates are shown as abbreviated weekday, two-digit day, abbreviated month and four-digit year
     * in the default locale, and times as 12-hour "hh:mm" with an AM or PM marker.
     */
    private String getStartDateStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy", Locale.getDefault());
        return sdf.format(startsDateTimeCal.getTime());
    }

    private String getStartTimeStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return sdf.format(startsDateTimeCal.getTime());
    }

    private String getEndDateStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy", Locale.getDefault());
        return sdf.format(endsDateTimeCal.getTime());
    }

    private String getEndTimeStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return sdf.format(endsDateTimeCal.getTime());
    }

    /**
     * Rebuilds the end as the new start plus the duration measured before the change. When the end
     * was already before the start, the offset is negative and the end is left as it is.
     */
    private void updateEndDateOnStartDateChange(long offsetTime) {
        if (offsetTime >= 0) {
            endsDateTimeCal = (Calendar) startsDateTimeCal.clone();
            endsDateTimeCal.add(Calendar.MILLISECOND, (int) offsetTime);
            mEventEndDateTextView.setText(getEndDateStr());
            mEventEndTimeTextView.setText(getEndTimeStr());
        }
    }

    /**
     * Strikes through the end time when the end is before the start, and also the end date when
     * the two fall on different calendar days. A start of 14:00 on the 10th with an end of 13:00
     * on the 10th strikes only the time; an end on the 9th strikes both. Otherwise the
     * strikethrough is cleared.
     */
    private void validateEndDateAndUpdateStrikethrough() {
        if ((endsDateTimeCal.getTimeInMillis() - startsDateTimeCal.getTimeInMillis()) < 0) {
            mEventEndTimeTextView.setPaintFlags(mEventEndDateTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if ((startsDateTimeCal.get(Calendar.YEAR) != endsDateTimeCal.get(Calendar.YEAR)) ||
                    (startsDateTimeCal.get(Calendar.MONTH) != endsDateTimeCal.get(Calendar.MONTH)) ||
                    (startsDateTimeCal.get(Calendar.DATE) != endsDateTimeCal.get(Calendar.DATE))) {
                mEventEndDateTextView.setPaintFlags(mEventEndDateTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            if ((mEventEndTimeTextView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
                mEventEndTimeTextView.setPaintFlags(mEventEndDateTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            if ((mEventEndDateTextView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
                mEventEndDateTextView.setPaintFlags(mEventEndDateTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }
    }

    /**
     * Turns the form into an add or update request. For an existing event outside the editable
     * calendars it closes the screen without sending anything.
     */
    private void sendEventRequest() {
        String eventName = mTitleEditText.getText().toString();
        String eventLocation = mLocationEditText.getText().toString();
        boolean allDay = mAllDayCheckBox.isChecked();
        // An all-day event is sent from midnight of its first day to midnight after its last day,
        // the reverse of the one-day subtraction in setupView. A single-day event on the 10th is
        // sent as ending at 00:00 on the 11th. The shared Calendar fields are changed in place.
        if (allDay) {
            startsDateTimeCal.set(Calendar.HOUR_OF_DAY, 0);
            startsDateTimeCal.set(Calendar.MINUTE, 0);
            startsDateTimeCal.set(Calendar.SECOND, 0);
            endsDateTimeCal.set(Calendar.HOUR_OF_DAY, 0);
            endsDateTimeCal.set(Calendar.MINUTE, 0);
            endsDateTimeCal.set(Calendar.SECOND, 0);
            endsDateTimeCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // -1 means no recurrence. In section 1 the row index itself is sent, which is why
        // REPEAT_OPTION_* must match the rows' order.
        int recurrencePatternType = -1;

        if (mSelectedRepeatSection == 1) {
            recurrencePatternType = mSelectedRepeatRow;
        }

        String calendarId = mEditableCalendars.get(mSelectedCalendarRow).id;

        String description = mDescriptionEditText.getText().toString();

        // -1 means no reminder. The minutes are the lower bound of each bucket used in setupView,
        // so a stored reminder of 45 minutes is shown as 30 minutes and sent back as 30.
        int minBeforeStart = -1;
        if (mSelectedAlertSection == 1) {
            switch (mSelectedAlertRow) {
                case ALERT_OPTION_AT_THE_TIME_OF_EVENT:
                    minBeforeStart = 0;
                    break;
                case ALERT_OPTION_5_MINS_BEFORE:
                    minBeforeStart = 5;
                    break;
                case ALERT_OPTION_15_MINS_BEFORE:
                    minBeforeStart = 15;
                    break;
                case ALERT_OPTION_30_MINS_BEFORE:
                    minBeforeStart = 30;
                    break;
                case ALERT_OPTION_1_HOUR_BEFORE:
                    minBeforeStart = 60;
                    break;
                case ALERT_OPTION_2_HOURS_BEFORE:
                    minBeforeStart = 120;
                    break;
                case ALERT_OPTION_1_DAY_BEFORE:
                    minBeforeStart = 1440;
                    break;
                case ALERT_OPTION_2_DAY_BEFORE:
                    minBeforeStart = 2880;
                    break;
                case ALERT_OPTION_1_WEEK_BEFORE:
                    minBeforeStart = 10080;
                    break;
                default:
                    break;
            }
        }

        // Stays null unless a repeat is selected and its end is "on date". It starts as a copy of
        // the start, so only the date comes from the picker and the time of day is the event's
        // start time.
        Calendar endRepeatCal = null;

        if ((mSelectedRepeatSection == 1) && (mSelectedEndRepeatRow == END_REPEAT_OPTION_ON_DATE)) {
            endRepeatCal = (Calendar) startsDateTimeCal.clone();
            endRepeatCal.set(Calendar.YEAR, mEndRepeatOptionsArr[0][1].datePickerYear);
            endRepeatCal.set(Calendar.MONTH, mEndRepeatOptionsArr[0][1].datePickerMonth);
            endRepeatCal.set(Calendar.DAY_OF_MONTH, mEndRepeatOptionsArr[0][1].datePickerDayOfMonth);
        }

        if (mEventJSONObject != null) {
            if (eventInEditableCalendar) {
                progressDialog.show();
                AppMVC.getInstance().getMicrosoftCalendarMVC().updateEvent(mEventId, eventName, eventLocation, allDay, startsDateTimeCal, endsDateTimeCal, recurrencePatternType,
                        calendarId, mInviteesList, description, minBeforeStart, endRepeatCal, new MicrosoftCalendarMVC.MSUpdateEventCallback() {
                            @Override
                            public void updateEventCompleted() {
                                // Success sets RESULT_OK for the caller and closes the screen.
                                // Failure shows an alert whose OK button also closes it, so the
                                // edits are dropped.
                                progressDialog.hide();
                                progressDialog = null;
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void updateEventFailed() {
                                progressDialog.hide();
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                                builder.setMessage(mActivity.getResources().getString(R.string.MSGraphUpdateEventAlertMessage));
                                final AlertDialog dialog = builder.create();
                                dialog.setTitle(mActivity.getResources().getString(R.string.MSGraphUpdateEventAlertTitle));
                                dialog.setCancelable(true);
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.OKButtonText),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialog.cancel();
                                                mActivity.finish();
                                            }
                                        });
                                dialog.show();
                            }
                        });
            } else {
                mActivity.finish();
            }
        } else {
            // With no event JSON the request creates a new event in the calendar at
            // mSelectedCalendarRow.
            progressDialog.show();
            AppMVC.getInstance().getMicrosoftCalendarMVC().addEvent(eventName, eventLocation, allDay, startsDateTimeCal, endsDateTimeCal, recurrencePatternType,
                    calendarId, mInviteesList, description, minBeforeStart, endRepeatCal, new MicrosoftCalendarMVC.MSAddEventCallback() {
                @Override
                public void addEventCompleted() {
                    progressDialog.hide();
                    progressDialog = null;
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void addEventFailed() {
                    progressDialog.hide();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setMessage(mActivity.getResources().getString(R.string.MSGraphAddEventAlertMessage));
                    final AlertDialog dialog = builder.create();
                    dialog.setTitle(mActivity.getResources().getString(R.string.MSGraphAddEventAlertTitle));
                    dialog.setCancelable(true);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.OKButtonText),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialog.cancel();
                                    mActivity.finish();
                                }
                            });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Only dismisses itself, so the form stays open with the user's edits for correction.
     */
    private void showStartEndDateInvalidDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage(mActivity.getResources().getString(R.string.StartEndTimeErrorMessage));
        final AlertDialog dialog = builder.create();
        dialog.setTitle(mActivity.getResources().getString(R.string.StartEndTimeErrorTitle));
        dialog.setCancelable(true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.OKButtonText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);

        MenuItem doneMenuItem = menu.findItem(R.id.menu_apply);
        // The Done item gets the add title for a new event. For an existing event it keeps the
        // title from the menu resource.
        if (mEventId == null) {
            doneMenuItem.setTitle(R.string.AddEventMenuTitle);
        }
        doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedMenuId = item.getItemId();
        if (selectedMenuId == R.id.menu_apply) {
            // An end equal to the start passes, so a zero-length event can be saved; only an end
            // before the start is refused.
            if (endsDateTimeCal.compareTo(startsDateTimeCal) < 0) {
                showStartEndDateInvalidDialog();
            } else {
                sendEventRequest();
            }
            return true;
        } else {
            // Any other item, such as the home or up button, closes the screen without saving.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
