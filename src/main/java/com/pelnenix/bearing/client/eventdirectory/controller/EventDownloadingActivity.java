/*
 * Shows download progress for one event and asks a bound EventDownloadService to download it,
 * passing messages through a Messenger. onStart binds the service, registers a local-broadcast
 * DownloadReceiver and requests write-external-storage permission. Once permission is granted, a
 * background task waits on countDownLatch for the service to connect, then sends the download
 * request. The receiver's completion callback selects the event, opens SplashController and
 * finishes. The back button sends a cancel message, and onStop unbinds and unregisters.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appeH66QbAmbQ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.widget.KeyboardHelper;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDownloadingActivity extends BaseGameActivity implements DownloadReceiver.DownloadReceiverDelegate,
        IScreenLockable, ManagedPermissionActivity {
    /**
     * Package-private, so the anonymous permission delegate, AsyncTask and ServiceConnection can
     * read it directly.
     */
    String eventOid;
    private String eventName;
    String directoryInfoUrl;
    private String eventJson;

    private PermissionManager permissionManager;

    private ResourceProxy resources;
    private DownloadReceiver broadcastReceiver;

    /**
     * Holds bindService's return value; unbindEventDownloadService checks it so unbindService runs
     * at most once per successful bind.
     */
    boolean eventDownloadServiceBound;
    /**
     * Released once each time the service connects. Unbinding releases a request still waiting on
     * it and replaces it with a fresh latch, so the next connection starts unreleased.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected;
     * sendMessageToEventDownloadService and cancelDownload do nothing while it is null.
     */
    Messenger eventDownloadService;

    /**
     * The extra keys must match those read in onCreate. The JSON string is parsed only when the
     * request is sent, and a null or malformed value just leaves the event JSON out of the
     * request.
     */
    public static Intent buildEventDownloadingIntent(Context context,
                                                     String eventOid,
                                                     String eventName,
                                                     String directoryInfoUrl,
                                                     String downloadingEventJsonString) {
        Intent intent = new Intent(context, EventDownloadingActivity.class);
        intent.putExtra("eventOid", eventOid);
        intent.putExtra("eventName", eventName);
        intent.putExtra("directoryInfoUrl", directoryInfoUrl);
        intent.putExtra("eventJson", downloadingEventJsonString);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateLockState();
        setContentView(R.layout.event_downloading_layout);
        permissionManager = new PermissionManager(this);
        eventOid = getIntent().getStringExtra("eventOid");
        eventName = getIntent().getStringExtra("eventName");
        directoryInfoUrl = getIntent().getStringExtra("directoryInfoUrl");
        eventJson = getIntent().getStringExtra("eventJson");
        DownloadProgressBar progressBar = findViewById(R.id.downloading_progress_bar);
        progressBar.setOid(eventOid);
        TextView hintText = findViewById(R.id.downloading_progress_hint);
        hintText.setText(getString(com.pelnenix.bearing.R.string.event_loading_downloading_help_text, eventName));
        View cancelDownload = findViewById(R.id.cancel_download);
        // Routes through onBackPressed so the service gets the cancel message before the activity
        // closes.
        cancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Styling is reapplied on every resume; stylingProgressBar accepts null, so a layout
        // without either view is fine.
        ProgressBar progressBar = findViewById(R.id.downloading_progress_bar);
        stylingProgressBar(progressBar);

        ProgressBar customProgressBar = findViewById(R.id.custom_loading_spinner);
        stylingProgressBar(customProgressBar);
    }

    /**
     * From Lollipop on, tint lists are applied to both the progress and background tracks. On
     * older versions, colour filters go on the progress and background layers of a LayerDrawable.
     * The background colour differs between the two paths: light grey with tints, dark grey with
     * filters.
     */
    private void stylingProgressBar(ProgressBar progressBar) {
        if (progressBar != null) {
            if(progressBar.getIndeterminateDrawable() != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.app_button_color), android.graphics.PorterDuff.Mode.SRC_IN);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.cc_light_grey)));
                progressBar.setProgressBackgroundTintMode(android.graphics.PorterDuff.Mode.SRC_IN);
                progressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_button_color)));
                progressBar.setProgressTintMode(android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                if (progressBar.getProgressDrawable() instanceof LayerDrawable) {
                    LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
                    Drawable progressLayer = progressDrawable.findDrawableByLayerId(android.R.id.progress);
                    progressLayer.setColorFilter(getResources().getColor(R.color.app_button_color), android.graphics.PorterDuff.Mode.SRC_IN);
                    Drawable backgroundLayer = progressDrawable.findDrawableByLayerId(android.R.id.background);
                    backgroundLayer.setColorFilter(getResources().getColor(R.color.cc_dark_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    /**
     * Builds the ResourceProxy on the first call only, from the default display's metrics and the
     * real resources' configuration. The contextType of that first call is kept, and later calls
     * return the cached proxy whatever type they pass.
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
     * Every resource lookup in this activity, including getString and getColor, goes through the
     * proxy with the APP context.
     */
    @Override
    public Resources getResources() {
        return getResources(DBContext.DBContextType.APP);
    }

    /**
     * Binding starts before the permission request, so the connection can complete while the
     * permission dialog is up. getPermission runs on every start, not just the first.
     */
    @Override
    protected void onStart() {
        super.onStart();
        KeyboardHelper.dismissKeyboard(this);
        bindEventDownloadService();
        registerEventDownloadBroadcastReceiver();
        getPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindEventDownloadService();
        unregisterEventDownloadBroadcastReceiver();
    }

    private void bindEventDownloadService() {
        Intent bindIntent = new Intent(this, EventDownloadService.class);
        eventDownloadServiceBound = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clearing the flag first makes a second call a no-op. Counting down wakes any background task
     * still waiting, so it does not block forever after the activity stops.
     */
    private void unbindEventDownloadService() {
        if (eventDownloadServiceBound) {
            eventDownloadServiceBound = false;
            countDownLatch.countDown();
            countDownLatch = new CountDownLatch(1);
            unbindService(serviceConnection);
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    /**
     * Hands the result to permissionManager, which dispatches it to the delegate registered with
     * the matching request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On grant, a download request is scheduled; on denial, the activity finishes. The rationale
     * message is formatted with the app's display name.
     */
    private void getPermission() {
        PermissionDelegate permissionDelegate = new PermissionDelegate(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            @Override
            public void onPermissionGranted() {
                // Registering again replaces the receiver from onStart, because
                // registerEventDownloadBroadcastReceiver unregisters any previous one first.
                registerEventDownloadBroadcastReceiver();
                // The request goes out 300 ms later on a background thread, once the service has
                // connected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the thread pool executor so the blocking await does not hold up the
                        // serial executor that other AsyncTasks share.
                        new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... params) {
                                try {
                                    // Blocks until onServiceConnected or
                                    // unbindEventDownloadService counts down the latch; if the
                                    // thread is interrupted, no request is sent.
                                    countDownLatch.await();
                                } catch (InterruptedException e) {
                                    return null;
                                }
                                // params[0] is the eventOid passed to executeOnExecutor below.
                                sendMessageToEventDownloadService(params[0], directoryInfoUrl);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
                    }
                }, 300);
            }

            @Override
            public void onPermissionDenied() {
                super.onPermissionDenied();
                EventDownloadingActivity.this.finish();
            }
        };
        getPermissionManager().requestPermission(34,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionDelegate,
                String.format(getString(com.pelnenix.bearing.R.string.event_download_permission_request_message), getString(com.pelnenix.bearing.R.string.app_display_name)));
    }

    /**
     * Unregistering first guarantees at most one DownloadReceiver is registered, however many
     * times this runs.
     */
    final void registerEventDownloadBroadcastReceiver() {
        unregisterEventDownloadBroadcastReceiver();
        broadcastReceiver = new DownloadReceiver(this, "event");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(broadcastReceiver, broadcastReceiver.getIntentFilter());
    }

    /**
     * Start and progress callbacks are no-ops here.
     */
    @Override
    public void onDownloadStart(JSONObject item) throws JSONException {
    }

    @Override
    public void onDownloadUpdate(JSONObject item, int percent) throws JSONException {
    }

    /**
     * Notifies observers of the events URI first, so event lists reload. The banner index is reset
     * to 0. The receiver is unregistered before the splash starts so no further broadcasts reach
     * this activity, and finish removes it from the back stack.
     */
    @Override
    public void onDownloadComplete(JSONObject eventJson) throws JSONException {
        getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
        Event event = Event.fromJSON(eventJson);
        Event.setSelectedEvent(event);
        PreferencesHelper.setCurrentBannerIndexForEvent(event.getOid(), 0);
        Intent openEventIntent = new Intent(this, SplashController.class);
        openEventIntent.putExtra("com.pelnenix.activeEvent", event);
        unregisterEventDownloadBroadcastReceiver();
        startActivity(openEventIntent);
        AuthenticationHelper.checkUserInactivity(this);
        finish();
    }

    /**
     * Only shows a toast, using the application context; the activity stays open, so the user
     * leaves it with the cancel button or back.
     */
    @Override
    public void onDownloadError(JSONObject item, String errorMessage, Exception e) throws JSONException {
        Toast.makeText(ApplicationDelegate.getContext(), "event download failed", Toast.LENGTH_SHORT).show();
    }

    private void unregisterEventDownloadBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
            mgr.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Sends a local DownloadError broadcast carrying the oid under
     * EventDownloadService.EXTRA_EVENT_OID.
     */
    final void sendEventPrepareFailedBroadcast(String eventOid) {
        Intent intent = new Intent("com.pelnenix.event.DownloadError");
        intent.putExtra(EventDownloadService.EXTRA_EVENT_OID, eventOid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Does nothing when no service is connected. If eventJson is null or fails to parse, the
     * exception is swallowed and the request goes out without event JSON.
     */
    protected void sendMessageToEventDownloadService(String eventOid, String directoryInfoUrl) {
        if (eventDownloadService != null) {
            EventDownloadRequest.Builder builder = new EventDownloadRequest.Builder();
            builder.taskType(3);
            builder.isUserInitiated(true);
            builder.directoryInfoUrl(directoryInfoUrl);
            builder.eventOid(eventOid);
            try {
                builder.eventJSON(new JSONObject(eventJson));
            } catch (JSONException | NullPointerException e) {
                // ignore
            }

            // The built request travels as the message's obj, with what set to 3.
            Message msg = Message.obtain(null, 3, builder.build());
            try {
                eventDownloadService.send(msg);
            } catch (RemoteException e) {
                sendEventPrepareFailedBroadcast(eventOid);
            }
        }
    }

    /**
     * Cancels before super.onBackPressed, while the Messenger is still connected.
     */
    @Override
    public void onBackPressed() {
        cancelDownload();
        super.onBackPressed();
    }

    /**
     * Sends what 7 with the oid as obj; if not connected, or if the send fails, nothing happens.
     */
    private void cancelDownload() {
        if (eventDownloadService != null) {
            Message msg = Message.obtain(null, 7, eventOid);
            try {
                eventDownloadService.send(msg);
            } catch (RemoteException | NullPointerException ignore) {
            }
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            eventDownloadService = new Messenger(service);
            // bindService has set the bound flag already; the connection stays bound until
            // unbindEventDownloadService, also across a disconnect.
            eventDownloadServiceBound = true;
            countDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the Messenger so later sends and cancels are skipped. The latch is not reset
            // here.
            eventDownloadService = null;
        }
    };

    /**
     * Unregisters at once, so no broadcast is handled between finish and onStop; the later
     * unregister in onStop is then a no-op because the field is null.
     */
    @Override
    public void finish() {
        unregisterEventDownloadBroadcastReceiver();
        super.finish();
    }
}
