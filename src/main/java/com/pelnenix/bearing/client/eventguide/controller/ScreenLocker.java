/*
 * Picks an activity's orientation from the device's smallest screen width.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ScreenLocker {

    /**
     * Phones stay in portrait; tablets (600 dp and wider) turn freely.
     */
    public static void updateLockState(Activity activity) {
        // smallestScreenWidthDp is the same in both orientations, so a device is judged the same
        // whichever way it is held.
        boolean tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        activity.setRequestedOrientation(tablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
