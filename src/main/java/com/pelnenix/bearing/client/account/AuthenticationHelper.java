/*
 * Gives the access token stored in the accessToken app setting, and an inactivity check with an
 * empty body.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;

import com.pelnenix.bearing.client.model.AppSetting;

/**
 * Stand-in for the app's sign-in, which is not part of this program: nothing here signs in or out.
 * It reads the access token that sign-in leaves in the app setting "accessToken".
 */
public class AuthenticationHelper {

    /**
     * Sign-in would end an inactive user's session here; without sign-in there is none to end.
     */
    public static void checkUserInactivity(Activity activity) {
    }

    /**
     * Returns null when no accessToken setting is stored, because settingValueForName gives null
     * for a missing name.
     */
    public static String getLocalAccessToken() {
        return AppSetting.settingValueForName("accessToken");
    }
}
