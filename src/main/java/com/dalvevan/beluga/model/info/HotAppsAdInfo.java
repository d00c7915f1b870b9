/*
 * Builds an ad record from a JSON object. The inherited parseAdInfo fills the shared fields, then
 * title, description, icon URL, campaign id and creative id are read as trimmed strings. The
 * String overload parses the text into a JSONObject and delegates, so both entry points give the
 * same result, and the getters return only what parse stored.
 */
package com.dalvevan.beluga.model.info;

import org.json.JSONException;
import org.json.JSONObject;

public class HotAppsAdInfo extends AdInfo {

	public static final String KEY_ADINFO = "ha_adinfo";

	private static final long serialVersionUID = 4114709088731064646L;

	private static final String KEY_TITLE = "title";
	private static final String KEY_DESCRIPTION = "desp";
	private static final String KEY_ICONURL = "icon_url";
	private static final String KEY_CAMPAIGNID = "camp_id";
	private static final String KEY_CREATIVEID = "creat_id";
	private String title;
	private String description;
	private String iconUrl;
	private String campaignId;
	private String creativeId;

	public HotAppsAdInfo() {
	}

	/**
	 * Returns null when the text is not valid JSON; the JSONException is printed rather than
	 * thrown.
	 */
	public static HotAppsAdInfo parse(final String info) {
		HotAppsAdInfo adInfo = null;
		try {
			final JSONObject object = new JSONObject(info);
			adInfo = parse(object);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return adInfo;
	}

	public static HotAppsAdInfo parse(final JSONObject info) {
		// A null object gives null rather than an empty record.
		if (info == null) {
			return null;
		}
		final HotAppsAdInfo adInfo = new HotAppsAdInfo();

		adInfo.parseAdInfo(info);
		// optString with an empty fallback turns a missing key into "" instead of null, so after
		// parse none of these five fields is null.
		adInfo.title = info.optString(KEY_TITLE, "").trim();
		adInfo.description = info.optString(KEY_DESCRIPTION, "").trim();

		adInfo.iconUrl = info.optString(KEY_ICONURL, "").trim();
		adInfo.campaignId = info.optString(KEY_CAMPAIGNID, "").trim();
		adInfo.creativeId = info.optString(KEY_CREATIVEID, "").trim();
		return adInfo;
	}

	public synchronized String getTitle() {
		return this.title;
	}

	public synchronized String getDescription() {
		return this.description;
	}

	public synchronized String getIconUrl() {
		return this.iconUrl;
	}

	public synchronized String getCampaignId() {
		return this.campaignId;
	}

	public synchronized String getCreativeId() {
		return this.creativeId;
	}

}
