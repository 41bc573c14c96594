/*
 * Loads the event directory one page at a time over HTTP and accumulates the pages into a single
 * list. Each load fetches nextUrl, reads the next link from "links" and the "events" array, and
 * lets the subclass turn the events into rows; deliverResult appends those rows to cachedData,
 * dropping a repeated month header at the join, and hands out the whole list. hasMore follows
 * nextUrl, which an empty next link or a failed request clears, and loadNextPage forces another
 * load from it.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>> {

	private static final String LINKS = "links";
	private static final String NEXT = "next";
	private static final String EVENTS = "events";

	private final String firstPageUrl;
	/**
	 * Starts at the first page and moves to the server's next link after each successful load;
	 * null or empty means no further page.
	 */
	private String nextUrl;
	/**
	 * All rows delivered so far, mixing Calendar month headers and LightWeightEvent rows.
	 */
	protected List<Object> cachedData;
	/**
	 * Always the last row of cachedData; used as the lower bound for the next page and for the
	 * header comparison.
	 */
	private LightWeightEvent lastLightWeightEvent;
	private Exception exception;

	public EventsListAsyncTaskLoader(Context context, String url) {
		super(context);
		this.firstPageUrl = url;
		this.nextUrl = url;
	}

	protected abstract List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean hasNextPage);

	@Override
	public List<Object> loadInBackground() {
		List<Object> events = null;
		// Runs on the loader's background thread, so the synchronous request does not block the
		// UI.
		CompassHttpResult compassHttpResult = CompassHttpClient.getInstance().synchronousGet(nextUrl);

		if (compassHttpResult != null && compassHttpResult.getError() == null) {
			JSONObject jsonObjectResult = (JSONObject) compassHttpResult.getResult().getObject();

			nextUrl = getNextPageUrl(jsonObjectResult.optJSONObject(LINKS));

			JSONArray rawEventsData = jsonObjectResult.optJSONArray(EVENTS);
			if (null != rawEventsData) {
				// hasNextPage is worked out after nextUrl is updated, so it says whether a page
				// follows this one.
				events = insertDownloadedEventAndAddSectionHeader(rawEventsData, !TextUtils.isEmpty(nextUrl));
			}
		} else {
			// Keeps the error's exception, or null when no result came back at all.
			exception = null;
			if (compassHttpResult != null && compassHttpResult.getError() != null) {
				exception = compassHttpResult.getError().getException();
			}

			// no further pages after a failed request
			nextUrl = null;
		}

		return events;
	}

	protected String getNextPageUrl(JSONObject links) {
		String nextPageUrl;
		// isNull is true both for a missing key and for JSON null, and either gives "", so hasMore
		// turns false.
		if (links.isNull(NEXT)) {
			nextPageUrl = "";
		} else {
			nextPageUrl = links.optString(NEXT);
		}

		return nextPageUrl;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		if (cachedData != null) {
			// Cached rows are handed out again without a new request, for example when the loader
			// starts again after the screen was rebuilt.
			super.deliverResult(cachedData);
		} else {
			// Nothing is shown yet, so the load starts from the first page, also after it failed.
			nextUrl = firstPageUrl;
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}

	@Override
	public void deliverResult(List<Object> data) {
		if (cachedData == null) {
			// The first delivery is stored as it is, even null after a failed request, so the next
			// start retries from the first page.
			cachedData = data;
		} else if (data != null && data.size() > 0) {
			// if previously cached data contained a month/year title row, which the next set of data starts
			// with, remove it to avoid duplicate titles in the UI
			Calendar lastEventStartDate = null;
			if (getLastEvent() != null)
				lastEventStartDate = getLastEvent().getStartDate();

			// The cast relies on a non-empty page starting with a header: addEventToList adds one
			// whenever the previous date is null, which it is at the start of every page.
			Calendar neweventStartDate = (Calendar) data.get(0);
			// For example, if cached rows end with an event on 28 March and the new page begins
			// with a March header, that header is dropped.
			if (isSameMonthYear(lastEventStartDate, neweventStartDate))
				data.remove(0);

			// A new list is built so the list delivered earlier is not modified in place; a null
			// or empty later page leaves cachedData unchanged and redelivers it.
			List<Object> combinedData = new ArrayList<Object>(cachedData);
			combinedData.addAll(data);
			cachedData = combinedData;
		}

		if (null != cachedData && cachedData.size() > 0) {
			// This cast holds because every header is followed by an event, so the last row is an
			// event.
			lastLightWeightEvent = (LightWeightEvent) cachedData.get(cachedData.size() - 1);
		}
		super.deliverResult(cachedData);
	}

	public boolean hasMore() {
		return !TextUtils.isEmpty(nextUrl);
	}

	protected String getCurrentDate() {
		return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
	}

	/**
	 * With lastStartDate null or in another month, the event's start date is added as a header
	 * before the event; the returned start date is passed to the next call.
	 */
	protected Calendar addEventToList(List events, LightWeightEvent currentLightWeightEvent, Calendar lastStartDate) {
		Calendar currentStartDate = currentLightWeightEvent.getStartDate();
		if (!isSameMonthYear(lastStartDate, currentStartDate)) {
			events.add(currentStartDate);
		}
		events.add(currentLightWeightEvent);
		return currentStartDate;
	}

	public void loadNextPage() {
		// Loads from the current nextUrl, so callers should check hasMore first.
		forceLoad();
	}

	protected boolean isSameMonthYear(Calendar cal1, Calendar cal2) {
		// False whenever cal1 is null; cal2 must not be null.
		return null != cal1 &&
			cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
			cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
	}

	protected LightWeightEvent getLastEvent() {
		return lastLightWeightEvent;
	}
}
