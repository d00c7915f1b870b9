/*
 * Tests UserConfig rules. The open flags only add bits to the ad-type mask, while setAdType
 * replaces the mask. setKeyword joins at most ten words with ';' and ignores empty or null input.
 * asJsonString and parse round-trip the mask, keywords and test mode, and parse returns null for
 * empty or malformed text.
 */
package com.dalvevan.beluga.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UserConfig: the ad-type bit mask, the keyword list and the stored form. */
@RunWith(RobolectricTestRunner.class)
public class UserConfigRulesTest {

    @Test
    public void openFlagsSetMaskBitsAndSetAdTypeReplacesThem() {
        UserConfig config = new UserConfig();
        config.setOpenSplashWindow(true);
        config.setOpenBanner(true);
        assertEquals(Model.AdType.SPLASHWINDOW | Model.AdType.BANNER, config.getAdType());
        config.setOpenPushNotification(true);
        config.setOpenHotApps(true);
        // Four open flags give 15, that is four distinct bits.
        assertEquals(15, config.getAdType());
        // closing a flag leaves its bit set
        config.setOpenHotApps(false);
        assertEquals(15, config.getAdType());
        // setAdType replaces the whole mask instead of OR-ing into it, so 15 drops to 2.
        config.setAdType(Model.AdType.PUSHNOTIFICATION);
        assertEquals(2, config.getAdType());
    }

    @Test
    public void keywordsJoinAtMostTenAndEmptyListKeepsThem() {
        UserConfig config = new UserConfig();
        List<String> words = new ArrayList<String>();
        for (int i = 1; i <= 12; i++) {
            words.add("k" + i);
        }
        config.setKeyword(words);
        // Twelve words were given, and only k1 to k10 survive.
        assertEquals("k1;k2;k3;k4;k5;k6;k7;k8;k9;k10", config.getKeyword());
        // Both an empty list and null leave the previous keywords unchanged.
        config.setKeyword(Collections.<String>emptyList());
        config.setKeyword(null);
        assertEquals("k1;k2;k3;k4;k5;k6;k7;k8;k9;k10", config.getKeyword());
        // A single word is stored without any separator.
        config.setKeyword(Arrays.asList("solo"));
        assertEquals("solo", config.getKeyword());
    }

    @Test
    public void storedFormKeepsMaskAndKeywordsAndRejectsBadInput() {
        UserConfig config = new UserConfig();
        config.setOpenSplashWindow(true);
        config.setOpenHotApps(true);
        config.setKeyword(Arrays.asList("a b", "c"));
        config.setTestMode(true);
        // The round trip keeps mask 5, a keyword containing a space, and test mode.
        UserConfig back = UserConfig.parse(config.asJsonString());
        assertEquals(5, back.getAdType());
        assertEquals("a b;c", back.getKeyword());
        assertTrue(back.isTestMode());
        // A missing age reads as 0, while empty or malformed text yields null.
        assertEquals(0, UserConfig.parse("{}").getAge());
        assertNull(UserConfig.parse(""));
        assertNull(UserConfig.parse("{not json"));
    }
}
