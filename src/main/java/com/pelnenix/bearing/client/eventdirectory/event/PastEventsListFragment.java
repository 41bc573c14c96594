/*
 * The past-events list of the events directory. It sets the empty state's icon and title, and
 * builds the first page URL by adding window=past to the base directory URL. That URL feeds a
 * PastEventsListAsyncTaskLoader registered under a fixed loader id.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

/**
 * Fragment in the Events Directory module to show a list of past events.
 *
 */
public class PastEventsListFragment extends BaseEventListFragment {

    @Override
    protected void setupEmptyView(View layout) {
        final EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(layout);
        emptyListViewHolder.setIconDrawable(getResources().getDrawable(R.drawable.past_events_empty));
        emptyListViewHolder.setTitleText(getResources().getString(R.string.directory_past_events_empty_set));
    }

    protected String getFirstPageUrl() {
        String base = getBaseEventDirectoryUrl();

        final Uri.Builder builder = Uri.parse(base).buildUpon();
        // Uri.Builder encodes the value and keeps any query the base URL already has.
        builder.appendQueryParameter("window", "past");
        return builder.toString();
    }

    @Override
    protected Loader<List<Object>> createLoader(int id, Bundle args) {
        return new PastEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
    }

    @Override
    protected int getLoaderId() {
        // The id names this loader within its LoaderManager, so it must differ from the other
        // loaders that share that manager.
        return 305;
    }
}
