/*
 * Decides in the background whether a splash-window ad should be shown, picks one ad from the
 * store, and makes sure its image (and optional skip image) is cached before anything is
 * displayed. Control then moves to the handler: either right away when the image is already
 * cached, or from the download listener once it finishes, and show() checks the ad and builds a
 * single SplashWindow. The ContentListener callbacks count shows, report impressions, hide and
 * dismiss the window, and on a click call linkToTarget to track the click and open the target URL.
 * The ad is chosen on the background thread in mAdInfo and read later on the handler thread, while
 * the static impression and click times are shared by every instance.
 */
package com.dalvevan.beluga.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.info.AdInfo;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.model.info.AdStore;
import com.dalvevan.beluga.model.info.SplashWindowAdInfo;
import com.dalvevan.beluga.model.spec.SplashWindowSpec;
import com.dalvevan.beluga.tracker.Event;
import com.dalvevan.beluga.tracker.TrackThread;
import com.dalvevan.beluga.tracker.TrackerHelper;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.PreferencesHelper;
import com.dalvevan.beluga.util.downloadhelper.DownloadManager;
import com.dalvevan.beluga.view.splashwindow.BaseView;
import com.dalvevan.beluga.view.splashwindow.Content;
import com.dalvevan.beluga.view.splashwindow.ContentListener;
import com.dalvevan.beluga.view.splashwindow.SplashWindow;

import java.io.File;

public class ShowSplashWindowTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ShowSplashWindowTask.class.getSimpleName();

    private static final int TYPE = Model.AdType.SPLASHWINDOW;

    /**
     * Message code that tells the handler to call show(); it is posted both from the background
     * path and from the download listener.
     */
    private static final int MSG_SHOW_SHLASHWINDOW = 0;

    private Context mContext = null;

    /**
     * Read only inside show(), so clearing it after the image is queued still stops the window
     * from appearing when the message arrives.
     */
    private boolean isNeedShowSplashWindowAd = true;

    private AdStore<SplashWindowAdInfo> mAdStore;

    /**
     * Set by selectAd() in doInBackground and read later on the handler thread; if it is null or
     * not a SplashWindowAdInfo, displaySplashWindow does nothing.
     */
    private AdInfo mAdInfo;
    /**
     * Static, so it is shared by every instance; written only when impression tracking succeeds,
     * and used to compute impression-to-click latency.
     */
    static long impresstionTime;
    static long clickTime;
    /**
     * Set only when the main image has to be downloaded; onDownloadComplete subtracts it to time
     * that download.
     */
    private long startDownloadImageTime;

    public ShowSplashWindowTask(Context context) {
        this.mContext = context;
        // The store is keyed by the ad type, so it only sees the splash-window spec and ads.
        mAdStore = new AdStore<SplashWindowAdInfo>(context, TYPE);
    }

    public synchronized void setNeedShowSplashWindowAd(boolean isNeed) {
        this.isNeedShowSplashWindowAd = isNeed;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogHelper.i(TAG, "[doInBackground]");
        // Without a stored spec nothing is chosen, and listeners get a failure message telling
        // them to request ads first.
        if (!mAdStore.isSpecExist()) {
            String message = Model.AdType.getTag(TYPE) + " no ad spec , please call requestAds first .";
            LogHelper.i(TAG, message);
            AdManager.dispatchShowAdsFailedMessage(TYPE, message);
        } else {
            SplashWindowSpec spec = (SplashWindowSpec) mAdStore.getSpec();
            // When the spec says not to show, the task ends quietly with no failure dispatched.
            boolean isNeedToShowAds = AdManager.isNeedToShowSplashWindow(spec);
            LogHelper.i(TAG, "is need to show ads :" + isNeedToShowAds);
            if (isNeedToShowAds) {
                mAdInfo = mAdStore.selectAd();
                displaySplashWindow();
            }
        }
        return null;
    }

    private void displaySplashWindow() {
        LogHelper.i(TAG, "displaySplashWindow ...");
        // A missing ad or an ad of another type fails this check, and nothing is shown or
        // reported.
        if (mAdInfo instanceof SplashWindowAdInfo) {
            SplashWindowAdInfo info = (SplashWindowAdInfo) mAdInfo;
            // An installed promoted package skips the ad silently, with no failure message.
            if (ApkUtil.isInstalled(mContext, info.getPromotePackageName())) {
                LogHelper.i(TAG, "the promote package is installed .");
            } else {
                DownloadManager dm = DownloadManager.getInstance(mContext);
                String skipImageUrl = info.getSkipImageUrl();

                // 跳过图片地址是可能为空的，不能同时显示图片的判断条件里
                if (!TextUtils.isEmpty(skipImageUrl) && !CacheFileHelper.isCacheFileExist(skipImageUrl)) {
                    File skipImageFile = CacheFileHelper.getCacheFile(skipImageUrl);
                    dm.appendDownloadLink(skipImageUrl, false, skipImageFile, false);
                }
                String imageUrl = info.getImageUrl();
                // Only the main image decides when to show: if it is not cached, it is queued with
                // downloadListener and the window waits for onDownloadComplete; if it is cached,
                // the show message is posted at once.
                if (!CacheFileHelper.isCacheFileExist(imageUrl)) {
                    File imageFile = CacheFileHelper.getCacheFile(imageUrl);
                    startDownloadImageTime = System.currentTimeMillis();
                    dm.appendDownloadLink(imageUrl, false, imageFile, false, downloadListener);
                    dm.startDownloadService();
                } else {
                    // Posting the message instead of calling show() here moves view creation off
                    // the background thread onto the handler's thread.
                    handler.sendEmptyMessage(MSG_SHOW_SHLASHWINDOW);
                }
            }
        }
    }

    // Shows the splash window on the handler's thread once the image is cached.
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_SHOW_SHLASHWINDOW leads to show(); any other code just falls through to the
            // default handling.
            switch (msg.what) {
                case MSG_SHOW_SHLASHWINDOW:
                    show();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Attached only to the main image link; the change and begin callbacks are intentionally
     * empty.
     */
    DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

        @Override
        public void onDownloadTaskChange(DownloadManager.DownloadTask task) {

        }

        @Override
        public void onDownloadComplete() {
            LogHelper.i(TAG, "download image complete ...");
            // The show message is sent before the timing is reported, so a tracking error cannot
            // keep the window from appearing.
            handler.sendEmptyMessage(MSG_SHOW_SHLASHWINDOW);
            long endTime = System.currentTimeMillis();
            try {
                // Elapsed milliseconds, narrowed to int; a download started at 1000 and finished
                // at 3500 reports 2500. Tracking exceptions are caught and only printed.
                int costTime = (int) (endTime - startDownloadImageTime);
                GATrackerHelper.trackGetAdImageCostTimeEvent(GATrackerHelper.getLabel(
                        mContext, String.valueOf(TYPE)),
                        costTime);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onDownloadBegin() {

        }

    };

    /**
     * Non-null while a window exists; show() creates one only when this is null, so a repeated
     * message cannot open a second window.
     */
    SplashWindow splashWindow = null;

    ContentListener contentListener = new ContentListener() {

        @Override
        public void skipImageReady(View v, Content ct) {
            LogHelper.i(TAG, "skipImageReady path : " + ct.skipImagePath);
        }

        @Override
        public void skipImageNotReady(View v, Content ct) {
            LogHelper.i(TAG, "skipImageNotReady path : " + ct.skipImagePath);
        }

        @Override
        public void onShowedContent(View v, Content ct) {
            LogHelper.i(TAG, "onShowedContent path : " + ct.imagePath);

            // The global ad listener may be absent, so success is reported only when one is
            // registered.
            if (AdManager.getAdListener() != null) {
                AdManager.getAdListener().showAdsSuccessed(TYPE, "show splash window ads successed.");
            }

            // Stored per ad type; a stored count of 3 becomes 4 after this show.
            int showTimes = PreferencesHelper.getShowTimes(mContext, TYPE);
            showTimes++;
            PreferencesHelper.saveShowTimes(mContext, TYPE, showTimes);

            // The impression time is recorded only when tracking succeeds, so a failed track
            // leaves the previous static value in place.
            if (mAdInfo != null) {
                TrackerHelper.dispatchEvent(mContext, mAdInfo.getImpresseionUrl(),
                        mAdInfo.getPromotePackageName(), TYPE, TrackerHelper.ACTION_IMPRESSTION,
                        new TrackThread.TrackStateListener() {
                            @Override
                            public void onTrackSuccessed(String url, String targetUrl,
                                    Event event) {
                                LogHelper.i(TAG, "onTrackSuccessed , url : " + url);
                                impresstionTime = System.currentTimeMillis();
                                GATrackerHelper.saveImpressionTime(TYPE, impresstionTime);

                            }

                            @Override
                            public void onTrackFailed(String url, Event event) {
                                LogHelper.i(TAG, "onTrackFailed , url : " + url);
                            }
                        });
            }
        }

        @Override
        public void onShowContent(View v, Content ct) {
            LogHelper.i(TAG, "onShowContent path : " + ct.imagePath);
        }

        @Override
        public void onHidedContent(View v, Content ct) {
            LogHelper.i(TAG, "onHidedContent path : " + ct.imagePath);
            // Dismissing and clearing the field after the hide finishes lets a later show() build
            // a new window.
            if (splashWindow != null) {
                splashWindow.dismiss();
                splashWindow = null;
            }
        }

        @Override
        public void onHideContent(View v, Content ct) {
            LogHelper.i(TAG, "onHideContent path : " + ct.skipImagePath);
        }

        @Override
        public void destoryContent(View v, Content ct) {
            LogHelper.i(TAG, "destoryContent path : " + ct.imagePath);
        }

        @Override
        public void contentReady(View v, Content ct) {
            LogHelper.i(TAG, "contentReady path : " + ct.imagePath);
        }

        @Override
        public void contentNotReady(View v, Content ct) {
            LogHelper.i(TAG, "contentNotReady path : " + ct.imagePath);
            String message = "splashwindow show ads faile .";
            LogHelper.i(TAG, message);
            // A content view that cannot load is reported to listeners as a show failure.
            AdManager.dispatchShowAdsFailedMessage(TYPE, message);
        }

        @Override
        public void clickSkipBtn(View v, Content ct) {
            LogHelper.i(TAG, "clickSkipBtn path : " + ct.skipImagePath);
            // Assumes the callback's view is a BaseView; hiding it leads on to onHidedContent,
            // which dismisses the window.
            BaseView view = (BaseView) v;
            view.hide();
        }

        @Override
        public void clickContent(View v, Content ct) {
            LogHelper.w(TAG, "clickContent path : " + ct.imagePath);
            // Click tracking and opening the target start before the view hides; the browser opens
            // only later, when tracking succeeds.
            linkToTarget();
            BaseView view = (BaseView) v;
            view.hide();
        }

    };

    private void show() {
        LogHelper.i(TAG, "show splash window");
        // With the flag cleared the whole method does nothing and reports no failure.
        if (isNeedShowSplashWindowAd) {
            // A SplashWindow is created only with an Activity context; any other context is
            // reported as a failure.
            if (!(mContext instanceof Activity)) {
                String message = "show " + Model.AdType.getTag(TYPE)
                        + " failed ,context is not an activity.";
                LogHelper.i(TAG, message);
                AdManager.dispatchShowAdsFailedMessage(TYPE, message);
                return;
            }

            if (!(mAdInfo instanceof SplashWindowAdInfo)) {
                String message = "show " + Model.AdType.getTag(TYPE)
                        + " failed ,adinfo is not an SplashWindowAdInfo.";
                LogHelper.i(TAG, message);
                AdManager.dispatchShowAdsFailedMessage(TYPE, message);
                return;
            }

            SplashWindowAdInfo adInfo = (SplashWindowAdInfo) mAdInfo;
            String imageUrl = adInfo.getImageUrl();
            // If the image has vanished from the cache, the method returns without dispatching a
            // failure.
            if (!CacheFileHelper.isCacheFileExist(imageUrl)) {
                LogHelper.i(TAG, "ad image no ready .");
                return;
            }

            Content ct = adInfo.asContent();
            if (ct != null) {
                LogHelper.i(TAG, "content : " + ct.toString());
            }
            // A missing or unavailable Content is reported as a failure before any window is
            // built.
            if (ct == null || !ct.available()) {
                String message = Model.AdType.getTag(TYPE) + " is null .";
                LogHelper.i(TAG, message);
                AdManager.dispatchShowAdsFailedMessage(TYPE, message);
                return;
            }
            try {
                if (splashWindow == null) {
                    splashWindow = new SplashWindow(mContext, ct);
                    splashWindow.setContentListener(contentListener);
                    splashWindow.show();
                }
            } catch (Exception e) {
                String message = Model.AdType.getTag(TYPE) + " show failed .";
                LogHelper.i(TAG, message);
                AdManager.dispatchShowAdsFailedMessage(TYPE, message);
                e.printStackTrace();
            }
        }
    }

    public static long getImpresstionTime() {
        return impresstionTime;
    }

    public static long getClickTime() {
        return clickTime;
    }
    /**
     * Runs from clickContent on the handler's thread; with no chosen ad it only logs and returns.
     */
    private void linkToTarget() {
        if (mAdInfo == null) {
            LogHelper.i(TAG, "ad info is null.");
            return;
        }

        // In test mode the local click parameters and the stored click event are skipped, but the
        // click URL is still dispatched below.
        if (!AdManager.isTestMode()) {
            String url = mAdInfo.getClickUrl();
            Event event = new Event(mContext.getPackageName(), TYPE);
            event.action = TrackerHelper.ACTION_CLICK;
            TrackerHelper.appendLocalParams(mContext, url, event);

            TrackerHelper.addClickEvent(mContext, mAdInfo.getPromotePackageName(), TYPE);
        }

        TrackerHelper.dispatchEvent(mContext, mAdInfo.getClickUrl(),
                mAdInfo.getPromotePackageName(), TYPE, TrackerHelper.ACTION_CLICK,
                new TrackThread.TrackStateListener() {
                    @Override
                    public void onTrackSuccessed(String url, String targetUrl, Event event) {
                        LogHelper.i(TAG, "onTrackSuccessed , url : " + url);
                        try {
                            LogHelper.i(TAG, "target url :" + targetUrl);
                            // The target URL from tracking is opened with ACTION_VIEW; a failure
                            // such as no app able to handle it is caught so the click time is
                            // still recorded.
                            Uri addressURL = Uri.parse(targetUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, addressURL);
                            mContext.startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            long currentClickTime = System.currentTimeMillis();
                            clickTime = currentClickTime;
                            // Click time minus the static impression time; an impression at 10000
                            // and a click at 14200 gives 4200 ms, narrowed to int.
                            int costTime = (int) (currentClickTime - impresstionTime);
                            GATrackerHelper.trackFromImpr2ClickTimeEvent(GATrackerHelper.getLabel(
                                    mContext, String.valueOf(TYPE)),
                                    costTime);
                            GATrackerHelper.saveClickTime(TYPE,
                                    currentClickTime);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTrackFailed(String url, Event event) {
                        LogHelper.i(TAG, "onTrackFailed , url : " + url);
                    }
                });

    }
}
