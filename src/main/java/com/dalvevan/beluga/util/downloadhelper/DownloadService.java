/*
 * A started service that gives each start command to the DownloadManager singleton to run its
 * queued downloads; it cannot be bound, and START_NOT_STICKY keeps the system from recreating it.
 */
package com.dalvevan.beluga.util.downloadhelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by {@link DownloadManager#startDownloadService()}; runs the queued downloads.
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadManager.getInstance(this).startDownload();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
