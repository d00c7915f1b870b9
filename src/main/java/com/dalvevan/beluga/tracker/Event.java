/*
 * Models one tracked ad event (package, ad type, action and timestamp) and converts it to and from
 * the JSON object stored in the persisted track list. Only the package name, ad type and action
 * decide whether two events match; the timestamp is carried along but never compared.
 */
package com.dalvevan.beluga.tracker;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    /**
     * json key
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_TIMESTAMP = "t";
    public static final String KEY_PACKAGENAME = "pn";
    public static final String KEY_ACTION = "action";

    public String packageName;
    public int adType = 0;
    /**
     * A newly built event counts as a click unless the caller changes the action, while adType
     * starts at 0.
     */
    public int action = TrackerHelper.ACTION_CLICK;
    public long timeStamp;

    public Event() {

    }

    public Event(String packageName, int type) {
        this.packageName = packageName;
        this.adType = type;
    }

    JSONObject asJson() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put(KEY_PACKAGENAME, packageName);
            obj.put(KEY_TYPE, adType);
            obj.put(KEY_TIMESTAMP, timeStamp);
            obj.put(KEY_ACTION, action);
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * Returns null only for a null object. Missing keys become defaults: empty package, type 0,
     * time 0 and action 0, and action 0 matches none of the TrackerHelper action constants.
     */
    static Event parse(JSONObject obj) {
        Event event = null;
        if (obj != null) {
            event = new Event();
            event.packageName = obj.optString(KEY_PACKAGENAME);
            event.adType = obj.optInt(KEY_TYPE);
            event.timeStamp = obj.optLong(KEY_TIMESTAMP);
            event.action = obj.optInt(KEY_ACTION);
        }
        return event;
    }

    /**
     * Matches trimmed package names case-insensitively, so " com.a " matches "COM.A", and also
     * requires equal ad type and action. The result is false when this event's package is empty or
     * the other event's package is null.
     */
    boolean equals(Event event) {

        return event != null
                && !TextUtils.isEmpty(packageName)
                && event.packageName != null
                && packageName.trim().equalsIgnoreCase(event.packageName.trim())
                && adType == event.adType
                && action == event.action;
    }
}
