/*
 * Runs event database downloads on one background thread, so they happen one after another in the
 * order requested. Bound clients' messages are handled on the main looper: a request marks the
 * event queued in EventCache and hands it to the executor, and a cancel puts the oid in a shared
 * set that the copying loop checks. Each download marks the event downloading, fetches its JSON if
 * the request lacks it, streams the database to a .part file, renames it, saves the event as
 * downloaded and clears its cache entry. Broadcasts report start, progress, completion and errors.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.toolbox.HttpResponse;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Downloads events' databases, one at a time, and tells about it in local broadcasts
 * (com.pelnenix.event.DownloadStart, DownloadUpdate, DownloadComplete, DownloadError). Clients bind
 * and send messages: what 3 with an EventDownloadRequest asks for a download, what 7 with an event
 * oid cancels it. EventCache holds each event's state while it is queued, downloading or failed.
 */
public class EventDownloadService extends Service {

    public static final String EXTRA_EVENT_OID = "EventDownloadService.Extra.EventOid";
    public static final String EXTRA_EVENT = "EventDownloadService.Extra.Event";
    public static final String EXTRA_PERCENT = "EventDownloadService.Extra.Percent";
    public static final String EXTRA_ERROR = "EventDownloadService.Extra.Error";

    /** Downloads go on after the last client unbinds. */
    private static final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Oids whose cancel arrived while queued or downloading; synchronized because the main-thread
     * handler adds to it and the download thread removes from it.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages are handled one at a time on the main looper, so requests and cancels are
            // checked in arrival order.
            if (msg.what == 3) {
                request((EventDownloadRequest) msg.obj);
            } else if (msg.what == 7 && isActive((String) msg.obj)) {
                cancelled.add((String) msg.obj);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private static boolean isActive(String oid) {
        return EventCache.getInstance().isQueued(oid) || EventCache.getInstance().isDownloading(oid);
    }

    private static void flag(String oid, String flag) {
        // EventCache gets an object holding only the oid, with the state passed as the flag.
        EventCache.getInstance().addEventToCache(new JSONObject(Collections.singletonMap("oid", oid)), flag);
    }

    /**
     * An event already queued or downloading is not downloaded twice.
     */
    private void request(final EventDownloadRequest request) {
        final String oid = request.getEventOid();
        if (isActive(oid)) {
            return;
        }
        // Clears a cancel left from an earlier run, for instance one that arrived after the last
        // chunk was read, so it cannot stop this new download.
        cancelled.remove(oid);
        flag(oid, "queued");
        // The single-thread executor runs downloads one by one; an event behind another stays
        // flagged queued until its turn.
        downloads.execute(new Runnable() {
            @Override
            public void run() {
                download(oid, request);
            }
        });
    }

    private void download(String oid, EventDownloadRequest request) {
        try {
            flag(oid, "downloading");
            broadcast("Start", oid, null, 0, null);
            JSONObject event = request.getEventJSON();
            // Without JSON in the request, the event is read from the directory info response
            // under its event key.
            if (event == null) {
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(request.getDirectoryInfoUrl());
                if (result.getError() != null) {
                    // Rethrown so the catch below reports a network failure like any other.
                    throw result.getError().getException();
                }
                event = ((JSONObject) result.getResult().getObject()).getJSONObject("event");
            }
            // The event is saved as downloaded only after fetchDatabase has moved the file to its
            // final path, so a failed or cancelled download leaves no downloaded row.
            if (fetchDatabase(oid, event.getString("download_url"), EventDatabaseMigrationUtility.getEventDatabaseFile(oid))) {
                Event.fromJSON(event).saveAsDownloaded();
                EventCache.getInstance().removeEventFromCache(oid);
                broadcast("Complete", oid, event, 100, null);
            } else {
                // A cancelled download only drops its cache entry and sends no broadcast, so
                // listeners see neither Complete nor Error for it.
                EventCache.getInstance().removeEventFromCache(oid);
            }
        } catch (Exception e) {
            // Any failure, such as a bad HTTP status or a missing download_url, flags the event
            // failed and sends Error with the exception message, or the text null when it has
            // none.
            flag(oid, "failed");
            broadcast("Error", oid, null, 0, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Writes the database beside its place and moves it there once whole.
     *
     * @return false when the download was cancelled
     */
    private boolean fetchDatabase(String oid, String url, File file) throws Exception {
        // For a file x.db the bytes go to x.db.part first, so a half-written file never sits at
        // the final path.
        File partial = new File(file.getPath() + ".part");
        file.getParentFile().mkdirs();
        HttpResponse response = NetworkQueue.getInstance().openStream(url);
        // Any status but 200 fails the download through the catch in download.
        if (response.getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusCode() + " for " + url);
        }
        InputStream in = response.getContent();
        OutputStream out = new FileOutputStream(partial);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int percent = -1;
            for (int n; (n = in.read(buffer)) > 0; ) {
                // Checked before each chunk is written; remove both tests and consumes the cancel,
                // so it takes effect once.
                if (cancelled.remove(oid)) {
                    out.close();
                    partial.delete();
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                // Example: 2,500,000 of 10,000,000 bytes gives 25. done is a long, so done * 100
                // does not overflow for large files; without a content length the percent stays 0.
                int now = response.getContentLength() > 0 ? (int) (done * 100 / response.getContentLength()) : 0;
                // percent starts at -1, so the first chunk always sends an Update, even at 0;
                // after that one is sent only when the whole percent changes, not once per 8 KB
                // chunk.
                if (now != percent) {
                    percent = now;
                    broadcast("Update", oid, null, percent, null);
                }
            }
        } finally {
            in.close();
            out.close();
        }
        // renameTo reports failure by returning false, so it is turned into an exception here.
        if (!partial.renameTo(file)) {
            throw new IOException("Cannot move " + partial + " to " + file);
        }
        return true;
    }

    private void broadcast(String step, String oid, JSONObject event, int percent, String error) {
        // Actions are com.pelnenix.event.Download plus the step, the names a DownloadReceiver
        // built with kind event listens for.
        Intent intent = new Intent("com.pelnenix.event.Download" + step);
        intent.putExtra(EXTRA_EVENT_OID, oid);
        if (event != null) {
            intent.putExtra(EXTRA_EVENT, event.toString());
        }
        intent.putExtra(EXTRA_PERCENT, percent);
        // Every broadcast carries oid, percent and error; error is null except on Error, and the
        // event JSON is added only when given.
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
