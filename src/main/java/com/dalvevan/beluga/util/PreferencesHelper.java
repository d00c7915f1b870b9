/*
 * Stores and reads SDK state in four Android SharedPreferences files. MainSpec holds the
 * splash-window and push-notification spec strings, and LocalConfig holds the report parameter
 * string. UserConfig holds per-dialog-type show counters and timestamps, plus the last spec sync
 * time and the push interval. Adinfos holds the cached splash ad, its sync time and per-ad shown
 * flags. Every accessor opens its file through the three-argument getPreferences, which gives null
 * for a null context or empty name; getters then fall back to a default or null, and savers return
 * false. Writes use commit, so each returned boolean is the synchronous result of the write.
 */
package com.dalvevan.beluga.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalvevan.beluga.model.spec.PushNotificationSpec;
import com.dalvevan.beluga.model.spec.SplashWindowSpec;

/**
 * 本地配置信息、广告信息、弹窗信息读取辅助类. Preferences:偏好设置
 * <p>
 * <b>线程不安全</b>
 *
 */
public class PreferencesHelper {

    /**
     * Used only as the tag for this class's LogHelper calls, which print only while
     * SDKPlatform.DEBUG is true.
     */
    private static final String TAG = PreferencesHelper.class.getSimpleName();

    /**
     * 主控配置key-last sync spec time
     */
    public static final String KEY_LAST_SYNC_SPEC_TIME = "lastSyncSpecTime";

    /**
     * 主控配置key-record result.
     */
    public static final String KEY_RECORD_RESULT = "record_result";

    /**
     * 广告信息key-expire time.
     */
    public static final String KEY_EXPIRE_TIME = "expire_time";

    /**
     * 广告信息key-sync time.
     */
    public static final String KEY_SYNC_TIME = "synctime";

    /**
     * 广告信息key-splash window ad info.
     */
    public static final String KEY_SPLASHWINDOW_ADINFO = "splashwindow";
    /**
     * Key of the report parameter string, kept in the LocalConfig file rather than in UserConfig.
     */
    public static final String KEY_USER_CONFIG = "user_request_info";

    /**
     * Each prefix is joined with a dialog type number to form a per-type key in UserConfig; for
     * example, type 2 gives ShowTimes2, LastShowTimes2 and ShowTime2. An int never renders
     * starting with the letter s, so ShowTime keys cannot collide with ShowTimes keys.
     */
    private static final String PREFIX_KEY_HAS_SHOW_TIMES = "ShowTimes";
    private static final String PREFIX_KEY_LAST_SHOW_TIMES = "LastShowTimes";
    private static final String PREFIX_KEY_SHOW_TIME = "ShowTime";

    /**
     * Private key of the push interval in UserConfig, reached only through savePushInterval and
     * getPushInterval.
     */
    private static final String KEY_PUSH_INTERVAL = "push_interval";
    public static final String KEY_CLIENT_GUID = "cg";
    public static final String KEY_IS_NEWUSER = "inu";
    public static final String KEY_FILTER_ADS_CONTENT = "filter_ads_content";
    public static final String KEY_ALPHA_CONFIG = "alpha_config";


    /**
     * saved main ad spec file name
     */
    public static final String PREF_FILE_MAIN = "MainSpec";

    /**
     * saved sdk local configurations file name
     */
    public static final String PREF_FILE_LOCAL = "LocalConfig";

    /**
     * saved sdk user configurations,e.g show time file name
     */
    public static final String PREF_FILE_USER = "UserConfig";

    /**
     * saved ad file name
     */
    private static final String PREF_FILE_ADINFO = "Adinfos";

    /**
     * 获取上报的相关参数
     *
     * @param context
     * @return
     */
    public static String getUserConfig(Context context) {
        // Reads from LocalConfig. Null comes back only when no preferences object is obtained, as
        // with a null context, while a missing entry gives an empty string.
        SharedPreferences sharedPreferences = PreferencesHelper.getPreferences(context, PreferencesHelper.PREF_FILE_LOCAL);
        return sharedPreferences == null ? null : sharedPreferences.getString(PreferencesHelper.KEY_USER_CONFIG, "");
    }

    /**
     * 设置上报的相关参数
     *
     * @param context
     * @return
     */
    public static boolean saveUserConfig(Context context, String value) {
        SharedPreferences sharedPreferences = PreferencesHelper.getPreferences(context, PreferencesHelper.PREF_FILE_LOCAL);
        if (sharedPreferences == null) {
            return false;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PreferencesHelper.KEY_USER_CONFIG, value);
        // commit writes synchronously and reports whether the write reached storage; a null value
        // acts as removing the key.
        return editor.commit();
    }

    /**
     * 获取splashwindow Spec.
     *
     * @param context
     * @return
     */
    public static String getSplashWindowSpec(Context context) {
        // A null context gives null, while a missing preferences object or an absent key gives an
        // empty string, so callers may see either for "no spec".
        if (context == null) {
            LogHelper.e(TAG, "getSplashWindowSpec::param Context is null");
            return null;
        }

        String spec = "";
        SharedPreferences preferences = getPreferences(context, PREF_FILE_MAIN);

        // The spec lives in MainSpec next to the push notification spec, under the key defined by
        // SplashWindowSpec.
        return preferences == null ? spec : preferences.getString(SplashWindowSpec.KEY_SPLASHWINDOW_SPEC, spec);
    }

    /**
     * 保存splashwindow Spec.
     *
     * @param context
     * @param spec    Splash Window格式的Spec.
     * @return
     */
    public static boolean saveSplashWindowSpec(Context context, String spec) {
        if (context == null) {
            LogHelper.e(TAG, "getSplashWindowSpec::param Context is null");
            return false;
        }

        LogHelper.d(TAG, "spec : " + spec);

        SharedPreferences preferences = getPreferences(context, PREF_FILE_MAIN);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Overwrites any earlier spec under this key; passing null removes it.
            editor.putString(SplashWindowSpec.KEY_SPLASHWINDOW_SPEC, spec);
            return editor.commit();
        }
        return false;
    }

    /**
     * 获取通知栏广告主控配置.
     *
     * @param context
     * @return
     */
    public static String getPushNotificationSpec(Context context) {

        if (context == null) {
            LogHelper.e(TAG, "getPushNotificationSpec::param Context is null");
            return null;
        }

        String spec = "";
        SharedPreferences preferences = getPreferences(context, PREF_FILE_MAIN);

        // Follows the same null-versus-empty contract as getSplashWindowSpec, under
        // PushNotificationSpec.KEY_SPEC in the same MainSpec file.
        return preferences == null ? spec : preferences.getString(PushNotificationSpec.KEY_SPEC, spec);
    }

    /**
     * 保存通知栏广告主控配置.
     *
     * @param context
     * @param spec    通知栏广告主控配置.
     * @return
     */
    public static boolean savePushNotificationSpec(Context context, String spec) {
        if (context == null) {
            LogHelper.e(TAG, "savePushNotificationSpec::param Context is null");
            return false;
        }

        LogHelper.d(TAG, "spec : " + spec);

        SharedPreferences preferences = getPreferences(context, PREF_FILE_MAIN);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PushNotificationSpec.KEY_SPEC, spec);
            return editor.commit();
        }
        return false;
    }

    /**
     * 获取启动画面广告信息.
     *
     * @param context
     * @return
     */
    public static String getLocalSplashWindowAdInfo(Context context) {
        // There is no context check here: a null context makes getPreferences return null, so the
        // result is an empty string.
        SharedPreferences preferences = getPreferences(context, PREF_FILE_ADINFO);

        return preferences == null ? "" : preferences.getString(KEY_SPLASHWINDOW_ADINFO, "");
    }

    /**
     * 保存启动画面广告信息.
     *
     * @param context
     * @param adInfo
     * @return
     */
    public static boolean saveLocalSplashWindowAdInfo(Context context,
                                                      String adInfo) {

        SharedPreferences preferences = getPreferences(context, PREF_FILE_ADINFO);

        // A null or empty ad info is refused and leaves the stored entry untouched; removal goes
        // through deleteLocalSplashWindowAdInfo instead.
        if (preferences != null && !TextUtils.isEmpty(adInfo)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_SPLASHWINDOW_ADINFO, adInfo);
            // The sync time, in wall-clock milliseconds, is put in the same commit as the ad info,
            // so both values change together.
            editor.putLong(KEY_SYNC_TIME, System.currentTimeMillis());
            return editor.commit();
        }
        return false;
    }

    /**
     * 删除本地存储的启动画面.
     *
     * @param context
     * @return
     */
    public static boolean deleteLocalSplashWindowAdInfo(Context context) {
        SharedPreferences preferences = getPreferences(context, PREF_FILE_ADINFO);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Only the ad info is removed. The sync time stays, so the sync-time getter still returns
            // the time of the deleted entry.
            editor.remove(KEY_SPLASHWINDOW_ADINFO);

            return editor.commit();
        }
        return false;
    }

    /**
     * 获取启动画面广告信息同步时间.
     *
     * @param context
     * @return
     */
    public static long getLocalSplashWindowAdInfoSyncTime(Context context) {
        SharedPreferences preferences = getPreferences(context, PREF_FILE_ADINFO);

        // Unlike the UserConfig timestamps, which default to -1, an absent sync time here reads as
        // 0.
        return preferences != null ? preferences.getLong(KEY_SYNC_TIME, 0) : 0;
    }

    /**
     * 保存启动画面广告信息同步时间.
     *
     * @param context
     * @param time
     * @return
     */
    public static boolean saveLocalSplashWindowAdInfoSyncTime(Context context,
                                                              long time) {
        SharedPreferences preferences = getPreferences(context, PREF_FILE_ADINFO);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Writes only the sync time; the stored ad info stays as it is.
            editor.putLong(KEY_SYNC_TIME, time);
            return editor.commit();
        }
        return false;
    }

    /**
     * 判断广告是否已经显示.
     *
     * @param context
     * @param adsId   广告ID
     * @return true 广告已经显示 false 广告没显示
     */
    public static boolean isAdsHadShowed(Context context, String adsId) {
        SharedPreferences sharedPreferences = PreferencesHelper.getPreferences(context, PreferencesHelper.PREF_FILE_ADINFO);
        // The ad id itself is the key, in the same Adinfos file as the splash ad info and sync
        // time, so ids share that key space. A null, empty or never-saved id reads as false.
        return sharedPreferences != null && !TextUtils.isEmpty(adsId) && sharedPreferences.getBoolean(adsId, false);
    }

    /**
     * 标识广告已经显示.
     *
     * @param context
     * @param adsId   广告ID
     */
    public static boolean saveAdsHadShowed(Context context, String adsId) {
        SharedPreferences sharedPreferences = PreferencesHelper.getPreferences(context, PreferencesHelper.PREF_FILE_ADINFO);
        if (sharedPreferences != null && !TextUtils.isEmpty(adsId)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Only true is written, so repeated calls for the same id just store the same value
            // again.
            editor.putBoolean(adsId, true);
            return editor.commit();
        }
        return false;
    }

    /**
     * 构建弹框已显示key.
     *
     * @param type 弹框类型
     * @return
     */
    private static String buildShowTimesKey(int type) {
        // For example, type 5 gives the key ShowTimes5.
        return PREFIX_KEY_HAS_SHOW_TIMES + type;
    }

    /**
     * 根据弹框类型获得弹框显示总次数.
     *
     * @param context
     * @param type    弹框类型
     * @return
     */
    public static int getShowTimes(Context context, int type) {
        // Defaults to 0, so a type never saved, or a null context, counts as never shown.
        int result = 0;

        if (context != null) {
            SharedPreferences preference = getPreferences(context, PREF_FILE_USER);
            if (preference != null) {
                result = preference.getInt(buildShowTimesKey(type), result);
            }
        }

        return result;
    }

    /**
     * 保存弹框显示总次数.
     *
     * @param context
     * @param type    弹框类型
     * @param times   显示总次数
     * @return
     */
    public static boolean saveShowTimes(Context context, int type, int times) {
        boolean result = false;

        if (context != null) {
            SharedPreferences preference = getPreferences(context, PREF_FILE_USER);
            if (preference != null) {
                SharedPreferences.Editor editor = preference.edit();
                // The given total replaces the stored one without being incremented. A counter
                // update is therefore a read through getShowTimes followed by this call, which is
                // not atomic.
                editor.putInt(buildShowTimesKey(type), times);
                result = editor.commit();
            }
        }

        return result;
    }

    /**
     * 构建上次显示时间key.
     *
     * @param type 弹框类型
     * @return
     */
    private static String buildLastShowTimeKey(int type) {
        return PREFIX_KEY_LAST_SHOW_TIMES + type;
    }

    /**
     * 根据弹框类型获取上次显示时间.
     *
     * @param context
     * @param type    弹框类型
     * @return
     */
    public static long getLastShowTime(Context context, int type) {
        // -1 marks a type never shown, or a null context, which callers can tell apart from any
        // real timestamp.
        long result = -1;

        if (context != null) {
            SharedPreferences preference = getPreferences(context, PREF_FILE_USER);
            if (preference != null) {
                result = preference.getLong(buildLastShowTimeKey(type), result);
            }
        }

        return result;
    }

    /**
     * 保存【上次显示时间】
     *
     * @param context
     * @param type    弹框类型
     * @param time    上次显示时间
     * @return
     */
    public static boolean saveLastShowTime(Context context, int type, long time) {
        boolean result = false;

        if (context != null) {
            SharedPreferences preference = getPreferences(context, PREF_FILE_USER);
            if (preference != null) {
                SharedPreferences.Editor editor = preference.edit();
                // Stored under LastShowTimes plus the type, for example LastShowTimes5 for type 5.
                editor.putLong(buildLastShowTimeKey(type), time);
                result = editor.commit();
            }
        }

        return result;
    }

    /**
     * 构建显示时间key.
     *
     * @param type 弹框类型
     * @return
     */
    private static String buildShowTimeKey(int type) {
        // For example, type 2 gives ShowTime2, the key read by getPeriodBeginTime and written by
        // savePeriodBeginTime.
        return PREFIX_KEY_SHOW_TIME + type;
    }

    /**
     * 读取一个周期开始时间.
     *
     * @param context
     * @param type    弹框类型
     * @return
     */
    public static long getPeriodBeginTime(Context context, int type) {
        long result = -1;

        if (context != null) {
            SharedPreferences preference = getPreferences(context, PREF_FILE_USER);
            if (preference != null) {
                // Like the last show time, an unset period start reads as -1 rather than 0.
                result = preference.getLong(buildShowTimeKey(type), result);
            }
        }

        return result;
    }

    /**
     * 保存一个周期开始时间.
     *
     * @param context
     * @param type    弹框类型
     * @param time
     * @return
     */
    public static boolean savePeriodBeginTime(Context context, int type, long time) {
        boolean result = false;

        if (context != null) {
            SharedPreferences preference = getPreferences(context, PREF_FILE_USER);
            if (preference != null) {
                SharedPreferences.Editor editor = preference.edit();
                editor.putLong(buildShowTimeKey(type), time);
                result = editor.commit();
            }
        }

        return result;
    }

    /**
     * 获取上次同步主控配置时间.
     *
     * @param context
     * @return
     */
    public static long getLastSyncSpecTime(Context context) {
        // This value is kept in UserConfig, so clearLocalConfig also resets it to the -1 default.
        long result = -1;

        if (context != null) {
            SharedPreferences preferences = getPreferences(context, PREF_FILE_USER);
            if (preferences != null) {
                result = preferences.getLong(KEY_LAST_SYNC_SPEC_TIME, result);
            }
        }

        return result;
    }

    /**
     * 保存上次同步主控配置时间.
     *
     * @param context
     * @param time
     * @return
     */
    public static boolean saveLastSyncSpecTime(Context context, long time) {
        boolean result = false;

        if (context != null) {
            SharedPreferences preferences = getPreferences(context, PREF_FILE_USER);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(KEY_LAST_SYNC_SPEC_TIME, time);
                result = editor.commit();
            }
        }

        return result;
    }

    /**
     * 保存广告信息同步时间间隔.
     *
     * @param context
     * @param interval
     * @return
     */
    public static boolean savePushInterval(Context context, long interval) {
        boolean result = false;

        if (context != null) {
            SharedPreferences preferences = getPreferences(context, PREF_FILE_USER);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                // Stored in UserConfig beside the show counters, so it is wiped by
                // clearLocalConfig as well.
                editor.putLong(KEY_PUSH_INTERVAL, interval);
                result = editor.commit();
            }
        }
        return result;
    }

    /**
     * 获取广告信息同步时间间隔.
     *
     * @param context
     * @return
     */
    public static long getPushInterval(Context context) {
        // -1 when nothing was saved or the context is null.
        long interval = -1;

        if (context != null) {
            SharedPreferences preferences = getPreferences(context, PREF_FILE_USER);
            if (preferences != null) {
                interval = preferences.getLong(KEY_PUSH_INTERVAL, interval);
            }
        }
        return interval;
    }

    /**
     * 清除本地配置文件.
     *
     * @param context
     * @return
     */
    public static boolean clearLocalConfig(Context context) {
        boolean isOk = false;
        if (context != null) {
            SharedPreferences preferences = getPreferences(context, PREF_FILE_USER);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                // clear wipes every key of UserConfig: show counts, last show and period begin
                // times, last spec sync time and push interval. The LocalConfig, MainSpec and
                // Adinfos files are not touched.
                editor.clear();
                isOk = editor.commit();
            }
        }
        return isOk;
    }

    /**
     * 清除主控配置文件.
     *
     * @param context
     * @return
     */
    public static boolean clearAdsSpec(Context context) {
        boolean isOk = false;
        if (context != null) {
            SharedPreferences preferences = getPreferences(context, PREF_FILE_MAIN);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                // Empties MainSpec, dropping both the splash window and the push notification spec
                // at once.
                editor.clear();
                isOk = editor.commit();
            }
        }
        return isOk;
    }

    /**
     * @param context
     * @return
     */
    public static SharedPreferences getPreferences(Context context) {
        // Defaults to LocalConfig, the file that holds the report parameter string.
        return getPreferences(context, PREF_FILE_LOCAL);
    }

    /**
     * @param context
     * @param name
     * @return
     */
    public static SharedPreferences getPreferences(Context context, String name) {
        // MODE_PRIVATE limits the file to the calling app, or to apps sharing its user ID.
        return getPreferences(context, name, Context.MODE_PRIVATE);
    }

    /**
     * 打开指定的配置文件.
     *
     * @param context
     * @param name
     * @param mode
     * @return
     */
    public static SharedPreferences getPreferences(Context context, String name, int mode) {
        // This guard lets accessors that skip their own context check still get null instead of an
        // exception from a null context.
        if (context == null || TextUtils.isEmpty(name)) {
            return null;
        }
        // Android returns one shared instance per file name within the process, so repeated opens
        // are cheap and committed edits are seen by every holder.
        return context.getSharedPreferences(name, mode);
    }
}
