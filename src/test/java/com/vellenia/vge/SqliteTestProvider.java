package com.vellenia.vge;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** A device content provider for tests: one SQLite table per first path segment; rows are only added. */
public abstract class SqliteTestProvider extends ContentProvider {

    protected SQLiteDatabase db;

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
