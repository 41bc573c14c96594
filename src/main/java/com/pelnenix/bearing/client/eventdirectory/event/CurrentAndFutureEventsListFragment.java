/*
 * Current-and-upcoming event list: supplies the empty-state icon and text, loader id 304, and a
 * loader that starts from the directory URL with window=current.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class CurrentAndFutureEventsListFragment extends BaseEventListFragment {

	@Override
	protected void setupEmptyView(View layout) {
		EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(layout);
		emptyListViewHolder.setIconDrawable(getResources().getDrawable(R.drawable.current_upcoming_events_empty));
		emptyListViewHolder.setTitleText(getResources().getString(R.string.directory_current_upcoming_events_empty_set));
	}

	protected String getFirstPageUrl() {
		String baseEventDirectoryUrl = getBaseEventDirectoryUrl();
		Uri currentUri = Uri.parse(baseEventDirectoryUrl);
		Uri.Builder builder = currentUri.buildUpon();
		builder.appendQueryParameter("window", "current");
		return builder.toString();
	}

    @Override
	protected Loader<List<Object>> createLoader(int id, Bundle args) {
		return new CurrentAndFutureEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
	}

	@Override
	protected int getLoaderId() {
		// Must differ from the id 306 that the base class uses for the downloaded-events cursor.
		return 304;
	}
}
