/*
 * Stands in for the device contacts under Robolectric. install registers the provider at the
 * contacts authority. contact and contactWithEmails add one contacts row, plus data rows keyed by
 * its id, and return the contact's Uri. query resolves those contacts/<id> Uris to one row and
 * reads every other Uri straight from a table. Like the calendar provider, it keeps an in-memory
 * SQLite database made in onCreate.
 */
package com.vellenia.vge;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

import org.robolectric.Robolectric;

/** The device contacts for tests (authority com.android.contacts): SQLite tables answering the group editor. */
public class TestContactsProvider extends SqliteTestProvider {

    public static TestContactsProvider install() {
        // Setup runs onCreate, so the tables exist once this returns.
        return Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with its phone numbers (type, number pairs); returns the Uri a contact picker gives. */
    public Uri contact(String name, Object... phones) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The lookup key is made from the name, so two contacts with the same name share it.
        contact.put(ContactsContract.Contacts.LOOKUP_KEY, "key-" + name);
        // insert appends the new row id, giving contacts/<id>, which query resolves to this one
        // row.
        Uri uri = insert(ContactsContract.Contacts.CONTENT_URI, contact);
        // phones is read in pairs, an Integer type followed by a String number; for example
        // (Phone.TYPE_MOBILE, "0123") makes one data row. Other types throw ClassCastException,
        // and an odd count throws an array index exception.
        for (int i = 0; i < phones.length; i += 2) {
            ContentValues phone = new ContentValues();
            // The contact id is parsed back from the returned Uri to link the data row to the
            // contact.
            phone.put(Phone.CONTACT_ID, ContentUris.parseId(uri));
            // The mimetype tells phone rows from e-mail rows, since both store their value in
            // data1.
            phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.TYPE, (Integer) phones[i]);
            phone.put(Phone.NUMBER, (String) phones[i + 1]);
            insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        return uri;
    }

    /** Adds a contact with these e-mail addresses; returns the Uri a contact picker gives. */
    public Uri contactWithEmails(String name, String... addresses) {
        // Adds the contact with no phone numbers, so the e-mail rows are its only data rows.
        Uri uri = contact(name);
        for (String address : addresses) {
            ContentValues email = new ContentValues();
            email.put(Email.CONTACT_ID, ContentUris.parseId(uri));
            email.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            email.put(Email.ADDRESS, address);
            insert(ContactsContract.Data.CONTENT_URI, email);
        }
        return uri;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        // data1 to data3 are the generic columns that the Phone and Email constants name.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        return true;
    }

    /** contacts/<id> is one contact; data/phones is the data table (the caller's selection names the mimetype). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // For contacts/<id>, the row is chosen by id and the caller's selection and args are
        // ignored. Nothing here writes to raw_contacts, so it stays empty.
        if (path.size() == 2 && "contacts".equals(path.get(0))) {
            return db.query("contacts", projection, "_id = ?", new String[]{path.get(1)}, null, null, sortOrder);
        }
        return db.query(path.get(0), projection, selection, args, null, null, sortOrder);
    }
}
