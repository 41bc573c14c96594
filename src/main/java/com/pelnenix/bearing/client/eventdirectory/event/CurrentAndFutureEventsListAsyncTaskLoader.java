/*
 * Builds each page of the current-and-upcoming list by merging events fetched from the server with
 * locally downloaded hidden events that have not yet ended, inserting a Calendar month header
 * before each new month. Local events for a page are restricted to the range after the last event
 * already shown and up to the last event of this page; on the final page the upper limit is
 * dropped so all remaining local events are appended.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class CurrentAndFutureEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

	public CurrentAndFutureEventsListAsyncTaskLoader(Context context, String url) {
		super(context, url);
	}

	@Override
	protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean hasNextPage) {
		List<Object> events = new ArrayList<Object>();
		if (null != rawResult) {
			int nFetchedEvents = rawResult.length();
			Calendar lastDisplayedSectionStartDate = null;

			LightWeightEvent lastLightWeightEventForThisPage = null;
			// With no fetched events there is no upper bound event for this page.
			if (rawResult.length() > 0) {
				lastLightWeightEventForThisPage = LightWeightEvent.fromJSON(rawResult.optJSONObject(nFetchedEvents - 1));
			}

			// On the first page getLastEvent is null, so there is no lower bound; on the last page
			// hasNextPage is false, so there is no upper bound.
			List<Event> localEvents = getDownloadedHiddenEventsForPage(getLastEvent(), hasNextPage ? lastLightWeightEventForThisPage : null);

			LightWeightEvent currentLightWeightEventToAdd;
			LightWeightEvent localEvent;

			for (int i = 0; i < nFetchedEvents; ++i) {
				currentLightWeightEventToAdd = LightWeightEvent.fromJSON(rawResult.optJSONObject(i));

				// Before each server event, local events that compareTimeOrderOfLightWeightEvent
				// ranks as -1 against it are emitted and removed; the query's ascending order lets
				// the loop stop at the first one that is not.
				while (0 < localEvents.size()) {
					localEvent = LightWeightEvent.fromEvent(localEvents.get(0));
					if (localEvent.compareTimeOrderOfLightWeightEvent(currentLightWeightEventToAdd) != -1) {
						break;
					}
					// The returned start date carries the current header month through the merge
					// so headers are added only when the month changes.
					lastDisplayedSectionStartDate = addEventToList(events, localEvent, lastDisplayedSectionStartDate);
					localEvents.remove(0);
				}

				lastDisplayedSectionStartDate = addEventToList(events, currentLightWeightEventToAdd, lastDisplayedSectionStartDate);
			}

			// Local events ordered after the page's last server event are appended in their query
			// order.
			for (int i = 0; i < localEvents.size(); ++i) {
				localEvent = LightWeightEvent.fromEvent(localEvents.get(i));
				lastDisplayedSectionStartDate = addEventToList(events, localEvent, lastDisplayedSectionStartDate);
			}
		}

		return events;
	}

	protected List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent prevLightWeightEvent, LightWeightEvent currentLightWeightEvent) {
		String startDate = "start_date";
		String endDate = "end_date";
		String criteria;

		String currentDate = getCurrentDate();
		// Keeps only events whose end_date is at or after the current date string.
		criteria = String.format("%s >= %s", endDate, quote(currentDate));

		String prevCriteria = null;
		String currentCriteria = null;
		if (null != prevLightWeightEvent) {
			// Lower bound is exclusive: with previous event start S and end E, a row passes if
			// start > S, or start equals S and end > E.
			prevCriteria = String.format("%s > %s OR (%s == %s AND %s > %s)",
					startDate, quote(prevLightWeightEvent.getStartDateAsString()),
					startDate, quote(prevLightWeightEvent.getStartDateAsString()), endDate, quote(prevLightWeightEvent.getEndDateAsString()));
		}

		if (null != currentLightWeightEvent) {
			// Upper bound is inclusive on the end date, so a row tied with the page's last event
			// on start and end still belongs to this page.
			currentCriteria = String.format("%s < %s OR (%s == %s AND %s <= %s)",
					startDate, quote(currentLightWeightEvent.getStartDateAsString()),
					startDate, quote(currentLightWeightEvent.getStartDateAsString()), endDate, quote(currentLightWeightEvent.getEndDateAsString()));
		}

		if (null != prevLightWeightEvent) {
			criteria += " AND (" + prevCriteria + ")";
		}

		if (null != currentLightWeightEvent) {
			criteria += " AND (" + currentCriteria + ")";
		}

		String orderBy = String.format("%s ASC, %s ASC", "start_date", "end_date");

		String hidden = "is_hidden";
		String downloaded = "is_downloaded";
		// The whole range condition is wrapped in parentheses so the ORs inside it cannot escape
		// the hidden and downloaded flags.
		criteria = String.format("%s = '1' AND %s = '1' AND (%s)", hidden, downloaded, criteria);

		return Event.findByCriteria(Event.class, criteria, orderBy);
	}

	private static String quote(String value) {
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it;
		// String.valueOf turns a null date into the text "null".
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
}
