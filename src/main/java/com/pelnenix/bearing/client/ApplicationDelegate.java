/*
 * Keeps the application context in a static field for code that has no context of its own, and
 * turns two system signals into local broadcasts. A network becoming available sends
 * com.pelnenix.networkChanged, and the first activity started after all others stopped sends
 * com.pelnenix.foregroundApplication. Both go through LocalBroadcastManager, so only receivers
 * registered in this process hear them. getContext and getEnvironment read the static field, so
 * they work only after onCreate has set it.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * The application. It keeps the application context and tells the app's local receivers when a
 * network becomes available and when the app comes to the foreground.
 */
public class ApplicationDelegate extends Application {

    public enum Environment {
        PRODUCTION, OTHER
    }

    /**
     * Set once in onCreate and null before that, so static callers such as getEnvironment must run
     * after the application is created.
     */
    private static Context context;

    /**
     * Counts activities between onActivityStarted and onActivityStopped; 0 means none is visible.
     * Example: A starts (0 to 1, broadcast), B starts (1 to 2, none), A stops (2 to 1).
     */
    private int startedActivities;

    public static Context getContext() {
        return context;
    }

    /**
     * Every value of cc_environment but "production" names a non-production server.
     */
    public static Environment getEnvironment() {
        String environment = context.getString(com.pelnenix.bearing.R.string.cc_environment);
        return "production".equals(environment) ? Environment.PRODUCTION : Environment.OTHER;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so anything created after this line can already call getContext.
        context = getApplicationContext();
        // Its receiver retries the queued unsubscribes on the broadcasts sent below.
        new NotificationSyncHelper();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The request has the builder's default capabilities, and onAvailable may fire once for
        // each matching network, so receivers can get several broadcasts in a row.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                sendLocalBroadcast("com.pelnenix.networkChanged");
            }
        });

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The first started activity brings the app to the foreground.
                if (startedActivities++ == 0) {
                    sendLocalBroadcast("com.pelnenix.foregroundApplication");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Every stop lowers the count, so the next start after all activities stopped
                // finds 0 again and sends the foreground broadcast once more.
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
