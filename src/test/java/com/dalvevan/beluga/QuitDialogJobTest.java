/*
 * Tests the quit dialog. syncedHost() sets up the host, registers a quit action that counts its
 * calls in mQuits, and requests ads before any dialog is shown. showAdDialog() opens the ad dialog
 * in a given skin and checks its texts, its cached ad image and the skin's title and button
 * assets. The tests cover tapping Install versus Quit in the black and red skins, a bare
 * QuitAdDialog, and the plain exit AlertDialog shown when no ad file was written.
 */
package com.dalvevan.beluga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvevan.beluga.service.BelugaBoost;
import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.view.quitdialog.QuitAdDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Quit dialog: the ad dialog in both skins, and the plain dialog when no ad is ready. */
@RunWith(RobolectricTestRunner.class)
public class QuitDialogJobTest extends JobHarness {

    /**
     * This counts how often the registered quit action ran; the lambda mutates this shared holder.
     */
    private final AtomicInteger mQuits = new AtomicInteger();

    /**
     * Registering the quit action before requestAds and settle means every later dialog in a test
     * reports to the same counter.
     */
    private BelugaBoost syncedHost() throws Exception {
        policy();
        setUp(config(true, false, false));
        BelugaBoost boost = new BelugaBoost(launchHost());
        boost.registerQuitOperateAction(() -> mQuits.incrementAndGet());
        boost.requestAds();
        driver.settle();
        return boost;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : find(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * The skin number picks the asset set, and the color names the asset files expected for it.
     * The title bar is taken as the second RelativeLayout in the window, and the positive button
     * as the first Button, so this depends on the dialog's view order.
     */
    private Dialog showAdDialog(BelugaBoost boost, int skin, String color) throws Exception {
        boost.showQuitDialog(skin);
        driver.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QuitAdDialog && dialog.isShowing());
        View window = dialog.getWindow().getDecorView();
        assertTrue(texts(window).toString(), texts(window).containsAll(Arrays.asList("Quit", "Install", "Top App")));
        List<String> images = new ArrayList<String>();
        for (ImageView view : find(window, ImageView.class)) {
            images.add(shownFile(view.getDrawable()));
        }
        assertTrue("the cached ad", images.contains(CacheFileHelper.getCacheFileAbsolutePath(HOST + "img/splash101.png")));
        View title = find(window, RelativeLayout.class).get(1);
        assertTrue(color + " skin", showsAsset(title.getBackground(), "quit_dialog_" + color + "_title_bg.png"));
        assertTrue(color + " skin", showsAsset(find(window, Button.class).get(0).getBackground(),
                "quit_dialog_" + color + "_positive_btn_normal.png"));
        return dialog;
    }

    @Test
    public void quitDialogShowsTheCachedAdInBlackOrRedSkin() throws Exception {
        write("ads_1.json", "[" + splashAd(101, "com.example.game1") + "]");
        BelugaBoost boost = syncedHost();

        // Skin 1 must use the black assets, and showing it sends one impression for ad 101.
        Dialog black = showAdDialog(boost, 1, "black");
        assertRequests(1, "/track/impr?ad=101&");
        // Install opens the ad's store link and sends its click request. It closes the dialog but
        // does not run the quit action, so the counter stays 0.
        assertTrue(driver.tap("Install"));
        assertEquals("market://details?id=com.example.game1", started().getDataString());
        assertRequests(1, "/track/click?ad=101&url=");
        assertFalse(black.isShowing());
        assertEquals(0, mQuits.get());

        // Ads are requested and settled again before the second showing, this time in skin 2 with
        // the red assets.
        boost.requestAds();
        driver.settle();
        Dialog red = showAdDialog(boost, 2, "red");
        // Quit runs the registered action exactly once and closes the dialog.
        assertTrue(driver.tap("Quit"));
        driver.settle();
        assertEquals(1, mQuits.get());
        assertFalse(red.isShowing());
    }

    @Test
    public void aQuitAdDialogBuiltWithoutContentStillShows() {
        // Only the host activity is given, with no ad content set, and showing must still succeed.
        QuitAdDialog dialog = new QuitAdDialog(launchHost());
        dialog.show();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void withoutAReadyAdTheQuitDialogIsThePlainExitPrompt() throws Exception {
        // No ads_1.json is written in this test, so the quit dialog falls back to the plain
        // AlertDialog.
        BelugaBoost boost = syncedHost();
        boost.showQuitDialog();
        driver.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
        List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Quit") && texts.contains("Cancel"));
        assertTrue(driver.tap("Quit"));
        driver.settle();
        assertEquals(1, mQuits.get());
        assertFalse(dialog.isShowing());
    }
}
