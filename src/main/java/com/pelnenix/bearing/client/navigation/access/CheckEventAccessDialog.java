/*
 * Shows a dialog where the user types a short code for a private event, sends it to the server
 * with the event's directory URL, and on success starts the event download activity with the event
 * JSON that comes back. newInstance stores the event in the fragment arguments, and onCreateDialog
 * reads it back and wires up the views. The text watcher turns the positive button on or off and
 * hides old errors. The button's click listener starts a GET request. Its callback either launches
 * the download and dismisses, or shows an error and keeps the dialog open. The view fields are set
 * only in onCreateDialog, so the watcher, click handler and callback work only after the dialog
 * has been built.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports fragment start and stop to ApplicationStateMonitor so the monitoring agent sees this
 * fragment's lifecycle.
 */
@Instrumented
public class CheckEventAccessDialog extends DialogFragment implements TraceFieldInterface
{
    private static final String TAG = CheckEventAccessDialog.class.getSimpleName();

    /**
     * These view fields are assigned from the inflated layout in onCreateDialog and stay null
     * until then.
     */
    TextView eventCodeView;
    TextView errorMessageView;
    ProgressBar progressBar;
    /**
     * Read from the arguments in onCreateDialog; supplies the directory URL for the request and
     * the oid and name passed to the download activity.
     */
    LightWeightEvent lightWeightEvent;

    /**
     * The event goes through the argument Bundle instead of a constructor, so it is restored when
     * the fragment is recreated; onCreateDialog reads it back under the same "lightWeightEvent"
     * key.
     */
    public static CheckEventAccessDialog newInstance(LightWeightEvent lightWeightEvent)
    {
        CheckEventAccessDialog checkEventAccessDialog = new CheckEventAccessDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("lightWeightEvent", lightWeightEvent);
        checkEventAccessDialog.setArguments(arguments);

        return checkEventAccessDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        lightWeightEvent = getArguments().getParcelable("lightWeightEvent");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Null listeners here; the positive button gets its real listener in onShow, because a
        // listener set on the Button itself replaces AlertDialog's default handling, which would
        // close the dialog on every click.
        builder.setPositiveButton(R.string.directory_check_event_code_dialog_download_event_button, null);
        builder.setNegativeButton(R.string.universal_cancel, null);

        LayoutInflater inflater =  getActivity().getLayoutInflater();
        View layout;

        layout = inflater.inflate(com.pelnenix.appeH66QbAmbQ.R.layout.dialog_access_private_event, null);
        builder.setView(layout);
        builder.setTitle(getResources().getString(R.string.directory_check_event_code_dialog_title));


        final AlertDialog dialog = builder.create();

        eventCodeView = layout.findViewById(com.pelnenix.appeH66QbAmbQ.R.id.event_passcode);

        //Show keyboard automatically
        eventCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Makes the soft keyboard appear as soon as the code field gains focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        errorMessageView = layout.findViewById(com.pelnenix.appeH66QbAmbQ.R.id.failure_message);
        progressBar = layout.findViewById(com.pelnenix.appeH66QbAmbQ.R.id.progress_indicator);

        // The watcher needs the created dialog to reach its positive button.
        eventCodeView.addTextChangedListener(getTextChangedListener(dialog));

        // AlertDialog creates its buttons only once it is shown, so the click listener is attached
        // here; with it in place, errors and retries leave the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(getOnClickListener());
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // getActivity returns null once the fragment is detached, so the keyboard is hidden only
        // when an activity is still present.
        Activity activity = getActivity();
        if (activity != null)
        {
            KeyboardHelper.dismissKeyboard(getActivity());
        }
        super.onDismiss(dialog);
    }

    public TextWatcher getTextChangedListener(final AlertDialog dialog)
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
                // Method intentionally empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Method intentionally empty
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Enables the positive button only while the field holds at least one character:
                // "" disables it and "7" enables it. Any edit also hides an earlier error message.
                if (editable != null && !TextUtils.isEmpty(editable.toString()))
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
                else
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
                getErrorMessageView().setVisibility(View.GONE);
            }
        };
    }

    void startProgressDialog()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    void stopProgressDialog()
    {
        progressBar.setVisibility(View.GONE);
    }

    public View.OnClickListener getOnClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shows the spinner; the callback hides it again on both success and error.
                startProgressDialog();

                String shortCode = getEventCodeView().getText().toString();
                // Appends the typed code as short_code to the event's directory URL, e.g.
                // ".../info" becomes ".../info?short_code=1234", and Uri.Builder percent-encodes
                // the code.
                Uri.Builder uriBuilder = Uri.parse(lightWeightEvent.getDirectoryInfoUrl()).buildUpon();
                uriBuilder.appendQueryParameter("short_code", shortCode);

                final NetworkQueue.CallbackRequest request =
                        CallbackRequestFactory.createRequest(Method.GET, uriBuilder.toString(), getCodeValidationResponseCallback(), null);
                // Sent with the locally stored access token; the reply goes to the callback from
                // getCodeValidationResponseCallback.
                request.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());
                NetworkQueue.getInstance().addToRequestQueue(request);
            }
        };
    }



    private HttpClientResultCallback getCodeValidationResponseCallback()
    {
        return new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest()
            {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
            {
                stopProgressDialog();
                // Only a String body is parsed; it must be a JSON object containing an "event"
                // object, whose text is handed on as the event document.
                if (result instanceof String)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject((String)result);
                        FragmentActivity fragmentActivity = getActivity();
                        String eventOid = lightWeightEvent.getOid();
                        String eventName = lightWeightEvent.getName();
                        // The download activity gets no directory URL; it receives the event
                        // document from the reply instead.
                        String directoryInfoUrl = null;
                        String eventDocument = jsonObject.getJSONObject("event").toString();
                        Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(fragmentActivity, eventOid, eventName, directoryInfoUrl, eventDocument);
                        startActivity(intent);
                    }
                    catch (JSONException e)
                    {
                        // A reply that is no JSON, or has no "event" object, shows the download
                        // error, and the dialog stays open.
                        CCLogger.error(TAG, "Error parsing JSON: " + e.getLocalizedMessage());
                        getErrorMessageView().setText(R.string.directory_event_item_download_error_message);
                        getErrorMessageView().setVisibility(View.VISIBLE);
                        return;
                    }


                }
                // Runs for every successful reply that started the download activity or was no
                // String.
                getDialog().dismiss();
            }

            @Override
            public void didFinishWithError(HubError error)
            {
                stopProgressDialog();

                // Picks the message by the ordinal of the error's status code. Ordinal 0, the
                // enum's first constant, shows the connect-and-retry message, and every other
                // status shows the download error. Both cases keep the dialog open so the user can
                // edit the code and try again.
                switch (error.getStatusCode().ordinal())
                {
                    case 0:
                        getErrorMessageView().setText(R.string.universal_fail_to_connect_try_again);
                        getErrorMessageView().setVisibility(View.VISIBLE);
                        break;

                    default:
                        getErrorMessageView().setText(R.string.directory_event_item_download_error_message);
                        getErrorMessageView().setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
    }


    private TextView getEventCodeView()
    {
        return eventCodeView;
    }

    private TextView getErrorMessageView()
    {
        return errorMessageView;
    }

    @Override
    public void _nr_setTrace(Trace trace)
    {
        // No trace state is kept
    }

    /**
     * Each lifecycle hook calls the superclass first, then tells ApplicationStateMonitor.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
