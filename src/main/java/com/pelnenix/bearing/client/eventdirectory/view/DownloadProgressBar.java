/*
 * Shows one event's download progress. While attached to a window it registers a DownloadReceiver
 * for kind event with LocalBroadcastManager, and each Update broadcast whose oid matches the one
 * from setOid moves the bar. Start, Complete and Error leave the bar as it is.
 */
package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;

import org.json.JSONObject;

/**
 * A progress bar that follows the download of one event while it is attached to a window.
 */
public class DownloadProgressBar extends ProgressBar implements DownloadReceiver.DownloadReceiverDelegate {

    /**
     * One receiver for the view's whole life, registered on attach and unregistered on detach, so
     * a detached bar gets no broadcasts.
     */
    private final DownloadReceiver receiver = new DownloadReceiver(this, "event");
    private String oid;

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDownloadUpdate(JSONObject item, int percent) {
        // Every bar gets the broadcasts of every event; when no oid was set nothing matches,
        // because optString never returns null.
        if (item.optString("oid").equals(oid)) {
            setProgress(percent);
        }
    }

    @Override
    public void onDownloadStart(JSONObject item) {
    }

    @Override
    public void onDownloadComplete(JSONObject item) {
    }

    @Override
    public void onDownloadError(JSONObject item, String errorMessage, Exception e) {
    }
}
