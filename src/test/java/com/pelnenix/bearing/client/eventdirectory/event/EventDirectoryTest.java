/*
 * Starts the event directory screen under Robolectric against a local stub server and checks its
 * rows, paging, refresh, tab switching, row actions and the access-code dialog. Before each test
 * one event is saved as downloaded. launch starts the activity and waits for a named row. row and
 * tap find rows by the texts that EventDirectoryStart.rows joins with " | ", so each event row
 * begins with its name. Each test starts its own server, and the constructor points the app at it
 * through a system property.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static com.pelnenix.test.EventDirectoryStart.rows;
import static com.pelnenix.test.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appeH66QbAmbQ.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.test.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventDirectoryTest {

    /**
     * Set by launch and read by row and tap. pastTabListsNewestFirst reassigns list after the tab
     * switch replaces the view.
     */
    private EventDirectoryActivity activity;
    private RecyclerView list;

    @Before
    public void downloadProductSummit() throws Exception {
        // Product Summit is stored as downloaded, so its row offers Open in the tests below.
        Event.fromJSON(new JSONObject().put("oid", "ev-summit").put("name", "Product Summit")
                .put("start_date", "2030-01-01").put("end_date", "2030-01-01")).saveAsDownloaded();
    }

    private BaseEventListFragment launch(String rowShown) throws Exception {
        activity = Robolectric.setupActivity(EventDirectoryActivity.class);
        list = activity.findViewById(R.id.list);
        // Waits until a page has been delivered and bound; otherwise the row lookups that follow
        // could see an empty list.
        idleUntil(() -> rows(list).toString().contains(rowShown));
        // The cast assumes that the fragment in the directory container is a
        // BaseEventListFragment.
        return (BaseEventListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.directory_container);
    }

    /**
     * Matching the name plus the separator stops one name from matching a longer name that starts
     * with it. A missing row fails the test and shows the rows.
     */
    private String row(String name) {
        for (String row : rows(list)) {
            if (row.startsWith(name + " | ")) {
                return row;
            }
        }
        throw new AssertionError(name + " not in " + rows(list));
    }

    /**
     * Child i and rows(list).get(i) describe the same view, because rows reads the children in
     * order. Rows outside the laid-out children cannot be tapped.
     */
    private void tap(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rows(list).get(i).startsWith(name + " | ")) {
                list.getChildAt(i).findViewById(R.id.event_action_button).performClick();
            }
        }
    }

    @Test
    public void currentListPagesOnScrollAndRefreshesFromTheFirstPage() throws Exception {
        // With three events per page, the first page ends early enough that scrolling has a
        // further page to fetch.
        try (StubServer server = new StubServer("--page-size", "3")) {
            BaseEventListFragment fragment = launch("Product Summit");
            // The first child is a month header, which has a single text and therefore no
            // separator.
            assertFalse(rows(list).get(0).contains(" | "));
            assertTrue(row("City Marathon Expo").endsWith(" | Download"));
            assertTrue(row("Product Summit").endsWith(" | Open"));
            // The count includes header rows as well as events.
            int firstPage = fragment.adapter.getItemCount();

            // Scrolling to the last item of the first page makes the list ask for more. The wait
            // ends when the loader reports no further pages.
            list.scrollToPosition(firstPage - 1);
            idleUntil(() -> !fragment.adapter.hasMore());
            assertTrue(row("Design Week (preview)").endsWith(" | Preview"));
            assertTrue(fragment.adapter.getItemCount() > firstPage);

            // SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it
            // to start a refresh the way a swipe would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.swipeRefreshLayout)).onRefresh();
            // After the refresh, hasMore is true again and the count equals the first page, so the
            // list restarted from page one rather than appending.
            idleUntil(() -> fragment.adapter.hasMore() && !fragment.swipeRefreshLayout.isRefreshing());
            assertEquals(firstPage, fragment.adapter.getItemCount());
        }
    }

    @Test
    public void theSpinnerRowComesAndGoesWithHasMore() throws Exception {
        // A bare activity hosts the adapter on its own, with no loader or server involved.
        Activity host = Robolectric.setupActivity(Activity.class);
        list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setHasFixedSize(true);
        host.setContentView(list);
        EventsListRecyclerAdapter adapter = new EventsListRecyclerAdapter();
        // One Calendar item makes a single month-header row. While hasMore is true, one extra row
        // appears.
        adapter.swapData(new ArrayList<Object>(Collections.singletonList(Calendar.getInstance())));
        list.setAdapter(adapter);
        // Layout happens only when the main looper runs, so the child count is polled.
        idleUntil(() -> list.getChildCount() == 1);

        adapter.setHasMore(true);
        idleUntil(() -> list.getChildCount() == 2);
        adapter.setHasMore(false);
        idleUntil(() -> list.getChildCount() == 1);
    }

    @Test
    public void emptyViewShowsItsTitleWithoutEvents() throws Exception {
        // The server is given a data file with an empty events array, so every window returns no
        // events.
        File noEvents = File.createTempFile("events", ".json");
        Files.write(noEvents.toPath(), "{\"events\": []}".getBytes());
        try (StubServer server = new StubServer("--data", noEvents.getPath())) {
            activity = Robolectric.setupActivity(EventDirectoryActivity.class);
            View empty = activity.findViewById(R.id.empty_view);
            // The empty view becomes visible only after the empty result has arrived.
            idleUntil(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.directory_current_upcoming_events_empty_set),
                    ((TextView) activity.findViewById(R.id.empty_list_title)).getText().toString());
        }
    }

    /**
     * The tall-screen qualifier lays out enough rows as children for the names the test looks for.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void pastTabListsNewestFirst() throws Exception {
        try (StubServer server = new StubServer()) {
            launch("Product Summit");
            // Switching tabs replaces the list view, so list is cleared and found again inside the
            // wait condition.
            activity.findViewById(R.id.tab_past).performClick();
            list = null;
            // list is a field rather than a local so that the lambda can assign it.
            idleUntil(() -> (list = activity.findViewById(R.id.list)) != null && rows(list).toString().contains("Hackathon"));
            String rows = rows(list).toString();
            // The order checks compare positions in the joined text: Spring Conference, then Open
            // House, then Hackathon.
            assertTrue(rows.indexOf("Spring Conference") < rows.indexOf("Open House"));
            assertTrue(rows.indexOf("Open House") < rows.indexOf("Hackathon"));
        }
    }

    /**
     * The tall screen lays out every row these taps need.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void rowActionsOpenDownloadOrAskForTheCode() throws Exception {
        try (StubServer server = new StubServer("--page-size", "10")) {
            // Waiting for Partner Day, the locked event, ensures all three rows have been bound.
            launch("Partner Day");

            tap("Product Summit");
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // start caused by its own tap.
            assertEquals(EventOpeningActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            tap("City Marathon Expo");
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(EventDownloadingActivity.class.getName(), download.getComponent().getClassName());
            // No code was given, so the short_code query carries the text null.
            assertTrue(download.getStringExtra("directoryInfoUrl").endsWith("/events/ev-now?short_code=null"));

            tap("Partner Day");
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // A locked event opens the code dialog instead of starting an activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /**
     * Taps the locked row and returns the dialog once it is showing.
     */
    private AlertDialog codeDialog() throws Exception {
        tap("Partner Day");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types the code, presses the positive button and waits until either the failure text is
     * visible or the dialog has closed. It returns the failure view in both cases.
     */
    private static TextView sendCode(AlertDialog dialog, String code) throws Exception {
        ((TextView) dialog.findViewById(R.id.event_passcode)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView failure = dialog.findViewById(R.id.failure_message);
        idleUntil(() -> failure.getVisibility() == View.VISIBLE || !dialog.isShowing());
        return failure;
    }

    /**
     * The tall screen keeps the Partner Day row laid out.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void shortCodeDialogChecksTheCodeWithTheServer() throws Exception {
        // The server is not in try-with-resources, because the test closes it part-way through to
        // go offline.
        StubServer server = new StubServer("--page-size", "10");
        launch("Partner Day");
        AlertDialog dialog = codeDialog();
        TextView code = dialog.findViewById(R.id.event_passcode);
        // Typing and then clearing the field shows that the send button follows the text, not only
        // its initial state.
        code.setText("4");
        code.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // A wrong code shows the download error, and the dialog stays open for another try.
        assertEquals(activity.getString(R.string.directory_event_item_download_error_message), sendCode(dialog, "1111").getText().toString());
        assertTrue(dialog.isShowing());

        // The accepted code closes the dialog and starts the download with the event's JSON.
        sendCode(dialog, "4242");
        assertFalse(dialog.isShowing());
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDownloadingActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("ev-locked", new JSONObject(download.getStringExtra("eventJson")).getString("oid"));

        // The server is closed only after the new dialog is showing, so the code check itself
        // fails to connect.
        AlertDialog offline = codeDialog();
        server.close();
        assertEquals(activity.getString(R.string.universal_fail_to_connect_try_again), sendCode(offline, "4242").getText().toString());
    }

    @Test
    public void aReplyWithoutTheEventShowsTheErrorAndTheDialogStays() throws Exception {
        try (StubServer server = new StubServer()) {
            // A plain FragmentActivity can show the dialog fragment without the directory screen.
            FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
            // A directory page: JSON, but no "event" object.
            LightWeightEvent event = LightWeightEvent.fromJSON(new JSONObject().put("oid", "ev-locked").put("start_date", "2030-01-01")
                    .put("end_date", "2030-01-01").put("directory_info_url", server.baseUrl + "/api/client/event_directory/app-demo/directory?window=current"));
            // The code check requests the event's directory_info_url, which here returns a
            // directory page rather than an event.
            CheckEventAccessDialog.newInstance(event).show(host.getSupportFragmentManager(), null);
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

            // A reply without the event gets the same message as a wrong code, no activity starts,
            // and the dialog stays.
            assertEquals(host.getString(R.string.directory_event_item_download_error_message), sendCode(dialog, "4242").getText().toString());
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(host).getNextStartedActivity());
        }
    }
}
