/*
 * Shows a paged, pull-to-refresh list of directory events in a RecyclerView, with subclasses
 * supplying the loader, its id and the empty view. Two loaders feed one adapter: the paged event
 * loader delivers rows (month headers and events) plus whether more pages exist, and a
 * CursorLoader over the local events table supplies the oids marked downloaded. Scrolling near the
 * end asks the kept loader for its next page, while a pull to refresh restarts it from the first
 * page. Taps go through an action listener that opens, unlocks or downloads the chosen event.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appeH66QbAmbQ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.util.db.AppContentProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseEventListFragment extends RecyclerFragment {

	/**
	 * Created in onCreateView; both loader callbacks and the scroll listener write to it, so they
	 * rely on the view having been created first.
	 */
	EventsListRecyclerAdapter adapter;
	SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Kept from initLoader or restartLoader so the scroll listener can call loadNextPage on it;
	 * cleared when the loader is reset, which the scroll listener checks for.
	 */
	private EventsListAsyncTaskLoader loader;
	/**
	 * Added once in onStart; the null check stops a second listener from being attached each time
	 * the fragment starts again.
	 */
	private RecyclerView.OnScrollListener loadMoreListener;

	private IEventAction eventActionListener;

	protected abstract void setupEmptyView(View layout);

	@Override
	protected int getContentId() {
		return R.layout.events_list_layout;
	}

	@Override
	protected Uri getListUri() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		adapter = new EventsListRecyclerAdapter();
		adapter.setEventActionListener(getEventActionListener());
		// Assumes more pages until the first load reports the loader's real value.
		adapter.setHasMore(true);

		getRecyclerView().setAdapter(adapter);

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstance) {
		super.onViewCreated(view, savedInstance);
		setupEmptyView(view);
		swipeRefreshLayout = view.findViewById(R.id.list_swipe_refresh);
		SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefreshLayout.setRefreshing(true);
				if (getActivity() != null) {
					// Restarting discards the old loader and its cached pages, so the new one
					// begins from the first page; the field is rebound so paging continues on the
					// new loader.
					loader = (EventsListAsyncTaskLoader)getLoaderManager().restartLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
				}
			}
		};
		swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires that the subclass's createLoader returns an EventsListAsyncTaskLoader;
		// initLoader reuses an existing loader with this id instead of creating a new one.
		loader = (EventsListAsyncTaskLoader)getLoaderManager().initLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
		// Id 306 belongs to the downloaded-events cursor and must differ from every subclass's
		// getLoaderId.
		getLoaderManager().initLoader(306, null, new DownloadedEventsLoaderCallback());
	}

	@Override
	public void onStart() {
		super.onStart();
		if (loadMoreListener == null) {
			loadMoreListener = getEndlessOnScrollListener();
			getRecyclerView().addOnScrollListener(loadMoreListener);
		}
	}

	private RecyclerView.OnScrollListener getEndlessOnScrollListener() {
		// The cast requires the RecyclerView to use a LinearLayoutManager.
		return new EndlessOnScrollListener(((LinearLayoutManager) getRecyclerView().getLayoutManager())) {
			@Override
			public void onLoadMore(int page) {
				// No page is requested while the adapter holds at most one row, once the loader
				// reports no next page, after the fragment is detached, or after the loader was
				// reset.
				if (adapter.hasMore() && adapter.getItemCount() > 1 && getActivity() != null && loader != null) {
					loader.loadNextPage();
				}
			}
		};
	}

	protected abstract int getLoaderId();
	protected abstract Loader<List<Object>> createLoader(int id, Bundle args);

	protected String getBaseEventDirectoryUrl() {
		String serverEnvironment = "";
		switch (ApplicationDelegate.getEnvironment()) {
			case PRODUCTION:
				serverEnvironment = "";
				break;
			default:
				serverEnvironment = "." + ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_environment);
				break;
		}

		String appOid = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_application_oid);
		return "https://events" + serverEnvironment + ".pelnenix.com" + "/api/client/event_directory/" + appOid + "/directory";
	}

	/**
	 * Returns null here; its value becomes the short_code query parameter when an event is
	 * downloaded.
	 */
	protected String getQuery() {
		return null;
	}

	private IEventAction getEventActionListener() {
		if (eventActionListener == null) {
			eventActionListener = new EventActionListener();
		}
		return eventActionListener;
	}

	class EventActionListener implements IEventAction {
		@Override
		public void openEvent(LightWeightEvent lightWeightEvent, boolean isDownloaded) {
			final String shortCode = getQuery();
			if (isDownloaded) {
				startOpenEventIntent(lightWeightEvent);
			} else if (lightWeightEvent.getIsLocked() && !"hidden".equals(lightWeightEvent.getType())) {
				CheckEventAccessDialog frag = CheckEventAccessDialog.newInstance(lightWeightEvent);
				frag.show(getFragmentManager(), null);
			} else {
				startDownloadEventIntent(lightWeightEvent, shortCode);
			}
		}

		private void startDownloadEventIntent(LightWeightEvent lightWeightEvent, String shortCode) {
			// The short code is appended to the event's own directory info URL, not to the list
			// URL.
			Uri directoryUrl = Uri.parse(lightWeightEvent.getDirectoryInfoUrl());
			Uri.Builder directoryUrlBuilder = directoryUrl.buildUpon();
			directoryUrlBuilder.appendQueryParameter("short_code", shortCode);
			final Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(getContext(), lightWeightEvent.getOid(), lightWeightEvent.getName(),
				directoryUrlBuilder.toString(), null);
			startActivity(intent);
		}

		private void startOpenEventIntent(LightWeightEvent lightWeightEvent) {
			final Intent intent = EventOpeningActivity.buildEventOpeningIntent(getContext(), lightWeightEvent.getOid(), lightWeightEvent.getName());
			startActivity(intent);
		}
	}

	class LightWeightEventsLoaderCallback implements LoaderManager.LoaderCallbacks<List<Object>> {

		@Override
		public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
			return createLoader(id, args);
		}

		@Override
		public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {
			// Stops the spinner after the first load, after each extra page and after a refresh.
			swipeRefreshLayout.setRefreshing(false);

			// show loading more row.
			if (loader instanceof EventsListAsyncTaskLoader) {
				adapter.setHasMore(((EventsListAsyncTaskLoader)loader).hasMore());
			}

			// The loader delivers its whole accumulated list, not just the newest page, so this
			// replaces the adapter contents; it can be null when the first request failed.
			adapter.swapData(data);
		}

		@Override
		public void onLoaderReset(Loader<List<Object>> loader) {
			swipeRefreshLayout.setRefreshing(false);
			// Clearing the field keeps the scroll listener from paging a loader that has been
			// reset.
			BaseEventListFragment.this.loader = null;
		}
	}

	class DownloadedEventsLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Uri uri = AppContentProvider.getEventsUri();
			// Only the oid column of rows with is_downloaded = 1 is read, with the flag passed as
			// a bound argument.
			String[] projection = new String[] {"oid"};
			String selection = "is_downloaded = ?";
			String[] selectionArgs = new String[] {"1"};
			return new CursorLoader(getContext(), uri, projection, selection, selectionArgs, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			Set<String> downloadedEventOids = new HashSet<String>();
			// An empty or null cursor yields an empty set, which still reaches the adapter so
			// stale downloaded marks are cleared.
			if (null != data && data.moveToFirst()) {
				do {
					downloadedEventOids.add(data.getString(data.getColumnIndex("oid")));
				} while (data.moveToNext());
			}

			adapter.swapDownloadedEvent(downloadedEventOids);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}
}
