/*
 * Opens the app's private SharedPreferences file and reads or writes two values in it.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The app's SharedPreferences. The push token is written there by the push provider's
 * registration, which is not part of this program.
 */
public class PreferencesHelper {

    public static final String PREFERENCES_NAME = "com.pelnenix.preferences";

    /**
     * Goes through ApplicationDelegate's context, so it works only after the application's
     * onCreate.
     */
    static SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setCurrentBannerIndexForEvent(String eventOid, int index) {
        // Keyed by event oid, so each event keeps its own banner index; apply writes to disk in
        // the background.
        preferences().edit().putInt("currentBannerIndex_" + eventOid, index).apply();
    }

    public static String getPushToken() {
        return preferences().getString("pushToken", null);
    }
}
