package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.util.DebugConstants;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventCache is a data store for rapid retrieval of downloaded/downloading/queued events. It is persisted in the
 * application settings.
 *
 */
public class EventCache {
    public static final String TAG = EventCache.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private boolean isDirty = false;

    private static EventCache _instance = null;
    private final Map<String, JSONObject> cache;

    /**
     * Private constructor to create the EventCache singleton
     */
    private EventCache() {
        // LinkedHashMap keeps insertion order. Iterating the returned map still needs a lock on
        // the map itself.
        this.cache = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
        // Loads persisted entries before the instance is returned.
        this.restoreCache();
    }

    /**
     * Get the instance of the singleton EventCache
     * @return (EventCache) 'singleton'
     */
    public static synchronized EventCache getInstance() {
        if (_instance == null) {
            _instance = new EventCache();
        }
        return _instance;
    }

    /**
     * I allow other classes to retrieve the map in the cache.
     *
     * @return the internal mapping of model-id to JSONObjects
     */
    public Map<String, JSONObject> getCache() {
        if (isDirty) {
            restoreCache();
            isDirty = false;
        }
        return this.cache;
    }

    /**
     * I will read the current values for the cache from the application settings
     */
    protected synchronized void restoreCache() {
        // The same key is written in save(), so the two must stay identical.
        JSONObject cacheAsJSON = (JSONObject) SettingsHelper.settingJSONForName("cachedDownloadInfo", DBContext.DBContextType.APP);
        if (cacheAsJSON != null) {

            Iterator<String> keyIterator = cacheAsJSON.keys();
            JSONObject anEvent;
            String oid;
            while (keyIterator.hasNext()) {
                oid = keyIterator.next();
                anEvent = cacheAsJSON.optJSONObject(oid);
                // Values that are not JSON objects are skipped. Existing entries are overwritten,
                // never removed.
                if (anEvent != null) {
                    this.cache.put(oid, anEvent);
                }
            }
        }
    }

    /**
     * I will write the current cache back into the application settings -- when you add an event then call me
     */
    protected synchronized void save() {
        // The whole map is serialized on every save, so the cost grows with the number of events.
        JSONObject cacheAsJSON = new JSONObject(this.cache);
        SettingsHelper.saveAppSettingValueForName(cacheAsJSON.toString(), "cachedDownloadInfo");
    }

    /**
     * I add a JSON object representing the model to the cache
     *
     * @param modelAsJSON (JSONObject)
     * @param flag        (String)
     * @return (JSONObject) event injected into the cache
     */
    public synchronized JSONObject addEventToCache(JSONObject modelAsJSON, String flag) {
        try {
            // Mutates the caller's object. The flag is what isQueued, isPaused, isFailed and
            // isDownloading read.
            modelAsJSON.put("flag", flag);
        } catch (JSONException e) {
        }
        // optString gives "" when "oid" is missing, so all such events share one entry.
        String oid = modelAsJSON.optString("oid");
        // A repeated oid replaces the old value but keeps its original position in iteration
        // order.
        this.getCache().put(oid, modelAsJSON);

        save();
        return modelAsJSON;
    }

    /**
     * I will remove the event cache record from the given event oid
     *
     * @param eventKey (String)
     */
    public synchronized void removeEventFromCache(String eventKey) {
        // A null key changes nothing and does not save.
        if (eventKey != null) {
            this.getCache().remove(eventKey);
            save();
        }
    }

    /**
     * Simply check in-memory cache for downloading/downloaded events with given event-id
     *
     * @param eventId (String) the event-id of the model
     * @return (JSONObject)
     */
    public synchronized JSONObject getCachedEvent(String eventId) {
        return this.getCache().get(eventId);
    }

    /**
     * Determine whether the given event ID is queued for download
     * @return (boolean)
     */
    public boolean isQueued(String eventId) {
        JSONObject event = getCachedEvent(eventId);
        return event != null && "queued".equals(event.optString("flag"));
    }

    /**
     * Determine whether the given event ID is paused for download
     * @return (boolean)
     */
    public boolean isPaused(String eventId) {
        JSONObject event = getCachedEvent(eventId);
        return event != null && "pausedDownload".equals(event.optString("flag"));
    }

    /**
     * Determine whether the given event ID is in a failed state
     * @return (boolean)
     */
    public boolean isFailed(String eventId) {
        JSONObject event = getCachedEvent(eventId);
        return event != null && "failed".equals(event.optString("flag"));
    }


    /**
     * Determine whether the given event ID's download is currently downloading
     * @return (boolean)
     */
    public boolean isDownloading(String eventId) {
        JSONObject event = getCachedEvent(eventId);
        return event != null && "downloading".equals(event.optString("flag"));
    }
}
