package com.lanvenix.mvc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.bean.CalendarBean;
import com.vellenia.vge.bean.CalendarEventBean;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * CalendarManagerLegacy is a class that provides methods to query 
 * and update the native ANDROID calendar with events.
 * 
 * @see CalendarBean
 *
 */
public class CalendarManagerLegacy
{
	
	/**
	 * Every query and insert goes through this Activity, which the constructor must set before any
	 * call.
	 */
	Activity activity  = null;
	private static final String TAG = "ConferenceEfficientAdapter";
	
	
	////////////////////////////
	// CONSTRUCTORS
	//////////////////////////
	
	
	public CalendarManagerLegacy(Activity activity)
	{
		this.activity = activity; 
	}

	
	////////////////////////////////////////////////////
	//PROTECTED METHODS
	////////////////////////////////////////////////////
	
	
	/**
	 * Method uses the android SDK reported by the device 
	 * to get the URL for the Content Provider.
	 * 
	 */
	protected Uri  getContentProviderURLBasedOnSDK() throws Exception
	{
		
		Uri uri;
		VLog.d(TAG,"SDK_INT VERSION: "+Build.VERSION.SDK_INT);
		
		// Throws on API 14 and later. For example, API 8 gets the com.android.calendar authority
		// and API 7 gets the older calendar authority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			VLog.d(TAG,"Detected Android API Leve >= 14 (4.0)");
			Exception ex = new Exception("CalendarManagerLegacy class only works with API 8 and below");

			throw( ex);
			
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
			uri =  Uri.parse("content://com.android.calendar/calendars");
		else 
			uri = Uri.parse("content://calendar/calendars");
		
		
		return uri;
	}
	
	
	////////////////////////////////////////////////////
	//PUBLIC METHODS
	////////////////////////////////////////////////////
	
	
public CalendarBean[] getCalendars() throws Exception
{
	
	//Get column data for Android 2.2 (API level 8)
	
			String[] proj = 
	        new String[]{
	            
	            "_id",                            // 0
	            "displayName",                         // 1

	        };
	
	
			// Only _id and displayName are requested, and their indexes are then found by name.
			String displayNameStr;
			String calIDStr;
			
			
				// Android from base API 8 
			
				//get URL uri based on the SDK. @see getContentProviderURLBasedOnSDK method
				final Uri calendarsURL = getContentProviderURLBasedOnSDK();
				VLog.d(TAG,"CalendarManagerLegavy Calendar URL: " + calendarsURL);
				
				// Limits rows to calendars with selected=1, so calendars with any other value are
				// not listed.
				final String WHERE_URI = "selected=1";
				
				// The Activity manages this cursor, so it is not closed here.
				final Cursor calendarsCursor = activity.managedQuery(calendarsURL,proj, WHERE_URI, null, null);
				
				// The array is sized before filtering. Rows with a null _id leave trailing null
				// slots, and an empty result gives a zero-length array.
				CalendarBean[] calendarBean = new CalendarBean[calendarsCursor.getCount()];
				int count = 0;
				
				 if (calendarsCursor.moveToFirst()) 
				 {
	
					// Column Index
					int indexDisplayName = calendarsCursor.getColumnIndex(proj[1]);
					int indexCalID = calendarsCursor.getColumnIndex(proj[0]);
	
					do
					{
						displayNameStr = calendarsCursor.getString(indexDisplayName);
						calIDStr = calendarsCursor.getString(indexCalID);

						VLog.d(TAG,"New calendar found : ID " + calIDStr + "  Name: " + displayNameStr + " Calendar added to array");
						if (calIDStr != null)
						{
							// Beans built here carry only the name and id, with no color or
							// writable flag.
							calendarBean[count] = new CalendarBean(displayNameStr, calIDStr);
							count++;
						}
					} while (calendarsCursor.moveToNext());
	                    
			    }
		
			
				return calendarBean;
	        
	}
	

	
	


/**
 * Core method that queries the database and populates the calendarBean 
 * variable with a list of CalendarEvents object.
 * 
 * @param calendarBeane
 * @param startDate
 * @param endDate
 * @return CalendarBean
 */
public CalendarBean getCalendarEvents(CalendarBean calendarBeane, String startDate, String endDate)
{
	
		
	//RESULTS BEAN TO STORE EVENTS
	CalendarBean calendarBean = calendarBeane;
		
		
	// calendarBean is the same object as calendarBeane, so events are appended to the caller's
	// bean.
	String calendarIDStr = calendarBeane.id;
		
	VLog.d(TAG,"Geting events for calendar: " +calendarBeane.name);

	Calendar beginTime = Calendar.getInstance();
	beginTime.setTime(DateUtil.getDateFromSQLDateString(startDate));
	long startMillis = beginTime.getTimeInMillis();
	
	Date eDate = DateUtil.getDateFromSQLDateString(endDate);		
	Calendar endTime = Calendar.getInstance();
	endTime.setTime(eDate);
	long endMillis = endTime.getTimeInMillis();
	
	// create the URI
	String eventsUrlStr = String.valueOf(startMillis)+"/"+String.valueOf(endMillis);
	Uri eventsUrl;
	
	// The range goes into the path as instances/when/start/end in milliseconds; for example, 1000
	// and 2000 give .../instances/when/1000/2000.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
		eventsUrl = Uri.parse("content://com.android.calendar/instances/when/" + eventsUrlStr);		
	else
		eventsUrl = Uri.parse("content://calendar/instances/when/" + eventsUrlStr);
	
	VLog.d(TAG,"URL : "+eventsUrl);
	
	//Query columns for the event instances
	String[] proj = 
         new String[]{
        "event_id",              // Event Id
        "title",              // Event Title
        "begin",              // Event Dts Start
        "description",              // Event Description
        "eventLocation",  // Event Location
        "end"                       // Event Dts End
	  };
	
	// The calendar id is concatenated into the selection, not bound as an argument.
	String selection = "calendar_id=" + calendarIDStr;
	
	//Do the query
	ContentResolver cr = activity.getContentResolver();	
	final Cursor cursor = cr.query(eventsUrl,proj,selection,null,null);
	
	
	//Show Columns
	VLog.d(TAG,"Showing events colums:");
	
	// Logs each returned column name with its position.
	for (int i =0;i<cursor.getColumnCount();i++)
	{
		VLog.d(TAG,"Calendar events : "+ i + " "+cursor.getColumnName(i));
	}
	StringBuilder sb = new StringBuilder();
	Long idLong;
	String titleStr;
	Long startDateLong;
	Long endDateLong;
	String locationStr;
	String descriptionStr;

	// Columns are read by their position in proj, so reordering proj means changing these indices.
	while (cursor.moveToNext()) {
	    
		idLong = cursor.getLong(0);
		titleStr = cursor.getString(1);
		startDateLong = cursor.getLong(2);
		descriptionStr = cursor.getString(3);
		locationStr = cursor.getString(4);
		endDateLong = cursor.getLong(5);
		
		
		sb.append("EVENT FOUND: \n"+
				  "title: \t\t" +titleStr + "\n"+
				  "start: \t\t" +startDateLong + " " + DateUtil.getGMTDateString(startDateLong.toString())+ "\n"+
				  "location: \t"+descriptionStr+"\n"+
				  "description: "+locationStr+"\n"+
				  "end: \t\t"+ endDateLong+  "   - Redable GMT date: " + DateUtil.getGMTDateString(endDateLong.toString())+"\n"+
				  "----------------\n");

		// begin and end are epoch milliseconds, handed to DateUtil as decimal strings.
		Date sDate = DateUtil.getGMTDate(startDateLong.toString());
		Date eventEndDate = DateUtil.getGMTDate(endDateLong.toString());
		
		calendarBean.addEvent(new CalendarEventBean(Long.toString(idLong),titleStr,sDate,descriptionStr,locationStr,eventEndDate));

            
	    
	 }
	// The cursor from cr.query is not managed by the Activity, so it is closed here.
	cursor.close();
	
	return calendarBean;
		
	
}

/**
 * Queries the events table rather than instances, so a recurring event appears once, with its
 * stored dtstart and dtend, rather than once per occurrence.
 */
public CalendarBean getCalendarEventsLegacy(CalendarBean calendarBeane, String startDate, String endDate)
{
	
		
	//RESULTS BEAN TO STORE EVENTS
	CalendarBean calendarBean = calendarBeane;
		
		
	String calendarIDStr = calendarBeane.id;
		
	//Construct the sql Query in order to get all the events for a given Calendar, or calendar id/name
	VLog.d(TAG,"Geting events from calendar name : " +calendarBeane.id+ " Calende");

		
	// Fetch a list of events
	Uri eventsUrl; 
		
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
		eventsUrl = Uri.parse("content://com.android.calendar/events");		
	else
		eventsUrl = Uri.parse("content://calendar/events");
			
	//Query columsn for the API Level < 14 ( android 4.0)
	String[] proj = 
		 new String[]{
		"title",              // Event Title
        "dtstart",              // Event Dts Start
        "description",              // Event Description
        "eventLocation",  // Event Location
        "dtend"                       // Event Dts End
	  };
	
	String selection = "calendar_id="+calendarIDStr;
	// Keeps only events that lie wholly inside the range, starting at or after startDate and
	// ending at or before endDate. Both bounds are bound as the caller's strings, without
	// conversion.
	selection += " AND  dtstart >= ? AND  dtend <= ?";
	String[] selectionArgs = {startDate, endDate};
	
	VLog.d(TAG,"Query. Selection\n : "+ selection +"\n  sorting dtstart DESC, dtend DESC");  
	
	// An empty sort order leaves row order to the provider, even though the log text above
	// mentions a sort.
	String sortOrder = "";

	//Do the query
	final Cursor eventsCursor = activity.managedQuery(eventsUrl,proj, selection, selectionArgs, sortOrder);
		
	///////////////////////////
	//BEGIN QUERY PROCESS
	//////////////////////////
				
	if (eventsCursor.moveToFirst()) 
	{
	
		StringBuilder sb = new StringBuilder();
								
		// Column Index
		int indexTitle = eventsCursor.getColumnIndex(proj[0]);
		int indexDTstart = eventsCursor.getColumnIndex(proj[1]);
		int indexDescription= eventsCursor.getColumnIndex(proj[2]);
		int indexLocation = eventsCursor.getColumnIndex(proj[3]);
		int indexDTend = eventsCursor.getColumnIndex(proj[4]);

		String startDateStr;
		String  endDateStr;
		String  titleStr;
		String  descriptionStr;
		String  locationStr;
								  
		do
		{
			// A missing column gives index -1, and the guard substitutes an empty string instead
			// of reading it.
			titleStr = indexTitle != -1 ? eventsCursor.getString(indexTitle) : "";
			// Times are epoch milliseconds, turned into decimal strings for DateUtil.
			startDateStr = indexDTstart != -1 ? String.valueOf(eventsCursor.getLong(indexDTstart)) : "";
			locationStr = indexLocation != -1 ? eventsCursor.getString(indexLocation) : "";
			descriptionStr = indexDescription != -1 ? eventsCursor.getString(indexDescription) : "";
			endDateStr = indexDTend != -1 ? String.valueOf(eventsCursor.getLong(indexDTend)) : "";
																																					
			Date stimemills = DateUtil.getGMTDate(startDateStr);
			Date etimemills = DateUtil.getGMTDate(endDateStr);
							
								  
			sb.append("--------------------EVENT : \n"+
					  "title: \t\t" +titleStr + "\n"+
					  "start: \t\t" +startDateStr + " " + DateUtil.getGMTDateString(startDateStr)+ "\n"+
					  "location: \t"+locationStr+"\n"+
					  "description: "+descriptionStr+"\n"+
					  "end: \t\t"+ endDateStr+  "   - Redable GMT date: " + DateUtil.getGMTDateString(endDateStr)+"\n"+
					  "----------------\n");								  
                                     
		} while (eventsCursor.moveToNext());

		return calendarBean;
	}
	
	
	return calendarBean;
		
	
}


/**
 * Writes the same fields as the ICS version, using raw column names. It runs on a new thread and
 * returns before the insert happens.
 */
public void insertCalendarEvent(final String calendarId, final String title, final String description,
        final String location, final String frequency, final String reminder,
        final long startTime, final long endTime)
{
	final ContentResolver cr = activity.getContentResolver();	
	
	new Thread(new Runnable() {
		
	public void run()
	{
		
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId);
		values.put("title", title);
		values.put("dtstart",startTime);
		// A blank frequency gives a single event with dtend. Otherwise it sets rrule to FREQ= plus
		// the frequency and a duration, such as P3600S for a one-hour span.
		if (TextUtils.isEmpty(frequency))
		    values.put("dtend",endTime);
		else {
			values.put("rrule", "FREQ="+frequency);
			values.put("duration", "P" + ((endTime-startTime)/1000) + "S");
		}
		if(!TextUtils.isEmpty(reminder)){
			values.put("hasAlarm", 1);
		}
		values.put("eventStatus", 1);
		values.put("eventLocation", location);
		values.put("description", description);
		
		Uri event;
		// Build.VERSION.SDK is the API level as a string; level 8 and above use the
		// com.android.calendar authority.
		if (Integer.parseInt(Build.VERSION.SDK) >= 8)
		     event = cr.insert(Uri.parse("content://com.android.calendar/events"), values);
		else
		    event =  cr.insert(Uri.parse("content://calendar/events"), values);
		        
		        // reminder insert
		        if (event != null && !TextUtils.isEmpty(reminder)) {

		            // The new event's row ID is the last segment of the returned URI, and it links
		            // the reminder to that event.
		            long event_id = Long.parseLong(event.getLastPathSegment());
		            ContentValues reminders = new ContentValues();
		            reminders.put("event_id", event_id);
		            reminders.put("method", 1);
		            // reminder is the number of minutes before the start and is stored as given.
		            reminders.put("minutes", reminder);
		            if (Integer.parseInt(Build.VERSION.SDK) >= 8)
		                 cr.insert(Uri.parse("content://com.android.calendar/reminders"),  reminders);
		            else
		                 cr.insert(Uri.parse("content://calendar/reminders"),  reminders);

		        }

		    }
		}).start();
}


}
