package com.dalvevan.beluga.util;

import android.text.TextUtils;

import java.io.File;

/**
 * Cache files for downloaded ad images: each URL maps to ResourceUtil.ALBUM_PATH plus the MD5 of
 * the URL. An empty URL has no cache file.
 */
public class CacheFileHelper {

    private static final String TAG = CacheFileHelper.class.getSimpleName();

    /**
     * @return the cache file for url (it may not exist yet), or null for an empty url
     */
    public static File getCacheFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new File(ResourceUtil.ALBUM_PATH, SecurityUtil.md5String(url));
    }

    public static String getCacheFileAbsolutePath(String url) {
        File file = getCacheFile(url);
        return file == null ? null : file.getAbsolutePath();
    }

    public static boolean isCacheFileExist(String url) {
        File file = getCacheFile(url);
        boolean exist = file != null && file.exists();
        LogHelper.d(TAG, "cache file of " + url + " exists : " + exist);
        return exist;
    }
}
