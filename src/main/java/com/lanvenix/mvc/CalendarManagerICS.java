/*
 * Reads and writes the device calendar through the CalendarContract provider on API 14 and later.
 * getCalendars lists calendars as CalendarBean objects with a writable flag. getCalendarEvents
 * turns a date range into an Instances URI and fills the given bean with one CalendarEventBean per
 * instance, each with a comma-joined attendee list. insertCalendarEvent and
 * updateCalendarEventWithAutoJoinIndicator do their provider work on a new background thread and
 * return at once. All queries go through the Activity passed to the constructor, which every
 * method dereferences.
 */
package com.lanvenix.mvc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.bean.CalendarBean;
import com.vellenia.vge.bean.CalendarEventBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * CalendarManagerICS is a class that provides methods to query 
 * and update the native ANDROID calendar with events.
 * 
 * @see CalendarBean
 * 
 */
@SuppressLint("NewApi")
public class CalendarManagerICS
{
  /**
   * Supplies both managedQuery and the ContentResolver, so a null activity fails on the first call
   * that uses it.
   */
  Activity activity;
  private static final String TAG = "CalendarManagerICS";
  
  
	public CalendarManagerICS(Activity activity)
	{
		this.activity = activity; 
	}
	
	
	/**
	 * Returns one slot per provider row, filled in cursor order. Rows whose ID is null are
	 * skipped, so their slots remain null at the end of the array. Below API 14 it throws before
	 * touching the provider.
	 */
	public CalendarBean[] getCalendars() throws Exception
	{
			// Column order here matters only for the proj[n] lookups below, which resolve each
			// cursor index by column name.
			String[] proj = 
		        new String[]{
		            CalendarContract.Calendars._ID,                           // 0
		            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 1
		            CalendarContract.Calendars.ACCOUNT_NAME,                  // 2
		            CalendarContract.Calendars.ACCOUNT_TYPE,                  // 3
			        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,         // 4
		            CalendarContract.Calendars.NAME,		                // 5
		            CalendarContract.Calendars.OWNER_ACCOUNT,               // 6
		            CalendarContract.Calendars.CALENDAR_COLOR               // 7
		        };
		
			String displayNameStr;
			String calIDStr;
			String accountNameStr;
			String accountType;
			String accessName;
			String cnameStr;
			String ownerNameStr;
			String colorStr;
		

			VLog.d("CalendarManagerICS", "SDK_INT VERSION: "+Build.VERSION.SDK_INT);
			//Before Android API 14.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				VLog.d("CalendarManagerICS","CalendarManagerICS Error: Android API Level < 8");
				Exception exception = new Exception("Calendar API level not suported : level < 8 ");

				throw exception;
			}
		
			// Android from 4.0 
			else
			{
				VLog.d("CalendarManagerICS","Android >= 14 (4.0)");
				final Uri calendarsURL = CalendarContract.Calendars.CONTENT_URI;
				VLog.d("CalendarManagerICS","calendarsURL: "+calendarsURL);

                // managedQuery hands the cursor to the Activity's lifecycle, so it is not closed
                // in this method.
                final Cursor calendarsCursor = activity.managedQuery(calendarsURL, proj, null, null, null); 
				
				// The array is sized to the full row count before filtering. For example, 4 rows
				// with one null ID give a 4-slot array whose last slot stays null.
				CalendarBean[] calendarBean = new CalendarBean[calendarsCursor.getCount()];
				
				// An empty cursor skips the loop and returns a zero-length array.
				if (calendarsCursor.moveToFirst()) 
				{
	
					// Column Index
					int indexDisplayName = calendarsCursor.getColumnIndex(proj[1]);
					int indexCalID = calendarsCursor.getColumnIndex(proj[0]);
					int indexAccountName= calendarsCursor.getColumnIndex(proj[2]);
					int indexAccountType = calendarsCursor.getColumnIndex(proj[3]);
					int indexAccessName = calendarsCursor.getColumnIndex(proj[4]);
					int indexName = calendarsCursor.getColumnIndex(proj[5]);
					int indexOwnerName = calendarsCursor.getColumnIndex(proj[6]);
					int indexColor= calendarsCursor.getColumnIndex(proj[7]);
					int count = 0;
	
					do
					{
						displayNameStr = calendarsCursor.getString(indexDisplayName);
						calIDStr = calendarsCursor.getString(indexCalID);
						accountNameStr = calendarsCursor.getString(indexAccountName);
						accountType= calendarsCursor.getString(indexAccountType);
						accessName = calendarsCursor.getString(indexAccessName);
						cnameStr = calendarsCursor.getString(indexName);
						ownerNameStr = calendarsCursor.getString(indexOwnerName);
						colorStr = calendarsCursor.getString(indexColor);
				
						
							
						VLog.d("CalendarManagerICS","New calendar found : ID " + calIDStr + "  Name: " + displayNameStr + " Account name: "+ accountNameStr + " Account type: "  + accountType + " Name of Access: "+ accessName + " Name: " + cnameStr + " Owner Name: " + ownerNameStr + "Color "+ colorStr);
						
						if (calIDStr != null)
						{
							VLog.d("CalendarManagerICS","Adding calendar to array");
							boolean writable = false;
							// The access level is stored as a number but read as a string, so it
							// is parsed back, and a non-numeric value throws out of the method.
							// Editor, root and owner levels mark the calendar writable; any other
							// level leaves it false.
							switch(new Integer(accessName))
							{	
								case CalendarContract.Calendars.CAL_ACCESS_EDITOR:
		                        case CalendarContract.Calendars.CAL_ACCESS_ROOT:
		                        case CalendarContract.Calendars.CAL_ACCESS_OWNER:
							    	writable = true;
		                    		break;
								}
		                    
							// The bean takes the NAME column, not the display name that is logged
							// above.
							calendarBean[count] = new CalendarBean(cnameStr, calIDStr,colorStr,writable);
							count++;
						}
	                    
	                    
					} while (calendarsCursor.moveToNext());
	                    
			    }
		
			
				return calendarBean;
	        
			}
         
	}


	/**
	 * Converts both date strings through DateUtil into epoch milliseconds and then delegates. The
	 * same bean is mutated and returned, so calling twice with one bean appends its events twice.
	 */
	public CalendarBean getCalendarEvents(CalendarBean calendarBeane, String startDate, String endDate)
	{	
		// Restricts instances to this calendar by concatenating its id into the selection text.
		String WHERE_URI = CalendarContract.Events.CALENDAR_ID+ "="+calendarBeane.id;
		
		Calendar beginTime = Calendar.getInstance();
		beginTime.setTime(DateUtil.getDateFromSQLDateString(startDate));
		long startMillis = beginTime.getTimeInMillis();
		
		Date eDate = DateUtil.getDateFromSQLDateString(endDate);		
		Calendar endTime = Calendar.getInstance();
		endTime.setTime(eDate);
		long endMillis = endTime.getTimeInMillis();
		
		//Construct the URI with query (date) parameters
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// The Instances URI takes begin and then end as path segments, so swapping these two calls
		// swaps the range bounds.
		ContentUris.appendId(builder, startMillis);
		ContentUris.appendId(builder, endMillis);
		getCalendarEvents(calendarBeane, WHERE_URI,builder);
		
		return calendarBeane;
	}
	
	/**
	 * Works in two phases on the ContentResolver. First it reads each instance into a
	 * CalendarEventBean appended to bean. Then it queries attendees for every event that
	 * bean.getEvents() returns.
	 */
	public CalendarBean getCalendarEvents(CalendarBean bean,String selection, Uri.Builder builder ) 
	{
		// This is an alias, not a copy, so events are added to the caller's bean.
		CalendarBean calEventsbean = bean;
		
		
		VLog.d("CalendarManagerICS","Geting events for calendar: " + calEventsbean.name);
		
		String[] proj = 
            new String[]{
            CalendarContract.Instances.EVENT_ID,             // Event Id
            CalendarContract.Events.TITLE,              // Event Title
            CalendarContract.Instances.BEGIN,              // Event Dts Start
            CalendarContract.Events.DESCRIPTION,              // Event Description
            CalendarContract.Events.EVENT_LOCATION,  // Event Location
            CalendarContract.Instances.END            // Event Dts End
        };
		
		String titleStr;
		Long startDateLong;
		Long endDateLong;
		String locationStr;
		String descriptionStr;
		Long eventIdLong;
		
		VLog.d("CalendarManagerICS","URL : "+builder.build());

		//Query the instances
		ContentResolver cr = activity.getContentResolver();
		// The selection has no arguments; it is the literal calendar_id filter built by the
		// caller.
		final Cursor cursor = cr.query(builder.build(), proj, selection, null, null);
			
		try
		{
			StringBuilder sb;
			// Columns are read by their position in proj, so reordering proj means changing these
			// indices too.
			while (cursor.moveToNext()) {
				eventIdLong = cursor.getLong(0);
				titleStr = cursor.getString(1);
				startDateLong = cursor.getLong(2);
				descriptionStr = cursor.getString(3);
				locationStr = cursor.getString(4);
				endDateLong = cursor.getLong(5);
				
				sb = new StringBuilder();
					
				sb.append("EVENT FOUND: \n"+
						  "title: \t\t" +titleStr + "\n"+
						  "start: \t\t" +startDateLong + " " + DateUtil.getGMTDateString(startDateLong.toString())+ "\n"+
						  "location: \t"+descriptionStr+"\n"+
						  "description: "+locationStr+"\n"+
						  "end: \t\t"+ endDateLong+  "   - Redable GMT date: " + DateUtil.getGMTDateString(endDateLong.toString())+"\n"+
						  "----------------\n");

				// Instance begin and end are epoch milliseconds, passed to DateUtil as decimal
				// strings for conversion.
				Date sDate = DateUtil.getGMTDate(startDateLong.toString());
				Date eDate = DateUtil.getGMTDate(endDateLong.toString());
				
				calEventsbean.addEvent(new CalendarEventBean(Long.toString(eventIdLong),titleStr,sDate,descriptionStr,locationStr,eDate));
				
			}
			
		} finally {
			// Closing in finally releases the cursor even if a row fails to convert.
			cursor.close();
		}
				
		//Get Attendees.
		
		String details [] = {CalendarContract.Attendees._ID, CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL};
		// Attendee lookup runs one query per event, so its cost grows with the number of events in
		// the bean.
		List<CalendarEventBean> list= calEventsbean.getEvents();
		
		for(int i=0;i<list.size();i++ ){
			
			CalendarEventBean eventBean = list.get(i);
			
			String[] selectionArgs = {eventBean.getId()};
			// event_id is bound as a selection argument rather than concatenated into the text.
			Cursor  attendees= cr.query(CalendarContract.Attendees.CONTENT_URI, details, "(event_id = ?)", selectionArgs, null);
			
			//Get all the attendees
			try
			{
				ArrayList<String> a = new ArrayList<String>();
			
				// With no attendee rows the list stays empty, and the attendee string set below is
				// empty.
				while (attendees.moveToNext()) {
			        	
					String  eventIdStr = attendees.getString(1);
					String email = attendees.getString(3);	
					a.add(email);	
			   		System.out.println("emailId = " + email);
			   			
			   						
			    }
				
				// Emails are joined with commas and no spaces; two rows give first,second.
				eventBean.setEventAttendees(TextUtils.join(",", a));

				}
			finally
			{
				attendees.close();

			}
		}
		
		
		return calEventsbean;
	}

	
	/**
	 * Returns before the insert runs. The new event's URI is not reported to the caller, and
	 * failures surface only on the worker thread.
	 */
	public void insertCalendarEvent(final String calendarId, final String title, final String description,
            final String location, final String frequency, final String reminder,
            final long startTime, final long endTime)  
	{	
		
		//get the content resolver
		final ContentResolver cr = activity.getContentResolver();
		
		new Thread(new Runnable() {
		
		public void run()
		{	
	        // event insert
	        ContentValues values = new ContentValues();
	        values.put(CalendarContract.Events.DTSTART, startTime);
	        // A blank frequency makes a single event with DTEND. Otherwise the event recurs, using
	        // RRULE and DURATION in place of DTEND.
	        if (TextUtils.isEmpty(frequency))
	            values.put(CalendarContract.Events.DTEND, endTime);
	        else {
	            values.put(CalendarContract.Events.RRULE, "FREQ="+frequency);
	            // Duration is given in whole seconds and truncated. An end 5400000 ms after the
	            // start gives P5400S, and a 1500 ms span gives P1S.
	            values.put(CalendarContract.Events.DURATION, "P" + ((endTime-startTime)/1000) + "S");
	        }
	        values.put(CalendarContract.Events.TITLE, title);
	        values.put(CalendarContract.Events.DESCRIPTION, description);
	        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
	        values.put(CalendarContract.Events.STATUS, 1);
	        values.put(CalendarContract.Events.EVENT_LOCATION, location);
	        // The provider requires an event time zone on insert, so the device default is used.
	        values.put(CalendarContract.Events.EVENT_TIMEZONE,     TimeZone.getDefault().getID());
	        // HAS_ALARM is set only when a reminder will also be inserted below.
	        if(!TextUtils.isEmpty(reminder)){
	            values.put(CalendarContract.Events.HAS_ALARM, 1);
	        }
	        Uri event = cr.insert(CalendarContract.Events.CONTENT_URI, values);
		        
	            	 
	            // reminder insert
	        if (event != null && !TextUtils.isEmpty(reminder)) {
	        	// The last path segment of the returned URI is the new event row's ID, which links
	        	// the reminder to the event.
	        	long event_id = Long.parseLong(event.getLastPathSegment());
	            ContentValues reminders = new ContentValues();
	            reminders.put(CalendarContract.Reminders.EVENT_ID, event_id);
	            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
	            // reminder is the lead time in minutes and is stored as given.
	            reminders.put(CalendarContract.Reminders.MINUTES, reminder);
	            if (Integer.parseInt(Build.VERSION.SDK) >= 8)
	                 cr.insert(Uri.parse("content://com.android.calendar/reminders"),  reminders);
	            else
	                 cr.insert(Uri.parse("content://calendar/reminders"),  reminders);
	        }
	    }
		}).start();
	  
		
	}
	
    
    /**
     * Builds an empty ContentValues and runs an update on Events rows whose _ID equals the
     * argument. It then runs an insert with the same values. Both calls run on a new thread, and
     * the method does not wait for them.
     */
    public void updateCalendarEventWithAutoJoinIndicator(final String calendarId) {

        // get the content resolver
        final ContentResolver cr = activity.getContentResolver();

        new Thread(new Runnable() {

            public void run() {

                // event update
                ContentValues values = new ContentValues();

                String selection = CalendarContract.Events._ID + "=" + calendarId;
                cr.update(CalendarContract.Events.CONTENT_URI, values, selection, null);
                cr.insert(CalendarContract.Events.CONTENT_URI, values);


            }

        }).start();
    }
	
}
