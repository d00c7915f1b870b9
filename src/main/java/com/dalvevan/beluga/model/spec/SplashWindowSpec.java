/*
 * Splash-window spec with no settings beyond Spec. parse creates an instance and fills it through
 * parseSpec. asJsonObject writes the four common keys back, so the output of asString parses into
 * a spec with the same values.
 */
package com.dalvevan.beluga.model.spec;

import android.text.TextUtils;

import com.dalvevan.beluga.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashWindowSpec extends Spec {

    public static final String KEY_SPLASHWINDOW_SPEC = "sw_spec";

    /**
     * Empty or null text is logged and gives null; malformed JSON is printed and also gives null.
     */
    public static SplashWindowSpec parse(final String datastr) {

        SplashWindowSpec spec = null;

        if (TextUtils.isEmpty(datastr)) {
            LogHelper.e("splash window spec is empty .");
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

    /**
     * A null object gives null. Any other object gives a spec, because parseSpec cannot fail on a
     * non-null object.
     */
    public static SplashWindowSpec parse(final JSONObject datastr) {

        if (datastr == null) {
            return null;
        }

        final SplashWindowSpec spec = new SplashWindowSpec();
        spec.parseSpec(datastr);
        return spec;
    }

    public String asString() {
        final JSONObject data = asJsonObject();
        return data == null ? null : data.toString();
    }

    /**
     * On a JSONException null is returned, and asString passes that null on.
     */
    public JSONObject asJsonObject() {

        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put(KEY_ADTYPE, getAdType());
            data.put(KEY_DAY, getDays());
            data.put(KEY_TIMES, getTimes());
            data.put(KEY_SELECTION_MODE, getSelectionMode());
        } catch (final JSONException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

}
