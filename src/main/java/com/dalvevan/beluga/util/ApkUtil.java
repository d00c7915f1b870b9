/*
 * Wraps PackageManager, application info and asset lookups so that most methods answer with a
 * fallback (false, 0 or null) instead of throwing. Null contexts and empty package names are
 * checked up front, and other exceptions are printed and swallowed. The version code and name come
 * from the host's own PackageInfo, fetched by one private helper. isInstalled and
 * getAppIconDrawable look up another package by name, and installApk builds a VIEW intent on an
 * APK file and starts it.
 */
package com.dalvevan.beluga.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Package, version and asset lookups for the host app and the promoted apps.
 */
public class ApkUtil {

    private static final String TAG = ApkUtil.class.getSimpleName();

    /**
     * Asks with flags 0, since only basic fields such as versionCode and versionName are read; any
     * failure yields null, which the version getters turn into 0 or null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) return false;
        try {
            // The returned info is ignored: only whether the lookup throws matters, and
            // NameNotFoundException means the package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getPackageName(Context context) {
        return context == null ? null : context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = context == null ? null : getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = context == null ? null : getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static String getAppName(Context context) {
        if (context == null) return null;
        try {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Drawable getAppIconDrawable(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) return null;
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Drawable getDrawableFromAssets(Context context, String fileName) {
        Bitmap bitmap = ResourceUtil.readBitmapFromAsset(context, fileName);
        // Wrapping the bitmap with the context's resources lets the drawable scale to the screen
        // density; an unreadable asset gives null.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Intent getInstallIntent(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required when starting an activity from a context that is not an activity,
        // such as the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The archive MIME type on a file Uri is what routes this VIEW intent to the package
        // installer.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        return intent;
    }

    public static void installApk(Context context, File apkFile) {
        if (context == null || apkFile == null) return;
        try {
            // A failure to start the installer, such as no activity handling the intent, is only
            // printed, so the caller gets no signal.
            context.startActivity(getInstallIntent(apkFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
