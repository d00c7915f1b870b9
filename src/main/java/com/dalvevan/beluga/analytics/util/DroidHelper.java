/*
 * Static helpers that read device facts from Android system services, the default Locale,
 * Settings.Secure and /proc/cpuinfo; LocalParams uses them to build its parameter snapshot. Every
 * method that takes a Context accepts null and then returns a fixed default or null without
 * querying the system. getDeviceId, getNetworkType and getLocationInfo check permissions through
 * PackageManager.checkPermission and fall back when one is not granted. The screen methods share
 * one pattern: read the default display's metrics, swap width and height in landscape, and
 * optionally subtract a fixed status bar height.
 */
package com.dalvevan.beluga.analytics.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dalvevan.beluga.util.LogHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 关于 Android 操作系统的帮助类工具
 * 
 */
public class DroidHelper {
    public static final String TAG = DroidHelper.class.getSimpleName();

    public static final String PHONE_TYPE_CDMA = "CDMA";
    public static final String PHONE_TYPE_GSM = "GSM";
    public static final String PHONE_TYPE_NONE = "NONE";

    public static final String NETWORK_TYPE_UNKNOWN = "UNKNOWN";

    /**
     * Fallbacks used when no Context or WindowManager is available. The status bar height is a
     * fixed pixel value subtracted when a caller excludes the status bar; it is not measured.
     */
    public static final float DEFAULT_SCREEN_DENSITY = 1.5f;
    public static final int DEFAULT_SCREEN_WIDTH = 480;
    public static final int DEFAULT_SCREEN_HEIGHT = 800;
    public static final int DEFAULT_STATUSBAR_HEIGHT = 38; // 状态栏的高度

    /**
     * 返回 Android_id
     * 
     * @param context
     * @return
     */
    public static final String getAndroidId(Context context) {
        // A null context yields the literal placeholder "android_id", which LocalParams then
        // hashes just like a real ID.
        return context == null ? "android_id" : Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Returns the telephony device ID only when READ_PHONE_STATE is granted. Without that
     * permission, with a null context, or when the system returns null, the placeholder
     * "device_id" is returned, so callers never receive null.
     */
    public static final String getDeviceId(Context context) {
        String deviceId = "device_id";

        if (context != null) {
            boolean hasPhoneStatePermission = (PackageManager.PERMISSION_GRANTED == context
                    .getPackageManager()
                    .checkPermission(Manifest.permission.READ_PHONE_STATE,
                            context.getPackageName()));
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (hasPhoneStatePermission) {
                deviceId = tm.getDeviceId();

                // Log subscriber id
                LogHelper.d(TAG, "subscriber id : " + tm.getSubscriberId());
            }

            if (deviceId == null) {
                deviceId = "device_id";
            }
        }

        return deviceId;
    }

    /**
     * 获取接入点网络类型, 无法获取时返回1 (wifi)
     * 
     * @param context
     * @return
     */
    public static final int getNetworkType(Context context) {
        // The default is ConnectivityManager.TYPE_WIFI. It is also returned without
        // ACCESS_NETWORK_STATE, without an active network, or on any exception.
        int networkType = ConnectivityManager.TYPE_WIFI;

        if (context != null) { 
            try {
                PackageManager pm = context.getPackageManager();

                if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
                        Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName())) {
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm == null) {
                        return networkType;
                    }

                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        // getType returns a ConnectivityManager TYPE_ constant, e.g. TYPE_MOBILE
                        // (0) on cellular, so callers get the same numeric codes as the default. A
                        // network that is still connecting already counts.
                        networkType = networkInfo.getType();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return networkType;
    }

    /**
     * 获取 运营商 网络标示, 如 (e.g., MCC/MNC), 返回 null 表示未找到
     * 
     * @param context
     * @return
     */
    public static final String getNetworkOperator(Context context) {
        // No permission check is made here; the value comes straight from TelephonyManager.
        if (context == null) {
            return null;
        }

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getNetworkOperator();
    }

    /**
     * 返回当前语言所在国家的标准 ISO码 
     * 
     * @param context
     * @return
     */
    public static final String getCountry(Context context) {
        if (context == null) {
            return null;
        }

        // The context is only null-checked. The value comes from the JVM default Locale, not from
        // the context's resource configuration: en_US gives "US", and a locale without a country
        // gives an empty string.
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    /**
     * 返回当前的默认语言代码，小写表示
     * @param context
     * @return
     */
    public static final String getLanguage(Context context) {
        if (context == null) {
            return null;
        }

        // Same source as getCountry: en_US gives "en".
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * 当前的屏幕方向
     * 
     * @param context
     * @return
     */
    public static final int getScreenOrientation(Context context) {
        return context == null ? Configuration.ORIENTATION_PORTRAIT : context.getResources().getConfiguration().orientation;
    }

    /**
     * 判断当前屏幕的宽度
     * 
     * @param context
     * @param includeStatusBar
     * @return
     */
    @SuppressWarnings("deprecation")
    public static final int getScreenWidth(Context context, boolean includeStatusBar) {
        // In landscape the display height is used, so the result is the width in portrait terms: a
        // landscape reading of 1920x1080 returns 1080. Without a context or WindowManager the
        // value stays 480.
        int width = DEFAULT_SCREEN_WIDTH;

        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(dm);

                if (getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横屏
                    width = dm.heightPixels;
                } else {
                    width = dm.widthPixels;
                }
            }
        }

        // The fixed 38 is subtracted from the width as well, e.g. 480 becomes 442.
        if (!includeStatusBar) {
            width -= DEFAULT_STATUSBAR_HEIGHT;
        }

        return width;
    }

    /**
     * 判断当前屏幕的高度
     * 
     * @param context
     * @param includeStatusBar
     * @return
     */
    @SuppressWarnings("deprecation")
    public static final int getScreenHeight(Context context, boolean includeStatusBar) {
        // Mirrors getScreenWidth: in landscape widthPixels is used, so a 1920x1080 landscape
        // reading returns 1920. The default is 800, or 762 when the status bar is excluded.
        int height = DEFAULT_SCREEN_HEIGHT;

        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(dm);

                if (getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横屏
                    height = dm.widthPixels;
                } else {
                    height = dm.heightPixels;
                }
            }
        }

        if (!includeStatusBar) {
            height -= DEFAULT_STATUSBAR_HEIGHT;
        }

        return height;
    }

    /**
     * 查看当前屏幕的 scale density, 获取失败时返回 1.5
     * 
     * @return
     */
    public static final float getScreenDensity(Context context) {
        // Returns DisplayMetrics.density of the default display, e.g. 2.0 on an xhdpi screen, or
        // 1.5 when no context or WindowManager is available.
        float screenDensity = DEFAULT_SCREEN_DENSITY;

        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(dm);

                screenDensity = dm.density;
            }
        }

        return screenDensity;
    }

    /**
     * 返回当前显示的分辨率<br />
     * 格式为 宽*高
     * 
     * @param context
     * @param includeStatusBar
     * @return
     */
    @SuppressWarnings("deprecation")
    public static final String getResolution(Context context, boolean includeStatusBar) {
        // Applies the width and height logic in one pass over the metrics, so the string is always
        // in portrait order: a landscape 1920x1080 reading gives "1080*1920".
        int height = DEFAULT_SCREEN_HEIGHT;
        int width = DEFAULT_SCREEN_WIDTH;

        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(dm);

                if (getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横屏
                    height = dm.widthPixels;
                    width = dm.heightPixels;
                } else {
                    height = dm.heightPixels;
                    width = dm.widthPixels;
                }
            }
        }

        // Both sides lose the fixed 38, so the default becomes "442*762". LocalParams passes true
        // and gets the full size.
        if (!includeStatusBar) {
            height -= DEFAULT_STATUSBAR_HEIGHT;
            width -= DEFAULT_STATUSBAR_HEIGHT;
        }

        return width + "*" + height;
    }

    /**
     * 判断 网络是否可用,可用返回true,否则false
     * 
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns true as soon as any network listed by getAllNetworkInfo is CONNECTED. Unlike
        // getNetworkType, networks that are only connecting do not count.
        if (context == null) {
            return false;
        }

        boolean result = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info == null) {
                return false;
            }
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 判断如果GPS可用优先选择GPS的模式，否则选择网络模式
     * 
     * @param context
     * @return
     */
    public static Location getLocationInfo(Context context) {
        // Only cached last-known fixes are read and no update is requested, so the result can be
        // stale, or null even when permissions are granted.
        if (context == null) {
            return null;
        }

        Location loc = null;
        PackageManager pm = context.getPackageManager();
        boolean grantedCoarseLocation = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()));
        boolean grantedFineLocation = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()));

        if (grantedCoarseLocation || grantedFineLocation) {
            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return loc;
            }

            List<String> providerList = lm.getAllProviders();
            if (providerList != null && providerList.isEmpty() == false) {
                // GPS is tried first and needs the fine permission. Unlike the network branch,
                // this branch does not check whether the provider is enabled.
                if (providerList.contains(LocationManager.GPS_PROVIDER) && grantedFineLocation) {
                    loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                // The network fallback runs only when GPS gave nothing and needs the provider to
                // be listed and enabled plus the coarse permission. An app granted fine but not
                // coarse location never reaches it.
                if (loc == null && providerList.contains(LocationManager.NETWORK_PROVIDER)
                        && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && grantedCoarseLocation) {
                    loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } else {
            LogHelper.i(TAG, "not granded location permission");
        }

        return loc;
    }

    /**
     * Reads only the first line of /proc/cpuinfo and returns the text after its first colon,
     * trimmed: "Processor : ARMv7 rev 10" gives "ARMv7 rev 10". A line without a colon is returned
     * whole, because indexOf gives -1 and the substring then starts at 0. An empty file or a read
     * error gives null.
     */
    public static final String getCpu() {
        String str = null;
        String value = null;
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 1024);

            str = br.readLine();
            br.close();
            fr.close();

            LogHelper.d(TAG, "cpu info : " + str);

            if (TextUtils.isEmpty(str) == false) {
                int index = str.indexOf(':') + 1;
                value = str.substring(index).trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return value;
    }
}
