package com.dalvevan.beluga.net;

/**
 * A name/value pair sent as a query or form parameter, or as a request header.
 */
public class HttpParameter {
    private String mName;
    private String mValue;

    public HttpParameter(String name, String value) {
        this.mName = name;
        this.mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
