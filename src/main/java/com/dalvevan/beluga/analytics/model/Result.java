package com.dalvevan.beluga.analytics.model;

import org.json.JSONObject;

/**
 * The track server's reply, {"status":0,"data":...}; status 0 means the events were accepted.
 */
public class Result {
    private static final String KEY_STATUS = "status";
    private static final String KEY_DATA = "data";

    /**
     * Stays -1 when the reply is empty, not JSON or has no status.
     */
    private int mStatus = -1;
    private String mData;

    public Result(String reply) {
        try {
            JSONObject json = new JSONObject(reply);
            mStatus = json.optInt(KEY_STATUS, mStatus);
            mData = json.optString(KEY_DATA, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return mStatus;
    }

    public String getData() {
        return mData;
    }
}
