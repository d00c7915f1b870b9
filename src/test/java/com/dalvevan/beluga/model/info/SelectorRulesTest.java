/*
 * Checks how AdInfoSelector picks one ad from a list in modes 1, 2 and 3 and in an unknown mode.
 * It also checks that a push ad that has only an id and a package key still parses. Each ad comes
 * from parseAdInfo on a small JSON object, so id, priority and weight go through the same parser
 * as server data. The weight test overrides nextInt with a fixed draw, so the ad picked for every
 * possible draw can be checked exactly.
 */
package com.dalvevan.beluga.model.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdInfoSelector: first-item, priority and weight modes; a push ad's optional keys. */
@RunWith(RobolectricTestRunner.class)
public class SelectorRulesTest {

    /**
     * The id, priority and weight are placed in the JSON text unquoted, so the parser reads them
     * as numbers.
     */
    private static AdInfo ad(int id, int priority, int weight) throws Exception {
        AdInfo info = new AdInfo();
        info.parseAdInfo(new JSONObject("{\"id\":" + id + ",\"priority\":" + priority
                + ",\"weight\":" + weight + "}"));
        return info;
    }

    private static ArrayList<AdInfo> list(AdInfo... ads) {
        return new ArrayList<AdInfo>(Arrays.asList(ads));
    }

    @Test
    public void pushAdWithoutTitleTextOrIconStillParses() {
        // Type 2 makes the factory return PushNotificationAdInfo objects, which the cast below
        // depends on.
        ArrayList<AdInfo> ads = new AdInfoParseFactory(2, "[{\"id\": 7, \"pn\": \"com.example.a\"}]")
                .parseAdInfoList();
        PushNotificationAdInfo push = (PushNotificationAdInfo) ads.get(0);
        assertEquals("com.example.a", push.getPromotePackageName());
        // Joining the three getters and comparing with "" shows that each missing key gives an
        // empty string, because a null would join as the text "null".
        assertEquals("", push.getTitle() + push.getDescription() + push.getIconUrl());
    }

    @Test
    public void defaultAndUnknownModesTakeTheFirst() throws Exception {
        ArrayList<AdInfo> ads = list(ad(1, 1, 1), ad(2, 9, 9));
        // Modes 1 and 7 both return the first element itself and ignore the second element's
        // priority of 9.
        assertSame(ads.get(0), new AdInfoSelector<AdInfo>(ads, 1).selectAdInfo());
        assertSame(ads.get(0), new AdInfoSelector<AdInfo>(ads, 7).selectAdInfo());
        // An empty list gives null rather than an exception.
        assertNull(new AdInfoSelector<AdInfo>(new ArrayList<AdInfo>(), 2).selectAdInfo());
    }

    @Test
    public void priorityModeTakesTheEarliestHighest() throws Exception {
        // Priority 3 appears at index 2 and at index 3, and the earlier one must win; the null at
        // index 1 must be skipped.
        ArrayList<AdInfo> ads = list(ad(1, 1, 1), null, ad(3, 3, 1), ad(4, 3, 1), ad(5, 0, 1));
        assertSame(ads.get(2), new AdInfoSelector<AdInfo>(ads, 2).selectAdInfo());
        ArrayList<AdInfo> zero = list(null, ad(2, 0, 1));
        // Priority 0 does not exclude an ad: the only non-null entry is still chosen.
        assertSame(zero.get(1), new AdInfoSelector<AdInfo>(zero, 2).selectAdInfo());
    }

    @Test
    public void weightModeMapsEachBetToItsShare() throws Exception {
        final ArrayList<AdInfo> ads = list(ad(1, 1, 1), ad(2, 1, 3), ad(3, 1, 0), ad(4, 1, 2));
        // The weights 1, 3, 0 and 2 sum to 6. Draw 0 maps to ad 0, draws 1 to 3 to ad 1 and draws
        // 4 to 5 to ad 3, while the weight-0 ad owns no draw.
        int[] expected = {0, 1, 1, 1, 3, 3};
        for (int bet = 0; bet < expected.length; bet++) {
            final int fixed = bet;
            AdInfoSelector<AdInfo> selector = new AdInfoSelector<AdInfo>(ads, 3) {
                @Override
                protected int nextInt(int max) {
                    // The bound passed to nextInt must be the weight total, 6.
                    assertEquals(6, max);
                    return fixed;
                }
            };
            assertSame("bet " + bet, ads.get(expected[bet]), selector.selectAdInfo());
        }
    }

    @Test
    public void weightModeNeverPicksZeroWeight() throws Exception {
        ArrayList<AdInfo> ads = list(ad(1, 1, 1), ad(2, 1, 0), ad(3, 1, 3));
        AdInfoSelector<AdInfo> selector = new AdInfoSelector<AdInfo>(ads, 3);
        Set<String> picked = new HashSet<String>();
        // the chance of missing the weight-1 ad in 500 tries is 0.75^500
        for (int i = 0; i < 500; i++) {
            picked.add(selector.selectAdInfo().getId());
        }
        // Ids are read back as strings, so the picks are compared as "1" and "3".
        assertEquals(new HashSet<String>(Arrays.asList("1", "3")), picked);
        // When every non-null ad has weight 0, there is nothing to draw and the result is null.
        assertNull(new AdInfoSelector<AdInfo>(list(ad(1, 1, 0), null), 3).selectAdInfo());
    }
}
