/*
 * Exposes one SQLite database of two tables through a ContentProvider. table(uri) maps the first
 * path segment of a URI to a table name, and each operation runs on that table. Each change
 * notifies the URI it was given, so cursors queried on that URI see the change. The database file
 * is opened lazily on the first query or change, not in onCreate, and is created with both tables
 * at that point.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own database: the events known to this device and the app settings. Each table is
 * reached under its name, content://AUTHORITY/TABLE. Every change notifies the table's URI.
 */
public class AppContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.pelnenix.appeH66QbAmbQ.provider";
    /**
     * The only path names table(uri) accepts; they are also the SQL table names.
     */
    private static final List<String> TABLES = Arrays.asList("events", "app_settings");

    private SQLiteOpenHelper helper;

    public static Uri getEventsUri() {
        return Uri.parse("content://" + AUTHORITY + "/events");
    }

    public static Uri getAppSettingsUri() {
        return Uri.parse("content://" + AUTHORITY + "/app_settings");
    }

    @Override
    public boolean onCreate() {
        // Version 1 of app.db; the helper calls onCreate below only when the database does not
        // exist yet.
        helper = new SQLiteOpenHelper(getContext(), "app.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (oid TEXT PRIMARY KEY, name TEXT, start_date TEXT, end_date TEXT, "
                        + "is_hidden INTEGER, is_downloaded INTEGER, json TEXT)");
                db.execSQL("CREATE TABLE app_settings (name TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the URI, so a later notifyChange on that URI marks the cursor's data
        // as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A row with the key of an existing row replaces it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the given URI with the new rowid appended.
        long id = helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Notifies even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
