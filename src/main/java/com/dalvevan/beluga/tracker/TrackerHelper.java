/*
 * Keeps a persisted list of click events and sends impression, click and install reports, each on
 * a new TrackThread. addClickEvent appends a click to a JSON array stored in the "track"
 * preferences. dispatchInstalled later finds the clicks for an installed package and sends an
 * install report for each one. When an install report succeeds, its wrapped listener calls
 * removeClickEvent to drop those clicks. Because add and remove are static synchronized methods,
 * they share the class lock, so their read-modify-write steps on the list do not overlap within
 * the process.
 */
package com.dalvevan.beluga.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dalvevan.beluga.SDKPlatform;
import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.RequestParams;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.net.HttpParameter;
import com.dalvevan.beluga.net.URLBuilder;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.PreferencesHelper;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * <p>
 * 上报事件的辅助类
 * </p>
 */
public class TrackerHelper {

    private static final String TAG = TrackerHelper.class.getSimpleName();

    /**
     * Action codes are 1 for impression, 2 for click and 3 for install. These numbers are what
     * Event stores and what TrackThread switches on.
     */
    public static final int ACTION_IMPRESSTION = 1;
    public static final int ACTION_CLICK = ACTION_IMPRESSTION + 1;
    public static final int ACTION_INSTALLED = ACTION_CLICK + 1;

    /**
     * 安装上报的重试间隔
     */
    public static final long TRACK_INSTALLED_RETRY_INTERVAL = 60 * 1000;
    /**
     * 安装上报的重试次数
     */
    public static final int TRACK_INSTALLED_RETRY_TIMES = 5;

    /**
     * track json key
     */
    private static final String KEY_TRACK_LIST = "track_list";

    /**
     * Name of the preferences file that holds the click list under KEY_TRACK_LIST. Only the
     * click-list methods and the install URL builder open it.
     */
    private static final String LOCAL_PREF_TRACK = "track";


    /**
     * 保存上报了点击的标记
     */
    public static synchronized boolean addClickEvent(Context context, String packageName, int adType) {

        // Entries are not deduplicated, so two clicks on the same package and type are stored
        // twice and later produce two install reports. The result is commit()'s synchronous
        // result, and any prefs or JSON failure yields false.
        if (context == null
                || TextUtils.isEmpty(packageName)) {
            return false;
        }
        SharedPreferences pref = PreferencesHelper.getPreferences(context, LOCAL_PREF_TRACK);
        if (pref != null) {
            String json = pref.getString(KEY_TRACK_LIST, "[]");
            try {
                JSONArray jsonArray = new JSONArray(json);
                Event event = new Event(packageName, adType);
                event.timeStamp = System.currentTimeMillis();
                event.action = ACTION_CLICK;
                jsonArray.put(event.asJson());

                SharedPreferences.Editor editor = pref.edit();
                editor.putString(KEY_TRACK_LIST, jsonArray.toString());
                return editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 删除点击标识
     */
    private static synchronized boolean removeClickEvent(Context context, Event event) {

        if (context == null
                || event == null) {
            return false;
        }
        SharedPreferences pref = PreferencesHelper.getPreferences(context, LOCAL_PREF_TRACK);
        if (pref != null) {
            String jsonList = pref.getString(KEY_TRACK_LIST, "[]");
            try {
                // Rebuilds the array instead of removing entries in place. Each kept entry is
                // re-serialized from its parsed form, so a stored entry missing a key is written
                // back with its default.
                JSONArray jsonArray = new JSONArray(jsonList);
                JSONArray retainArray = new JSONArray();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    Event trackedEvent = Event.parse(jsonArray.getJSONObject(i));
                    // Because equals ignores timestamps, this drops every stored click for the
                    // same trimmed, case-insensitive package and ad type, not just one entry.
                    if (!event.equals(trackedEvent)) {
                        retainArray.put(trackedEvent.asJson());
                    }
                }

                SharedPreferences.Editor editor = pref.edit();
                editor.putString(KEY_TRACK_LIST, retainArray.toString());
                return editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 安装成功后用包名来找已上报过的点击,然后上报安装成功点击
     */
    static void dispatchInstalled(Context context, String packageName) {
        // Runs on the caller's thread. Each install report it starts runs on its own TrackThread
        // with no outside listener.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        SharedPreferences pref = PreferencesHelper.getPreferences(context, LOCAL_PREF_TRACK);
        if (pref != null) {
            String jsonList = pref.getString(KEY_TRACK_LIST, "[]");
            LogHelper.i(TAG, "track list : " + jsonList);
            try {
                JSONArray jsonArray = new JSONArray(jsonList);
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    Event event = Event.parse(jsonArray.getJSONObject(i));
                    // The match here is case-insensitive but untrimmed, unlike Event.equals. The
                    // install event keeps the stored click's package, type and original timestamp.
                    if (packageName.equalsIgnoreCase(event.packageName)) {
                        event.action = ACTION_INSTALLED;
                        // A null URL, for example when the preferences are missing, makes
                        // dispatchEvent return without sending anything.
                        String url = builedTrackInstalledUrl(context, event);
                        //使用新事件去安装
                        dispatchEvent(context, url, event, null);
                        try {
                            long time = 0;
                            String value;

                            long splashTime = GATrackerHelper.getImpressionTime(Model.AdType.SPLASHWINDOW);
                            long pushTime = GATrackerHelper.getImpressionTime(Model.AdType.PUSHNOTIFICATION);

                            // Uses the later of the two impression times. The label value is "1"
                            // when the splash time is later and "2" otherwise, including ties. For
                            // example, splash 5000 and push 3000 give time 5000 and value "1". A
                            // result of 0 means neither kind had an impression, so no timing is
                            // sent.
                            time = (splashTime > pushTime) ? splashTime : pushTime;
                            value = (splashTime > pushTime) ? "1" : "2";

                            if (time != 0) {
                                int cost_time = (int) (System.currentTimeMillis() - time);
                                GATrackerHelper.trackFromImpr2InstallEvent(GATrackerHelper.getLabel(context, value), cost_time);
                            }

                            splashTime = GATrackerHelper.getClickTime(Model.AdType.SPLASHWINDOW);
                            pushTime = GATrackerHelper.getClickTime(Model.AdType.PUSHNOTIFICATION);

                            long clickTime = (splashTime > pushTime) ? splashTime : pushTime;
                            value = (splashTime > pushTime) ? "1" : "2";

                            // Same selection as above for click times. This whole timing block
                            // runs once per matching stored click, so duplicate clicks send
                            // duplicate timings.
                            if (clickTime != 0) {
                                int cost_time = (int) (System.currentTimeMillis() - clickTime);
                                GATrackerHelper.trackFromClick2InstallTimeEvent(GATrackerHelper.getLabel(context, value), cost_time);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上报事件
     */
    public static void dispatchEvent(Context context, String baseUrl, String packageName, int adType, int action) {
        // Same as the six-argument form with no listener.
        dispatchEvent(context, baseUrl, packageName, adType, action, null);
    }

    /**
     * Stamps the new event with the current time before sending.
     */
    public static void dispatchEvent(Context context, String baseUrl, String packageName, int adType, int action, TrackThread.TrackStateListener trackStateListener) {
        Event event = new Event(packageName, adType);
        event.action = action;
        event.timeStamp = System.currentTimeMillis();
        dispatchEvent(context, baseUrl, event, trackStateListener);
    }

    /**
     * 真正的上报方法
     */
    public static void dispatchEvent(final Context context, String baseUrl, final Event event, final TrackThread.TrackStateListener trackStateListener) {
        // Invalid input returns silently without calling the listener. In test mode nothing is
        // sent and the listener is not called.
        if (TextUtils.isEmpty(baseUrl)
                || TextUtils.isEmpty(baseUrl)
                || event == null
                || TextUtils.isEmpty(event.packageName)) {
            return;
        }
        if (AdManager.isTestMode()) {
            Log.i(SDKPlatform.GLOBAL_TAG, "SDK is in test mode .");
            return;
        }
        //点击和印象事件追加本地参数
        if (event.action == ACTION_IMPRESSTION
                || event.action == ACTION_CLICK) {
            // If appendLocalParams returns null, the thread receives an empty URL and reports
            // failure through the listener. Install URLs already carry their parameters from
            // builedTrackInstalledUrl.
            baseUrl = appendLocalParams(context, baseUrl, event);
        }
        LogHelper.i(TAG, "track event : " + event.asJson().toString());
        LogHelper.i(TAG, "track url : " + baseUrl);
        TrackThread trackThread = new TrackThread(context, baseUrl, event);
        //安装事件需要重试
        if (event.action == ACTION_INSTALLED) {
            // Install reports get 5 retries 60 s apart, so a failing install report can take
            // several minutes before the failure callback runs.
            trackThread.setRetryTimes(TRACK_INSTALLED_RETRY_TIMES);
            trackThread.setRetryInterval(TRACK_INSTALLED_RETRY_INTERVAL);
        }

        // Both callbacks run on the TrackThread, not on the caller's thread. The caller's listener
        // is called before the analytics count.
        trackThread.setTrackStateListener(new TrackThread.TrackStateListener() {
            @Override
            public void onTrackSuccessed(String url, String jumpUrl, Event event) {
                LogHelper.i(TAG, "onTrackSuccessed .");
                //安装成功过之后将之前的点击移除
                if (event.action == ACTION_INSTALLED) {
                    // Builds a click key with the same package and type, so every stored click
                    // that this install answers is cleared and a later install of the package
                    // finds nothing to re-report.
                    Event click = new Event(event.packageName, event.adType);
                    click.action = ACTION_CLICK;
                    removeClickEvent(context, click);
                }
                if (trackStateListener != null) {
                    trackStateListener.onTrackSuccessed(url, jumpUrl, event);
                }
                try {
                    switch (event.action) {
                        case ACTION_IMPRESSTION:
                            GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.ImprSuccessed, GATrackerHelper.getLabel(context, ""), 1);
                            break;
                        case ACTION_CLICK:
                            GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.ClickSuccessed, GATrackerHelper.getLabel(context, ""), 1);
                            break;
                        case ACTION_INSTALLED:
                            GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.InstallSuccessed, GATrackerHelper.getLabel(context, ""), 1);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTrackFailed(String url, Event event) {
                LogHelper.i(TAG, "onTrackFailed .");
                if (trackStateListener != null) {
                    trackStateListener.onTrackFailed(url, event);
                }
                try {
                    switch (event.action) {
                        case ACTION_IMPRESSTION:
                            GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.ImprFailed, GATrackerHelper.getLabel(context, ""), 1);
                            break;
                        case ACTION_CLICK:
                            GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.ClickFailed, GATrackerHelper.getLabel(context, ""), 1);
                            break;
                        case ACTION_INSTALLED:
                            GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.InstallFailed, GATrackerHelper.getLabel(context, ""), 1);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        trackThread.start();
    }

    private static String builedTrackInstalledUrl(Context context, Event event) {
        String url = null;
        if (context == null || event == null || TextUtils.isEmpty(event.packageName)) {
            return url;
        }
        // The preferences are fetched only as a check and are not read. The install URL is built
        // from the event's action and package.
        SharedPreferences pref = PreferencesHelper.getPreferences(context, LOCAL_PREF_TRACK);
        if (pref != null) {
            RequestParams paramsBuilder = new RequestParams(context, event.adType);
            ArrayList<HttpParameter> paramList = paramsBuilder.getTrackParams(event.action, event.packageName);
            URLBuilder builder = new URLBuilder("http://stats.tracker.example/stats/install", paramList);
            url = builder.getRequestUrl();
        }
        return url;
    }

    /**
     * 拼装印象,点击事件
     */
    public static String appendLocalParams(Context context, String baseUrl, Event e) {
        // Returns null for a null context, an empty URL or a null event.
        if (context == null
                || TextUtils.isEmpty(baseUrl)
                || e == null) {
            return null;
        }

        LogHelper.i(TAG, "append local params");
        RequestParams requestParamsBuilder = new RequestParams(context, e.adType);

        URLBuilder urlBuilder = new URLBuilder(null, requestParamsBuilder.getTrackParams(e.action, e.packageName));

        StringBuilder builder = new StringBuilder(baseUrl);
        builder.append("&");
        builder.append(urlBuilder.getQueryParams());
        return builder.toString();
    }
}
