/*
 * Turns a JSON array string into AdInfo objects for one ad type chosen at construction.
 * parseAdInfoList parses the array and passes each element to parse(JSONObject), which picks the
 * subclass parser that matches mType. parse(String) offers the same dispatch for a single object
 * given as text.
 */
package com.dalvevan.beluga.model.info;

import android.text.TextUtils;

import com.dalvevan.beluga.model.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告信息转换工厂
 * 
 */

public class AdInfoParseFactory {

	private int mType = 0;
	private String mAdInfo;

	public AdInfoParseFactory(int type, String adInfo) {
		mType = type;
		mAdInfo = adInfo;
	}

	/**
	 * 转换全部广告信息
	 * 
	 * @return
	 */
	public ArrayList<AdInfo> parseAdInfoList() {
		ArrayList<AdInfo> result = null;
		// Returns null for an empty string, an UNKNOWN type, or text that is not a JSON array.
		if (!TextUtils.isEmpty(mAdInfo) && mType != Model.AdType.UNKNOWN) {
			try {
				final JSONArray jArray = new JSONArray(mAdInfo);
				result = parseAdInfoList(jArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 转换全部广告信息
	 * 
	 * @param jArray
	 * @return
	 */
	private ArrayList<AdInfo> parseAdInfoList(JSONArray jArray) {
		if (jArray != null && mType != Model.AdType.UNKNOWN) {
			ArrayList<AdInfo> result = new ArrayList<AdInfo>();
			final int N = jArray.length();
			for (int i = 0; i < N; i++) {
				try {
					// If an element is not a JSON object, the list built so far is returned and
					// the elements after it are dropped.
					final JSONObject json = jArray.getJSONObject(i);
					final AdInfo info = parse(json);
					// parse may return null for a type it does not handle, and that null is still
					// added, so callers may see null entries.
					result.add(info);
				} catch (JSONException e) {
					e.printStackTrace();
					return result;
				}
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * 转换单条广告信息
	 * 
	 * @param json
	 * @return
	 */
	public AdInfo parse(JSONObject json) {
		AdInfo info = null;
		if (json != null && mType != Model.AdType.UNKNOWN) {
			// mType must equal one of these three constants exactly; any other value yields null.
			switch (mType) {
			case Model.AdType.PUSHNOTIFICATION:
				info = PushNotificationAdInfo.parse(json);
				break;
			case Model.AdType.SPLASHWINDOW:
				info = SplashWindowAdInfo.parse(json);
				break;
			case Model.AdType.HOTAPPS:
				info = HotAppsAdInfo.parse(json);
				break;
			default:
				break;
			}
		}
		return info;
	}

	/**
	 * Returns null when the text is not a valid JSON object or its type has no parser.
	 */
	public AdInfo parse(String json) {
		AdInfo result = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			result = parse(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
