/*
 * Tests TrackerHelper's click list in the "track" preferences and PackageAddedReceiver's install
 * report. setUp routes HTTP through AdServer as a proxy, so the report's request line can be read
 * back. trackList reads the stored JSON array directly, and installReports filters the server's
 * log. The receiver's report and the removal from the list complete after onReceive returns, so
 * the test polls for each with a time limit.
 */
package com.dalvevan.beluga.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalvevan.beluga.model.info.AdManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AdServer;

/** The click list and the install report sent when a clicked package is added. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Context mContext;
    private AdServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AdManager.initialize(mContext);
        mServer = new AdServer(mTmp.getRoot());
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    /**
     * Returns "[]" when nothing is stored, so an empty list still parses.
     */
    private JSONArray trackList() throws Exception {
        return new JSONArray(mContext.getSharedPreferences("track", Context.MODE_PRIVATE)
                .getString("track_list", "[]"));
    }

    /**
     * Keeps request lines that mention /stats/install, oldest first.
     */
    private List<String> installReports() {
        List<String> result = new ArrayList<String>();
        for (String line : mServer.getRequests()) {
            if (line.contains("/stats/install")) {
                result.add(line);
            }
        }
        return result;
    }

    @Test
    public void clicksAreAppendedToTheTrackList() throws Exception {
        long before = System.currentTimeMillis();
        assertTrue(TrackerHelper.addClickEvent(mContext, "com.example.a", 1));
        assertTrue(TrackerHelper.addClickEvent(mContext, "com.example.b", 2));
        // An empty package name is refused and not stored, which is why the list holds two
        // entries.
        assertFalse(TrackerHelper.addClickEvent(mContext, "", 1));
        JSONArray list = trackList();
        assertEquals(2, list.length());
        JSONObject second = list.getJSONObject(1);
        assertEquals("com.example.b", second.getString("pn"));
        assertEquals(2, second.getInt("type"));
        assertEquals(TrackerHelper.ACTION_CLICK, second.getInt("action"));
        // t is a millisecond timestamp taken no earlier than the start of the test.
        assertTrue(second.getLong("t") >= before);
    }

    @Test
    public void addedPackageReportsInstallOfItsClickAndRemovesIt() throws Exception {
        TrackerHelper.addClickEvent(mContext, "com.example.game1", 1);
        TrackerHelper.addClickEvent(mContext, "com.example.other", 2);
        // the intent Android delivers (Robolectric matches no manifest receiver to a package: URI)
        new PackageAddedReceiver().onReceive(mContext, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.game1")));
        // Waits up to 100 × 100 ms, about 10 seconds, for the first report.
        for (int i = 0; i < 100 && installReports().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The extra 300 ms lets any second report arrive, so the count of one also rules out
        // duplicates.
        Thread.sleep(300);
        List<String> reports = installReports();
        assertEquals(1, reports.size());
        // The host stays in the logged line because the request went through the proxy; app_id is
        // the added package.
        assertTrue(reports.get(0), reports.get(0).startsWith(
                "GET stats.tracker.example /stats/install?app_id=com.example.game1&isu="));
        // The list may shrink after the report is sent, so this waits up to about 5 seconds for
        // one entry.
        for (int i = 0; i < 50 && trackList().length() != 1; i++) {
            Thread.sleep(100);
        }
        JSONArray left = trackList();
        assertEquals(1, left.length());
        assertEquals("com.example.other", left.getJSONObject(0).getString("pn"));
    }
}
