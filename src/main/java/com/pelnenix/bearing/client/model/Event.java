/*
 * Wraps an event's JSON from the server and moves it to and from the app's events table and
 * Parcels. A row keeps the whole JSON in a json column beside a few columns copied out for
 * querying; every query reads back only the json column and rebuilds Events from it. A static
 * field holds the event the later screens show.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.AppContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event document, as the events server gives it, and its row in the app's events table.
 */
public class Event implements Parcelable {

    /**
     * Static, so one selected event is shared by the whole process and is lost when the process
     * ends.
     */
    private static Event selectedEvent;

    /**
     * fromJSON keeps the caller's object, so later changes to it show in the Event and in what it
     * saves.
     */
    private final JSONObject json;

    private Event(JSONObject json) {
        this.json = json;
    }

    public static Event fromJSON(JSONObject json) {
        return new Event(json);
    }

    public JSONObject toJSON() {
        return json;
    }

    public String getOid() {
        // optString gives an empty string for a missing oid, never null.
        return json.optString("oid");
    }

    /**
     * The event that the screens after the directory show.
     */
    public static void setSelectedEvent(Event event) {
        selectedEvent = event;
    }

    /**
     * Stores the event as downloaded, replacing any row it had.
     */
    public void saveAsDownloaded() {
        ContentValues values = new ContentValues();
        values.put("oid", getOid());
        values.put("name", json.optString("name"));
        values.put("start_date", json.optString("start_date"));
        values.put("end_date", json.optString("end_date"));
        // is_hidden is 1 only when the type is hidden; any other or missing type gives 0.
        values.put("is_hidden", "hidden".equals(json.optString("type")) ? 1 : 0);
        values.put("is_downloaded", 1);
        values.put("json", json.toString());
        ApplicationDelegate.getContext().getContentResolver().insert(AppContentProvider.getEventsUri(), values);
    }

    public static Event findEventByOid(String oid) {
        List<Event> events = query("oid = ?", new String[] {oid}, null);
        // First matching row, or null when none matches.
        return events.isEmpty() ? null : events.get(0);
    }

    public static List<Event> getDownloadedEvents() {
        // saveAsDownloaded stores is_downloaded as 1, so this finds every event saved that way.
        return query("is_downloaded = ?", new String[] {"1"}, null);
    }

    /**
     * Runs the given where clause and order over the events table as they are.
     */
    public static List<Event> findByCriteria(Class<? extends Event> type, String where, String orderBy) {
        // The where clause goes in as text with no arguments, so callers must quote any values in
        // it themselves.
        return query(where, null, orderBy);
    }

    private static List<Event> query(String where, String[] whereArgs, String orderBy) {
        List<Event> events = new ArrayList<Event>();
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(AppContentProvider.getEventsUri(),
                new String[] {"json"}, where, whereArgs, orderBy);
        try {
            while (cursor.moveToNext()) {
                events.add(new Event(new JSONObject(cursor.getString(0))));
            }
        } catch (JSONException e) {
            // One row whose json does not parse stops the whole query with an unchecked exception
            // instead of being skipped.
            throw new IllegalStateException("Stored event is no JSON", e);
        } finally {
            cursor.close();
        }
        return events;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries only the JSON text, which createFromParcel parses back, so an Event
        // passes through intents with its whole document.
        dest.writeString(json.toString());
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            try {
                return new Event(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
