/*
 * Wraps one shared Google Analytics tracker and records impression and click timestamps for each
 * ad type. getInstance must run first, because it starts the tracker session and stores the
 * context the timestamp methods read. Until then every track call is skipped, saves are dropped
 * and reads return 0. Each track*Event helper passes one Action constant, with the category from
 * getCategory, to trackEvent. disPatch ends the session and sends the queued events.
 */
package com.dalvevan.beluga.tracker.ga;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dalvevan.beluga.SDKPlatform;
import com.dalvevan.beluga.service.BelugaBoost;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.PreferencesHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GATrackerHelper {

	/**
	 * Captured only on the first getInstance call; the preference methods do nothing while it is
	 * null.
	 */
	private static Context mContext = null;

	private static final String ACCOUNT_ID = "UA-00000000-0";

	public static final int DEFAULT_INTERVAL = 60;

	/**
	 * Non-null after the first getInstance and never cleared in this class, which is why
	 * initialization happens only once.
	 */
	static GoogleAnalyticsTracker sTracker;
	/**
	 * Set true together with the tracker start; stop and disPatch leave it true, so later track
	 * calls still reach the tracker.
	 */
	public static boolean isStart = false;
	static GATrackerHelper sGaTrackerHelper;

	public static GATrackerHelper getInstance(Context context) {
		return getInstance(context, DEFAULT_INTERVAL);
	}

	public static GATrackerHelper getInstance(Context context, int interval) {
		// Only the first call initializes; later calls return the same helper and ignore their
		// context and interval arguments.
		if (sTracker == null) {
			mContext = context;
			sTracker = GoogleAnalyticsTracker.getInstance();
			sTracker.setDebug(true);
			sTracker.startNewSession(ACCOUNT_ID, interval, context);
			isStart = true;
			sGaTrackerHelper = new GATrackerHelper();
		}

		return sGaTrackerHelper;
	}

	public static void trackEvent(String category, Action action, String label,
			int value) {
		// category and action must be non-null since toString is called on both; the action text
		// is the constant's name, e.g. Action.GetPolicy sends "GetPolicy".
		if (isStart) {
			if (sTracker != null) {
				sTracker.trackEvent(category.toString(), action.toString(),
						label, value);
			}
		}
	}

	public static void trackPageView(String pageName) {
		if (isStart) {
			if (sTracker != null) {
				sTracker.trackPageView(pageName);
			}
		}
	}

	/**
	 * 结束当前session，并将之前track过的event发送给ga。
	 */
	public static void disPatch() {
		if (isStart) {
			if (sTracker != null) {
				sTracker.stopSession();
				sTracker.dispatch();
			}
		}
	}

	/**
	 * 结束整个session
	 */
	public static void stop() {
		if (isStart) {
			if (sTracker != null) {
				sTracker.stopSession();
			}
		}
	}

	/**
	 * Each constant's name becomes the event action string sent by trackEvent.
	 */
	public enum Action {
		Activate, Active, GetPolicy, GetAdinfo, GetPolicyCostTime, GetAdinfoCostTime, GetAdImageCostTime, TrackImpressionCostTime, TrackClickCostTime, TrackInstallCostTime, FromImpr2ClickTime, FromClick2InstallTime, FromImpr2InstallTime, GetPolicySuccessed, GetPolicyFailed, GetAdInfoSuccessed, GetAdInfoFailed, ImprSuccessed, ImprFailed, ClickSuccessed, ClickFailed, InstallSuccessed, InstallFailed,
	}

	public static final int SUCCESSED = 0;
	public static final int FAILED = 1;

	/**
	 * Always yields "BelugaBoost-3", the simple class name joined to the SDK version.
	 */
	public static String getCategory() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(BelugaBoost.class.getSimpleName());
		buffer.append("-");
		buffer.append(SDKPlatform.VERSION);
		return buffer.toString();
	}

	/**
	 * label: {publisher_pkg}-{publisher_versionCode}-{apptype}
	 */
	public static String getLabel(Context context, String apptype) {
		String label = "Unknown";

		if (context == null) {
			return label;
		}

		try {
			PackageManager packageManager = context.getPackageManager();
			// Looks up the app's own package; any failure lands in the catch and leaves the label
			// as "Unknown".
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
			// For package com.example.app, versionCode 12 and apptype "banner" the label is
			// "com.example.app-12-banner"; a null or empty apptype drops the last dash, giving
			// "com.example.app-12".
			StringBuffer buffer = new StringBuffer();
			buffer.append(context.getPackageName());
			buffer.append("-");
			buffer.append(packInfo.versionCode);

			if (!TextUtils.isEmpty(apptype)) {
				buffer.append("-");
				buffer.append(apptype);
			}
			label = buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return label;
	}

	public static void trackActivateEvent(String label, int value) {
		trackEvent(getCategory(), Action.Activate, label, value);
	}

	public static void trackActiveEvent(String label, int value) {
		trackEvent(getCategory(), Action.Active, label, value);
	}

	public static void trackGetPolicyEvent(String label, int value) {
		trackEvent(getCategory(), Action.GetPolicy, label, value);
	}

	public static void trackGetAdinfoEvent(String label, int value) {
		trackEvent(getCategory(), Action.GetAdinfo, label, value);
	}

	public static void trackGetPolicyCostTimeEvent(String label, int value) {
		trackEvent(getCategory(), Action.GetPolicyCostTime, label, value);
	}

	public static void trackGetAdImageCostTimeEvent(String label, int value) {
		// Only this helper also logs the value, at error level, before sending.
		LogHelper.e("track get ad image cost time : " + value);
		trackEvent(getCategory(), Action.GetAdImageCostTime, label, value);
	}

	public static void trackGetAdinfoCostTimeEvent(String label, int value) {
		trackEvent(getCategory(), Action.GetAdinfoCostTime, label, value);
	}

	public static void trackImpressionCostTimeEvent(String label, int value) {
		trackEvent(getCategory(), Action.TrackImpressionCostTime, label, value);
	}

	public static void trackClickCostTimeEvent(String label, int value) {
		trackEvent(getCategory(), Action.TrackClickCostTime, label, value);
	}

	public static void trackInstallCostTimeEvent(String label, int value) {
		trackEvent(getCategory(), Action.TrackInstallCostTime, label, value);
	}

	public static void trackFromImpr2ClickTimeEvent(String label, int value) {
		trackEvent(getCategory(), Action.FromImpr2ClickTime, label, value);
	}

	public static void trackFromClick2InstallTimeEvent(String label, int value) {
		trackEvent(getCategory(), Action.FromClick2InstallTime, label, value);
	}

	public static void trackFromImpr2InstallEvent(String label, int value) {
		trackEvent(getCategory(), Action.FromImpr2InstallTime, label, value);
	}

	// 记录曝光时间
	public static void saveImpressionTime(int adType, long impressionTime) {
		// Silently drops the time if getInstance has not yet stored a context.
		if (mContext != null) {
			SharedPreferences sp = PreferencesHelper.getPreferences(mContext, PRO_IMPR, Context.MODE_PRIVATE);
			if (sp != null) {
				// Key is the ad type followed by "impr", so ad type 2 is stored under "2impr"; a
				// later save for the same type overwrites the earlier time.
				sp.edit().putLong(adType + KEY_IMPR, impressionTime).commit();
			}
		}
	}

	public static void saveClickTime(int adType, long clickTime) {
		if (mContext != null) {
			SharedPreferences sp = PreferencesHelper.getPreferences(mContext, PRO_CLICK, Context.MODE_PRIVATE);
			if (sp != null) {
				// Same scheme in the separate "click" store: ad type 2 uses key "2click".
				sp.edit().putLong(adType + KEY_CLICK, clickTime).commit();
			}
		}
	}

	public static long getImpressionTime(int adType) {
		// Returns 0 when no context is stored, the store is unavailable or nothing was saved for
		// this type, so callers cannot tell these cases apart.
		long result = 0;
		if (mContext != null) {
			SharedPreferences sp = PreferencesHelper.getPreferences(mContext, PRO_IMPR, Context.MODE_PRIVATE);
			if (sp != null) {
				result = sp.getLong(adType + KEY_IMPR, 0);
			}
		}
		return result;
	}

	public static long getClickTime(int adType) {
		long result = 0;
		if (mContext != null) {
			SharedPreferences sp = PreferencesHelper.getPreferences(mContext, PRO_CLICK, Context.MODE_PRIVATE);
			if (sp != null) {
				result = sp.getLong(adType + KEY_CLICK, 0);
			}
		}
		return result;
	}

	private static final String KEY_IMPR = "impr";
	private static final String KEY_CLICK = "click";

	public static final String KEY_IMPRE_TIME = "impr_time";

	private static final String PRO_IMPR = "impr";
	private static final String PRO_CLICK = "click";

}
