/*
 * Checks Content.available by setting a Content's fields directly and changing one at a time,
 * first for a still image and then for a GIF.
 */
package com.dalvevan.beluga.view.splashwindow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content.available: a path, then a size for GIFs or a display time for still images. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    @Test
    public void stillImageNeedsPathAndDisplayTime() {
        Content c = new Content();
        c.displayTime = 3000;
        // A display time without an image path is not enough.
        assertFalse(c.available());
        c.imagePath = "/cache/a";
        assertTrue(c.available());
        c.displayTime = 0;
        c.contentWidth = 100;
        c.contentHeight = 100;
        // With a display time of 0, a still image is unavailable even when its size is set.
        assertFalse(c.available());
    }

    @Test
    public void gifNeedsBothSidesWhateverTheDisplayTime() {
        Content c = new Content();
        c.imagePath = "/cache/a";
        c.contentType = BaseView.CONTENT_TYPT_GIF;
        c.displayTime = 3000;
        c.contentWidth = 100;
        // A GIF with only a width fails, even with a display time.
        assertFalse(c.available());
        c.contentHeight = 50;
        c.displayTime = -1;
        // Once both sides are set, a display time of -1 does not stop a GIF.
        assertTrue(c.available());
    }
}
