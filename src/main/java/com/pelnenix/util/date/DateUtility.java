/*
 * Formats dates as year-month-day text, the same form the stored events use for their start and
 * end dates.
 */
package com.pelnenix.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtility {

    /**
     * The format of the events' start_date and end_date. It sorts as text, so stored dates can be
     * compared in SQL.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Formats the date in the device time zone.
     */
    public static String formatDateToDeviceTimezone(Date date) {
        // A new formatter is made on every call because SimpleDateFormat holds mutable state.
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }
}
