/*
 * Collects calendar events for a run of consecutive days from every selected calendar ID, fetching
 * one calendar at a time and placing each event in every day it overlaps. The constructor builds
 * the day boundaries, clears previously saved events and starts the chain on the UI thread. Each
 * completed fetch advances currentCalendarIdIndex and posts the next fetch until the last ID is
 * done. After that, each day's list is sorted and converted, and the callback receives one entry
 * per day. A failed fetch ends the chain early.
 */
package com.lanvenix.mvc;

import android.app.Activity;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.AppMVC;
import com.vellenia.vge.bean.CalendarBean;
import com.vellenia.vge.bean.CalendarEventBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FetchAsyncCalendarEntries {

    private static final String TAG = "FetchAsyncCalendarEntries";
    Activity activity;
    /**
     * Has exactly noOfDays slots, which stay null until every calendar has been fetched
     * successfully.
     */
    Object[] eventsArray;
    private int noOfDays;
    private String startDateStr;
    /**
     * Holds noOfDays + 1 boundaries. Day j runs from element j to element j + 1, so 3 days need 4
     * dates.
     */
    List<Date> dayStartDates;
    FetchAsyncCalendarEntriesCallback fetchAsyncCalendarEntriesCallback;
    private List<String> selectedCalendarIds;
    /**
     * Index into selectedCalendarIds for the fetch in progress. Because only one fetch runs at a
     * time, only the callback chain changes it.
     */
    private int currentCalendarIdIndex;
    List<CalendarBean> allCalendarEvents;

    public FetchAsyncCalendarEntries(Activity activity, String startDateStr, int noOfDays, FetchAsyncCalendarEntriesCallback fetchAsyncCalendarEntriesCallback) {
        this.startDateStr = startDateStr;
        this.noOfDays = noOfDays;
        // The stored setting is split on commas, and each piece is used as one calendar ID.
        selectedCalendarIds = Arrays.asList(AppMVC.getInstance().getRegisterView().getRegisterMVC().getSelectedMicrosoftCalendarIds().split(","));
        VLog.d(TAG, "Selected Calendar ID List : " + selectedCalendarIds.toString());
        currentCalendarIdIndex = 0;
        eventsArray = new Object[noOfDays];
        allCalendarEvents = new ArrayList<>(noOfDays);
        for(int i=0; i<this.noOfDays; i++){
            allCalendarEvents.add(new CalendarBean("all" + (i+1), "all"));
        }
        this.fetchAsyncCalendarEntriesCallback = fetchAsyncCalendarEntriesCallback;
        this.activity = activity;
        if (selectedCalendarIds.size() == 0) {
            // In this branch the callback runs synchronously, before the constructor returns, and
            // receives only null slots.
            this.fetchAsyncCalendarEntriesCallback.fetchingComplete(eventsArray);
        } else {
            dayStartDates = new ArrayList<>(this.noOfDays + 1);
            Date startDate = DateUtil.parseFromJavaScriptDate(this.startDateStr);
            dayStartDates.add(startDate);
            for (int i = 1; i < this.noOfDays + 1; i++) {
                dayStartDates.add(DateUtil.getDateAfterAddingNDays(startDate, i));
            }
            // Saved events are cleared before the first fetch is posted, so results from an
            // earlier run don't mix with this one.
            AppMVC.getInstance().getMicrosoftCalendarMVC().clearSavedEvents();
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    fetchNextEntry();
                }
            });
        }
    }

    private void addEventsAfterFiltering(List<CalendarEventBean> eventList) {
        for (int i=0;i<eventList.size(); i++) {
            CalendarEventBean event = eventList.get(i);
            for(int j=0; j<noOfDays; j++){
                Date startDate = dayStartDates.get(j);
                Date endDate = dayStartDates.get(j+1);
                // Both comparisons are inclusive. An event overlaps day j when it starts no later
                // than that day's end and ends no earlier than its start, so an event ending
                // exactly at a boundary appears in both neighbouring days, and a multi-day event
                // is added to every day it spans.
                if (startDate.compareTo(event.endDate) <= 0 && event.startDate.compareTo(endDate) <= 0) {
                    allCalendarEvents.get(j).events.add(event);
                }
            }
        }
    }

    private void fetchNextEntry() {
        // The fetch window always covers the whole range, from the start string to noOfDays later
        // with a Z suffix, for every calendar. The day filtering happens afterwards.
        final String fetchTillDate = DateUtil.getDateAfterNDaysFromJavaScriptDate(startDateStr, noOfDays);
        VLog.d(TAG, "Fetching event started");
        AppMVC.getInstance().getMicrosoftCalendarMVC().fetchEvents(selectedCalendarIds.get(currentCalendarIdIndex), startDateStr, fetchTillDate, new MicrosoftCalendarMVC.MSFetchEventCallback() {
            @Override
            public void fetchEventCompleted(List<CalendarEventBean> events) {
                VLog.d(TAG, "Fetching event completed");
                addEventsAfterFiltering(events);
                boolean goMore = false;
                // The index advances only while another ID remains. For 3 IDs, fetches run with
                // indexes 0, 1 and 2, and the third completion finishes the chain.
                if (currentCalendarIdIndex < selectedCalendarIds.size() - 1) {
                    goMore = true;
                    currentCalendarIdIndex++;
                }
                if (goMore) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fetchNextEntry();
                        }
                    });
                } else {
                    for (int i = 0; i < noOfDays; i++) {
                        CalendarBean cb = allCalendarEvents.get(i);
                        // Each day's events are sorted in reverse of CalendarEventBean's natural
                        // ordering before being turned into script objects.
                        Collections.sort(cb.events, Collections.reverseOrder());
                        eventsArray[i] = cb.getEventsJsObject();
                    }
                    fetchAsyncCalendarEntriesCallback.fetchingComplete(eventsArray);
                }
            }

            @Override
            public void fetchEventFailed() {
                // The array is delivered as it stands, with null slots, so events already gathered
                // from earlier calendars are not passed on.
                fetchAsyncCalendarEntriesCallback.fetchingComplete(eventsArray);
            }
        });
    }

    public interface FetchAsyncCalendarEntriesCallback {
        /**
         * Receives one slot per requested day, in day order.
         */
        public void fetchingComplete(Object[] list);
    }
}
