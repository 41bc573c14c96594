/*
 * Keeps one shared instance that hands out a device id stored in the app's preferences.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.SharedPreferences;

import java.util.UUID;

public class WebServiceClientHelper {

    private static final WebServiceClientHelper instance = new WebServiceClientHelper();

    public static WebServiceClientHelper getInstance() {
        return instance;
    }

    /**
     * @return an id made on the first call and kept for as long as the app stays installed
     */
    public synchronized String getDeviceUdid() {
        // synchronized so two first calls on different threads cannot each make and store a
        // different id; apply updates the preferences in memory at once, so the next read sees the
        // new id.
        SharedPreferences preferences = PreferencesHelper.preferences();
        String udid = preferences.getString("deviceUdid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString("deviceUdid", udid).apply();
        }
        return udid;
    }
}
