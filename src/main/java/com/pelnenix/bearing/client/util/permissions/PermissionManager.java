/*
 * Runs runtime permission requests for one activity. requestPermission either grants at once or
 * asks the system and parks the delegate under its request code. The activity must pass its
 * onRequestPermissionsResult on to this object, which then hands the answer to that delegate and
 * drops it.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Asks for a screen's runtime permissions and tells each request's delegate the answer.
 */
public class PermissionManager {

    private final Activity activity;
    /**
     * Pending delegates by request code; a second request with the same code replaces the first
     * one's delegate.
     */
    private final SparseArray<PermissionDelegate> delegates = new SparseArray<PermissionDelegate>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * A permission already held is granted at once. Otherwise the system asks the user, after the
     * rationale when Android wants one shown.
     */
    public void requestPermission(final int requestCode, final String permission, PermissionDelegate delegate, String rationale) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            delegate.onPermissionGranted();
            return;
        }
        delegates.put(requestCode, delegate);
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The dialog cannot be dismissed, so the user must press OK, which then starts the
            // system request.
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionDelegate delegate = delegates.get(requestCode);
        // Results for codes this manager did not park are ignored.
        if (delegate != null) {
            // Removed before the delegate is called, so the delegate may ask again with the same
            // code.
            delegates.remove(requestCode);
            // Only the first result is looked at; an empty array, as when the request is
            // interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                delegate.onPermissionGranted();
            } else {
                delegate.onPermissionDenied();
            }
        }
    }
}
