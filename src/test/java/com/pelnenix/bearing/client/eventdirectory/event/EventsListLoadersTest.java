/*
 * Tests the current and past event loaders page by page against a stub server. Downloaded hidden
 * events kept in the local database must be merged into the server's pages in date order, under
 * the right month headers. nextDelivery starts or advances a loader and waits for its next
 * delivery. eventOids checks where the headers fall and reduces a delivery to event oids. load
 * compares the first page and then the complete list.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static com.pelnenix.test.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.test.StubServer;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsListLoadersTest {

    /**
     * The window query picks the list. aServerErrorLeavesNoFurtherPages uses an unknown window.
     */
    private static final String DIRECTORY = "https://events.pelnenix.com/api/client/event_directory/app-demo/directory?window=";
    /**
     * One server process is shared by every test in the class and is started once.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer("--page-size", "3");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** Downloaded hidden events, as the download service leaves them in the app database. */
    @Before
    public void downloadHiddenEvents() throws Exception {
        // Offsets in days from today: two in the future and three in the past. The oid is "hidden"
        // plus the offset, so -5 gives hidden-5.
        for (int day : new int[] {12, 80, -5, -20, -90}) {
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DAY_OF_MONTH, day);
            // Dates are stored in the yyyy-MM-dd form that the date comparisons rely on.
            String date = DateUtility.formatDateToDeviceTimezone(start.getTime());
            Event.fromJSON(new JSONObject().put("oid", "hidden" + day).put("name", "Hidden").put("type", "hidden")
                    .put("start_date", date).put("end_date", date)).saveAsDownloaded();
        }
    }

    /**
     * The first call starts loading and later calls request the next page. Either way it waits for
     * the listener to add one delivery and returns it.
     */
    private static List<Object> nextDelivery(EventsListAsyncTaskLoader loader, List<List<Object>> deliveries) throws Exception {
        int count = deliveries.size();
        if (count == 0) {
            loader.startLoading();
        } else {
            loader.loadNextPage();
        }
        // count is captured before the request, so the wait needs exactly one new delivery.
        idleUntil(() -> deliveries.size() > count);
        return deliveries.get(count);
    }

    /**
     * Asserts that every event follows the header of its month, that no two headers of one month
     * follow each other, and returns the event oids in list order.
     */
    private static List<String> eventOids(List<Object> items) {
        List<String> oids = new ArrayList<String>();
        // Stays null until the first header is seen.
        Calendar header = null;
        for (Object item : items) {
            if (item instanceof Calendar) {
                // After the first header, a later header passes only once at least one event has
                // been collected.
                assertTrue(header == null || oids.size() > 0);
                if (header != null) {
                    // Months are compared as year * 12 + month; e.g. March 2030 is 2030 * 12 + 2 =
                    // 24362. Two consecutive headers of the same month give equal numbers.
                    assertNotEquals(header.get(Calendar.YEAR) * 12 + header.get(Calendar.MONTH),
                            ((Calendar) item).get(Calendar.YEAR) * 12 + ((Calendar) item).get(Calendar.MONTH));
                }
                header = (Calendar) item;
            } else {
                // Each event must fall in the month of the latest header. An event before any
                // header would throw on the null header.
                Calendar start = ((LightWeightEvent) item).getStartDate();
                assertEquals(header.get(Calendar.MONTH), start.get(Calendar.MONTH));
                assertEquals(header.get(Calendar.YEAR), start.get(Calendar.YEAR));
                oids.add(((LightWeightEvent) item).getOid());
            }
        }
        return oids;
    }

    private static void load(EventsListAsyncTaskLoader loader, List<String> firstPage, List<String> all) throws Exception {
        List<List<Object>> deliveries = new ArrayList<List<Object>>();
        // Every delivery is appended, so the index of the next delivery equals the current size of
        // the list.
        loader.registerListener(0, (l, data) -> deliveries.add(data));

        assertEquals(firstPage, eventOids(nextDelivery(loader, deliveries)));
        assertTrue(loader.hasMore());
        // The second delivery is compared with all oids, so it holds the whole list so far, not
        // just the new page.
        assertEquals(all, eventOids(nextDelivery(loader, deliveries)));
        assertFalse(loader.hasMore());
    }

    @Test
    public void currentEventsPageForwardAscendingWithDownloadedHiddenEvents() throws Exception {
        // hidden12 is merged into the first page between server events. hidden80 comes last, after
        // the final page.
        load(new CurrentAndFutureEventsListAsyncTaskLoader(RuntimeEnvironment.getApplication(), DIRECTORY + "current"),
                Arrays.asList("ev-now", "ev-summit", "hidden12", "ev-preview"),
                Arrays.asList("ev-now", "ev-summit", "hidden12", "ev-preview", "ev-locked", "ev-fair", "ev-gala", "hidden80"));
    }

    @Test
    public void pastEventsPageBackNewestFirstWithDownloadedHiddenEvents() throws Exception {
        // This server's constructor repoints the system property. The finally block restores the
        // shared server for the tests that run later.
        try (StubServer twoPerPage = new StubServer("--page-size", "2")) {
            load(new PastEventsListAsyncTaskLoader(RuntimeEnvironment.getApplication(), DIRECTORY + "past"),
                    Arrays.asList("hidden-5", "ev-past-1", "hidden-20", "ev-past-2"),
                    Arrays.asList("hidden-5", "ev-past-1", "hidden-20", "ev-past-2", "ev-past-3", "hidden-90"));
        } finally {
            System.setProperty("com.pelnenix.server", server.baseUrl);
        }
    }

    @Test
    public void aServerErrorLeavesNoFurtherPages() {
        EventsListAsyncTaskLoader loader = new CurrentAndFutureEventsListAsyncTaskLoader(RuntimeEnvironment.getApplication(), DIRECTORY + "unknown");
        // The failed load returns null and leaves hasMore false.
        assertNull(loader.loadInBackground());
        assertFalse(loader.hasMore());
    }
}
