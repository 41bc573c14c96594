/*
 * Shows the event directory: each of two tab views swaps a new list fragment into
 * directory_container, and the current-and-future list is put there when the activity first
 * starts.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.appeH66QbAmbQ.R;
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;

/**
 * The start: the event directory, with a tab for current and upcoming events (shown first) and one
 * for past events.
 */
public class EventDirectoryActivity extends BaseGameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_directory_layout);
        findViewById(R.id.tab_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new CurrentAndFutureEventsListFragment());
            }
        });
        findViewById(R.id.tab_past).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new PastEventsListFragment());
            }
        });
        // Only on a fresh start: after recreation the fragment manager restores the fragment that
        // was showing, and adding one here would replace it with the default tab.
        if (savedInstanceState == null) {
            show(new CurrentAndFutureEventsListFragment());
        }
    }

    /**
     * replace drops whatever fragment is in the container, so tapping the same tab again rebuilds
     * that list from scratch; nothing goes on the back stack, so Back leaves the activity.
     */
    private void show(Fragment list) {
        getSupportFragmentManager().beginTransaction().replace(R.id.directory_container, list).commit();
    }
}
