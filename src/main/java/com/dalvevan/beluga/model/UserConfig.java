/*
 * Holds the user and app settings (publisher id, app id, age, gender, keywords, test mode) and a
 * bit mask of enabled ad kinds, with every accessor synchronized on the instance. The four open*
 * setters feed adType by OR-ing in a flag when enabled, so adType builds up as features are
 * switched on. asJsonString and parse convert to and from a JSON string using the shared KEY_*
 * names, and parse rebuilds a fresh instance. Only the fields written by asJsonString survive a
 * round trip.
 */
package com.dalvevan.beluga.model;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 全局设置项
 */
public class UserConfig {

	/**
	 * Applied only by the constructor; parse overwrites age with optInt, so a JSON string without
	 * an age yields 0, not 18.
	 */
	private static final int DEFAULT_AGE = 18;
	public static final String SEMICOLON = ";";

	/**
	 * These keys are shared by asJsonString and parse; renaming one changes the JSON format and
	 * stops older stored strings from reading back that field.
	 */
	public static final String KEY_PUBLISHER_ID = "pid";
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_KEYWORD = "kw";
	public static final String KEY_AGE = "age";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_ADTYPE = "ad_type";
	public static final String KEY_TEST_MODE = "test-mode";

	private String publisherId;
	private String appId;
	private int age;
	private int gender;
	private boolean testMode;
	private String keyword;

	private boolean openSplashWindow;
	private boolean openHotApps;
	private boolean openPushNotification;
	private boolean openBanner;

	/**
	 * Bit mask of enabled ad kinds, built by the open* setters with |= or replaced whole by
	 * setAdType.
	 */
	private int adType;

	public UserConfig() {
		publisherId = "";
		appId = "";
		age = DEFAULT_AGE;
		gender = Model.Gender.UNKNOWN;
		testMode = false;
		keyword = "";

		openSplashWindow = false;
		openHotApps = false;
		openPushNotification = false;
		openBanner = false;

		adType = Model.AdType.UNKNOWN;
	}

	public synchronized String getAppId() {
		return appId;
	}

	public synchronized void setAppId(String appId) {
		this.appId = appId;
	}

	public synchronized String getPublisherId() {
		return publisherId;
	}

	public synchronized void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public synchronized int getAge() {
		return age;
	}

	public synchronized void setAge(int age) {
		this.age = age;
	}

	public synchronized int getGender() {
		return gender;
	}

	public synchronized void setGender(int gender) {
		this.gender = gender;
	}

	public synchronized String getKeyword() {
		return keyword;
	}

	/**
	 * Joins at most the first ten keywords with semicolons, e.g. ["a","b","c"] becomes "a;b;c"
	 * with no trailing separator; a null or empty list leaves the previous keyword unchanged.
	 */
	public synchronized void setKeyword(List<String> keywords) {
		if (keywords != null && keywords.size() > 0) {
			int len = 10;
			if (keywords.size() < len) {
				len = keywords.size();
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < len; i++) {
				sb.append(keywords.get(i));
				if (i < len - 1) {
					sb.append(SEMICOLON);
				}
			}
			this.keyword = sb.toString();
		}
	}

	public synchronized boolean isOpenSplashWindow() {
		return openSplashWindow;
	}

	/**
	 * Passing true ORs the splash bit into adType; passing false only stores the flag and leaves
	 * any bit already set in adType. The other three open* setters follow the same rule with their
	 * own bits.
	 */
	public synchronized void setOpenSplashWindow(boolean openSplashWindow) {
		this.openSplashWindow = openSplashWindow;
		if (openSplashWindow)
			this.adType |= Model.AdType.SPLASHWINDOW;
	}

	public synchronized boolean isOpenHotApps() {
		return openHotApps;
	}

	public synchronized void setOpenHotApps(boolean openHotApps) {
		this.openHotApps = openHotApps;
		if (openHotApps)
			this.adType |= Model.AdType.HOTAPPS;
	}

	public synchronized boolean isOpenPushNotification() {
		return openPushNotification;
	}

	public synchronized void setOpenPushNotification(boolean openPushNotification) {
		this.openPushNotification = openPushNotification;
		if (openPushNotification)
			this.adType |= Model.AdType.PUSHNOTIFICATION;
	}

	public synchronized boolean isOpenBanner() {
		return openBanner;
	}

	public synchronized void setOpenBanner(boolean openBanner) {
		this.openBanner = openBanner;
		if (openBanner)
			this.adType |= Model.AdType.BANNER;
	}

	public synchronized int getAdType() {
		return adType;
	}

	public synchronized void setAdType(int adType) {
		this.adType = adType;
	}

	public synchronized boolean isTestMode() {
		return testMode;
	}

	public synchronized void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	/**
	 * Writes seven fields; the four open* flags are not included and are reflected only through
	 * adType. Returns null if building the JSON throws.
	 */
	public synchronized String asJsonString() {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(KEY_PUBLISHER_ID, publisherId);
			jsonObject.put(KEY_APP_ID, appId);
			jsonObject.put(KEY_KEYWORD, keyword);
			jsonObject.put(KEY_AGE, age);
			jsonObject.put(KEY_GENDER, gender);
			jsonObject.put(KEY_ADTYPE, adType);
			jsonObject.put(KEY_TEST_MODE, testMode);

			result = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null for an empty string or text that is not a JSON object. Fields are assigned
	 * directly on the new instance, so the open* flags stay false while adType comes straight from
	 * the JSON.
	 */
	public static UserConfig parse(String userConfig) {
		UserConfig result = null;
		if (!TextUtils.isEmpty(userConfig)) {
			try {
				final JSONObject jsonObject = new JSONObject(userConfig);
				result = new UserConfig();
				result.publisherId = jsonObject.optString(KEY_PUBLISHER_ID);
				result.appId = jsonObject.optString(KEY_APP_ID);
				result.keyword = jsonObject.optString(KEY_KEYWORD);
				// optInt and optBoolean give 0 and false for missing or non-numeric values, and
				// optString gives an empty string.
				result.age = jsonObject.optInt(KEY_AGE);
				result.gender = jsonObject.optInt(KEY_GENDER);
				result.adType = jsonObject.optInt(KEY_ADTYPE);
				result.testMode = jsonObject.optBoolean(KEY_TEST_MODE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
