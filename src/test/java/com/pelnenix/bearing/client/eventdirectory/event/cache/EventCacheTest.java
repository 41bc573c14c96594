/*
 * Checks that each download state stored in EventCache answers only its own query, and that the
 * states persist: a fresh instance still sees them, except for the removed event.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest {

    /**
     * The constructor is not public, so reflection opens it. Each call gives a new instance.
     */
    private static EventCache newCache() throws Exception {
        Constructor<EventCache> constructor = EventCache.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void flagsAnswerAndSurviveIntoANewInstance() throws Exception {
        EventCache cache = newCache();
        cache.addEventToCache(new JSONObject().put("oid", "a"), "queued");
        cache.addEventToCache(new JSONObject().put("oid", "b"), "downloading");
        cache.addEventToCache(new JSONObject().put("oid", "c"), "failed");
        cache.addEventToCache(new JSONObject().put("oid", "d"), "pausedDownload");
        assertTrue(cache.isQueued("a") && cache.isDownloading("b") && cache.isFailed("c") && cache.isPaused("d"));
        // Each state answers only its own query.
        assertFalse(cache.isDownloading("a") || cache.isQueued("b") || cache.isPaused("c") || cache.isFailed("d"));

        cache.removeEventFromCache("b");

        // A second instance reads the states back. b was removed, so it no longer reports
        // downloading.
        EventCache restored = newCache();
        assertTrue(restored.isQueued("a") && restored.isFailed("c") && restored.isPaused("d"));
        assertFalse(restored.isDownloading("b"));
    }
}
