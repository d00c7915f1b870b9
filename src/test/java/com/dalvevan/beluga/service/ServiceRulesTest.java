/*
 * Tests how ShowPushNotificationTask schedules a push, and that AsyncAdsSpecTask and
 * AsyncAdInfoTask report a server error as failed. setUp starts AdServer on an empty folder and
 * routes HTTP through it as a proxy. It also registers a listener that records each sync callback
 * in mHeard. tearDown clears the listener and proxy properties and stops the server. pushDelay
 * stores a spec and a last-show time, runs the task's background step on the test thread, and
 * measures the delay of the message it posted on the main looper.
 */
package com.dalvevan.beluga.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.dalvevan.beluga.model.AdListener;
import com.dalvevan.beluga.model.RequestParams;
import com.dalvevan.beluga.model.UserConfig;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.AdServer;

/** The push interval and due check, and failed syncs reported as failed. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    /**
     * Kept as a long so that products such as 24 * HOUR are long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Context mContext;
    private AdServer mServer;
    private final List<String> mHeard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AdManager.initialize(mContext);
        // an empty data folder: the policy answers 500 and every ad type 404
        mServer = new AdServer(mTmp.getRoot());
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        AdManager.setAdListener(new AdListener() {
            public void syncSpecSuccessed(String m) { mHeard.add("spec ok"); }
            public void syncSpecFailed(String m) { mHeard.add("spec failed"); }
            public void syncAdInfoSuccessed(int t, String m) { mHeard.add("info ok " + t); }
            public void syncAdInfoFailed(int t, String m) { mHeard.add("info failed " + t); }
            public void showAdsSuccessed(int t, String m) { }
            public void showAdsFailed(int t, String m) { }
        });
    }

    @After
    public void tearDown() {
        AdManager.setAdListener(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    /** Runs the push check and returns how long until the queued push runs. */
    private long pushDelay(int days, int times, int pushTimes, long sinceLastShow) {
        // The spec is for ad type 2, with day, times and push_times taken from the arguments.
        PreferencesHelper.savePushNotificationSpec(mContext, "{\"ad_type\":2,\"day\":" + days
                + ",\"times\":" + times + ",\"push_times\":" + pushTimes + "}");
        // The last show time is placed sinceLastShow milliseconds before now.
        PreferencesHelper.saveLastShowTime(mContext, 2, System.currentTimeMillis() - sinceLastShow);
        ShowPushNotificationTask task = new ShowPushNotificationTask(mContext);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running what is already queued means that, afterwards, the next scheduled task should be
        // the one posted by the background step.
        looper.idle();
        // Called directly, so the scheduling happens before the next line checks for message 0.
        task.doInBackground();
        assertTrue(task.handler.hasMessages(0));
        // The next scheduled time minus the current uptime is the delay, so 0 means the push is
        // due now.
        return looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void pushIsDueOnceDaysOverTimesHasPassed() {
        // One day over two times gives a 12-hour interval. The last show was 12 hours and 1 minute
        // ago, so the push is due and 12 hours is stored.
        assertEquals(0, pushDelay(1, 2, 0, 12 * HOUR + 60000));
        assertEquals(12 * HOUR, PreferencesHelper.getPushInterval(mContext));
    }

    @Test
    public void intervalUnderFourHoursBecomesADayAndPushWaits() {
        // 1 day / 8 = 3 h is under the floor, so 13 h after the last push is not yet due
        assertEquals(4 * HOUR, pushDelay(1, 8, 0, 13 * HOUR));
        // The stored interval is raised to a whole day.
        assertEquals(24 * HOUR, PreferencesHelper.getPushInterval(mContext));
    }

    @Test
    public void serverPushCountBelowTheDailyCapStillPushes() {
        // 4 times in 2 days allow 2 pushes a day: the server's count of 1 leaves room, 2 does not
        assertEquals(0, pushDelay(2, 4, 1, 13 * HOUR));
        // With the server count at the cap of 2, the same timing gives a 4-hour wait instead of 0.
        assertEquals(4 * HOUR, pushDelay(2, 4, 2, 13 * HOUR));
    }

    @Test
    public void specSyncAnsweredWithErrorIsReportedFailed() {
        UserConfig config = new UserConfig();
        config.setAdType(3);
        AdManager.setUserConfig(config);
        // policy.json is missing from the folder, so the server answers 500 and the task must call
        // syncSpecFailed.
        new AsyncAdsSpecTask(mContext).doInBackground();
        assertEquals(Arrays.asList("spec failed"), mHeard);
        // Exactly one request arrives, so this error answer is not retried.
        assertEquals(1, mServer.getRequests().size());
        assertTrue(mServer.getRequests().get(0).contains("/api/1/policy/get_policy.json"));
    }

    @Test
    public void adInfoSyncAnsweredWithErrorIsReportedFailed() {
        // Takes the counter before the sync so the test can show that a failed sync leaves it
        // unchanged.
        int preqs = RequestParams.getPreqs();
        // No ads_2.json exists, so the server answers 404 and the background step returns null.
        assertNull(new AsyncAdInfoTask(mContext, 2).doInBackground());
        assertEquals(Arrays.asList("info failed 2"), mHeard);
        assertEquals(preqs, RequestParams.getPreqs());
        assertTrue(mServer.getRequests().get(0).contains("/api/1/ads/get_ads.json"));
    }
}
