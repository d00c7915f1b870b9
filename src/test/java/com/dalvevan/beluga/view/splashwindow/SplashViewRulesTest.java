/*
 * Checks that a FloatView removed from its window and added back starts polling orientation and
 * moving its image again. The test shows the view, waits for a portrait report, hides it and waits
 * until it is GONE. It then removes the view, switches to landscape, adds it back and shows it.
 * Last, it waits for a landscape report and for the newest ImageView to change both window
 * coordinates.
 */
package com.dalvevan.beluga.view.splashwindow;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvevan.beluga.JobHarness;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A splash view taken off the window and shown again: orientation polling and floating. */
@RunWith(RobolectricTestRunner.class)
public class SplashViewRulesTest extends JobHarness {

    @Test
    public void aFloatViewPutBackOnTheWindowPollsAndFloatsAgain() throws Exception {
        Activity host = launchHost();
        FrameLayout root = new FrameLayout(host);
        host.setContentView(root);
        image("ad.png", 120, 80);
        Content content = new Content();
        // Points the content at img/ad.png under the harness's data folder, the name passed to
        // image on the line above.
        content.imagePath = new File(data, "img/ad.png").getPath();
        content.layoutType = 3;
        content.displayTime = 60000;
        content.isUseDefaultAnim = true;
        final FloatView view = new FloatView(app, content, null);
        final List<Integer> turns = Collections.synchronizedList(new ArrayList<Integer>());
        // The listener adds every orientation value it is given to turns.
        view.setOrientationChangeListener(turns::add);
        root.addView(view);
        view.show();
        assertTrue(await(() -> turns.contains(Configuration.ORIENTATION_PORTRAIT)));
        view.hide();
        // Moves the harness clock forward 2 seconds after hide, and the view must then reach GONE.
        driver.advance(2000);
        assertTrue(await(() -> view.getVisibility() == View.GONE));

        root.removeView(view);
        // The change to landscape happens while the view is off the window, so a landscape report
        // can only come from polling that resumed after it was added back.
        RuntimeEnvironment.setQualifiers("+land");
        root.addView(view);
        view.show();
        assertTrue("polls again", await(() -> turns.contains(Configuration.ORIENTATION_LANDSCAPE)));
        List<ImageView> shown = find(view, ImageView.class);
        // Takes the last ImageView that find returns inside the view.
        final ImageView latest = shown.get(shown.size() - 1);
        final int[] at = new int[2];
        // Waits until the image is laid out, so its first location reading is meaningful.
        assertTrue(await(() -> latest.getWidth() > 0));
        latest.getLocationInWindow(at);
        assertTrue("floats again", await(() -> {
            int[] now = new int[2];
            latest.getLocationInWindow(now);
            // Both coordinates must differ from the first reading, so movement along one axis
            // alone does not pass.
            return now[0] != at[0] && now[1] != at[1];
        }));
    }
}
