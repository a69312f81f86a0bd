/*
 * Converts between compact yyyyMMdd'T'HHmmss strings, Date objects and epoch-millisecond strings,
 * and does day arithmetic and field extraction with Calendar. Every SimpleDateFormat and Calendar
 * is created inside the call that uses it, with the default time zone and locale, so no formatter
 * state is shared between calls and results follow the device's zone.
 */
package com.lanvenix.mvc;

import com.lanvenix.logging.VLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private static final String TAG = "DataUtil";

    public static Date parseFromJavaScriptDate(String GMTDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        Date date = null;
        try {
            // parse reads from the start of the string and ignores any trailing text after the
            // seconds field, such as a final Z. On a ParseException the error is logged and null
            // is returned instead of throwing.
            date = dateFormat.parse(GMTDate);
        } catch (ParseException e) {
            VLog.d(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        return date;
    }

    public static String getISOGMTDate(Date date) {
        // A null date throws here, at the logging step, before any formatting happens. The output
        // has no zone suffix; callers that need one append it themselves.
        VLog.d(TAG, "getISOGMTDate: " + date.toGMTString());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        String dateToStr = dateFormat.format(date);
        VLog.d(TAG, "Formated date : " + dateToStr);
        return dateToStr;
    }

    public static String getNextDayDateFromJavaScriptDate(String GMTDate) {
        Date date = parseFromJavaScriptDate(GMTDate);
        Calendar cal = Calendar.getInstance();
        // A string that fails to parse produces null, and setTime then throws. Adding one day with
        // Calendar rolls over month and year ends.
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);
        String finalDate = DateUtil.getISOGMTDate(cal.getTime());
        // The formatted value ends with Z, so the result has the same shape as the input strings
        // this class parses.
        finalDate = finalDate + "Z";
        return finalDate;
    }

	public static Date getDateAfterAddingNDays(Date date, int days){
		Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
	}
	
    public static String getDateAfterNDaysFromJavaScriptDate(String GMTDate, int noOfDays) {
        Date date = parseFromJavaScriptDate(GMTDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, noOfDays);
        String finalDate = DateUtil.getISOGMTDate(cal.getTime());
        finalDate = finalDate + "Z";
        return finalDate;
    }

    public static String getSQLValidDateFromGMT(String GMTDate){
    	Date date = parseFromJavaScriptDate(GMTDate);
    	// The date is turned into epoch milliseconds written as a decimal string;
    	// getDateFromSQLDateString reverses this.
    	return Long.toString( date.getTime() );
    }
    
    public static Date getDateFromSQLDateString(String str){
    	// Long.valueOf throws NumberFormatException on text that is not a plain integer.
    	return new Date( Long.valueOf(str) );
    }

    public static String getGMTDateString(String millisecondsString) {
        millisecondsString = millisecondsString.split("/\b/")[0];
        long milliseconds = Long.valueOf(millisecondsString);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        // Treats the text as epoch milliseconds and returns Date.toGMTString, which gives day,
        // month name, year, time and GMT.
        return cal.getTime().toGMTString();
    }
    
    public static Date getGMTDate(String millisecondsString) {
        millisecondsString = millisecondsString.split("/\b/")[0];
        long milliseconds = Long.valueOf(millisecondsString);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        return cal.getTime();
    }

    public static boolean isDatePast(Date date){
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis( System.currentTimeMillis() );
    	// A date exactly equal to the current instant is not after it, so it counts as past.
    	if (date.after(calendar.getTime())) {
    	    return false;
    	}else {
    		return true;
    	}
    }
    
    public static int getYearFromDate(Date date){
    	Calendar cal = Calendar.getInstance();
    	cal.setTime( date );
    	return cal.get( Calendar.YEAR );
    }
    
    public static int getMonthFromDate(Date date){
    	Calendar cal = Calendar.getInstance();
    	cal.setTime( date );
    	// Calendar.MONTH is zero-based, so January returns 0 and December returns 11.
    	return cal.get( Calendar.MONTH );
    }
    
    public static int getDayOfMonthFromDate(Date date){
    	Calendar cal = Calendar.getInstance();
    	cal.setTime( date );
    	return cal.get( Calendar.DAY_OF_MONTH );
    }

    public static String getDateTimeStr( String date ){
    	// Returns its argument unchanged.
    	return date;
    }
    
}
