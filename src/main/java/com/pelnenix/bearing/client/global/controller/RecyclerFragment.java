/*
 * Base for list screens: onCreateView inflates the subclass's layout and gives its list a vertical
 * LinearLayoutManager, and onViewCreated ties the empty view's visibility to the adapter's item
 * count. Subclasses supply the layout and the URI of their rows, and must set the adapter before
 * this class's onViewCreated runs.
 */
package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appeH66QbAmbQ.R;

/**
 * A fragment around a vertical list: the content layout holds the RecyclerView (id list) and the
 * empty view (id empty_view), which shows while the list has no rows.
 */
public abstract class RecyclerFragment extends Fragment {

    /**
     * Set in onCreateView and null until the view exists.
     */
    private RecyclerView recyclerView;

    /** @return the content layout */
    protected abstract int getContentId();

    /** @return the content URI whose rows the list shows, or null */
    protected abstract Uri getListUri();

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(getContentId(), container, false);
        // The layout must hold a RecyclerView with id list, or setting its layout manager fails.
        recyclerView = layout.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return layout;
    }

    /**
     * By now the subclass has given the list its adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View emptyView = view.findViewById(R.id.empty_view);
        // Read once, so a null adapter fails at registration and an adapter set later is not
        // watched.
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Only changes that can alter the count update the view; item changes and moves keep the
        // count and fall to the default empty handlers.
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Example: an adapter with 0 items shows the empty view; once 3 are inserted, it
                // is hidden.
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }
        };
        adapter.registerAdapterDataObserver(observer);
        // Called once by hand so the empty view is right before any change arrives.
        observer.onChanged();
    }
}
