/*
 * Watches scrolling and calls onLoadMore with the next page number when the last row comes into
 * view.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list shows its last row, once for each length of the list.
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;
    private int page = 1;
    /**
     * Item count at the last request. A new request needs a new count, so scrolling at the bottom
     * while a page loads asks only once. Example: 20 rows at the bottom asks page 2; at 40 rows it
     * asks page 3.
     */
    private int requestedAtCount = -1;

    public EndlessOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * @param page the number of the page to load, 2 for the first call
     */
    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        if (count != requestedAtCount && layoutManager.findLastVisibleItemPosition() == count - 1) {
            requestedAtCount = count;
            onLoadMore(++page);
        }
    }
}
