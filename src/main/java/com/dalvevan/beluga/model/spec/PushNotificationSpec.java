/*
 * Extends the shared delivery spec with a push-times count. parse accepts JSON text or an object.
 * The common fields come from Spec.parseSpec and push_times from its own key. asJsonObject writes
 * the same five keys back, so its output can be passed to parse again.
 */
package com.dalvevan.beluga.model.spec;

import android.text.TextUtils;

import com.dalvevan.beluga.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationSpec extends Spec {

	public static final String KEY_SPEC = "pn_spec";

	public static final String KEY_PUSH_TIMES = "push_times";

	private int pushTimes = 0;

	public synchronized int getPushTimes() {
		return this.pushTimes;
	}

	/**
	 * Empty or null text is logged and gives null without parsing; malformed JSON is printed and
	 * also gives null.
	 */
	public static PushNotificationSpec parse(final String datastr) {
		PushNotificationSpec spec = null;
		if (TextUtils.isEmpty(datastr)) {
			LogHelper.e("push notification spec is empty .");
			return spec;
		}

		try {
			final JSONObject data = new JSONObject(datastr);
			spec = parse(data);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return spec;
	}

	public static PushNotificationSpec parse(final JSONObject datastr) {
		if (datastr == null) {
			return null;
		}
		final PushNotificationSpec spec = new PushNotificationSpec();
		spec.parseSpec(datastr);
		// A missing push_times reads as 0.
		spec.pushTimes = datastr.optInt(KEY_PUSH_TIMES);
		return spec;
	}

	public String asString() {
		final JSONObject data = asJsonObject();
		return data == null ? null : data.toString();
	}

	public JSONObject asJsonObject() {

		// On a JSONException the partly filled object is dropped and null is returned, and
		// asString then returns null as well.
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put(KEY_ADTYPE, getAdType());
			data.put(KEY_DAY, getDays());
			data.put(KEY_TIMES, getTimes());
			data.put(KEY_SELECTION_MODE, getSelectionMode());

			data.put(KEY_PUSH_TIMES, pushTimes);
		} catch (final JSONException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

}
