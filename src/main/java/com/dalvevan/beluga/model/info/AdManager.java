/*
 * Keeps process-wide ad state in static fields and turns stored or fetched ad data into ads that
 * can be shown. initialize stores the application context and a WebView user agent. Until it runs,
 * sContext is null and most methods return null, false, an empty string or 0 without touching
 * storage. Specs and user config are saved and read as strings through PreferencesHelper, keyed by
 * ad type. Ad info strings are parsed into AdInfo lists and filtered by whether the promoted app
 * is installed and whether cached media files exist, with missing files queued on DownloadManager.
 * isNeedToShowSplashWindow caps how often a type is shown within a period of days.
 */
package com.dalvevan.beluga.model.info;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.dalvevan.beluga.SDKPlatform;
import com.dalvevan.beluga.model.AdListener;
import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.UserConfig;
import com.dalvevan.beluga.model.spec.PushNotificationSpec;
import com.dalvevan.beluga.model.spec.Spec;
import com.dalvevan.beluga.model.spec.SplashWindowSpec;
import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.PreferencesHelper;
import com.dalvevan.beluga.util.downloadhelper.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    private static final String TAG = AdManager.class.getSimpleName();

    /**
     * Millisecond units for the frequency cap; DAY_MILLSIECOND works out to 24 * 60 * 60 * 1000 =
     * 86,400,000.
     */
    public static final long SECOND_MILLSIECOND = 1000;

    public static final long MINUTE_MILLSIECOND = 60 * SECOND_MILLSIECOND;
    public static final long HOUR_MILLSIECOND = 60 * MINUTE_MILLSIECOND;
    public static final long DAY_MILLSIECOND = 24 * HOUR_MILLSIECOND;

    /**
     * Application context set by initialize; its null check gates nearly every method below.
     */
    private static Context sContext;

    /**
     * User agent captured from a WebView during initialize; null until then.
     */
    private static String sUA = null;
    private static AdListener sAdListener = null;
    /**
     * Read by the public getAvailableAdInfos to decide whether missing resource files are queued
     * for download. It starts true, and only the private setter changes it.
     */
    private static boolean isAutoDownloadRes = true;

    private static boolean isEnablePushVibrate = false;

    public static synchronized boolean isEnablePushVibrate() {
        return isEnablePushVibrate;
    }

    public static synchronized void setEnablePushVibrate(
            boolean _isEnablePushVibrate) {
        isEnablePushVibrate = _isEnablePushVibrate;
    }

    public static synchronized String getUserAgent() {
        return sUA;
    }

    public static void setDebugMode(boolean enable) {
        SDKPlatform.setDebugMode(enable);
    }

    /**
     * Must run before the methods that rely on sContext. Storing getApplicationContext() keeps the
     * static field from referencing a passed Activity, though the WebView is still built from the
     * given context.
     */
    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        sContext = context.getApplicationContext();

        sUA = new WebView(context).getSettings().getUserAgentString();
    }

    public static void setAdListener(AdListener listener) {
        sAdListener = listener;
    }

    public static AdListener getAdListener() {
        return sAdListener;
    }

    public synchronized static boolean isAutoDownloadRes() {
        return isAutoDownloadRes;
    }

    private synchronized static void setAutoDownloadRes(boolean _autoDownloadRes) {
        isAutoDownloadRes = _autoDownloadRes;
    }

    /**
     * Forwards to the listener only when one is set and the message is non-empty, so a null or
     * empty message is dropped silently. The three dispatchers below follow the same rule.
     */
    public static final void dispatchSyncAdInfoFailedMessage(int adType, String message) {
        if (sAdListener != null) {
            if (!TextUtils.isEmpty(message)) {
                sAdListener.syncAdInfoFailed(adType, message);
            }
        }
    }

    public static final void dispatchSyncAdInfoSuccessedMessage(int adType, String message) {
        if (sAdListener != null) {
            if (!TextUtils.isEmpty(message)) {
                sAdListener.syncAdInfoSuccessed(adType, message);
            }
        }
    }

    public static final void dispatchShowAdsFailedMessage(int adType, String message) {
        if (sAdListener != null) {
            if (!TextUtils.isEmpty(message)) {
                sAdListener.showAdsFailed(adType, message);
            }
        }
    }

    public static final void dispatchShowAdsSuccessedMessage(int adType, String message) {
        if (sAdListener != null) {
            if (!TextUtils.isEmpty(message)) {
                sAdListener.showAdsSuccessed(adType, message);
            }
        }
    }

    /**
     * 保存设置信息
     */
    public static void setUserConfig(UserConfig config) {
        // Does nothing before initialize or for a null config; the config is stored as its JSON
        // string.
        if (sContext != null && config != null) {
            PreferencesHelper.saveUserConfig(sContext, config.asJsonString());
        }
    }

    public static UserConfig getUserConfig() {
        // Reads the string saved by setUserConfig and leaves it to UserConfig.parse to decide what
        // an absent or bad value gives.
        String config = PreferencesHelper.getUserConfig(sContext);
        return UserConfig.parse(config);
    }

    /**
     * 返回测试模式开关
     */
    public static boolean isTestMode() {
        UserConfig userconfig = getUserConfig();
        // A null parsed config counts as test mode off.
        return (userconfig != null ? userconfig.isTestMode() : false);
    }

    /**
     * 保存广告规则
     */
    public static boolean updateAdsSpec(String json) {
        // Returns true once every array entry was walked without an exception, whatever each save
        // returned. An exception leaves the value from the last save made before it, or false if
        // none ran. Non-array or empty input, or a missing context, yields false.
        boolean result = false;
        if (sContext != null && !TextUtils.isEmpty(json)) {
            try {
                int adtype = 0;
                long currentTime;
                JSONArray allSpec = new JSONArray(json);
                if (allSpec.length() <= 0) {
                    return false;
                }
                // type is a bit mask of the ad types enabled in the user config. With no config it
                // is 0, so every type counts as disabled.
                int type = 0;
                UserConfig userconfig = getUserConfig();
                if (userconfig != null) {
                    type = userconfig.getAdType();
                }
                int specsize = allSpec.length();
                for (int i = 0; i < specsize; i++) {
                    json = "";
                    JSONObject jsonspec = allSpec.getJSONObject(i);
                    if (jsonspec != null) {
                        // getInt throws when the ad type is missing. That ends the loop, and entries
                        // already handled stay saved.
                        adtype = jsonspec.getInt(Spec.KEY_ADTYPE);
                        currentTime = System.currentTimeMillis();
                        switch (adtype) {
                            case Model.AdType.SPLASHWINDOW: {
                                // Enabled: store the server entry and restart the frequency period
                                // from now. Disabled: overwrite with a default SplashWindowSpec
                                // and leave the period start as it was.
                                if ((type & Model.AdType.SPLASHWINDOW) == Model.AdType.SPLASHWINDOW) {
                                    json = jsonspec.toString();
                                    result = updateSpec(json, adtype);
                                    PreferencesHelper.savePeriodBeginTime(sContext, adtype, currentTime);
                                } else {
                                    result = updateSpec(new SplashWindowSpec().asString(), adtype);
                                }

                                LogHelper.d(TAG, "splashwindow spec update successed : " + result);
                            }
                            break;

                            case Model.AdType.PUSHNOTIFICATION: {
                                if ((type & Model.AdType.PUSHNOTIFICATION) == Model.AdType.PUSHNOTIFICATION) {
                                    json = jsonspec.toString();
                                    result = updateSpec(json, adtype);
                                } else {
                                    // A disabled push type is overwritten with a default
                                    // PushNotificationSpec instead of keeping whatever was stored
                                    // before.
                                    result = updateSpec(new PushNotificationSpec().asString(),
                                            adtype);
                                }

                                LogHelper.d(TAG, "push notification spec update successed : "
                                        + result);
                            }
                            break;

                            case Model.AdType.HOTAPPS: {
                                // updateSpec has no case for HOTAPPS, so nothing is stored and
                                // result becomes false; with no break, this case runs on into
                                // default.
                                if ((type & Model.AdType.HOTAPPS) == Model.AdType.HOTAPPS) {
                                    json = jsonspec.toString();
                                    result = updateSpec(json, adtype);
                                }

                                LogHelper.d(TAG, "HotAppsSpec spec update successed : " + result);
                            }

                            default:
                                break;

                        }
                    }
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogHelper.e(TAG, "Param context or json is null");
        }

        return result;
    }

    /**
     * 保存平台的规则
     */
    private static boolean updateSpec(String json, int adType) {
        // Only push-notification and splash-window specs are persisted; any other type returns
        // false with nothing written.
        boolean result = false;
        if (sContext == null) {
            return result;
        }

        switch (adType) {
            case Model.AdType.PUSHNOTIFICATION:
                result = PreferencesHelper.savePushNotificationSpec(sContext, json);
                break;
            case Model.AdType.SPLASHWINDOW:
                result = PreferencesHelper.saveSplashWindowSpec(sContext, json);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Reads the saved spec string for the type and parses it. Types other than splash window and
     * push notification, or a missing context, give null.
     */
    public static Spec getSpec(int adtype) {
        Spec spec = null;
        String specString = "";
        if (sContext == null) {
            LogHelper.e(TAG, "context is null...");
            return spec;
        }

        switch (adtype) {
            case Model.AdType.SPLASHWINDOW: {
                specString = PreferencesHelper.getSplashWindowSpec(sContext);
                spec = SplashWindowSpec.parse(specString);
            }
            break;

            case Model.AdType.PUSHNOTIFICATION: {
                specString = PreferencesHelper.getPushNotificationSpec(sContext);
                spec = PushNotificationSpec.parse(specString);
            }
            break;

            default:
                break;

        }

        return spec;
    }

    /**
     * Uses the passed context instead of sContext, so it works before initialize. Only
     * SPLASHWINDOW has local ad info storage; every other type gets an empty string, and the
     * delete, save and sync-time methods below likewise return false or 0 for such types.
     */
    public static String getLocalAdInfo(Context context, int adtype) {
        LogHelper.i(TAG, "getLocalAdInfo ... ");
        LogHelper.i(TAG, "adtype : " + adtype);
        String result = "";
        if (context == null || adtype == Model.AdType.UNKNOWN) {
            LogHelper.i(TAG, "params error .");
            LogHelper.i(TAG, "context is null : " + (context == null));
            return result;
        }

        switch (adtype) {
            case Model.AdType.SPLASHWINDOW:
                result = PreferencesHelper.getLocalSplashWindowAdInfo(context);
                break;

            default:
                break;
        }

        return result;
    }

    public static boolean deleteLocalAdInfo(Context context, int adtype) {
        LogHelper.i(TAG, "[deleteLocalAdInfo] ... ");
        LogHelper.i(TAG, "adtype : " + adtype);

        boolean result = false;
        if (context == null || adtype == Model.AdType.UNKNOWN) {
            LogHelper.i(TAG, "params error .");
            LogHelper.i(TAG, "context is null : " + (context == null));
            return result;
        }

        switch (adtype) {
            case Model.AdType.SPLASHWINDOW:
                result = PreferencesHelper.deleteLocalSplashWindowAdInfo(context);
                break;
            default:
                break;
        }

        return result;
    }

    public static boolean saveLocalAdInfo(Context context, int adtype, String adInfo) {
        LogHelper.i(TAG, "saveLocalAdInfo ... ");
        LogHelper.i(TAG, "adtype : " + adtype);
        LogHelper.i(TAG, "adInfo : " + adInfo);

        boolean result = false;
        if (context == null || adtype == Model.AdType.UNKNOWN) {
            LogHelper.i(TAG, "params error .");
            LogHelper.i(TAG, "context is null : " + (context == null));
            return result;
        }

        switch (adtype) {
            case Model.AdType.SPLASHWINDOW:
                result = PreferencesHelper.saveLocalSplashWindowAdInfo(context, adInfo);
                break;
            default:
                break;
        }

        LogHelper.d(TAG, "save adinfo to local successed : " + result);

        return result;
    }

    public static long getLocalAdInfoSyncTime(Context context, int adtype) {
        LogHelper.i(TAG, "getLocalAdInfoSyncTime ... ");
        LogHelper.i(TAG, "adtype : " + adtype);

        long result = 0l;
        if (context == null || adtype == Model.AdType.UNKNOWN) {
            LogHelper.i(TAG, "params error .");
            LogHelper.i(TAG, "context is null : " + (context == null));
            return result;
        }

        switch (adtype) {
            case Model.AdType.SPLASHWINDOW:
                result = PreferencesHelper.getLocalSplashWindowAdInfoSyncTime(context);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Parsing is left to AdInfoParseFactory for the given type. The list can hold unusable ads,
     * which the callers filter out.
     */
    private static ArrayList<AdInfo> getAllAdInfos(int adtype, String adInfo) {
        ArrayList<AdInfo> adinfos;
        if (sContext == null && TextUtils.isEmpty(adInfo)) {
            adinfos = null;
        } else {
            AdInfoParseFactory factory = new AdInfoParseFactory(adtype, adInfo);
            adinfos = factory.parseAdInfoList();
        }

        return adinfos;
    }

    public static ArrayList<AdInfo> getAvailableAdInfos(int adtype, String adInfo) {
        // Passes the current isAutoDownloadRes flag, so by default looking up ads also queues
        // downloads of their missing files.
        return (sContext == null ? null : getAvailableAdInfos(adtype, adInfo, isAutoDownloadRes));
    }

    private static ArrayList<AdInfo> getAvailableAdInfos(int adtype, String adInfo,
                                                       boolean autoDownloadRes) {
        ArrayList<AdInfo> availableAdInfos;
        // An empty ad info string returns null, not an empty list.
        if (sContext == null || TextUtils.isEmpty(adInfo)) {
            availableAdInfos = null;
        } else {
            ArrayList<AdInfo> adinfos = getAllAdInfos(adtype, adInfo);
            availableAdInfos = getAvailableAdInfos(adinfos, autoDownloadRes, adtype);
        }

        return availableAdInfos;
    }

    /**
     * 对解析出的广告集合进行可用性状态分析。
     *
     * @param adInfos         广告集合
     * @param autoDownloadRes 是否自动下载缺少的广告资源
     * @return 可用广告集合
     */
    private static ArrayList<AdInfo> getAvailableAdInfos(ArrayList<AdInfo> adInfos,
                                                       boolean autoDownloadRes, int adType) {
        // Each ad gets a state from getAdInfoAvailableState. Ads whose promoted app is installed,
        // or whose content is bad, are dropped. Ads missing only cached files are still returned
        // and are also queued for download. For example, take three ads: the first promotes an
        // installed app, the second lacks its image and the third is complete. The result holds
        // the second and third, and only the second is downloaded. No usable ad gives an empty
        // list, and no input gives null.
        if (sContext == null || (adInfos == null || adInfos.size() <= 0)) {
            return null;
        }

        int state = 0;
        ArrayList<AdInfo> availableInfos = new ArrayList<AdInfo>();
        ArrayList<AdInfo> missingRes = new ArrayList<AdInfo>();
        for (AdInfo adinfo : adInfos) {
            state = getAdInfoAvailableState(adinfo, adType);
            LogHelper.d(TAG, "adinfo " + adinfo.getId() + "  state : " + state);
            if (state == Model.AdsAvaiableType.AD_ENABLE_BUT_MISS_RES_FILES) {
                missingRes.add(adinfo);
                availableInfos.add(adinfo);
            } else if (state == Model.AdsAvaiableType.AD_AVAILABLE) {
                availableInfos.add(adinfo);
            }
        }

        // Downloads are queued after the loop, so the download service is started once for the
        // whole batch.
        if (autoDownloadRes) {
            downloadMissingRes(missingRes, adType);
        }

        return availableInfos;
    }

    /**
     * 预判广告素材文件是否存在并准备就绪。
     */
    private static boolean isAdsResFileAvailable(AdInfo adInfo, int adType) {
        if (adInfo == null) {
            return false;
        }

        // Starts true so that each checked file can be ANDed in; a type with no case here counts
        // as ready.
        boolean result = true;

        String resURL = null;
        switch (adType) {
            case Model.AdType.SPLASHWINDOW:
                // An ad of the wrong subclass for the type is reported as not ready.
                if (!(adInfo instanceof SplashWindowAdInfo)) {
                    return false;
                }
                SplashWindowAdInfo splashWindowAdInfo = (SplashWindowAdInfo) adInfo;

                resURL = splashWindowAdInfo.getSkipImageUrl();
                boolean isExist = CacheFileHelper.isCacheFileExist(resURL);
                LogHelper.d(TAG, " skip button image file　is OK:" + isExist);
                // A splash ad is ready only if both the skip-button image and the main image are
                // cached.
                result &= isExist;

                resURL = splashWindowAdInfo.getImageUrl();
                isExist = CacheFileHelper.isCacheFileExist(resURL);
                LogHelper.d(TAG, " media file　is OK:" + isExist);
                result &= isExist;
                break;

            case Model.AdType.PUSHNOTIFICATION:
                if (!(adInfo instanceof PushNotificationAdInfo)) {
                    return false;
                }
                PushNotificationAdInfo pushNotificationAdInfo = (PushNotificationAdInfo) adInfo;
                resURL = pushNotificationAdInfo.getIconUrl();
                result = CacheFileHelper.isCacheFileExist(resURL);
                LogHelper.d(TAG, " media file　is OK:" + result);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Allows a show while the stored show count for the spec's type is below a cap that grows each
     * day of the current period of spec.getDays() days. It reads the count but never increases it.
     * Zero or negative days or times turn the cap off. Despite the name, it runs the same way for
     * any spec type.
     */
    public static boolean isNeedToShowSplashWindow(Spec spec) {
        LogHelper.d(TAG, "check display frequency .. ");
        boolean canshow = false;
        if (sContext == null) {
            LogHelper.e(TAG, "context is null");
            return canshow;
        }
        if (spec == null) {
            LogHelper.e(TAG, "spec is null");
            return canshow;
        }

        canshow = true;

        int type = spec.getAdType();
        int days = spec.getDays();
        int times = spec.getTimes();
        LogHelper.d(TAG, "spec : type " + type + " ,days " + days + ", times " + times);
        if (days <= 0 || times <= 0) {
            return canshow;
        }

        // Shows per day, kept fractional so that an uneven split such as 5 over 3 days gives about
        // 1.67.
        float avgTimes = (float) times / days;

        long current = System.currentTimeMillis();
        long periodBegin = PreferencesHelper.getPeriodBeginTime(sContext, type);
        // Whole days since the period began, rounded down.
        int passdays = (int) ((current - periodBegin) / DAY_MILLSIECOND);
        // Once the period has run out, move its start forward by whole periods and reset the
        // count. For example, days = 3 and passdays = 7 give periodnum 2, a start 6 days later and
        // passdays 1.
        if (passdays >= days) {
            int periodnum = passdays / days;
            periodBegin = periodnum * days * DAY_MILLSIECOND + periodBegin;
            PreferencesHelper.savePeriodBeginTime(sContext, type, periodBegin);
            passdays = passdays % days;
            PreferencesHelper.saveShowTimes(sContext, type, 0);
        }

        int limitShowTimes;
        // Even split: the cap is the daily share times the day number, so 6 times over 3 days
        // allows 2 on day 0 and 4 on day 1. Uneven split: one extra show is allowed, so 5 times
        // over 3 days (1.67 a day) allows floor(2.67) = 2 on day 0 and floor(4.33) = 4 on day 1.
        if (times % days == 0) {
            limitShowTimes = (int) avgTimes * (passdays + 1);
        } else {
            limitShowTimes = (int) Math.floor((avgTimes * (passdays + 1)) + 1);
        }

        // spec.getAdType() is the same type as above, so this reads the count the reset may just
        // have set to 0.
        int showTimes = PreferencesHelper.getShowTimes(sContext, spec.getAdType());
        canshow = (showTimes < limitShowTimes);
        return canshow;
    }

    /**
     * 分析该广告信息对象的可用性状态
     *
     * @param adInfo 被分析对象
     * @return 可用性状态码， 0：该广告指定的推广应用已经被安装， 1：广告素材资源文件不全， 2：广告信息可以被正常使用。
     * -1：输入参数错误。
     */
    private static int getAdInfoAvailableState(AdInfo adInfo, int adType) {
        int result = Model.AdsAvaiableType.AD_CONTENT_ERROR;
        if (sContext == null || adInfo == null) {
            LogHelper.e(TAG, "param Context OR OldSplashInfo should not be null");
            return result;
        }

        // The installed check comes before the file check, so an ad for an app already on the
        // device is dropped even when its files are cached.
        result = Model.AdsAvaiableType.AD_HAS_ABANDON;
        if (ApkUtil.isInstalled(sContext, adInfo.getPromotePackageName())) {
            return result;
        }
        result = Model.AdsAvaiableType.AD_AVAILABLE;
        if (!isAdsResFileAvailable(adInfo, adType)) {
            result = Model.AdsAvaiableType.AD_ENABLE_BUT_MISS_RES_FILES;
        }

        return result;
    }

    /**
     * 下载广告资源文件（如已经存在，则不下载）
     */
    public static void downloadMissingRes(int adType, String adInfo) {
        // Only splash-window ad info is parsed and downloaded here; other types do nothing.
        if (sContext == null || TextUtils.isEmpty(adInfo)) {
            return;
        }
        switch (adType) {
            case Model.AdType.SPLASHWINDOW:
                ArrayList<AdInfo> adInfos = getAllAdInfos(adType, adInfo);
                downloadMissingRes(adInfos, adType);
                break;
            default:
                break;
        }
    }

    private static void downloadMissingRes(ArrayList<AdInfo> adInfos, int adType) {
        if (adInfos == null || adInfos.size() <= 0) {
            return;
        }

        Iterator<AdInfo> iterator = adInfos.iterator();
        SplashWindowAdInfo splashWindowAdInfo;
        PushNotificationAdInfo pushNotificationAdInfo;
        String url = "";
        File saveFile;
        AdInfo adInfo;

        // Each URL that is not yet cached is appended along with the cache file CacheFileHelper
        // gives for it.
        DownloadManager downloadMgr = DownloadManager.getInstance(sContext);
        while (iterator.hasNext()) {
            adInfo = iterator.next();
            if (adInfo == null) {
                continue;
            }
            switch (adType) {
                case Model.AdType.SPLASHWINDOW:
                    if (adInfo instanceof SplashWindowAdInfo) {
                        splashWindowAdInfo = (SplashWindowAdInfo) adInfo;
                        String skipBtnImageURL = splashWindowAdInfo.getSkipImageUrl();
                        String mediaImageURL = splashWindowAdInfo.getImageUrl();
                        // Empty splash URLs are skipped, while the push icon URL below goes to the
                        // cache check without that test.
                        if (!TextUtils.isEmpty(skipBtnImageURL)) {
                            if (!CacheFileHelper.isCacheFileExist(skipBtnImageURL)) {
                                saveFile = CacheFileHelper.getCacheFile(skipBtnImageURL);
                                downloadMgr.appendDownloadLink(skipBtnImageURL, false, saveFile, false);
                                LogHelper.d(TAG, "append url : " + skipBtnImageURL);
                                LogHelper.d(TAG, "save to file : " + saveFile.getAbsolutePath());
                            }
                        }
                        if (!TextUtils.isEmpty(mediaImageURL)) {
                            if (!CacheFileHelper.isCacheFileExist(mediaImageURL)) {
                                saveFile = CacheFileHelper.getCacheFile(mediaImageURL);
                                downloadMgr.appendDownloadLink(mediaImageURL, false, saveFile, false);
                                LogHelper.d(TAG, "append url : " + mediaImageURL);
                                LogHelper.d(TAG, "save to file : " + saveFile.getAbsolutePath());
                            }
                        }
                    }
                    break;
                case Model.AdType.PUSHNOTIFICATION:
                    if (adInfo instanceof PushNotificationAdInfo) {
                        pushNotificationAdInfo = (PushNotificationAdInfo) adInfo;
                        url = pushNotificationAdInfo.getIconUrl();
                        if (!CacheFileHelper.isCacheFileExist(url)) {
                            saveFile = CacheFileHelper.getCacheFile(url);
                            downloadMgr.appendDownloadLink(url, false, saveFile, false);
                            LogHelper.d(TAG, "append url : " + url);
                            LogHelper.d(TAG, "save to file : " + saveFile.getAbsolutePath());
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Started after the loop even when nothing was appended.
        downloadMgr.startDownloadService();
    }


}
