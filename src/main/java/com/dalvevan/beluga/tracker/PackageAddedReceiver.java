package com.dalvevan.beluga.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvevan.beluga.util.LogHelper;

/**
 * Called by Android when a package is added: reports the install of each recorded click of it.
 */
public class PackageAddedReceiver extends BroadcastReceiver {

    private static final String TAG = PackageAddedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) return;
        String packageName = intent.getData().getSchemeSpecificPart();
        LogHelper.i(TAG, "package added : " + packageName);
        TrackerHelper.dispatchInstalled(context, packageName);
    }
}
