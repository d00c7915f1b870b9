/*
 * Tests ZTracker's stored events and batched posting, and the events that GATrackerHelper hands to
 * the analytics tracker. The driver runs the SDK's scheduled work. The TrackDbHelper store is read
 * directly to see which events are still waiting.
 */
package com.dalvevan.beluga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.dalvevan.beluga.analytics.ZTracker;
import com.dalvevan.beluga.analytics.model.TrackDbHelper;
import com.dalvevan.beluga.service.BelugaBoost;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Analytics and GA events. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest extends JobHarness {

    /**
     * The dispatch interval in ms given to ZTracker.init; advancing the driver by it is expected
     * to run the next scheduled dispatch.
     */
    private static final int INTERVAL = 30000;

    /**
     * Closes the cursor each time, since await polls this repeatedly.
     */
    private static int storedEvents() {
        Cursor cursor = TrackDbHelper.getInstance().selectAll(100);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void trackerStoresEventsAndPostsThemInBatchesUntilTheServerAcceptsThem() throws Exception {
        Activity host = launchHost();
        ZTracker.init(host, ZTracker.TRACK_URL, INTERVAL);
        driver.settle();
        // init alone is expected to post the three system events once each and then empty the
        // store.
        for (String system : new String[] {"__##ACTIVATE##__", "__##LAUNCH##__", "__##ACTIVE##__"}) {
            assertRequests(1, "POST a.adplatform.example /track/1/logs", "\"action\":\"" + system + "\"");
        }
        assertTrue(await(() -> storedEvents() == 0));

        String closed = "http://a.adplatform.example/track/1/closed";
        // This URL is expected to be refused by the server, so posted events stay stored.
        ZTracker.setTrackUrl(closed);
        ZTracker.getInstance().trackEvent("game", "level_up", "stage 3", 3);
        // A resume and pause pair is expected to add a __##DURATION##__ event, giving two rows
        // with level_up.
        ZTracker.onResume(host);
        ZTracker.onPause(host);
        assertTrue("stored", await(() -> storedEvents() == 2));
        ZTracker.getInstance().dispatch();
        driver.settle();
        assertRequests(1, "/track/1/closed", "\"action\":\"level_up\"", "__##DURATION##__");
        assertEquals("kept while the server refuses", 2, storedEvents());

        ZTracker.setTrackUrl(ZTracker.TRACK_URL);
        // Restoring the accepted URL and advancing one interval lets the scheduled dispatch resend
        // both events, after which they are deleted.
        driver.advance(INTERVAL);
        driver.settle();
        assertRequests(1, "/track/1/logs", "\"label\":\"stage 3\",\"value\":3", "__##DURATION##__");
        assertTrue("deleted once accepted", await(() -> storedEvents() == 0));

        // After stop, a new event and two more intervals must add neither a request nor a stored
        // row.
        ZTracker.getInstance().stop();
        int sent = server.getRequests().size();
        ZTracker.getInstance().trackEvent("game", "level_up", "stage 4", 4);
        driver.advance(2 * INTERVAL);
        driver.settle();
        assertEquals("stopped", sent, server.getRequests().size());
        assertEquals(0, storedEvents());
    }

    @Test
    public void gaHelperHandsTheSdkEventsToTheTracker() throws Exception {
        policy();
        write("ads_1.json", "[" + splashAd(101, "com.example.game1") + "]");
        setUp(config(true, false, false));
        GATrackerHelper.getInstance(app);
        // Counting the events first keeps only those that requestAds adds.
        int before = GoogleAnalyticsTracker.getInstance().getEvents().size();
        new BelugaBoost(launchHost()).requestAds();
        driver.settle();
        List<String> events = GoogleAnalyticsTracker.getInstance().getEvents();
        events = events.subList(before, events.size());
        String label = GATrackerHelper.getLabel(app, null);
        for (String expected : new String[] {"BelugaBoost-3/Active/" + label + "/0", "BelugaBoost-3/GetPolicy/" + label + "-1/0",
                "BelugaBoost-3/GetPolicySuccessed/" + label + "/1", "BelugaBoost-3/GetAdInfoSuccessed/" + label + "/1"}) {
            // The expected events may appear in any order among the added ones.
            assertTrue(expected + " in " + events, events.contains(expected));
        }
    }
}
