package com.dalvevan.beluga.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ZTracker's session and system-event state, kept in its own preferences file. With a null context
 * the getters return their defaults and the setters return false.
 */
public class PreferencesHelper {
    private static final String PREF_FILE = "ZTracker";

    private static final String KEY_CONTINUE_SESSION_MILLIS = "continue_session_millis";
    private static final String KEY_LAST_STOP_TIME = "last_stop_time";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_LAST_VERSION = "last_version";
    private static final String KEY_LAST_ACTIVE_DATE = "last_active_date";

    /**
     * A gap longer than this between the last stop and a start begins a new session.
     */
    private static final long DEFAULT_CONTINUE_SESSION_MILLIS = 30 * 1000;

    public static boolean setContinueSessionMillis(Context context, long interval) {
        return context != null && getPreferences(context).edit()
                .putLong(KEY_CONTINUE_SESSION_MILLIS, interval).commit();
    }

    public static long getContinueSessionMillis(Context context) {
        return context == null ? DEFAULT_CONTINUE_SESSION_MILLIS : getPreferences(context)
                .getLong(KEY_CONTINUE_SESSION_MILLIS, DEFAULT_CONTINUE_SESSION_MILLIS);
    }

    /**
     * 0 when no stop time has been saved.
     */
    public static long getLastStopTime(Context context) {
        return context == null ? 0 : getPreferences(context).getLong(KEY_LAST_STOP_TIME, 0);
    }

    public static boolean isActivated(Context context) {
        return context != null && getPreferences(context).getBoolean(KEY_ACTIVATED, false);
    }

    public static boolean setActivated(Context context) {
        return context != null && getPreferences(context).edit()
                .putBoolean(KEY_ACTIVATED, true).commit();
    }

    /**
     * 0 when no version has been saved.
     */
    public static int getLastVersion(Context context) {
        return context == null ? 0 : getPreferences(context).getInt(KEY_LAST_VERSION, 0);
    }

    public static boolean setLastVersion(Context context, int version) {
        return context != null && getPreferences(context).edit()
                .putInt(KEY_LAST_VERSION, version).commit();
    }

    /**
     * @return the date (yyyy-mm-dd) of the last ACTIVE event, or null
     */
    public static String getLastActiveDate(Context context) {
        return context == null ? null : getPreferences(context).getString(KEY_LAST_ACTIVE_DATE, null);
    }

    public static boolean setLastActiveDate(Context context, String date) {
        return context != null && getPreferences(context).edit()
                .putString(KEY_LAST_ACTIVE_DATE, date).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }
}
