package com.dalvevan.beluga.analytics.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One tracked event. asString is stored in the database and parse reads it back; the parsed copy
 * equals the original and shares its hashCode, which is the row's _id.
 */
public class Event {
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_ACTION = "action";
    private static final String KEY_LABEL = "label";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TIME = "time";

    private String mCategory;
    private String mAction;
    private String mLabel;
    private int mValue;
    private long mTime;

    public Event(String category, String action) {
        mCategory = category;
        mAction = action;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public void setTime(long time) {
        mTime = time;
    }

    /**
     * An event needs a category and an action; the label may be null.
     */
    public boolean available() {
        return !TextUtils.isEmpty(mCategory) && !TextUtils.isEmpty(mAction);
    }

    public String asString() {
        return asJsonObject().toString();
    }

    /**
     * A null label is left out.
     */
    public JSONObject asJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CATEGORY, mCategory);
            json.put(KEY_ACTION, mAction);
            json.put(KEY_LABEL, mLabel);
            json.put(KEY_VALUE, mValue);
            json.put(KEY_TIME, mTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * @return the event written by asString, or null if content is not such a string
     */
    public static Event parse(String content) {
        Event event = null;
        try {
            JSONObject json = new JSONObject(content);
            event = new Event(json.optString(KEY_CATEGORY, null), json.optString(KEY_ACTION, null));
            event.setLabel(json.optString(KEY_LABEL, null));
            event.setValue(json.optInt(KEY_VALUE));
            event.setTime(json.optLong(KEY_TIME));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Event)) {
            return false;
        }
        Event other = (Event) o;
        return TextUtils.equals(mCategory, other.mCategory) && TextUtils.equals(mAction, other.mAction)
                && TextUtils.equals(mLabel, other.mLabel) && mValue == other.mValue
                && mTime == other.mTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCategory, mAction, mLabel, mValue, mTime);
    }
}
