/*
 * Base for the callback of one permission request: a subclass must handle a grant, and a denial
 * only logs the permission and the screen unless overridden.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;

import com.pelnenix.util.CCLogger;

/**
 * Told whether a permission was granted.
 */
public abstract class PermissionDelegate {

    protected final Activity activity;
    /**
     * The permission asked for; it is named in the denial log.
     */
    protected final String permission;

    public PermissionDelegate(Activity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }

    public abstract void onPermissionGranted();

    public void onPermissionDenied() {
        CCLogger.log(PermissionDelegate.class.getSimpleName(), "onPermissionDenied", permission + " denied in " + activity);
    }
}
