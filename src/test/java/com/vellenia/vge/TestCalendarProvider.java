/*
 * Stands in for the device calendar under Robolectric. install registers the provider at the
 * calendar authority and adds one owner-level calendar, event appends rows for calendar 1, and
 * query serves plain tables directly but builds instance rows from events for instances URIs.
 * Everything is kept in an in-memory SQLite database made in onCreate, so the data lasts only as
 * long as the provider instance.
 */
package com.vellenia.vge;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;

import org.robolectric.Robolectric;

/** The device calendar for tests (authority com.android.calendar): SQLite tables answering CalendarManagerICS. */
public class TestCalendarProvider extends SqliteTestProvider {

    /** Registers the provider with one writable calendar (id 1). */
    public static TestCalendarProvider install() {
        // setupContentProvider creates the provider and runs onCreate, so the tables exist before
        // the insert below.
        TestCalendarProvider provider = Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_displayName", "Work");
        calendar.put("name", "Work");
        calendar.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put("calendar_color", -16776961);
        // The first row of the fresh table gets _id 1, the calendar id that event uses.
        provider.insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        return provider;
    }

    /** Adds an event to calendar 1. */
    public void event(String title, long start, long end, String location, String description) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", title);
        event.put("dtstart", start);
        event.put("dtend", end);
        event.put("eventLocation", location);
        event.put("description", description);
        // The inherited insert takes the table name from the Uri's first path segment, here
        // events.
        insert(CalendarContract.Events.CONTENT_URI, event);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
                + " account_type TEXT, calendar_access_level INTEGER, name TEXT, ownerAccount TEXT, calendar_color INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Any Uri other than instances is served by the table of the same name, using the caller's
        // arguments.
        if (!"instances".equals(path.get(0))) {
            return db.query(path.get(0), projection, selection, args, null, null, sortOrder);
        }
        // instances/when/<begin>/<end>: the events overlapping that time, with the caller's selection.
        String table = "(SELECT _id AS event_id, calendar_id, title, description, eventLocation, dtstart AS begin,"
                + " dtend AS \"end\" FROM events WHERE dtstart < " + Long.parseLong(path.get(3))
                + " AND dtend > " + Long.parseLong(path.get(2)) + ")";
        // Renames event columns to the instance names event_id, begin and end, so the caller's
        // projection and selection work as they would for instances. "end" is quoted because END
        // is an SQL keyword. Segment 2 is the range begin and segment 3 its end, so
        // instances/when/100/200 keeps events with dtstart < 200 and dtend > 100. Long.parseLong
        // throws on a non-numeric segment before any SQL is built.
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }
}
