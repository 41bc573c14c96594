/*
 * Opens a downloaded event's SQLite file read-write and applies, inside one transaction, each
 * schema step that the file's user_version lacks. It then stamps the current version and reports
 * success, a full disk, or any other failure as a MigrationStatus. The database is closed on every
 * path.
 */
package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.io.File;

/**
 * Brings a downloaded event's database (its version in user_version) to the schema this app reads.
 */
public class EventDatabaseMigrationUtility {

    public enum MigrationStatus {
        SUCCESS, OUT_OF_SPACE_ERROR, GENERAL_ERROR
    }

    /**
     * Written to user_version after the steps; a new step needs its own version check and a higher
     * value here.
     */
    private static final int CURRENT_VERSION = 2;

    /**
     * Where the download service writes an event's database.
     */
    public static File getEventDatabaseFile(String eventOid) {
        return ApplicationDelegate.getContext().getDatabasePath("event_" + eventOid + ".db");
    }

    public static MigrationStatus migrateEventDatabase(Event event) {
        // A null event, or a file not yet downloaded, is reported as a general error without
        // opening anything.
        if (event == null || !getEventDatabaseFile(event.getOid()).isFile()) {
            return MigrationStatus.GENERAL_ERROR;
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(getEventDatabaseFile(event.getOid()).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.beginTransaction();
            try {
                // Version 2 looks events up by their dates.
                if (db.getVersion() < 2) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS event_dates ON event (start_date, end_date)");
                }
                db.setVersion(CURRENT_VERSION);
                db.setTransactionSuccessful();
            } finally {
                // Unless setTransactionSuccessful was reached, which happens only when no step
                // threw, endTransaction rolls back both the index and the version.
                db.endTransaction();
            }
            return MigrationStatus.SUCCESS;
        } catch (SQLiteFullException e) {
            return MigrationStatus.OUT_OF_SPACE_ERROR;
        } catch (RuntimeException e) {
            CCLogger.error(EventDatabaseMigrationUtility.class.getSimpleName(), "migrateEventDatabase", "Cannot open " + event.getOid(), e);
            return MigrationStatus.GENERAL_ERROR;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
