/*
 * Wraps one event's JSON object as a light directory row: text fields are read from the JSON on
 * each call, while the start and end dates are parsed once when the object is built. Instances
 * come from raw JSON or from a full Event through its JSON. They are ordered by start date, then
 * end date, and travel through a Parcel as their JSON text.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One event row of the directory, read from the event's JSON. Dates are days in DateUtility's
 * format, in the device time zone.
 */
public class LightWeightEvent implements Parcelable {

    /**
     * Kept as given, so the getters and writeToParcel read this same object.
     */
    private final JSONObject json;
    private final Calendar startDate;
    private final Calendar endDate;

    /**
     * Throws IllegalArgumentException when either date is missing or not in
     * DateUtility.DATE_FORMAT, so no instance exists without both dates.
     */
    private LightWeightEvent(JSONObject json) {
        this.json = json;
        this.startDate = parseDate(json.optString("start_date"));
        this.endDate = parseDate(json.optString("end_date"));
    }

    public static LightWeightEvent fromJSON(JSONObject json) {
        return new LightWeightEvent(json);
    }

    public static LightWeightEvent fromEvent(Event event) {
        return new LightWeightEvent(event.toJSON());
    }

    /**
     * Parses with Locale.US so the result does not depend on the device language, then sets a
     * Calendar in the device's default time zone.
     */
    private static Calendar parseDate(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(DateUtility.DATE_FORMAT, Locale.US).parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Event date not in " + DateUtility.DATE_FORMAT + ": " + date, e);
        }
        return calendar;
    }

    public String getOid() {
        return json.optString("oid");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getLocality() {
        return json.optString("locality");
    }

    public String getIconUrl() {
        // Returns null, not an empty string, when the key is absent, unlike the text getters
        // above.
        return json.optString("icon_url", null);
    }

    public String getType() {
        return json.optString("type");
    }

    public boolean getIsLocked() {
        // False when the key is absent.
        return json.optBoolean("is_locked");
    }

    public String getDirectoryInfoUrl() {
        return json.optString("directory_info_url", null);
    }

    public Calendar getStartDate() {
        // Returns the Calendar this object holds, so changing it changes this event's place in
        // comparisons.
        return startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public String getStartDateAsString() {
        return DateUtility.formatDateToDeviceTimezone(startDate.getTime());
    }

    public String getEndDateAsString() {
        return DateUtility.formatDateToDeviceTimezone(endDate.getTime());
    }

    /**
     * @return -1, 0 or 1 as this event starts before, with or after the other; equal starts are
     * ordered by their ends
     */
    public int compareTimeOrderOfLightWeightEvent(LightWeightEvent other) {
        // Example: two events starting on the same day are compared by end, so the one ending a
        // day earlier gives -1; signum turns any Calendar result into -1, 0 or 1.
        int order = startDate.compareTo(other.startDate);
        if (order == 0) {
            order = endDate.compareTo(other.endDate);
        }
        return Integer.signum(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; the dates are parsed again from it when the object is
        // rebuilt.
        dest.writeString(json.toString());
    }

    public static final Creator<LightWeightEvent> CREATOR = new Creator<LightWeightEvent>() {
        @Override
        public LightWeightEvent createFromParcel(Parcel source) {
            // Both are parcelled as their JSON text.
            return fromEvent(Event.CREATOR.createFromParcel(source));
        }

        @Override
        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };
}
