/*
 * Checks that analytics rows stored by PushEventInDB stay until FulfillmentService sends them to
 * the stubbed backend, and are removed once sent. The first test stores four rows: one from
 * opening the search dialog, one app event and two vertical events. It reads them back in order,
 * starts the service, waits for the table to empty and checks the single batch written to
 * events.jsonl. The second test stops the backend so the send fails, shows the row stays, and
 * shows that deleteEvents removes only the ids it is given.
 */
package com.alvavex.svenbenny.mibkit.eventsTracker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.FulfillmentServiceTest;
import com.alvavex.svenbenny.testing.BackendStubRule;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushEventInDBTest {

    /**
     * Stands in for the backend the service sends to; records reads what arrived, and stop makes
     * sending fail.
     */
    @Rule
    public BackendStubRule backend = new BackendStubRule();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PushEventInDB mEvents = PushEventInDB.getInstance();

    /** A row as IssueViewPager (jump link, event 3) or VerticalActionHandler (video, event 4) builds it. */
    private static VerticalEvents verticalRow(int eventId, String verticalId, String url, String duration) {
        // The issue id is fixed at 101; url or duration may be null, as the jump row has no
        // duration.
        VerticalEvents row = new VerticalEvents();
        row.setAnalytics_event_id(eventId);
        row.setIssue_id("101");
        row.setVertical_id(verticalId);
        row.setUrl(url);
        row.setDuration(duration);
        return row;
    }

    @Test
    public void rowsAreSentOnTheNextStartAndDeleted() throws Exception {
        // searching an issue: the search dialog records its row when it opens
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MIBIssue issue = new MIBIssue();
        // The product_id expected below, 101, is this path's last segment.
        issue.setMIBPath("/data/my_issues/101");
        SearchTextFragment.newInstance(issue).show(activity.getSupportFragmentManager(), "search");
        // Runs the show transaction now, so the dialog's row is stored before the others and comes
        // first.
        activity.getSupportFragmentManager().executePendingTransactions();
        // opening a folder, following a jump link, playing a video
        AppEvents folder = new AppEvents();
        folder.setAnalytics_event_id(1);
        mEvents.insertInDB(mContext, folder);
        mEvents.insertInDB(mContext, verticalRow(3, "images_story", "/$next", null));
        mEvents.insertInDB(mContext, verticalRow(4, "magazine_gallery", "file:///v.mp4", "12000"));

        List<JSONObject> rows = mEvents.getEvents(mContext);
        // Four rows in insertion order: the search row, then folder, jump and video.
        assertEquals(4, rows.size());
        assertEquals("issue", rows.get(0).getString("kind"));
        // The dialog's row has event id 2 and kind issue, while the folder row is told apart by
        // kind app.
        assertEquals(2, rows.get(0).getInt("analytics_event_id"));
        assertEquals("101", rows.get(0).getString("product_id"));

        Robolectric.buildService(FulfillmentService.class).create();
        // The table emptying is taken as the sign that the rows were sent and deleted.
        FulfillmentServiceTest.await(() -> mEvents.getEvents(mContext).isEmpty());
        List<String> sent = backend.records("events.jsonl");
        // All four rows go out in one request, as a single JSON array in stored order.
        assertEquals(1, sent.size());
        JSONArray events = new JSONArray(sent.get(0));
        assertEquals(4, events.length());
        assertEquals("app", events.getJSONObject(1).getString("kind"));
        assertEquals(1, events.getJSONObject(1).getInt("analytics_event_id"));
        JSONObject jump = events.getJSONObject(2);
        assertEquals(3, jump.getInt("analytics_event_id"));
        assertEquals("101", jump.getString("issue_id"));
        assertEquals("images_story", jump.getString("vertical_id"));
        assertEquals("/$next", jump.getString("url"));
        JSONObject video = events.getJSONObject(3);
        assertEquals(4, video.getInt("analytics_event_id"));
        assertEquals("magazine_gallery", video.getString("vertical_id"));
        assertEquals("12000", video.getString("duration"));
    }

    @Test
    public void rowsStayUntilSent() throws Exception {
        // With the backend stopped the send fails, and the row must still be stored a second
        // later.
        backend.stop();
        mEvents.insertInDB(mContext, verticalRow(3, "images_story", "/$next", null));
        Robolectric.buildService(FulfillmentService.class).create();
        long end = System.currentTimeMillis() + 1000;
        FulfillmentServiceTest.await(() -> System.currentTimeMillis() > end);
        List<JSONObject> rows = mEvents.getEvents(mContext);
        assertEquals(1, rows.size());

        // only the rows that went are deleted, not one stored meanwhile
        mEvents.insertInDB(mContext, verticalRow(4, "magazine_gallery", null, "0"));
        // Deletes by the id read back, so the row stored after that read remains.
        mEvents.deleteEvents(mContext, Collections.singletonList(rows.get(0).getLong("id")));
        rows = mEvents.getEvents(mContext);
        assertEquals(1, rows.size());
        assertEquals(4, rows.get(0).getInt("analytics_event_id"));
    }
}
