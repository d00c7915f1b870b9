/*
 * Tests AdManager's splash frequency cap and its spec update. canShow() stores a period start and
 * a show count for ad type 1 through PreferencesHelper and then asks isNeedToShowSplashWindow. The
 * asserted limits fit ceil(times × (day + 1) / days), where day is the zero-based day within the
 * period. Elapsed periods move the start forward and reset the count. updateAdsSpec applies server
 * specs only to types open in the user's mask; other types keep the default spec, and an empty
 * list changes nothing.
 */
package com.dalvevan.beluga.model.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvevan.beluga.model.UserConfig;
import com.dalvevan.beluga.model.spec.PushNotificationSpec;
import com.dalvevan.beluga.model.spec.Spec;
import com.dalvevan.beluga.model.spec.SplashWindowSpec;
import com.dalvevan.beluga.util.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Splash frequency cap with its period roll-over, and the spec update against the ad-type mask. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerRulesTest {

    private static final long DAY = AdManager.DAY_MILLSIECOND;
    private static final long HOUR = AdManager.HOUR_MILLSIECOND;
    /**
     * There are two server specs. Type 1 has 2 days, 4 times and mode 2; type 2 has 3 days, 6
     * times, mode 3 and 5 pushes.
     */
    private static final String SPECS = "[{\"ad_type\":1,\"day\":2,\"times\":4,\"mode\":2},"
            + "{\"ad_type\":2,\"day\":3,\"times\":6,\"mode\":3,\"push_times\":5}]";

    private Context mContext;

    @Before
    public void setUp() {
        // AdManager is initialized with the application context before each test, since every rule
        // below reads or writes its preferences.
        mContext = RuntimeEnvironment.getApplication();
        AdManager.initialize(mContext);
    }

    private static Spec splash(int days, int times) {
        return SplashWindowSpec.parse("{\"ad_type\":1,\"day\":" + days + ",\"times\":" + times + "}");
    }

    /** Shows so far on the given day of the period, then whether one more may be shown. */
    private boolean canShow(Spec spec, long periodBegin, int shown) {
        // The period start and show count are saved under ad type 1, which
        // isNeedToShowSplashWindow then reads.
        PreferencesHelper.savePeriodBeginTime(mContext, 1, periodBegin);
        PreferencesHelper.saveShowTimes(mContext, 1, shown);
        return AdManager.isNeedToShowSplashWindow(spec);
    }

    private void setMask(int mask) {
        UserConfig config = new UserConfig();
        config.setAdType(mask);
        AdManager.setUserConfig(config);
    }

    @Test
    public void evenCapGrowsByTheDailyAverage() {
        // With 4 times over 2 days, day 0 allows ceil(4×1/2) = 2 shows and day 1 allows
        // ceil(4×2/2) = 4.
        Spec spec = splash(2, 4);
        long now = System.currentTimeMillis();
        assertTrue(canShow(spec, now - HOUR, 1));
        assertFalse(canShow(spec, now - HOUR, 2));
        assertTrue(canShow(spec, now - DAY - HOUR, 3));
        assertFalse(canShow(spec, now - DAY - HOUR, 4));
    }

    @Test
    public void unevenCapRoundsTheAverageUp() {
        // With 7 times over 3 days, day 0 allows ceil(7×1/3) = 3 shows and day 1 allows
        // ceil(7×2/3) = 5.
        Spec spec = splash(3, 7);
        long now = System.currentTimeMillis();
        assertTrue(canShow(spec, now - HOUR, 2));
        assertFalse(canShow(spec, now - HOUR, 3));
        assertTrue(canShow(spec, now - DAY - HOUR, 4));
        assertFalse(canShow(spec, now - DAY - HOUR, 5));
    }

    @Test
    public void elapsedPeriodsRollOverAndResetTheCount() {
        Spec spec = splash(3, 3);
        long begin = System.currentTimeMillis() - 7 * DAY - HOUR;
        // A start 7 days and 1 hour ago covers two whole 3-day periods. The start therefore moves
        // forward by 6 days, and the count of 9 resets to 0.
        assertTrue(canShow(spec, begin, 9));
        assertEquals(begin + 6 * DAY, PreferencesHelper.getPeriodBeginTime(mContext, 1));
        assertEquals(0, PreferencesHelper.getShowTimes(mContext, 1));
        // one day into the new period: the cap is 2
        PreferencesHelper.saveShowTimes(mContext, 1, 1);
        assertTrue(AdManager.isNeedToShowSplashWindow(spec));
        PreferencesHelper.saveShowTimes(mContext, 1, 2);
        assertFalse(AdManager.isNeedToShowSplashWindow(spec));
    }

    @Test
    public void noDaysOrNoTimesMeansNoCap() {
        long now = System.currentTimeMillis();
        // A spec with zero days or zero times allows a show even after 100.
        assertTrue(canShow(splash(0, 5), now, 100));
        assertTrue(canShow(splash(2, 0), now, 100));
    }

    @Test
    public void openedSplashGetsServerSpecAndNewPeriod() {
        // Mask 1 opens only the splash type. Its period start is set to five days ago before the
        // update, so the update must be seen to start a new period.
        setMask(1);
        long before = System.currentTimeMillis();
        PreferencesHelper.savePeriodBeginTime(mContext, 1, before - 5 * DAY);
        assertTrue(AdManager.updateAdsSpec(SPECS));

        Spec sw = AdManager.getSpec(1);
        assertEquals(2, sw.getDays());
        assertEquals(4, sw.getTimes());
        assertEquals(2, sw.getSelectionMode());
        assertTrue(PreferencesHelper.getPeriodBeginTime(mContext, 1) >= before);
        // the closed push type falls back to the default spec
        assertEquals(new PushNotificationSpec().asString(),
                ((PushNotificationSpec) AdManager.getSpec(2)).asString());
        // day 0 of the fresh period allows 4 / 2 = 2 showings
        PreferencesHelper.saveShowTimes(mContext, 1, 2);
        assertFalse(AdManager.isNeedToShowSplashWindow(sw));
    }

    @Test
    public void openedPushGetsServerSpecClosedSplashTheDefault() {
        // The splash type is closed in this mask, so it keeps the default spec and its period
        // start reads back -1.
        setMask(2 | 4);
        assertTrue(AdManager.updateAdsSpec(SPECS));

        PushNotificationSpec pn = (PushNotificationSpec) AdManager.getSpec(2);
        assertEquals(3, pn.getDays());
        assertEquals(6, pn.getTimes());
        assertEquals(3, pn.getSelectionMode());
        assertEquals(5, pn.getPushTimes());
        assertEquals(new SplashWindowSpec().asString(),
                ((SplashWindowSpec) AdManager.getSpec(1)).asString());
        assertEquals(-1, PreferencesHelper.getPeriodBeginTime(mContext, 1));
    }

    @Test
    public void emptySpecListKeepsStoredSpecs() {
        // With both types open, a later empty list makes updateAdsSpec return false and leaves the
        // stored times of 4 and 6 in place.
        setMask(3);
        AdManager.updateAdsSpec(SPECS);
        assertFalse(AdManager.updateAdsSpec("[]"));
        assertEquals(4, AdManager.getSpec(1).getTimes());
        assertEquals(6, AdManager.getSpec(2).getTimes());
    }
}
