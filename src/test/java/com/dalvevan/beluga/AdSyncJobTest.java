/*
 * Robolectric tests of the ad request flow. Each test writes policy and ad JSON into the data
 * folder that AdServer is built on and sets up the SDK through JobHarness. It then calls
 * BelugaBoost and settles the driver. Finally it checks the server's logged requests, the
 * AdListener calls, the stored specs and the cached image files.
 */
package com.dalvevan.beluga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dalvevan.beluga.model.UserConfig;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.model.spec.Spec;
import com.dalvevan.beluga.service.BelugaBoost;
import com.dalvevan.beluga.util.CacheFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Set up and request ads. */
@RunWith(RobolectricTestRunner.class)
public class AdSyncJobTest extends JobHarness {

    @Test
    public void setUpIsSentWithEveryRequestAndTheListenerIsTold() throws Exception {
        // The policy covers splash (type 1, 2 a day, mode 2), push (type 2, 2 a day) and hot apps
        // (type 4).
        policy();
        write("ads_2.json", "[" + appAd(201, "com.example.news1", "Example News", "Headlines") + "]");
        // config(false, true, false) opens only push, so only ads_2.json, holding ad 201, is
        // expected to be requested.
        UserConfig config = config(false, true, false);
        config.setAge(30);
        config.setGender(1);
        config.setKeyword(Arrays.asList("puzzle", "music"));
        setUp(config);
        AdManager.setDebugMode(true);
        AdManager.setEnablePushVibrate(true);

        BelugaBoost boost = new BelugaBoost(launchHost());
        boost.requestAds();
        driver.settle();
        boost.showPushNotification();
        driver.settle();

        // Showing the push notification must hit ad 201's impr_url exactly once.
        assertRequests(1, "/track/impr?ad=201&");
        List<String> policy = requests("/api/1/policy/get_policy.json");
        assertEquals(1, policy.size());
        // One policy request, even though both requestAds and showPushNotification ran, and it
        // names the app and the push type.
        assertTrue(policy.get(0), policy.get(0).contains("app_id=app-7") && policy.get(0).contains("ad_type=2"));
        List<String> sent = requests("ad.adnetwork.example /api/1/ads/");
        sent.addAll(requests("ad.adnetwork.example /track/"));
        assertTrue(sent.toString(), sent.size() >= 2);
        for (String line : sent) {
            // Each parameter is matched with "&" on both sides, so it must sit between other
            // parameters; the keyword list is joined by ";" and URL-encoded as %3B.
            for (String param : new String[] {"pid=pub-7", "app_id=app-7", "age=30", "gender=1", "kw=puzzle%3Bmusic"}) {
                assertTrue(line + " lacks " + param, line.contains("&" + param + "&"));
            }
        }
        assertTrue(heard.toString(), heard("syncSpecSuccessed") && heard("syncAdInfoSuccessed(2)")
                && heard("showAdsSuccessed(2)"));
        // The first posted notification carries a vibrate pattern because
        // setEnablePushVibrate(true) was called.
        Notification push = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertNotNull("push vibrates", push.vibrate);
        // Debug mode is expected to write log entries under the AsyncAdsSpecTask tag.
        assertFalse("debug mode logs", ShadowLog.getLogsForTag("AsyncAdsSpecTask").isEmpty());
    }

    @Test
    public void requestAdsStoresOpenedSpecsAndCachesSplashAds() throws Exception {
        policy();
        write("ads_1.json", "[" + splashAd(101, "com.example.game1") + ", " + splashAd(102, "com.example.game2") + "]");
        // Only splash is opened, so ads_1.json with ads 101 and 102 is fetched.
        setUp(config(true, false, false));

        new BelugaBoost(launchHost()).requestAds();
        driver.settle();

        Spec splash = AdManager.getSpec(1);
        // The splash spec takes times 2 and selection mode 2 from policy.json.
        assertEquals(2, splash.getTimes());
        assertEquals(2, splash.getSelectionMode());
        assertEquals("push not opened: default spec, not the server's 2 a day", 1, AdManager.getSpec(2).getTimes());
        assertTrue(heard.toString(), heard("syncSpecSuccessed") && heard("syncAdInfoSuccessed(1)"));
        // Both splash images and skip.png must be cached byte for byte at CacheFileHelper's path;
        // both splashAd calls write the same skip.png, so it is one URL.
        for (String url : new String[] {HOST + "img/splash101.png", HOST + "img/splash102.png", HOST + "img/skip.png"}) {
            assertArrayEquals(url, served(url), Files.readAllBytes(CacheFileHelper.getCacheFile(url).toPath()));
        }
        assertNull("fetched, not shown", ShadowDialog.getLatestDialog());
    }
}
