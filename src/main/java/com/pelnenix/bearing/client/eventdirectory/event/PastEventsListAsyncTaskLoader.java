package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the next page of past events in the past-events window (i.e. currently ends before current time)
 *
 */
public class PastEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {
    public PastEventsListAsyncTaskLoader(Context context, String firstPage) {
        super(context, firstPage);
    }

    /**
     * Past events page through the "prev" link. isNull is true for a missing key and for JSON
     * null, and both give "".
     */
    @Override
    protected String getNextPageUrl(JSONObject links) {
        if (links.isNull("prev")) {
            return "";
        } else {
            return links.optString("prev");
        }
    }

    /**
     * Inserts hidden-but-downloaded events and adds the section header for a new day if necessary
     */
    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean downloadingNextPage) {
        // A null rawResult yields an empty list.
        List<Object> items = new ArrayList<Object>();

        // Merge the hidden-but-downloaded events into the raw result, walking the raw result from last to first
        if (rawResult != null) {
            int rawLen = rawResult.length();
            Calendar lastDate = null;
            // Item 0 is the last raw event emitted. It is the lower bound, so older hidden events
            // are left for the following page.
            LightWeightEvent lastRetrievedEvent = rawResult.length() > 0 ? LightWeightEvent.fromJSON(rawResult.optJSONObject(0)) : null;
            List<Event> downloadedList = getDownloadedHiddenEventsForPage(
                    getLastEvent(), // upper bound
                    downloadingNextPage ? lastRetrievedEvent : null); // lower bound, only when there is a next page
            // Declared outside the loop so each hidden event is emitted once. This relies on
            // downloadedList being sorted newest first.
            int hidIterator = 0; // iterate over the hidden/downloaded events

            for (int i = rawLen - 1; i >= 0; --i) {
                LightWeightEvent rawEvent = LightWeightEvent.fromJSON(rawResult.optJSONObject(i));

                for (; downloadedList.size() > hidIterator; ++hidIterator) {
                    LightWeightEvent downloadedEvent = LightWeightEvent.fromEvent(downloadedList.get(hidIterator));
                    // Only a result of exactly 1 places the hidden event first. Any other result
                    // lets the raw event go first.
                    if (downloadedEvent.compareTimeOrderOfLightWeightEvent(rawEvent) == 1) { // higher event => put it earlier
                        lastDate = addEventToList(items, downloadedEvent, lastDate);
                    } else {
                        break;
                    }
                }

                // lastDate is passed through every call in output order so day headers follow the
                // merged sequence.
                lastDate = addEventToList(items, rawEvent, lastDate);
            }

            // ok let's add any leftover downloaded events
            // this hidIterator was being used already so we started at it
            for (int i = hidIterator; i < downloadedList.size(); ++i) {
                LightWeightEvent downloadedEvent = LightWeightEvent.fromEvent(downloadedList.get(i));
                lastDate = addEventToList(items, downloadedEvent, lastDate);
            }
        }
        return items;
    }


    protected List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent preEvent, LightWeightEvent lastEvent) {
        // Retrieves the events that are hidden but downloaded and fall between the given bounds,
        // so they can be slotted chronologically into the page.

        // future events aren't allowed here
        String as_of_date = getCurrentDate();
        // Dates are compared as strings, so the current date and stored dates must share one
        // sortable format.
        String firstQueryCondition = String.format("%s < '%s'", "end_date", as_of_date); // end_date < now
        String preEventQueryCondition = null;
        String lastEventQueryCondition = null;

        if (lastEvent != null) {
            // Inclusive lower bound: a later start, or the same start with an equal or later end.
            lastEventQueryCondition = String.format(
                    "%s > '%s' OR (%s == '%s' AND %s >= '%s')", // Either start > top | start == top AND end >= top
                    "start_date", lastEvent.getStartDateAsString(),
                    "start_date", lastEvent.getStartDateAsString(),
                    "end_date", lastEvent.getEndDateAsString());
        }
        if (preEvent != null) {
            // Exclusive upper bound: an earlier start, or the same start with an earlier end.
            preEventQueryCondition = String.format(
                    "%s < '%s' OR ( %s == '%s' AND %s < '%s')", // Either start < lowerbound | start == lowerbound AND end < lowerbound
                    "start_date", preEvent.getStartDateAsString(),
                    "start_date", preEvent.getStartDateAsString(),
                    "end_date", preEvent.getEndDateAsString());
        }

        // add the scoped queries
        if (lastEvent != null) {
            firstQueryCondition += " AND (" + lastEventQueryCondition + ")";
        }
        if (preEvent != null) {
            firstQueryCondition += " AND (" + preEventQueryCondition + ")";
        }

        // get hidden events sorted with latest first
        // sorted descending by start-date first, and then secondary sort by end date
        String sortCondition = String.format("%s DESC, %s DESC", "start_date", "end_date");

        // only events that are both hidden and downloaded
        String finalQuery = String.format("%s = '1' AND %s = '1' AND (%s)",
                "is_hidden", // is_hidden == 1
                "is_downloaded",  // is_downloaded == 1
                firstQueryCondition); // ...further query conditions to filter
        return Event.findByCriteria(Event.class, finalQuery, sortCondition);
    }


}
