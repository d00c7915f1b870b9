/*
 * Wraps android.util.Log so that INFO, ERROR, DEBUG, WARNING and VERBOSE messages are written only
 * while SDKPlatform.DEBUG is true. Each method that takes a tag reads that flag into the shared
 * isNeedLog field before deciding. The message-only overloads forward to those methods with the
 * class's simple name as the tag.
 */
package com.dalvevan.beluga.util;

import android.util.Log;

import com.dalvevan.beluga.SDKPlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志辅助类
 */
public class LogHelper {
    /**
     * <Tag log标识>
     */
    private static final boolean enableTag = false;
    /**
     * <log开关，需要打印<code>true</code>，不需要<code>false</code>>
     */
    private static boolean isNeedLog = SDKPlatform.DEBUG;
    /**
     * <默认Tag类名>
     */
    private static String TAG = LogHelper.class.getSimpleName();

    /**
     * 记录需要输出的tag
     */
    private static List<String> tags;

    static {
        tags = new ArrayList<String>();
        tags.add("PSHttpClient");
        tags.add("AsyncAdInfoTask");
        tags.add("AsyncAdsSpecTask");
        tags.add("TrackerHelper");
        tags.add("Beta1TestSingleTest");
    }

    /**
     * 输出i:INFO级别的日志
     *
     * @param msg
     */
    public static void i(String msg) {
        // Forwards with TAG, which holds "LogHelper", so every message-only call shares that one
        // tag whichever class made the call.
        i(TAG, msg);
    }

    /**
     * 输出e:ERROR级别的日志
     *
     * @param msg
     */
    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * 输出d:DEBUG级别的日志
     *
     * @param msg
     */
    public static void d(String msg) {
        d(TAG, msg);
    }

    /**
     * 输出w:WARNING级别的日志
     *
     * @param msg
     */
    public static void w(String msg) {
        w(TAG, msg);
    }

    /**
     * 输出i:INFO级别的日志
     *
     * @param tag
     * @param msg
     */
    public static void i(String tag, String msg) {
        // The flag is read again on every call instead of relying on the value set when the class
        // loaded. Output therefore follows SDKPlatform.DEBUG as it stands when the message is
        // logged, and the field only keeps the last value read.
        isNeedLog = SDKPlatform.DEBUG;
        if (isNeedLog) {
            Log.i(tag, msg);
        }
    }

    /**
     * 输出e:ERROR级别的日志
     *
     * @param tag
     * @param msg
     */
    public static void e(String tag, String msg) {
        isNeedLog = SDKPlatform.DEBUG;
        if (isNeedLog) {
            Log.e(tag, msg);
        }
    }

    /**
     * 输出d:DEBUG级别的日志
     *
     * @param tag
     * @param msg
     */
    public static void d(String tag, String msg) {
        isNeedLog = SDKPlatform.DEBUG;
        if (isNeedLog) {
            Log.d(tag, msg);
        }
    }

    /**
     * 输出w:WARNING级别的日志
     *
     * @param tag
     * @param msg
     */
    public static void w(String tag, String msg) {
        isNeedLog = SDKPlatform.DEBUG;
        if (isNeedLog) {
            Log.w(tag, msg);
        }
    }

    /**
     * 输出v:VERBOSE级别的日志
     *
     * @param tag
     * @param msg
     */
    public static void v(String tag, String msg) {
        isNeedLog = SDKPlatform.DEBUG;
        if (isNeedLog) {
            // VERBOSE has only this two-argument form, with no message-only overload, so callers
            // must always pass a tag.
            Log.v(tag, msg);
        }
    }

}
