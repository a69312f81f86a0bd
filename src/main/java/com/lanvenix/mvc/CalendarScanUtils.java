/*
 * Chooses between CalendarManagerICS and CalendarManagerLegacy by API level. getCalendars
 * delegates by SDK level and returns null on any exception. getAllCalendarEvents merges the events
 * of a comma-separated set of calendar IDs into one bean named all. getEventById reads the next
 * ten days and looks an event up by id. insertCalendarEvent opens an edit screen on BlackBerry
 * devices and otherwise delegates the insert to the manager for the API level.
 */
package com.lanvenix.mvc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.AppUtil;
import com.vellenia.vge.bean.CalendarBean;
import com.vellenia.vge.bean.CalendarEventBean;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
* 
* 
* CalendarScanUtils class is a wrapper class that calls the proper class to 
* access the calendar and extract events based on the Android Version.
* 
* Provide access to all critical methods of {@link CalendarManagerICS} and {@link CalendarManagerLegacy} class
* adapting to pulling the calendar data for devices that are SDK {@link Build.VERSION.SDK} version < 14
*
*/

public class CalendarScanUtils{
	
	private static final String TAG = "CalendarScanUtils";
	
	private Activity activity;
	
	/**
	 * Holds the last result of getCalendars, which is the only method that writes it.
	 */
	CalendarBean[] calendars;
	
	////////////////////////////
	// CONSTRUCTORS
	//////////////////////////
	
	
	public CalendarScanUtils(Activity a){
		
		this.activity = a;
	}
	
	public CalendarBean[] getCalendars()
	{
		// Any exception from either manager, including the legacy manager's API-level check, is
		// printed and turned into a null return.
		try
		{
			// API 14 and later use CalendarContract, and older devices use the raw-URI legacy
			// manager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				VLog.d(TAG,"API Level > 14");
				CalendarManagerICS calendarManagerICS = new CalendarManagerICS(activity);
				calendars = calendarManagerICS.getCalendars();

			}
			else {

				CalendarManagerLegacy calendarManagerLegacy = new CalendarManagerLegacy(activity);
				calendars = calendarManagerLegacy.getCalendars();
			}
			return calendars;
		}catch(Exception ex){ex.printStackTrace(); return null;}
	}
	
	
	public CalendarBean getAllCalendarEvents(String startDate, String endDate, String selectedCalendarIdStr)
	{	
		CalendarBean calendarBean = new CalendarBean("all","all");
		
		VLog.d(TAG,"Selected Calendar ID Str : "+selectedCalendarIdStr);
		// IDs must match exactly. "3,7" selects calendars 3 and 7, but "3, 7" yields " 7" and
		// misses calendar 7.
		String[] strings = selectedCalendarIdStr.split(",");
		
		List<String> selectedCalendarIdList = Arrays.asList(strings);
		VLog.d(TAG,"Selected Calendar ID List : "+selectedCalendarIdList.toString());
		
		// Without READ_CALENDAR no query is made, and the empty all bean is returned.
		if (AppUtil.isPermissionGranted(activity, Manifest.permission.READ_CALENDAR)) {
			try
			{
		
		
					CalendarManagerICS calendarManagerICS  = new CalendarManagerICS(activity);
					// Event reading always goes through CalendarManagerICS here, whatever the API
					// level.
					CalendarBean[] calendarsBeanArray = calendarManagerICS.getCalendars();
				
					VLog.d(TAG,"All Calendars ID : "+calendarsBeanArray);
					CalendarBean currBean = null;
						
					for (int i =0; i < calendarsBeanArray.length; i++)
					{
						currBean = calendarsBeanArray[i];
							
						VLog.d(TAG,"All Calendars Cur Cal Name  : "+currBean.getName() +" Calendar Id : "+currBean.getCalendarId());
					
						if (selectedCalendarIdList.contains(currBean.getCalendarId()))
						{	
					
							CalendarBean tempBean = calendarManagerICS.getCalendarEvents(currBean, startDate, endDate);
	
							calendarBean.addEventList(tempBean.getEvents());	
						}
					}
	
					// Orders the merged events by the reverse of CalendarEventBean's natural
					// ordering.
					Collections.sort(calendarBean.events, Collections.reverseOrder());	
	
					return calendarBean;
		
		
		} catch (Exception e) {e.printStackTrace();}
		}
		
		// Reached when the permission is missing or a query throws. After a throw, the bean holds
		// whatever events were merged before the failure.
		return calendarBean;
			
	}
	
	public CalendarBean getAllCalendarEvents(String selectedCalendarIdStr)
	{
		Date currentDate = new Date();
		Date pastDate = new Date();
		// Date.setDate rolls over month ends, so the window is now plus ten days; the 25th of a
		// 30-day month gives the 5th of the next month.
		pastDate.setDate(currentDate.getDate()+10);
		
		// Both bounds are passed on as epoch-millisecond strings.
		return getAllCalendarEvents(String.valueOf(currentDate.getTime()), String.valueOf(pastDate.getTime()),selectedCalendarIdStr);
		
	}
	
	public CalendarEventBean getEventById(String id,String selectedCalendarIdStr){
		
		// Each lookup re-runs the full ten-day query, and the bean's getEventsById resolves the
		// id.
		CalendarBean bean = getAllCalendarEvents(selectedCalendarIdStr);
		return bean.getEventsById(id);
	}
	
	
	
	public void insertCalendarEvent(String calendarIdentity, String title, String description,
            String location, String frequency, String reminder,
            long startTime, long endTime)
	{
		// On BlackBerry the event is not written directly. An edit intent opens with only location
		// and description prefilled; calendarIdentity, title, times, frequency and reminder are
		// not passed.
		if (Utils.isBlackberry()) {
			
			Intent intent = new Intent(Intent.ACTION_EDIT);		
			VLog.d(TAG,"setFlags: "+ Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
			intent.setAction(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
		
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		
			intent.putExtra( CalendarContract.Events.DESCRIPTION, description);
			this.activity.startActivity(intent);
		}
		
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			
			VLog.d(TAG,"API Level > 14. Registering event");
			CalendarManagerICS calendarManagerICS  = new CalendarManagerICS(activity);
			calendarManagerICS.insertCalendarEvent(calendarIdentity, title, description,
		            location, frequency,reminder,
		            startTime,endTime);
		}
		
		else{
			
			VLog.d(TAG,"API Level < 14. Registering event");
			CalendarManagerLegacy calendarLegacyManager = new CalendarManagerLegacy(activity);
			
			calendarLegacyManager.insertCalendarEvent(calendarIdentity, title, description,
		            location, frequency,reminder,
		            startTime,endTime);
		
		}
	}
		
}
