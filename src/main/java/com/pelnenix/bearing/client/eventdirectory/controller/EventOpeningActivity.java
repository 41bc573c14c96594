/*
 * Shows a spinner while an already stored event is opened. On the first resume, a background
 * AsyncTask looks up the event by oid and migrates its database. On success the event is selected,
 * SplashController starts and the activity finishes. An out-of-space or general failure shows a
 * dialog whose OK goes back. Resources resolve through a lazily built ResourceProxy, as in
 * EventDownloadingActivity.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appeH66QbAmbQ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.widget.KeyboardHelper;

public class EventOpeningActivity extends BaseGameActivity implements IScreenLockable {
    String eventOid;
    String eventName;

    /**
     * Assigned in doInBackground and read on the main thread in launchEvent, which runs only after
     * onPostExecute.
     */
    Event event;
    /**
     * Null until the first resume; once set, later resumes never start another migration, even
     * after this one has finished.
     */
    AsyncTask migrationTask;
    boolean onPauseCalled;

    private ResourceProxy resources;

    /**
     * The extra keys must match those read in onCreate.
     */
    public static Intent buildEventOpeningIntent(Context context, String eventOid, String eventName) {
        Intent intent = new Intent(context, EventOpeningActivity.class);
        intent.putExtra("eventOid", eventOid);
        intent.putExtra("eventName", eventName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateLockState();
        setContentView(R.layout.event_opening_layout);

        eventOid = getIntent().getStringExtra("eventOid");
        eventName = getIntent().getStringExtra("eventName");

        TextView hintText = findViewById(R.id.downloading_progress_hint);
        hintText.setText(getString(com.pelnenix.bearing.R.string.event_loading_opening_help_text, eventName));
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardHelper.dismissKeyboard(this);
        onPauseCalled = false;

        ProgressBar progressBar = findViewById(R.id.custom_loading_spinner);
        stylingProgressBar(progressBar);

        if (migrationTask == null) {
            executeEventMigrationTask();
        }
    }

    public void executeEventMigrationTask() {
        // Migrates the event database off the main thread, then opens the event or shows an error
        migrationTask = new AsyncTask<Void, Void, EventDatabaseMigrationUtility.MigrationStatus>() {
            @Override
            protected EventDatabaseMigrationUtility.MigrationStatus doInBackground(Void... params) {
                event = Event.findEventByOid(eventOid);
                return EventDatabaseMigrationUtility.migrateEventDatabase(event);
            }

            @Override
            protected void onPostExecute(EventDatabaseMigrationUtility.MigrationStatus status) {
                openEventWithMigrationResult(status);
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseCalled = true;
    }

    /**
     * Only SUCCESS opens the event. The two error statuses show a dialog and keep the activity
     * open until OK is pressed.
     */
    protected void openEventWithMigrationResult(EventDatabaseMigrationUtility.MigrationStatus status) {
        switch (status) {
            case SUCCESS:
                launchEvent();
                break;
            case OUT_OF_SPACE_ERROR:
                showOutOfSpaceError();
                break;
            case GENERAL_ERROR:
                showGeneralMigrationError();
                break;
        }
    }

    /**
     * Uses the eventOid from the intent for the banner reset. finish removes this screen, so back
     * from the splash does not return to the spinner.
     */
    private void launchEvent() {
        Event.setSelectedEvent(event);
        PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, 0);

        // Explicitly start an intent to open the event splash
        Intent openEventIntent = new Intent(this, SplashController.class);
        openEventIntent.putExtra("com.pelnenix.activeEvent", event);
        startActivity(openEventIntent);
        AuthenticationHelper.checkUserInactivity(this);
        finish();
    }

    /**
     * OK goes through onBackPressed, leaving this activity instead of retrying the migration.
     */
    private void showOutOfSpaceError() {
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment fragment) {
                onBackPressed();
            }
        };

        AlertDialogFragment.buildAndShowDialog(com.pelnenix.bearing.R.string.event_download_failed_to_open_event_dialog_title,
                com.pelnenix.bearing.R.string.event_database_migration_out_of_space_error_message, com.pelnenix.bearing.R.string.universal_ok, this, delegate);
    }

    /**
     * Same flow as the out-of-space dialog, with the general open-failure message.
     */
    private void showGeneralMigrationError() {
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment fragment) {
                onBackPressed();
            }
        };

        AlertDialogFragment.buildAndShowDialog(com.pelnenix.bearing.R.string.event_download_failed_to_open_event_dialog_title,
                com.pelnenix.bearing.R.string.directory_event_open_failed_message, com.pelnenix.bearing.R.string.universal_ok, this, delegate);
    }

    /**
     * Only the indeterminate spinner is tinted, because this layout's progress bar is the custom
     * spinner alone.
     */
    private void stylingProgressBar(ProgressBar progressBar) {
        if(progressBar != null && progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.app_button_color), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    /**
     * Built once on the first call, with the contextType of that call; later calls return the
     * cached proxy whatever type they pass.
     */
    protected Resources getResources(DBContext.DBContextType contextType) {

        if (resources == null) {
            WindowManager w = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            resources = new ResourceProxy(getAssets(), metrics, super.getResources().getConfiguration(), this, contextType);
            resources.setRealResources(super.getResources());
        }

        return resources;
    }

    /**
     * Sends all lookups in this activity, including getString and getColor, through the proxy with
     * the APP context.
     */
    @Override
    public Resources getResources() {
        return getResources(DBContext.DBContextType.APP);
    }
}
