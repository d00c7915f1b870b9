/*
 * Collects a one-time snapshot of device, app and network attributes and turns it into a flat JSON
 * object for the analytics tracker. initialize creates the single shared instance. Its constructor
 * fills the OS fields from Build and then calls init, which reads the rest from DroidHelper,
 * ApkUtil and the manifest meta-data. getInstance throws until initialize has run. Values are read
 * once at construction and never refreshed, so later network, locale or location changes do not
 * appear in asJsonObject or asString.
 */
package com.dalvevan.beluga.analytics.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.dalvevan.beluga.analytics.ZTracker;
import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.analytics.util.DroidHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.SecurityUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalParams {
    private static final String TAG = LocalParams.class.getSimpleName();

    /**
     * Short wire names used as JSON keys by asJsonObject; changing one changes the payload the
     * receiving side has to parse.
     */
    private static final String KEY_ANDROID_ID = "isu";
    private static final String KEY_DEVICE_ID = "did";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_CHANNEL = "chn";
    private static final String KEY_COUNTRY_CODE = "cc";
    private static final String KEY_CPU = "cpu";
    private static final String KEY_LANGUAGE = "lang";
    private static final String KEY_LATITUDE = "lat";
    private static final String KEY_LONGITUDE = "lon";
    private static final String KEY_MODEL = "model";
    private static final String KEY_NETWORK_OPERATOR = "no";
    private static final String KEY_NETWORK_TYPE = "nt";
    private static final String KEY_OS_TYPE = "os";
    private static final String KEY_OS_VERSION = "osv";
    private static final String KEY_PACKAGENAME = "pn";
    private static final String KEY_VERSION_CODE = "appvc";
    private static final String KEY_VERSION_NAME = "appvn";
    private static final String KEY_SDK_VERSION = "sdkv";
    private static final String KEY_RESOLUTION = "res";

    /**
     * Meta-data names looked up in the application's manifest entry by init to fill appId and
     * channel.
     */
    private static final String KEY_BELUGA_APPID = "BELUGA_APPID";
    private static final String KEY_BELUGA_CHANNEL = "BELUGA_CHANNEL";

    /**
     * The one shared instance, set only by initialize and read by getInstance.
     */
    private static LocalParams sInstance;

    // 非静态变量 
    private Context mContext;

    private String androidId; // Android ID 的 MD5 值
    private String deviceId;  // 设备ID
    private String packageName; // App 包名
    private String appId;
    private int versionCode; // App 版本号
    private String channel;
    private String versionName;
    private String countryCode;
    private String cpu;
    private String language;
    /**
     * Both stay 0.0 when no last-known location is available, and are then sent as "0.0".
     */
    private double latitude;  // 纬度
    private double longitude;  // 经度
    private String model;  // 设备型号
    private String networkOperator;
    private int networkType;
    private String osType;
    private int osVersion;  // 操作系统版本
    private String sdkVersion;
    private String resolution;

    /**
     * Fields that need no Context are set first. mContext must be assigned before init runs,
     * because init reads everything else through it.
     */
    private LocalParams(Context context) {
        sdkVersion = ZTracker.version;
        osType = "Android";
        osVersion = Build.VERSION.SDK_INT;
        model = Build.MODEL;

        mContext = context;
        init();
    }

    /**
     * First call wins: later calls, even with a different Context, keep the existing instance and
     * its snapshot. The instance holds on to the given context for its whole lifetime.
     */
    public static void initialize(Context context) {
        LogHelper.i(TAG, "initialize ...");
        if (sInstance == null) {
            sInstance = new LocalParams(context);
        }
    }

    public static LocalParams getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("initialize must be call before .");
        }

        return sInstance;
    }

    /**
     * With a null context every context-based field keeps its default (null or 0), but the
     * Build-based fields set in the constructor are still sent.
     */
    private void init() {
        if (mContext != null) {
            // Only the MD5 digest of the Android ID is kept, never the raw value.
            androidId = SecurityUtil.md5String(DroidHelper.getAndroidId(mContext));

            networkType = DroidHelper.getNetworkType(mContext);
            networkOperator = DroidHelper.getNetworkOperator(mContext);

            countryCode = DroidHelper.getCountry(mContext);
            language = DroidHelper.getLanguage(mContext);

            packageName = ApkUtil.getPackageName(mContext);
            versionName = ApkUtil.getVersionName(mContext);
            versionCode = ApkUtil.getVersionCode(mContext);

            Location loc = DroidHelper.getLocationInfo(mContext);
            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
            }

            resolution = DroidHelper.getResolution(mContext, true);

            deviceId = DroidHelper.getDeviceId(mContext);

            cpu = DroidHelper.getCpu();

            // Any exception here, including one thrown for an application without a meta-data
            // bundle, is caught. appId and channel then stay null while every other field remains
            // set.
            try {
                ApplicationInfo appInfo = mContext.getPackageManager()
                        .getApplicationInfo(mContext.getPackageName(),
                                PackageManager.GET_META_DATA);
                appId = appInfo.metaData.getString(KEY_BELUGA_APPID);
                channel = appInfo.metaData.getString(KEY_BELUGA_CHANNEL);

                LogHelper.d(TAG, "app id : " + appId);
                LogHelper.d(TAG, "channel : " + channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String asString() {
        JSONObject json = asJsonObject();

        // asJsonObject always returns an object, so in practice this yields its text form.
        return json == null ? null : json.toString();
    }

    /**
     * Builds a new object from the snapshot fields on each call. Numbers are stored as strings,
     * e.g. versionCode 12 becomes "12". A null field, such as an unset appId, is left out of the
     * output, because org.json's put removes the key when the value is null.
     */
    public JSONObject asJsonObject() {
        JSONObject json = new JSONObject();

        try {
            json.put(KEY_ANDROID_ID, androidId);
            json.put(KEY_APP_ID, appId);
            json.put(KEY_CHANNEL, channel);
            json.put(KEY_COUNTRY_CODE, countryCode);
            json.put(KEY_CPU, cpu);
            json.put(KEY_DEVICE_ID, deviceId);
            json.put(KEY_LANGUAGE, language);
            json.put(KEY_LATITUDE, String.valueOf(latitude));
            json.put(KEY_LONGITUDE, String.valueOf(longitude));

            json.put(KEY_MODEL, model);
            json.put(KEY_NETWORK_OPERATOR, networkOperator);
            json.put(KEY_NETWORK_TYPE, String.valueOf(networkType));
            json.put(KEY_OS_TYPE, osType);
            json.put(KEY_OS_VERSION, String.valueOf(osVersion));
            json.put(KEY_PACKAGENAME, packageName);
            json.put(KEY_VERSION_NAME, versionName);
            json.put(KEY_VERSION_CODE, String.valueOf(versionCode));
            json.put(KEY_SDK_VERSION, sdkVersion);
            json.put(KEY_RESOLUTION, resolution);

        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned.
            e.printStackTrace(); 
        }

        return json;
    }
}
