/*
 * Joins a list of name/value parameters into one query string when the object is built, and puts
 * it after a base address with "?" between them. The constructor calls init, so the query string
 * is fixed for the object's life, and getQueryParams and getRequestUrl only read it. Only the
 * values are percent-encoded as UTF-8; names are appended as given.
 */
package com.dalvevan.beluga.net;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

public class URLBuilder {
    private String mServerUrl; //服务地址
    private String mQueryParams; //参数
    private ArrayList<HttpParameter> mParams = null;
    public static final String ENCODE_UTF8 = "utf-8";
    public static final String DEFAULT_FORMAT_STRING = "%s?%s";
    public static final String AMPERSAND = "&";
    public static final String AMPERSEQUAL = "=";

    public URLBuilder(String serverUrl, ArrayList<HttpParameter> params) {
        this.mServerUrl = serverUrl;
        this.mParams = params;
        this.init();
    }

    public synchronized String getQueryParams(){
    	return mQueryParams;
    }
    
    private void init() {
        // With a null list, mQueryParams is never assigned, so getQueryParams returns null.
        if (null != mParams) {
            StringBuffer sb = new StringBuffer();
            int len = mParams.size();
            for (int i = 0; i < len; i++) {
                HttpParameter parameter = mParams.get(i);
                if (null != parameter) {
                    String key = parameter.getName();
                    String value = parameter.getValue();
                    // Example: name "q" with value "a b" gives "q=a+b", because URLEncoder encodes
                    // a space as "+".
                    sb.append(key).append(AMPERSEQUAL).append(urlEncode(value));

                    // No separator is added after the last index, so two entries give "a=1&b=2".
                    if (i < len - 1) {
                        sb.append(AMPERSAND);
                    }
                }
            }
            mQueryParams = sb.toString();
        }
    }

    public String getRequestUrl() {
        String str = "";
        try {
            str = String.format(DEFAULT_FORMAT_STRING, mServerUrl, mQueryParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }
    
    private static String urlEncode(String content) {
    	// A null or empty value becomes "", so the parameter still appears as "name=".
    	if (TextUtils.isEmpty(content)) content = "";
    	else {
    		try {
    			content = URLEncoder.encode(content, ENCODE_UTF8);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return content;
    }
}
