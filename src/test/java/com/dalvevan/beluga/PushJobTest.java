/*
 * Tests the push-notification ad from delivery to tap. The shared push() helper loads two app ads
 * and requests them. It then shows a push, checks that exactly one notification was posted and
 * returns it. The first test reads the notification's title, text, rendered views and cached icon,
 * then checks the impression request and the repeating alarm that targets PushReceiver and brings
 * a second push. The second test taps the push, checks that PushAdsActivity is started, launches
 * it, and checks the click-tracking URL and that the activity finishes.
 */
package com.dalvevan.beluga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevan.beluga.push.PushAdsActivity;
import com.dalvevan.beluga.push.PushReceiver;
import com.dalvevan.beluga.service.BelugaBoost;
import com.dalvevan.beluga.util.CacheFileHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Push ad and push tap. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest extends JobHarness {

    /**
     * One hour is 3,600,000 ms; twelve of them give the 43,200,000 ms alarm interval asserted
     * below.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * The order matters: ads are requested and the driver settled before the push is shown. The
     * one-notification assertion guarantees that index 0 below is the push just posted.
     */
    private Notification push() throws Exception {
        policy();
        write("ads_2.json", "[" + appAd(201, "com.example.news1", "Example News", "Headlines")
                + ", " + appAd(202, "com.example.weather1", "Example Weather", "Forecasts") + "]");
        setUp(config(false, true, false));
        BelugaBoost boost = new BelugaBoost(launchHost());
        boost.requestAds();
        driver.settle();
        boost.showPushNotification();
        driver.settle();
        assertEquals(1, driver.newNotifications().size());
        // This reads the shadow NotificationManager's full list, which is safe to index only
        // because exactly one new notification was asserted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
    }

    @Test
    public void pushShowsTheAdAndItsAlarmPushesAgain() throws Exception {
        Notification push = push();
        assertEquals("Example News", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Headlines", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> shown = new ArrayList<String>();
        // The RemoteViews is inflated against the application with no parent, so its TextViews and
        // ImageViews can be searched like ordinary views.
        View row = push.contentView.apply(app, null);
        for (TextView text : find(row, TextView.class)) {
            shown.add(text.getText().toString());
        }
        for (ImageView image : find(row, ImageView.class)) {
            shown.add(shownFile(image.getDrawable()));
        }
        // The collected list is the failure message, so a mismatch shows everything actually
        // rendered. The icon expected is ad 201's cached image, the first ad in the file.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Example News", "Headlines",
                CacheFileHelper.getCacheFileAbsolutePath(HOST + "img/icon201.png"))));
        assertRequests(1, "/track/impr?ad=201&");

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // With two pushes spread over one day, the interval is 24 h / 2 = 12 h.
        assertEquals("1 day / 2 pushes", 12 * HOUR, alarm.getIntervalMs());
        assertEquals(PushReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm, settling, then advancing four hours and settling again must post
        // exactly one new push. The second impression is again for ad 201.
        assertTrue(driver.fireAlarm());
        driver.settle();
        driver.advance(4 * HOUR);
        driver.settle();
        assertEquals("pushed again", 1, driver.newNotifications().size());
        assertRequests(2, "/track/impr?ad=201&");
    }

    @Test
    public void tappingThePushOpensTheClickUrlWithLocalParams() throws Exception {
        push();
        assertTrue(driver.tapNotification());
        Intent tap = started();
        assertEquals(PushAdsActivity.class.getName(), tap.getComponent().getClassName());
        Activity activity = driver.launch(PushAdsActivity.class, tap);
        String opened = started().getDataString();
        assertTrue(opened, opened.startsWith(HOST + "track/click?ad=201&url=market%3A%2F%2Fdetails%3Fid%3Dcom.example.news1&"));
        assertTrue(opened, opened.contains("&pid=pub-7&app_id=app-7&") && opened.contains("&ad_type=2&"));
        // The activity only forwards to the click URL, so it must already be finishing.
        assertTrue(activity.isFinishing());
    }
}
