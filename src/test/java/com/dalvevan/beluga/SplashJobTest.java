/*
 * Tests the splash ad through BelugaBoost and the SplashWindow layouts directly. The first test
 * shows a cached splash ad twice and checks its position, skip image, impression and click
 * tracking, hide timing and listener report. A third request is refused by the daily cap. The
 * second test builds Content by hand for centred, full-screen, floating and GIF layouts and checks
 * their geometry. It also checks the ContentListener callbacks, recorded by Told, through to
 * hiding. The third test checks oversized images are scaled to the screen width, and that an
 * unknown layout or empty Content never stays shown.
 */
package com.dalvevan.beluga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalvevan.beluga.service.BelugaBoost;
import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.view.gifview.GifView;
import com.dalvevan.beluga.view.splashwindow.Content;
import com.dalvevan.beluga.view.splashwindow.ContentListener;
import com.dalvevan.beluga.view.splashwindow.SplashWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Splash ad and splash layouts. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobTest extends JobHarness {

    @Test
    public void splashAdShowsAtTheBottomHidesInTimeAndOpensItsTarget() throws Exception {
        policy();
        write("ads_1.json", "[" + splashAd(101, "com.example.game1") + "]");
        setUp(config(true, false, false));
        BelugaBoost boost = new BelugaBoost(launchHost());
        boost.requestAds();
        driver.settle();

        boost.showSplashWindow();
        // The window appears asynchronously, so the test polls with await instead of relying on
        // settle.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog first = ShadowDialog.getLatestDialog();
        View window = first.getWindow().getDecorView();
        ImageView ad = find(window, ImageView.class).get(0);
        assertEquals(CacheFileHelper.getCacheFileAbsolutePath(HOST + "img/splash101.png"), shownFile(ad.getDrawable()));
        int[] at = new int[2];
        ad.getLocationInWindow(at);
        // The ad sits at the bottom when its top y plus its height equals the window height.
        assertEquals("at the bottom", window.getHeight(), at[1] + ad.getHeight());
        Button skip = find(window, Button.class).get(0);
        assertEquals(CacheFileHelper.getCacheFileAbsolutePath(HOST + "img/skip.png"), shownFile(skip.getBackground()));
        assertRequests(1, "/track/impr?ad=101&");
        assertTrue(heard("showAdsSuccessed(1)"));
        // The window is still up after 3000 ms and gone after 6500 ms in total.
        driver.advance(3000);
        assertTrue("still showing", first.isShowing());
        driver.advance(3500);
        assertFalse("hidden after its time", first.isShowing());

        boost.showSplashWindow();
        // The second call must produce a new dialog, not the first one again.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()));
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(driver.tapAd());
        assertEquals("market://details?id=com.example.game1", started().getDataString());
        assertRequests(1, "/track/click?ad=101&url=");
        assertTrue("hidden", await(() -> !second.isShowing()));

        boost.showSplashWindow();
        driver.settle();
        // A third call in the same day creates no dialog, so the latest dialog is still the
        // second. Only two impressions were sent.
        assertSame("capped at 2 a day", second, ShadowDialog.getLatestDialog());
        assertEquals(2, requests("/track/impr?ad=101&").size());
    }

    @Test
    public void splashLayoutsShowTheirContentAndSkipButtonAndTellTheListener() throws Exception {
        Activity host = launchHost();
        image("ad.png", 200, 120);
        image("ad.gif", 120, 80);
        image("skip.png", 30, 30);
        String[] kinds = {"centre", "full screen", "float", "gif"};
        for (int i = 0; i < kinds.length; i++) {
            Content content = new Content();
            // Indexes 0–2 use the PNG as contentType 1, and index 3 uses the GIF as contentType 2.
            // All four declare 120×80 content.
            content.imagePath = new File(data, i < 3 ? "img/ad.png" : "img/ad.gif").getPath();
            content.skipImagePath = new File(data, "img/skip.png").getPath();
            content.contentType = i < 3 ? 1 : 2;
            content.contentWidth = 120;
            content.contentHeight = 80;
            // Indexes map to layouts as follows: i=0 is layout 1 (centre), i=1 is 2 (full screen),
            // i=2 is 3 (float), and the GIF at i=3 uses layout 1.
            content.layoutType = i < 3 ? i + 1 : 1;
            content.displayTime = 3000;
            content.isUseDefaultAnim = true;
            final List<String> told = Collections.synchronizedList(new ArrayList<String>());
            final SplashWindow splash = new SplashWindow(host, content);
            // The anonymous listener records the call first and then dismisses the window. The
            // later isShowing check depends on this.
            splash.setContentListener(new Told(told) {
                @Override public void onHidedContent(View v, Content ct) {
                    super.onHidedContent(v, ct);
                    splash.dismiss();
                }
            });
            splash.show();
            driver.advance(100);
            View window = splash.getWindow().getDecorView();
            String kind = kinds[i];
            assertEquals(kind, 1, find(window, Button.class).size());
            if (i == 3) {
                GifView gif = find(window, GifView.class).get(0);
                // The GIF view is drawn into a bitmap of its own size. The shadow's draw log must
                // show the frame drawn at the content's 120×80.
                Bitmap drawn = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
                gif.draw(new Canvas(drawn));
                assertTrue(kind + " picture drawn at its size", shadowOf(drawn).getDescription()
                        .contains("Bitmap at (0,0) with height=80 and width=120"));
            } else {
                final ImageView shown = find(window, ImageView.class).get(0);
                // The full-screen layout carries the image as the view background; the others use
                // the drawable.
                assertEquals(kind, content.imagePath, shownFile(i == 1 ? shown.getBackground() : shown.getDrawable()));
                int[] at = new int[2];
                shown.getLocationInWindow(at);
                if (i == 0) {
                    // The image is centred when the left gap equals the right gap, that is 2·x +
                    // width = window width, and likewise vertically.
                    assertEquals(kind, window.getWidth(), 2 * at[0] + shown.getWidth());
                    assertEquals(kind, window.getHeight(), 2 * at[1] + shown.getHeight());
                } else if (i == 1) {
                    assertEquals(kind, window.getWidth(), shown.getWidth());
                } else {
                    // The float layout moves the image, so both coordinates must eventually differ
                    // from the first reading.
                    final int x = at[0], y = at[1];
                    assertTrue(kind + " floats", await(() -> {
                        int[] now = new int[2];
                        shown.getLocationInWindow(now);
                        return now[0] != x && now[1] != y;
                    }));
                }
            }
            assertTrue(kind + told, await(() -> told.contains("onShowedContent")));
            // Advancing 5000 ms passes the 3000 ms display time, after which onHidedContent must
            // arrive.
            driver.advance(5000);
            assertTrue(kind + told, await(() -> told.contains("onHidedContent")));
            assertTrue(kind + told, told.containsAll(Arrays.asList("contentReady", "skipImageReady", "onShowContent")));
            assertFalse(kind, splash.isShowing());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void oversizedContentFitsTheScreenEvenWithoutASkipImageAndUnusableContentCloses() throws Exception {
        Activity host = launchHost();
        image("wide.png", 960, 200);
        int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
        for (int layoutType : new int[] {1, 3, 9}) {
            Content content = new Content();
            content.imagePath = new File(data, "img/wide.png").getPath();
            // The skip image path points at a file this test never creates.
            content.skipImagePath = new File(data, "img/none.png").getPath();
            content.layoutType = layoutType;
            content.displayTime = 3000;
            content.isUseDefaultAnim = true;
            SplashWindow splash = new SplashWindow(host, content);
            splash.show();
            driver.advance(100);
            // Layout 9 is not one of the known layouts, so the window must not stay shown.
            if (layoutType == 9) {
                assertFalse("unknown layout", splash.isShowing());
            } else {
                ImageView shown = find(splash.getWindow().getDecorView(), ImageView.class).get(0);
                // The 960 px image must be scaled to exactly the display width for layouts 1 and
                // 3.
                assertEquals("layout " + layoutType, screenWidth, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
                splash.dismiss();
            }
        }
        // A Content with no fields set cannot be shown, so the window closes.
        SplashWindow unavailable = new SplashWindow(host, new Content());
        unavailable.show();
        driver.advance(100);
        assertFalse("unavailable content", unavailable.isShowing());
    }

    /** Records the names of the ContentListener calls. */
    private static class Told implements ContentListener {
        /**
         * The list is supplied by the caller, which keeps it synchronized and polls it with await.
         */
        final List<String> told;
        Told(List<String> told) { this.told = told; }
        public void skipImageReady(View v, Content ct) { told.add("skipImageReady"); }
        public void skipImageNotReady(View v, Content ct) { told.add("skipImageNotReady"); }
        public void contentReady(View v, Content ct) { told.add("contentReady"); }
        public void contentNotReady(View v, Content ct) { told.add("contentNotReady"); }
        public void onShowContent(View v, Content ct) { told.add("onShowContent"); }
        public void onShowedContent(View v, Content ct) { told.add("onShowedContent"); }
        public void onHideContent(View v, Content ct) { told.add("onHideContent"); }
        public void onHidedContent(View v, Content ct) { told.add("onHidedContent"); }
        public void destoryContent(View v, Content ct) { told.add("destoryContent"); }
        public void clickSkipBtn(View v, Content ct) { told.add("clickSkipBtn"); }
        public void clickContent(View v, Content ct) { told.add("clickContent"); }
    }
}
