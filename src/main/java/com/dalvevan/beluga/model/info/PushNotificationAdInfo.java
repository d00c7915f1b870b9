/*
 * Builds a push-notification ad record from JSON in the same shape as the hot-apps record. The
 * inherited parseAdInfo fills the shared fields, then title, description and icon URL are read as
 * trimmed strings. Campaign and creative ids are read as integers and stored as their decimal
 * text. The String overload parses the text into a JSONObject and delegates.
 */
package com.dalvevan.beluga.model.info;

import com.dalvevan.beluga.util.LogHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationAdInfo extends AdInfo implements Serializable {

	public static final String KEY_ADINFO = "pn_adinfo";

	private static final long serialVersionUID = 4072233946804767327L;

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

	public PushNotificationAdInfo() {
	}

	/**
	 * Returns null when the text is not valid JSON; the exception is printed, not thrown.
	 */
	public static PushNotificationAdInfo parse(final String info) {
		PushNotificationAdInfo adInfo = null;
		try {
			final JSONObject object = new JSONObject(info);
			adInfo = parse(object);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return adInfo;
	}

	/**
	 * Returns null for a null object; otherwise every text field is non-null after parsing.
	 */
	public static PushNotificationAdInfo parse(final JSONObject info) {
		if (info == null) {
			return null;
		}
		final PushNotificationAdInfo adInfo = new PushNotificationAdInfo();

		adInfo.parseAdInfo(info);
		adInfo.title = info.optString(KEY_TITLE, "").trim();
		adInfo.description = info.optString(KEY_DESCRIPTION, "").trim();

		adInfo.iconUrl = info.optString(KEY_ICONURL, "").trim();
		try {
			// optInt falls back to 0, so a missing or non-numeric camp_id is stored as "0"; for
			// example {"camp_id": 42} gives "42".
			final int campaignIdInt = info.optInt(KEY_CAMPAIGNID);
			adInfo.campaignId = String.valueOf(campaignIdInt);
		} catch (final Exception e) {
			LogHelper.e("PushNotificationAdInfo", "parse campaign id error .");
		}

		try {
			// Same conversion as the campaign id: a missing creat_id becomes "0", and 7 becomes
			// "7".
			final int creativeIdInt = info.optInt(KEY_CREATIVEID);
			adInfo.creativeId = String.valueOf(creativeIdInt);
		} catch (final Exception e) {
			LogHelper.e("PushNotificationAdInfo", "parse creative id error .");
		}

		return adInfo;
	}

}
