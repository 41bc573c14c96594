/*
 * Shows an alert that cannot be cancelled, built from three string resource ids kept in the
 * fragment's arguments, and passes the button's click to a listener held in a plain field.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * An alert with a title, a message and one button, whose click goes to the listener.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface DialogOnClickListener {
        void doPositiveClick(AlertDialogFragment fragment);
    }

    private DialogOnClickListener listener;

    public static void buildAndShowDialog(int title, int message, int positive, FragmentActivity activity,
                                          DialogOnClickListener listener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        // The ids travel in the arguments, so the fragment manager can rebuild the dialog from
        // them after recreation.
        Bundle arguments = new Bundle();
        arguments.putInt("title", title);
        arguments.putInt("message", message);
        arguments.putInt("positive", positive);
        fragment.setArguments(arguments);
        // The listener is not in the arguments: after recreation it is null, and a click then only
        // dismisses the dialog.
        fragment.listener = listener;
        // Back and taps outside do not close the dialog, so only the button ends it.
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), AlertDialogFragment.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setMessage(getArguments().getInt("message"))
                .setPositiveButton(getArguments().getInt("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.doPositiveClick(AlertDialogFragment.this);
                        }
                    }
                })
                .create();
    }
}
