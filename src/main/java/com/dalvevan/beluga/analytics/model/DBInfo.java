/*
 * Holds one stored track row: an id, type and content fixed at construction, plus a record time
 * set afterwards; only the id and content can be read back.
 */
package com.dalvevan.beluga.analytics.model;

/**
 * One row of the track table.
 */
public class DBInfo {
    private String mId;
    private String mType;
    private String mContent;
    private long mRecordTime;

    public DBInfo(String id, String type, String content) {
        mId = id;
        mType = type;
        mContent = content;
    }

    public void setRecordTime(long recordTime) {
        mRecordTime = recordTime;
    }

    public String getId() {
        return mId;
    }

    public String getContent() {
        return mContent;
    }
}
