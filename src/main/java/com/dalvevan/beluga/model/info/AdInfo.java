/*
 * Serializable record of one ad: id, priority, weight, promoted package name and three URLs.
 * parseAdInfo fills the fields from a JSON object, and the synchronized getters expose them, e.g.
 * weight and priority to the selector.
 */
package com.dalvevan.beluga.model.info;

import android.text.TextUtils;

import com.dalvevan.beluga.util.LogHelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 广告信息对象
 * 
 */
public class AdInfo implements Serializable {
	private static final long serialVersionUID = 5834477907177090729L;

	public static final int DEFAULT_PRIORITY = 1;
	public static final int DEFAULT_WEIGHT = 1;
	public static final String DEFAULT_PROMOTION_PACKAGE_NAME = "";
	public static final String DEFAULT_ID = "-1";

	public static final String KEY_PROMOTE_PACKAGENAME = "pn";
	public static final String KEY_IMPRESSION_URL = "impr_url";
	public static final String KEY_CLICK_URL = "click_url";
	public static final String KEY_ID = "id";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_WEIGHT = "weight";
	public static final String KEY_TARGET_URL = "target_url";

	private String targetUrl;
	private String id;
	private int priority;
	private int weight;
	private String impresseionUrl;
	private String clickUrl;
	private String promotePackageName;

	/**
	 * A null object leaves every field at its Java default (null strings, zero numbers).
	 */
	public void parseAdInfo(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				// optInt turns a missing or non-numeric id into 0, so id becomes "0" in that case.
				final int adId = jsonObject.optInt(KEY_ID);
				this.id = String.valueOf(adId);
			}
			catch (Exception e) {
				LogHelper.e("AdInfo", "read adid error .");
			}
			// Missing or non-numeric weight and priority fall back to 1, which gives each ad an
			// equal share under weight-based selection.
			this.weight = jsonObject.optInt(KEY_WEIGHT, DEFAULT_WEIGHT);
			this.priority = jsonObject.optInt(KEY_PRIORITY, DEFAULT_PRIORITY);
			this.promotePackageName = jsonObject.optString(KEY_PROMOTE_PACKAGENAME, DEFAULT_PROMOTION_PACKAGE_NAME).trim();
			this.targetUrl = jsonObject.optString(KEY_TARGET_URL, null);
			if (!TextUtils.isEmpty(targetUrl))
				targetUrl = targetUrl.trim();
			this.impresseionUrl = jsonObject.optString(KEY_IMPRESSION_URL, null);
			if (!TextUtils.isEmpty(impresseionUrl))
				impresseionUrl = impresseionUrl.trim();
			this.clickUrl = jsonObject.optString(KEY_CLICK_URL, null);
			if (!TextUtils.isEmpty(clickUrl))
				clickUrl = clickUrl.trim();
		}

	}

	public synchronized String getTargetUrl() {
		return targetUrl;
	}

	public synchronized String getId() {
		return id;
	}

	public synchronized int getWeight() {
		return weight;
	}

	public synchronized int getPriority() {
		return priority;
	}

	public synchronized String getPromotePackageName() {
		return promotePackageName;
	}

	public synchronized String getImpresseionUrl() {
		return impresseionUrl;
	}

	public synchronized String getClickUrl() {
		return clickUrl;
	}

}
