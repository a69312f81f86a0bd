/*
 * Holds one calendar event: its id, title, description, location, start and end dates, an attendee
 * string and an all-day flag. Each date can be read under two getter names that return the same
 * field. compareTo orders events by start date with the latest first, and breaks ties by title in
 * the same reversed direction.
 */
package com.vellenia.vge.bean;

import java.util.Date;

public class CalendarEventBean implements Comparable<CalendarEventBean> {
    /**
     * These empty-string defaults last only until the constructor runs, because it assigns
     * whatever values are passed, null included.
     */
    public String title = "";
    public Date startDate;
    public String description = "";
    public String location = "";
    public Date endDate;

    public String id;

    public String mAttendees;

    public boolean mIsAllDay;

    public CalendarEventBean(String id, String title, Date start, String desc, String loc, Date endDate){

        this.id = id;
        this.title = title;
        this.startDate = start;
        this.description = desc;
        this.location = loc;
        this.endDate = endDate;

        // Attendees start as an empty string and are set later through setEventAttendees.
        mAttendees = "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return
     * The title
     */
    public String getTitle() {
        return title;
    }

    /**
     *
     * @param title
     * The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     *
     * @return
     * The start
     */
    public Date getStart() {
        return startDate;
    }

    /**
     * @param start
     * The start
     */
    public void setStart(Date start) {
        this.startDate = start;
    }


    /**
     *
     * @return
     * The description
     */
    public String getDescription() {
        return description;
    }

    /**
     *
     * @param description
     * The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *
     * @return
     * The location
     */
    public String getLocation() {
        return location;
    }

    /**
     *
     * @param location
     * The location
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     *
     * @return
     * The end
     */
    public Date getEnd() {
        return endDate;
    }

    /**
     *
     * @param end
     * The end
     */
    public void setEnd(Date end) {
        this.endDate = end;
    }

    public void setAllDay(boolean allday) {
        this.mIsAllDay = allday;
    }


    public boolean isAllDay() {
        return mIsAllDay;
    }

    public Date getStartDate(){
        return this.startDate;
    }

    public Date getEndDate(){
        return this.endDate;
    }

    @Override
    public int compareTo(CalendarEventBean another) {
        // Comparing another to this, rather than this to another, reverses the natural order. An
        // event at 10:00 sorts before one at 09:00, so Collections.sort puts the latest event
        // first. A null start on either event throws NullPointerException.
        int comp = another.getStart().compareTo(this.getStart());
        if( comp == 0 ){
            String title1 = another.getTitle();
            String title2 = this.getTitle();

            // When starts are equal, titles are compared the same reversed way, so "Zeta" sorts
            // before "Alpha".
            comp = title1.compareTo(title2);
        }

        return comp;
    }

    public void setEventAttendees(String attendees) {
        mAttendees = attendees;
    }

    public String getAttendees(){
        return mAttendees;
    }


}
