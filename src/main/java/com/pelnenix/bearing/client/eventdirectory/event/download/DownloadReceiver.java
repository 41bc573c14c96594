/*
 * Turns local download broadcasts for one kind of item into calls on a delegate. The kind, fixed
 * at construction, builds the action prefix; getIntentFilter gives the four actions to register
 * for, and onReceive turns the extras into a JSONObject and picks the delegate method from the
 * action's suffix. EventDownloadService sends these broadcasts with the kind event.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the local download broadcasts of one kind of item (com.pelnenix.KIND.DownloadStart,
 * DownloadUpdate, DownloadComplete, DownloadError) to its delegate. The item is the broadcast's
 * JSON, or only its oid when the broadcast carries no JSON.
 */
public class DownloadReceiver extends BroadcastReceiver {

    public interface DownloadReceiverDelegate {
        void onDownloadStart(JSONObject item) throws JSONException;

        void onDownloadUpdate(JSONObject item, int percent) throws JSONException;

        void onDownloadComplete(JSONObject item) throws JSONException;

        void onDownloadError(JSONObject item, String errorMessage, Exception e) throws JSONException;
    }

    private final DownloadReceiverDelegate delegate;
    private final String prefix;

    public DownloadReceiver(DownloadReceiverDelegate delegate, String kind) {
        this.delegate = delegate;
        // Example: kind event gives com.pelnenix.event.Download, so the actions are
        // com.pelnenix.event.DownloadStart and so on, the names EventDownloadService.broadcast
        // sends.
        this.prefix = "com.pelnenix." + kind + ".Download";
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(prefix + "Start");
        filter.addAction(prefix + "Update");
        filter.addAction(prefix + "Complete");
        filter.addAction(prefix + "Error");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String json = intent.getStringExtra(EventDownloadService.EXTRA_EVENT);
            // EventDownloadService puts the full event JSON only on Complete broadcasts; Start,
            // Update and Error carry the oid alone, so their delegates get an object holding just
            // oid.
            JSONObject item = json != null ? new JSONObject(json)
                    : new JSONObject().put("oid", intent.getStringExtra(EventDownloadService.EXTRA_EVENT_OID));
            // Cuts the prefix off the action: com.pelnenix.event.DownloadUpdate leaves Update. Any
            // suffix other than Start, Update or Complete falls to the error branch.
            String step = intent.getAction().substring(prefix.length());
            if ("Start".equals(step)) {
                delegate.onDownloadStart(item);
            } else if ("Update".equals(step)) {
                delegate.onDownloadUpdate(item, intent.getIntExtra(EventDownloadService.EXTRA_PERCENT, 0));
            } else if ("Complete".equals(step)) {
                delegate.onDownloadComplete(item);
            } else {
                // The exception passed on is always null here, because a broadcast carries only
                // the error message.
                delegate.onDownloadError(item, intent.getStringExtra(EventDownloadService.EXTRA_ERROR), null);
            }
        } catch (JSONException e) {
            // A JSONException from parsing or from a delegate is logged and the broadcast dropped,
            // so one bad broadcast does not stop later ones from being handled.
            CCLogger.error(DownloadReceiver.class.getSimpleName(), "onReceive", "Bad download broadcast", e);
        }
    }
}
