/*
 * Tests the hot apps screen. showHotApps writes two type 4 ads, opens only hot apps and launches
 * HotAppsActivity through BelugaBoost. The tests then inspect its ListView rows, icon loading from
 * the cache and the web and unknown types. They also check install reports after row taps.
 */
package com.dalvevan.beluga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevan.beluga.hotapps.HotAppsActivity;
import com.dalvevan.beluga.service.BelugaBoost;
import com.dalvevan.beluga.util.CacheFileHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Hot apps and their icons, hot apps modes and install report. */
@RunWith(RobolectricTestRunner.class)
public class HotAppsJobTest extends JobHarness {

    private HotAppsActivity showHotApps() throws Exception {
        write("ads_4.json", "[" + appAd(401, "com.example.puzzle1", "Example Puzzle", "Block puzzles")
                + ", " + appAd(402, "com.example.notes1", "Example Notes", "Quick notes") + "]");
        setUp(config(false, false, true));
        new BelugaBoost(launchHost()).showHotApps();
        driver.settle();
        // The tests expect HotAppsActivity to be the top activity once the driver settles.
        return (HotAppsActivity) driver.topActivity();
    }

    @Test
    public void hotAppsListsTheAdsAndARowTapOpensItsClickUrl() throws Exception {
        HotAppsActivity hotApps = showHotApps();
        View screen = hotApps.getWindow().getDecorView();
        // In drawing order, the first visible ImageView is expected to be the title image.
        assertTrue("title image", showsAsset(find(screen, ImageView.class).get(0).getDrawable(), "hotapps_title.png"));
        ListView list = find(screen, ListView.class).get(0);
        assertEquals(2, list.getChildCount());
        String[][] rows = {{"401", "Example Puzzle", "Block puzzles"}, {"402", "Example Notes", "Quick notes"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(rows[i][2], ((TextView) row.findViewById(R.id.tv_des)).getText().toString());
            // appAd builds each icon URL from the ad id, so the icon must be decoded from that
            // URL's cache file.
            assertEquals(CacheFileHelper.getCacheFileAbsolutePath(HOST + "img/icon" + rows[i][0] + ".png"),
                    shownFile(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable()));
            assertTrue("arrow", showsAsset(((ImageView) row.findViewById(R.id.iv_arrow)).getDrawable(), "hotapps_arrow.png"));
            // Each shown row sends its ad's impression once.
            assertRequests(1, "/track/impr?ad=" + rows[i][0] + "&");
        }
        assertTrue(heard("showAdsSuccessed(4)"));
        // Binding each row again with its own view as convertView mimics a list recycle after
        // scrolling.
        for (int i = 0; i < rows.length; i++) {
            list.getAdapter().getView(i, list.getChildAt(i), list);
        }
        driver.settle();
        assertEquals("a row bound again sends no second impression", 2, requests("/track/impr?ad=").size());

        // Row 1 is ad 402; the opened intent's data is its click_url with the request parameters
        // appended after "&".
        assertTrue(driver.tapRow(1));
        String opened = started().getDataString();
        assertTrue(opened, opened.startsWith(HOST + "track/click?ad=402&url=market%3A%2F%2Fdetails%3Fid%3Dcom.example.notes1&"));
        // ad_type=4 marks the hot apps type.
        assertTrue(opened, opened.contains("&pid=pub-7&app_id=app-7&") && opened.contains("&ad_type=4&"));
    }

    @Test
    public void aCorruptCachedIconIsFetchedAgainAndARecycledRowKeepsItsNewIcon() throws Exception {
        // With invalid image data disallowed, the three bytes written below fail to decode as a
        // bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File cached = CacheFileHelper.getCacheFile(HOST + "img/icon401.png");
        cached.getParentFile().mkdirs();
        // Pre-fills icon401's cache file with bytes that are not an image.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        HotAppsActivity hotApps = showHotApps();
        ListView list = find(hotApps.getWindow().getDecorView(), ListView.class).get(0);
        View row = list.getChildAt(0);
        ImageView icon = (ImageView) row.findViewById(R.id.iv_icon);
        // The clock is advanced 600 ms before settling, by which time the refetched icon401 is
        // expected to be shown.
        driver.advance(600);
        driver.settle();
        assertEquals(cached.getAbsolutePath(), shownFile(icon.getDrawable()));
        // Exactly one request means the corrupt icon was fetched again once.
        assertRequests(1, "/img/icon401.png");

        // Corrupts icon401 again, then binds row 0 and then row 1 into the same view; the icon 402
        // shown last must not be replaced by the earlier position's load.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        list.getAdapter().getView(0, row, list);
        driver.settle();
        list.getAdapter().getView(1, row, list);
        driver.advance(600);
        driver.settle();
        assertEquals(CacheFileHelper.getCacheFileAbsolutePath(HOST + "img/icon402.png"), shownFile(icon.getDrawable()));
    }

    @Test
    public void hotAppsWebTypeLoadsItsPageAndAnUnknownTypeFails() throws Exception {
        // Launches HotAppsActivity directly with TYPE_WEB, without BelugaBoost or a written
        // policy.
        setUp(config(false, false, true));
        HotAppsActivity web = driver.launch(HotAppsActivity.class,
                new Intent(app, HotAppsActivity.class).putExtra(HotAppsActivity.KEY_TYPE, HotAppsActivity.TYPE_WEB));
        WebView page = find(web.getWindow().getDecorView(), WebView.class).get(0);
        assertFalse(shadowOf(page).getLastLoadedUrl().isEmpty());
        assertFalse(web.isFinishing());
        assertTrue(heard("showAdsSuccessed(4)"));

        // Type 9 is not a known type, so the activity finishes and the listener hears the failure.
        HotAppsActivity unknown = driver.launch(HotAppsActivity.class,
                new Intent(app, HotAppsActivity.class).putExtra(HotAppsActivity.KEY_TYPE, 9));
        assertTrue(unknown.isFinishing());
        assertTrue(heard.toString(), heard("showAdsFailed(4): hot apps request type error"));
    }

    @Test
    public void installingAClickedAppReportsEachClickOnce() throws Exception {
        showHotApps();
        // Row 0 is tapped twice and row 1 once, so puzzle1 has two clicks and notes1 one.
        assertTrue(driver.tapRow(0));
        assertTrue(driver.tapRow(0));
        assertTrue(driver.tapRow(1));
        driver.settle();
        // Installing puzzle1 is expected to report each of its two clicks; notes1 was never
        // installed, so it reports nothing.
        driver.install("com.example.puzzle1");
        driver.settle();
        assertRequests(2, "stats.tracker.example /stats/install?app_id=com.example.puzzle1&");
        assertEquals(0, requests("/stats/install?app_id=com.example.notes1&").size());

        // Installing puzzle1 again adds no report.
        driver.install("com.example.puzzle1");
        driver.settle();
        assertEquals("reported clicks are removed, so a reinstall reports nothing", 2,
                requests("/stats/install?app_id=com.example.puzzle1&").size());
    }
}
