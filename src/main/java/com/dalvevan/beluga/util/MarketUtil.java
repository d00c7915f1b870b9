/*
 * Opens a URL, such as a market link, with an ACTION_VIEW intent; a null context or empty URL does
 * nothing, and a failure to start the activity is logged, not thrown.
 */
package com.dalvevan.beluga.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens market and app list pages.
 */
public class MarketUtil {

    private static final String TAG = MarketUtil.class.getSimpleName();

    public static void openMarketUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets a context that is not an Activity start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogHelper.e(TAG, "can't open " + url);
            e.printStackTrace();
        }
    }
}
