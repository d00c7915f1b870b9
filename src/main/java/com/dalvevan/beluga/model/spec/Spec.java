/*
 * Shared delivery settings for ad specs: day count, times, ad type and selection mode. Subclasses
 * create an instance and call parseSpec with a JSONObject; the String overload parses the text
 * first. Fields start at their defaults, and the getters return what the last successful parseSpec
 * stored.
 */
package com.dalvevan.beluga.model.spec;

import com.dalvevan.beluga.model.Model;

import org.json.JSONObject;

public abstract class Spec {

	public static final String KEY_ADTYPE = "ad_type";
	protected static final String KEY_DAY = "day";
	protected static final String KEY_TIMES = "times";
	protected static final String KEY_SELECTION_MODE = "mode";

	protected static final int DEFAULT_DAY = 1;
	protected static final int DEFAULT_TIMES = 1;
	protected static final int DEFAULT_ADTYPE = 0;

	private int days = DEFAULT_DAY;
	private int times = DEFAULT_TIMES;
	private int adType = DEFAULT_ADTYPE;
	private int selectionMode = Model.SelectionMode.UNKNOWN;

	public synchronized int getDays() {
		return this.days;
	}

	public synchronized int getTimes() {
		return this.times;
	}

	public synchronized int getAdType() {
		return this.adType;
	}

	public synchronized int getSelectionMode() {
		return this.selectionMode;
	}

	/**
	 * Returns false and leaves every field unchanged when the text is not valid JSON.
	 */
	public boolean parseSpec(final String spec) {
		boolean isSuccess = false;
		try {
			final JSONObject object = new JSONObject(spec);
			isSuccess = parseSpec(object);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Returns false only for a null object. Each key is optional, and a missing key resets its
	 * field to the default instead of keeping the earlier value; for example {"day":3} gives days
	 * 3, times 1, adType 0 and mode UNKNOWN.
	 */
	public boolean parseSpec(final JSONObject object) {
		boolean isSuccess = false;
		if (object != null) {
			this.days = object.optInt(KEY_DAY, DEFAULT_DAY);
			this.times = object.optInt(KEY_TIMES, DEFAULT_TIMES);
			this.adType = object.optInt(KEY_ADTYPE, DEFAULT_ADTYPE);
			this.selectionMode = object.optInt(KEY_SELECTION_MODE, Model.SelectionMode.UNKNOWN);
			isSuccess = true;
		}
		return isSuccess;
	}

}
