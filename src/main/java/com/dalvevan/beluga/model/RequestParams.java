/*
 * Gathers device, app and user-configuration values once at construction and turns them into lists
 * of HttpParameter name/value pairs for ad requests, tracking calls, strategy syncs and a request
 * header. The constructor stores the ad type, then init reads network, screen, location, package
 * and UserConfig data through the wrapped context. androidId (an MD5 of the Android ID) and preqs
 * are static and shared by all instances, and each new instance rewrites androidId. getTrackParams
 * reuses the ad-info list for impressions and clicks, and the test list differs from the ad-info
 * list only in its osv value.
 */
package com.dalvevan.beluga.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.dalvevan.beluga.SDKPlatform;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.net.HttpParameter;
import com.dalvevan.beluga.tracker.TrackerHelper;
import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.util.DroidHelper;
import com.dalvevan.beluga.util.SecurityUtil;

import java.util.ArrayList;

public class RequestParams extends ContextWrapper {
    /** 默认纬度 **/
    private static final int DEFAULT_LATITUDE = 0;
    /** 默认经度 **/
    private static final int DEFAULT_LONGITUDE = 0;
    /** 默认Preqs **/
    private static final int DEFAULT_PREQS = 0;
    /** 默认年龄 **/
    private static final int DEFAULT_AGE = 18;
    /** 默认蔟版本号 **/
    private static final int DEFAULT_APP_VERSION_CODE = 1;
    /** 默认未知性别 **/
    private static final int DEFAULT_GENDER = 0;

    /**
     * Sent under "sdkv" in both ad-info lists.
     */
    private static final int sdkVersion = SDKPlatform.VERSION; // 版本
    private static final String KEY_KEYWORD = "kw"; // 过滤字符
    private static final String KEY_LONGITUDE = "lon"; // 经度
    private static final String KEY_LATITUDE = "lat"; // 纬度
    private static final String KEY_AGE = "age"; // 年龄
    private static final String KEY_GENDER = "gender"; // 性别
    private static final String KEY_PREQS = "preqs"; // 累计请求次数
    /**
     * preqs is class-wide and is sent as it stands; in this class only setPreqs changes it.
     */
    private static int preqs = DEFAULT_PREQS;
    private static final String KEY_VERSIONCODE = "appv"; // 应用版本,默认为1
    private static final String KEY_PACKAGENAME = "pn"; // 蔟应用的包名
    private static final String KEY_ADTYPE = "ad_type"; // 广告类型
    private static final String KEY_WIDTH = "w"; // 屏幕分辨率宽度
    private static final String KEY_HEIGHT = "h"; // 屏幕分辨率高度
    /** 基本参数 **/
    private static final String KEY_TIMESTAMP = "t"; // 时间戳
    private static final String KEY_OS_TYPE = "os"; // 操作系统类型
    private static final String KEY_PUBLISHER_ID = "pid"; // 广告商appId
    private static final String KEY_APP_ID = "app_id"; // liveadsview平台appId
    private static final String KEY_ANDROID_ID = "isu"; // 手机机器码
    private static final String KEY_OS_VERSION = "osv"; // 操作系统版本号
    private static final String KEY_MODEL = "model"; // 手机型号
    private static final String KEY_NET_TYPE = "nt"; // 网络类型
    private static final String KEY_NETWORK_OPERATOR = "no"; // 网络供应商
    private static final String KEY_COUNTRY_CODE = "cc"; // 手机国别

    private static final int OS_TYPE = 4; // OS类型为android
    private static final int OS_VERSION = Build.VERSION.SDK_INT;
    /**
     * Static, so every constructor call overwrites the value that all instances send under "isu".
     */
    private static String androidId = "";
    private static final String model = Build.MODEL;

    private String publisherId = "";
    private String appId = "";
    /**
     * netType keeps 1 only until init replaces it with the detected network type.
     */
    private int netType = 1;
    private String networkOperator = "";
    private String country = "";
    /**
     * Age 18 and gender 0 stay when no UserConfig is available.
     */
    private int age = DEFAULT_AGE;
    private int gender = DEFAULT_GENDER;
    private boolean testMode = false;
    /**
     * Latitude and longitude stay 0 when no location is found, so such requests send "0.0" for
     * both.
     */
    private double latitude = DEFAULT_LATITUDE;
    private double longitude = DEFAULT_LONGITUDE;
    private String keyword = "";
    /**
     * The timestamp is taken once in init, so every list built later carries the construction
     * time, not the time of the call.
     */
    private long timeStamp = 0;
    private int width = 0;
    private int height = 0;
    private int adType = 0; // 请求广告类型

    private String packageName = "";
    private int versionCode = DEFAULT_APP_VERSION_CODE;

    /**
     * 构造函数 .<br>
     * 
     * @param context
     */
    public RequestParams(Context context, int adType) {
        // super must run first so that getBaseContext() in init returns this context.
        super(context);
        this.adType = adType;
        init();
    }

    /**
     * 初始化 .<br>
     */
    private void init() {
        Context context = getBaseContext();

        // Only the MD5 of the Android ID is kept, never the raw value.
        androidId = SecurityUtil.md5String(DroidHelper.getAndroidId(context)); // android_id
        netType = DroidHelper.getNetworkType(context); // 网络类型
        networkOperator = DroidHelper.getNetworkOperator(context); // 网络供应商
        if (TextUtils.isEmpty(networkOperator)) {
            // An empty operator is sent as "0" rather than as an empty value.
            networkOperator = "0";
        }
        country = DroidHelper.getCountry(context); // 所属国家
        width = DroidHelper.getScreenWidth(context, true); // 屏幕宽度
        height = DroidHelper.getScreenHeight(context, true); // 屏幕高度

        // 地理信息
        Location location = DroidHelper.getLocationInfo(context);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        timeStamp = System.currentTimeMillis(); // 时间戳
        packageName = ApkUtil.getPackageName(context); // 当前Apk包名
        versionCode = ApkUtil.getVersionCode(context);

        // 用户配置信息(publisherId,appId,keyword,age,gender,testMode)
        UserConfig userConfig = AdManager.getUserConfig();
        // Without a config, publisherId, appId and keyword stay empty, age stays 18, gender 0 and
        // testMode false.
        if (userConfig != null) {
            publisherId = userConfig.getPublisherId();
            appId = userConfig.getAppId();
            keyword = userConfig.getKeyword();
            age = userConfig.getAge();
            gender = userConfig.getGender();
            testMode = userConfig.isTestMode();
        }
    }

    public synchronized boolean isTestMode() {
        return testMode;
    }
    
    /**
     * preqs is static, so this read is locked on the class.
     */
    public static synchronized int getPreqs() {
        return preqs;
    }

    public static void setPreqs(int preqs) {
        RequestParams.preqs = preqs;
    }

    /**
     * 获取广告信息请求参数.<br>
     * 
     * @return
     */
    public ArrayList<HttpParameter> getAdInfoRequestParams() {
        ArrayList<HttpParameter> list = new ArrayList<HttpParameter>();
        // An exception partway through is caught and logged, and the list keeps the pairs added so
        // far; a failure on the sixth add, for example, returns five pairs.
        try {
            list.add(new HttpParameter(
                    KEY_SDK_VERSION, String.valueOf(sdkVersion))); // sdkv
            list.add(new HttpParameter(KEY_PREQS, String.valueOf(preqs))); // preqs
            list.add(new HttpParameter(KEY_PUBLISHER_ID, publisherId)); // pid
            list.add(new HttpParameter(KEY_APP_ID, appId)); // app_id
            list.add(new HttpParameter(KEY_ANDROID_ID, androidId)); // isu
                                                                    // (android_id打md5)
            list.add(new HttpParameter(KEY_OS_TYPE, String.valueOf(OS_TYPE))); // os
            list.add(new HttpParameter(KEY_OS_VERSION, String.valueOf(OS_VERSION))); // osv
            list.add(new HttpParameter(KEY_MODEL, model)); // 手机型号
            list.add(new HttpParameter(KEY_NET_TYPE, String.valueOf(netType))); // nt
            list.add(new HttpParameter(KEY_NETWORK_OPERATOR, networkOperator)); // no
            list.add(new HttpParameter(KEY_COUNTRY_CODE, country)); // cc 手机所属国家
            list.add(new HttpParameter(KEY_AGE, String.valueOf(age))); // age
            list.add(new HttpParameter(KEY_GENDER, String.valueOf(gender)));// gender
            list.add(new HttpParameter(KEY_LATITUDE, String.valueOf(latitude))); // 纬度
            list.add(new HttpParameter(KEY_LONGITUDE, String.valueOf(longitude))); // 经度
            list.add(new HttpParameter(KEY_KEYWORD, keyword)); // kw
            list.add(new HttpParameter(KEY_TIMESTAMP, String.valueOf(timeStamp))); // t
            // String.valueOf on a null String gives the text "null", so a missing package name is
            // sent as that word.
            list.add(new HttpParameter(KEY_PACKAGENAME, String.valueOf(packageName))); // pn
            list.add(new HttpParameter(KEY_VERSIONCODE, String.valueOf(versionCode))); // appv
            list.add(new HttpParameter(KEY_ADTYPE, String.valueOf(adType))); // ad_type
            list.add(new HttpParameter(KEY_WIDTH, String.valueOf(width))); // 屏幕宽度
            list.add(new HttpParameter(KEY_HEIGHT, String.valueOf(height))); // 屏幕高度
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * 获取测试广告信息请求参数.<br>
     * 
     * @return
     */
    public ArrayList<HttpParameter> getTestAdInfoRequestParams() {
        ArrayList<HttpParameter> list = new ArrayList<HttpParameter>();
        try {
        	list.add(new HttpParameter(KEY_SDK_VERSION, String.valueOf(sdkVersion))); // sdkv
            list.add(new HttpParameter(KEY_PREQS, String.valueOf(preqs))); // preqs
            list.add(new HttpParameter(KEY_PUBLISHER_ID, publisherId)); // pid
            list.add(new HttpParameter(KEY_APP_ID, appId)); // app_id
            list.add(new HttpParameter(KEY_ANDROID_ID, androidId)); // isu (android_id打md5)
            // 上报的系统版本号固定为3
            list.add(new HttpParameter(KEY_OS_TYPE, String.valueOf(OS_TYPE))); // os
            list.add(new HttpParameter(KEY_OS_VERSION, String.valueOf(3))); // osv
            list.add(new HttpParameter(KEY_MODEL, model)); // 手机型号
            list.add(new HttpParameter(KEY_NET_TYPE, String.valueOf(netType))); // nt
            list.add(new HttpParameter(KEY_NETWORK_OPERATOR, networkOperator)); // no
            list.add(new HttpParameter(KEY_COUNTRY_CODE, country)); // cc 手机所属国家
            list.add(new HttpParameter(KEY_AGE, String.valueOf(age))); // age
            list.add(new HttpParameter(KEY_GENDER, String.valueOf(gender)));// gender
            list.add(new HttpParameter(KEY_LATITUDE, String.valueOf(latitude))); // 纬度
            list.add(new HttpParameter(KEY_LONGITUDE, String.valueOf(longitude))); // 经度
            list.add(new HttpParameter(KEY_KEYWORD, keyword)); // kw
            list.add(new HttpParameter(KEY_TIMESTAMP, String.valueOf(timeStamp))); // t
            list.add(new HttpParameter(KEY_PACKAGENAME, String.valueOf(packageName))); // pn
            list.add(new HttpParameter(KEY_VERSIONCODE, String.valueOf(versionCode))); // appv
            list.add(new HttpParameter(KEY_ADTYPE, String.valueOf(adType))); // ad_type
            list.add(new HttpParameter(KEY_WIDTH, String.valueOf(width))); // 屏幕宽度
            list.add(new HttpParameter(KEY_HEIGHT, String.valueOf(height))); // 屏幕高度
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取跟踪参数 .<br>
     * 
     * @param action
     * @param packageName
     * @return
     */
    public ArrayList<HttpParameter> getTrackParams(int action, String packageName) {
        ArrayList<HttpParameter> list = new ArrayList<HttpParameter>();
        try {
            // An install sends only "app_id", holding the given package name, and "isu". Impressions
            // and clicks send the full ad-info set, and any other action gets an empty list.
            if (action == TrackerHelper.ACTION_INSTALLED) {
                list.add(new HttpParameter(
                        KEY_APP_ID, packageName)); // 蔟应用app_id
                list.add(new HttpParameter(KEY_ANDROID_ID, androidId)); // 手机机器码
            } else if (action == TrackerHelper.ACTION_IMPRESSTION
                    || action == TrackerHelper.ACTION_CLICK) {
                // Impressions and clicks send exactly the ad-info request pairs, including this
                // instance's construction timestamp.
                list.addAll(getAdInfoRequestParams());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;

    }

    private static final String KEY_SDK_VERSION = "sdkv"; // 版本

    /**
     * 获取策略信息同步参数 .<br>
     * 
     * @return
     */
    public ArrayList<HttpParameter> getSyncStrategyParams() {
        ArrayList<HttpParameter> list = new ArrayList<HttpParameter>();
        UserConfig userConfig = AdManager.getUserConfig();
        // Unlike init, this reads the current UserConfig at call time, and the ad type comes from
        // the config rather than from this object's adType.
        list.add(new HttpParameter(KEY_APP_ID, userConfig.getAppId()));
        list.add(new HttpParameter(KEY_ANDROID_ID, androidId)); // 手机机器码
        list.add(new HttpParameter(KEY_ADTYPE, String.valueOf(userConfig.getAdType()))); // 广告类型
        return list;
    }
    
    /**
     * 获取Header参数 <br>
     * 
     * @return
     */
    public ArrayList<HttpParameter> getSyncHeader() {
        ArrayList<HttpParameter> list = new ArrayList<HttpParameter>();
        // The boolean becomes "1" or "0" for the "test-mode" header value.
        int testMode = this.testMode ? 1 : 0;
        list.add(new HttpParameter("test-mode", String.valueOf(testMode)));
        return list;
    }
}
