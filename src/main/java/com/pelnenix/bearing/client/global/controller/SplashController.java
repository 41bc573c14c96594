/*
 * Shows the splash screen with the name of the event passed in the intent's
 * com.pelnenix.activeEvent extra.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.widget.TextView;

import com.pelnenix.appeH66QbAmbQ.R;
import com.pelnenix.bearing.client.model.Event;

/**
 * The splash of an opened event, given as the extra com.pelnenix.activeEvent. The event guide that
 * follows it is not part of this program.
 */
public class SplashController extends BaseGameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        // Event is Parcelable through its JSON, so the extra comes back as a full Event; a missing
        // name shows as empty text.
        Event event = getIntent().getParcelableExtra("com.pelnenix.activeEvent");
        ((TextView) findViewById(R.id.splash_event_name)).setText(event.toJSON().optString("name"));
    }
}
