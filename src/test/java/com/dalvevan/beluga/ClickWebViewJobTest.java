/*
 * Checks that PerformClickWebView loads a click URL, and that loading an empty string leaves the
 * last loaded URL unchanged, so an empty URL is ignored.
 */
package com.dalvevan.beluga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dalvevan.beluga.service.PerformClickWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Click web view. */
@RunWith(RobolectricTestRunner.class)
public class ClickWebViewJobTest extends JobHarness {

    @Test
    public void clickWebViewLoadsAUrlAndIgnoresAnEmptyOne() {
        PerformClickWebView view = new PerformClickWebView(launchHost(), "com.example.game1", 1);
        String click = HOST + "track/click?ad=101";
        view.loadUrl(click);
        assertEquals(click, shadowOf(view).getLastLoadedUrl());
        view.loadUrl("");
        assertEquals(click, shadowOf(view).getLastLoadedUrl());
    }
}
