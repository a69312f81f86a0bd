/*
 * Groups calendar events under one named calendar and turns them into a JavaScript array for
 * script code. The events live in a mutable list that callers can add to, replace or fetch
 * directly. getEventsJsObject reads that list in order and maps each event to a script object with
 * fixed keys.
 */
package com.vellenia.vge.bean;

import com.lanvenix.js.JSEnv;
import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class CalendarBean {

    public String name;
    public String id;
    public List<CalendarEventBean> events;

    public boolean canEdit;

    private boolean selected;

    /**
     * Stays 0 when the two-argument constructor is used, just as canEdit stays false there.
     */
    private int mCalendarColor;

    private static final String TAG = "CalendarBean";

    public CalendarBean(String name, String id){
        this.id = id;
        this.name = name;
        events = new ArrayList<CalendarEventBean>();
    }


    public CalendarBean(String name, String id, String color, boolean canEdit){
        this.id = id;
        this.name = name;

        // The color arrives as decimal text: Integer.parseInt accepts "-255" but throws
        // NumberFormatException for null, "" or "#FF00".
        mCalendarColor = Integer.parseInt(color);
        this.canEdit = canEdit;

        events = new ArrayList<CalendarEventBean>();
    }

    public String getName(){
        return name;
    }

    public String getCalendarId(){
        return id;
    }

    public String toString(){
        return name;
    }

    public int getCalendarColor(){
        return mCalendarColor;
    }

    /**
     * Scans the list in order and returns the first event whose id equals the argument, or null
     * when nothing matches or the list is empty.
     */
    public CalendarEventBean getEventsById(String id){

        for(int i = 0; i < events.size(); i++){
            CalendarEventBean eBean = events.get(i);
            if(eBean.getId().equals(id)){
                return eBean;
            }
        }
        return null;
    }

    public void addEvent(CalendarEventBean calBean){
        events.add(calBean);
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are seen by
     * both.
     */
    public void setEvents(List<CalendarEventBean> eventList){
        events = eventList;
    }

    public List<CalendarEventBean> getEvents(){
        return events;
    }

    /**
     * Appends each element in list order, then returns this so calls can be chained.
     */
    public CalendarBean addEventList(List<CalendarEventBean> eventList){
        for (int i = 0; i < eventList.size(); i++) {
            this.events.add(eventList.get(i));
        }

        return this;
    }

    public Scriptable getEventsJsObject(){
       VLog.d(TAG, "getEventsJsObject");

       // There is one slot per event, so an empty event list yields an empty script array.
       Object[] eventJSobj = new Object[this.events.size()];

        for (int i = 0; i < this.events.size(); i++) {
            JSEnv env = new JSEnv();
            JSObject jsConf = new JSObject(env.getScriptable(), env);

            CalendarEventBean eBean = this.events.get(i);
            jsConf.set("id", eBean.getId());
            jsConf.set("summary", eBean.getTitle());
            jsConf.set("location", eBean.getLocation());
            jsConf.set("note", eBean.getDescription());
            // Start and end are passed as ISO text in GMT produced by DateUtil, not as Date
            // objects.
            jsConf.set("start", DateUtil.getISOGMTDate(eBean.getStartDate()));
            jsConf.set("end", DateUtil.getISOGMTDate(eBean.getEndDate()));

            jsConf.set("attendee", eBean.getAttendees());
            jsConf.set("allday", eBean.isAllDay());


            VLog.d(TAG, "Adding jsOb to array in pos : " + i + " " + jsConf.toJSON());
            eventJSobj[i] = jsConf.getScriptable();
        }

        // The outer array is created in its own new environment, separate from the per-event ones
        // built in the loop.
        JSEnv env = new JSEnv();
        JSObject jsConf = new JSObject(env.getScriptable(), env);
        return jsConf.newArray(env.getScriptable(), eventJSobj);

   }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
