/*
 * Queues file downloads and runs them one after another on a background AsyncTask. It shows
 * progress and completion notifications and can launch installation of finished APK files. Callers
 * get the singleton, add links with appendDownloadLink, then call startDownloadService, which
 * starts DownloadService only when a network is available. startDownload creates a
 * DownloadAsyncTask unless one is still running. That task drains the shared queue, streams each
 * response entity to the task's file, and reports each result to the main thread, where
 * notifications, installation and the listener are handled. The context, notification manager and
 * progress views are static and shared by all callers.
 */
package com.dalvevan.beluga.util.downloadhelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.util.DroidHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;

public class DownloadManager extends WebServiceClient {
    private static final String TAG = DownloadManager.class.getSimpleName();
    private static final String APK_SUFFIX = ".apk";

    /**
     * Holds pending tasks; it is concurrent because callers add from their own threads while the
     * background task polls. A task leaves the queue when its download starts, so duplicates are
     * detected only among tasks not yet begun.
     */
    private final Queue<DownloadTask> mDownloadTaskQueue = new ConcurrentLinkedQueue<DownloadTask>();
    private static DownloadManager sInstance;
    /**
     * Set by the first getInstance call; later calls do not replace it.
     */
    private static Context sContext;
    /**
     * Non-null while a background run exists; onPostExecute clears it.
     */
    private DownloadAsyncTask mDownloadAsyncTask = null;
    private static NotificationManager mNotificationMgr;
    /**
     * One RemoteViews shared by every progress notification, rebuilt on each getInstance call.
     */
    private static RemoteViews mDownloadViews;
    private static final int BUFFER_SIZE = 100 * 1024;
    /**
     * Progress notifications are refreshed only after more than this many bytes since the last
     * refresh, or when the count reaches the content length exactly.
     */
    private static final int UPDATE_INTERVAL_BYTES = 100 * 1024;

    private DownloadManager(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Not synchronized. The notification manager and views are refreshed on every call, the
     * manager from the passed context but the views from the stored first context.
     */
    public static DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sContext = context;
            sInstance = new DownloadManager("");
        }
        mNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mDownloadViews = buildDownloadViews();
        return sInstance;
    }

    /**
     * Needs sContext to be set, which getInstance does before calling this.
     */
    private static RemoteViews buildDownloadViews() {
        return new RemoteViews(sContext.getPackageName(),
                ResourceUtil.findLayoutIdByName(sContext, "status_bar_ongoing_event_progress_bar"));
    }

    /**
     * The app-private files directory. doInBackground opens files saved here through
     * openFileOutput instead of a plain stream.
     */
    private File getDefaultSaveFolder() {
        return sContext.getFilesDir();
    }

    private void enqueueDownloadTask(DownloadTask downloadTask) {
        // Matches by link only, so a duplicate with another target file or notify flag keeps the
        // queued task's settings. A null listener does not clear the queued one.
        for (DownloadTask queued : mDownloadTaskQueue) {
            if (queued.equals(downloadTask)) {
                // A duplicate link is not queued again, but its listener is handed to the queued task.
                if (downloadTask.getListener() != null) {
                    queued.setListener(downloadTask.getListener());
                }
                return;
            }
        }
        mDownloadTaskQueue.add(downloadTask);
    }

    private DownloadTask dequeueDownloadTask() {
        // Returns null when the queue is empty; doInBackground checks isEmpty before calling this.
        return mDownloadTaskQueue.poll();
    }

    /**
     * get file name from url.
     *
     * @param url   url which point to the destination
     * @param isExt whether a generated file name gets the apk extension
     * @return file name
     */
    private String getFileNameFromUrl(String url, boolean isExt) {
        // For example, a/b/app.apk?v=2 drops the query and gives app.apk. For a/b/file.zip, which
        // does not end in .apk, the name is the current time in milliseconds, plus .apk when isExt
        // is true.
        String fileName;
        if (TextUtils.isEmpty(url)) {
            fileName = String.valueOf(System.currentTimeMillis());
            if (isExt) {
                fileName += APK_SUFFIX;
            }
        } else {
            int pos = url.lastIndexOf('?');
            // pos > 0 keeps a string that starts with '?' unchanged.
            if (pos > 0) {
                url = url.substring(0, pos);
            }
            final int index = url.lastIndexOf("/");
            // Only names ending in .apk are taken from the URL; any other URL gets a generated
            // name, even when isExt is false.
            if (index == -1 || !url.endsWith(APK_SUFFIX)) {
                fileName = String.valueOf(System.currentTimeMillis());
                if (isExt) {
                    fileName += APK_SUFFIX;
                }
            } else {
                fileName = url.substring(index + 1);
            }
        }
        return fileName;
    }

    /**
     * The overloads fill in defaults in turn: no target file, then notifications shown, then no
     * listener.
     */
    public void appendDownloadLink(String downloadLink, boolean isApkFile) {
        LogHelper.d(TAG, "aa");
        appendDownloadLink(downloadLink, isApkFile, null);
    }

    public void appendDownloadLink(String downloadLink, boolean isApkFile, File saveTo) {
        LogHelper.d(TAG, "aaa");
        appendDownloadLink(downloadLink, isApkFile, saveTo, true);
    }

    public void appendDownloadLink(String downloadLink, boolean isApkFile, File saveTo, boolean shouldShowNotify) {
        LogHelper.d(TAG, "aaaa");
        appendDownloadLink(downloadLink, isApkFile, saveTo, shouldShowNotify, null);
    }

    public void appendDownloadLink(String downloadLink, boolean isApkFile, File saveTo, boolean shouldShowNotify, DownloadListener listener) {
        LogHelper.d(TAG, "aaaaa");
        // Empty links are ignored without any sign to the caller.
        if (!TextUtils.isEmpty(downloadLink)) {
            DownloadTask downloadTask = new DownloadTask(downloadLink);
            downloadTask.setApkFile(isApkFile);
            if (saveTo == null) {
                // Without a target, the file goes into the app's private files directory, so
                // doInBackground writes it through openFileOutput.
                File fileOutput = sContext.getFileStreamPath(getFileNameFromUrl(downloadLink, isApkFile));
                downloadTask.setDownloadFile(fileOutput);

            } else {
                // Missing parent directories are created now, so the later FileOutputStream can
                // open the file.
                File parentFile = saveTo.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                downloadTask.setDownloadFile(saveTo);
            }

            downloadTask.setShowNotify(shouldShowNotify);
            LogHelper.d(TAG, "listener is null :" + (listener == null));
            downloadTask.setListener(listener);
            LogHelper.d(TAG, "listener is null :" + (downloadTask.getListener() == null));
            // Only queues the task; nothing downloads until a run is started.
            enqueueDownloadTask(downloadTask);
        }
    }

    /**
     * after this method, download manager will begin to download data.
     */
    public void startDownloadService() {
        // Without a network, tasks stay queued and can be started by a later call.
        if (DroidHelper.isNetworkAvailable(sContext)) {
            Intent intent = new Intent(sContext, DownloadService.class);
            sContext.startService(intent);
        } else {
            LogHelper.d(TAG, "Network Error ,could not download");
        }
    }

    protected void startDownload() {
        // Starts a run only when none exists or the last one has finished. While a run is going,
        // its loop picks up newly queued tasks.
        if (mDownloadAsyncTask == null) {
            mDownloadAsyncTask = new DownloadAsyncTask();
            mDownloadAsyncTask.execute();
        } else if (mDownloadAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            mDownloadAsyncTask = new DownloadAsyncTask();
            mDownloadAsyncTask.execute();
        }
    }

    private void updateCompleteNotification(DownloadTask myDownload) {
        // The tap intent comes from ApkUtil.getInstallIntent for the file, whatever the state. The
        // text stays empty for states other than success and fail.
        if (myDownload != null && myDownload.isShowNotify) {
            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            String content = "";
            if (myDownload.getDownloadState() == DownloadTask.DOWNLOAD_STATE_SUCCESS) {
                content = "Download success";
            } else if (myDownload.getDownloadState() == DownloadTask.DOWNLOAD_STATE_FAIL) {
                content = "Download fail";
            }
            notification.tickerText = myDownload.getDownloadFile().getName() + " Download Complete!";
            notification.when = System.currentTimeMillis();
            Intent intent = ApkUtil.getInstallIntent(myDownload.getDownloadFile());
            PendingIntent pendingIntent = PendingIntent.getActivity(sContext, 0, intent, 0);
            notification.contentIntent = pendingIntent;
            notification.extras.putCharSequence(Notification.EXTRA_TITLE, myDownload.getDownloadFile().getName());
            notification.extras.putCharSequence(Notification.EXTRA_TEXT, content);
            // Uses the same id as the progress notification for this task, so it replaces that
            // notification.
            mNotificationMgr.notify(myDownload.getNotifyId(), notification);
        }
    }

    private void updateDownloadNotification(DownloadTask downloadTask) {
        // A new Notification each time but the shared mDownloadViews. View ids are looked up by
        // name on every call.
        if (downloadTask != null && downloadTask.isShowNotify) {
            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            Intent intent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getService(sContext, 0, intent, 0);
            notification.contentIntent = pendingIntent;
            mDownloadViews.setTextViewText(
                    ResourceUtil.findViewIdByName(sContext, "title"),
                    downloadTask.mDownloadFile.getName());
            // The bar is indeterminate when the content length is unknown, 0 or negative.
            mDownloadViews.setProgressBar(
                    ResourceUtil.findViewIdByName(sContext, "progress_bar"),
                    downloadTask.getMax(),
                    downloadTask.getCurrentPercent(),
                    downloadTask.mTotalBytes <= 0);
            mDownloadViews.setTextViewText(
                    ResourceUtil.findViewIdByName(sContext, "progress_text"),
                    downloadTask.getPercentText());
            notification.contentView = mDownloadViews;
            mNotificationMgr.notify(downloadTask.getNotifyId(), notification);
        }
    }

    public boolean isDownloading() {
        // True from startDownload until onPostExecute clears the field, even if the queue is
        // already empty.
        return mDownloadAsyncTask != null;
    }

    /**
     * Of these callbacks, this class calls only onDownloadComplete, once per finished task, on
     * success and on failure alike.
     */
    public interface DownloadListener {
        void onDownloadBegin();

        void onDownloadComplete();

        void onDownloadTaskChange(DownloadTask downloadTask);
    }

    /**
     * Inner, non-static class, so each instance belongs to a DownloadManager. Two tasks are equal
     * when their non-empty links match.
     */
    public class DownloadTask {
        public final static int DOWNLOAD_STATE_SUCCESS = 1;
        public final static int DOWNLOAD_STATE_FAIL = 2;
        public final static int DOWNLOAD_STATE_WAITING = 3;
        public final static int DOWNLOAD_STATE_ON_GOING = 4;
        /**
         * Maximum of the progress bar; progress is given in percent.
         */
        private static final int MAX = 100;
        private String mDownloadLink;
        private File mDownloadFile;

        /**
         * Written by the background thread without locking and read for notifications. mTotalBytes
         * is the entity content length, negative when unknown.
         */
        public long mCurBytes;
        public long mTotalBytes;
        private boolean isApkFile;
        private DownloadListener mListener;
        /**
         * Stays 0 for an empty link. Otherwise it is the link's hashCode, so equal links share one
         * notification.
         */
        private int mNotifyId;
        private int mDownloadState = DOWNLOAD_STATE_WAITING;
        private boolean isShowNotify = true;

        public DownloadTask(String downloadLink) {
            this(downloadLink, true);
        }

        public DownloadTask(String downloadLink, boolean isShowNotify) {
            this(downloadLink, isShowNotify, null);
        }

        /**
         * appendDownloadLink uses the one-argument constructor and then sets each option through
         * setters.
         */
        public DownloadTask(String downloadLink, boolean isShowNotify, DownloadListener listener) {
            super();
            mDownloadLink = downloadLink;
            mListener = listener;
            this.isShowNotify = isShowNotify;
            if (!TextUtils.isEmpty(downloadLink)) {
                this.mNotifyId = downloadLink.hashCode();
            }
        }

        /**
         * Synchronized because enqueueDownloadTask can replace the listener from a caller's thread
         * while the main thread reads it.
         */
        public synchronized DownloadListener getListener() {
            return mListener;
        }

        public synchronized void setListener(DownloadListener listener) {
            mListener = listener;
        }

        public String getDownloadLink() {
            return mDownloadLink;
        }

        public void setDownloadLink(String downloadLink) {
            mDownloadLink = downloadLink;
        }

        public int getDownloadState() {
            return mDownloadState;
        }

        public void setDownloadState(int state) {
            this.mDownloadState = state;
        }

        public File getDownloadFile() {
            return mDownloadFile;
        }

        public void setDownloadFile(File saveTo) {
            mDownloadFile = saveTo;
        }

        public int getNotifyId() {
            return mNotifyId;
        }


        public boolean isApkFile() {
            return isApkFile;
        }

        public void setApkFile(boolean isApkFile) {
            this.isApkFile = isApkFile;
        }

        public synchronized boolean isShowNotify() {
            return isShowNotify;
        }

        public synchronized void setShowNotify(boolean isShowNotify) {
            this.isShowNotify = isShowNotify;
        }

        public String getPercentText() {
            int percent = getCurrentPercent();
            return String.valueOf(percent) + "%";
        }

        public int getMax() {
            return MAX;
        }

        /**
         * For example, 512000 of 1024000 bytes gives 50. The product is computed in long, so large
         * files do not overflow. An unknown total gives 0.
         */
        public int getCurrentPercent() {
            int percent = 0;
            if (mCurBytes >= 0 && mTotalBytes > 0) {
                percent = (int) ((mCurBytes * 100) / mTotalBytes);
            }
            return percent;
        }

        @Override
        public boolean equals(Object object) {
            boolean equal = false;
            if (object != null && object instanceof DownloadTask) {
                DownloadTask other = (DownloadTask) object;

                // A task with an empty link equals nothing, not even itself.
                if (!TextUtils.isEmpty(other.getDownloadLink()) && !TextUtils.isEmpty(mDownloadLink)) {
                    equal = other.getDownloadLink().equals(mDownloadLink);
                }
            }
            return equal;
        }
    }

    /**
     * One instance runs the whole queue in a single background pass and hands each finished task
     * to the main thread through publishProgress.
     */
    private class DownloadAsyncTask extends
            AsyncTask<Void, DownloadTask, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Keeps polling until the queue is empty, so tasks added during the run are downloaded
            // in the same run.
            while (!mDownloadTaskQueue.isEmpty()) {
                DownloadTask downloadTask = dequeueDownloadTask();
                downloadTask.setDownloadState(DownloadTask.DOWNLOAD_STATE_ON_GOING);
                updateDownloadNotification(downloadTask);
                LogHelper.d(TAG, "Link = " + downloadTask.mDownloadLink + ";saveTo = " + downloadTask.mDownloadFile);

                // Any earlier file is removed first, so a failed download leaves no old copy
                // behind.
                if (downloadTask.mDownloadFile != null && downloadTask.mDownloadFile.exists()) {
                    downloadTask.mDownloadFile.delete();
                }
                HttpEntity httpEntity = getUrl(downloadTask.getDownloadLink());
                LogHelper.d(TAG,"http entity is null:" + (httpEntity == null));
                byte[] buffer = new byte[BUFFER_SIZE];

                if (httpEntity != null) {
                    try {
                        // When this is negative, the end-of-content check below never matches, and
                        // refreshes happen only by interval.
                        downloadTask.mTotalBytes = httpEntity.getContentLength();
                        final InputStream inputStream = decodeEntityAsStream(httpEntity);
                        long lastVisit = 0;
                        int length = 0;
                        final FileOutputStream fileOutput;

                        // Files in the private files directory are opened by name through
                        // openFileOutput in world-readable mode. Any other path gets a plain
                        // FileOutputStream.
                        if (downloadTask.mDownloadFile.getParent().equals
                                (getDefaultSaveFolder().getAbsolutePath())) {
                            LogHelper.d(TAG, "read apk from phone storage");
                            fileOutput = sContext.openFileOutput(downloadTask.mDownloadFile.getName(),
                                    Context.MODE_WORLD_READABLE);
                        } else {
                            LogHelper.d(TAG, "read apk from sd card");
                            fileOutput = new FileOutputStream(downloadTask.mDownloadFile);
                        }

                        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            fileOutput.write(buffer, 0, length);
                            downloadTask.setDownloadState(DownloadTask.DOWNLOAD_STATE_ON_GOING);
                            downloadTask.mCurBytes += length;
                            // With full 102400-byte reads, the first read gives 102400, which is
                            // not more than 102400, so there is no refresh. The second gives
                            // 204800, which triggers a refresh and sets lastVisit to 204800.
                            if (downloadTask.mCurBytes - lastVisit > UPDATE_INTERVAL_BYTES ||
                                    downloadTask.mCurBytes == downloadTask.mTotalBytes) {
                                updateDownloadNotification(downloadTask);
                                lastVisit = downloadTask.mCurBytes;
                            }
                        }

                        // SUCCESS is set only after both streams close, so an exception from close
                        // still counts as a failure.
                        fileOutput.close();
                        inputStream.close();
                        downloadTask.setDownloadState(DownloadTask.DOWNLOAD_STATE_SUCCESS);
                        publishProgress(downloadTask);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The partial file is deleted and FAIL is published; the loop then moves
                        // on to the next task.
                        downloadTask.getDownloadFile().delete();
                        downloadTask.setDownloadState(DownloadTask.DOWNLOAD_STATE_FAIL);
                        publishProgress(downloadTask);
                    }
                } else {
                    // A null entity from getUrl counts as a failure.
                    downloadTask.setDownloadState(DownloadTask.DOWNLOAD_STATE_FAIL);
                    downloadTask.getDownloadFile().delete();
                    publishProgress(downloadTask);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(DownloadTask... values) {
            // Runs on the main thread once per published task, so installation, notifications and
            // listener calls happen there.
            DownloadTask downloadTask = values[0];
            int state=downloadTask.getDownloadState();
            LogHelper.d(TAG,"download state=" +downloadTask.getDownloadState()+" ;Update Complete Notification");
            if (state == DownloadTask.DOWNLOAD_STATE_SUCCESS) {
                if (downloadTask.isApkFile()) {
                    // Installation starts before the completion notification is posted.
                    ApkUtil.installApk(sContext, downloadTask.getDownloadFile());
                }
                updateCompleteNotification(downloadTask);
            } else if (state==DownloadTask.DOWNLOAD_STATE_FAIL) {
                updateCompleteNotification(downloadTask);
            }
            if (downloadTask.getListener() != null) {
                LogHelper.d(TAG,"listener is not null.");
                downloadTask.getListener().onDownloadComplete();
            }else {
                LogHelper.d(TAG, "listener is  null.");
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so that startDownload below creates a new task instead of seeing this
            // finished one.
            mDownloadAsyncTask = null;
            // A link queued after the loop ended but before this ran starts a new task.
            if (!mDownloadTaskQueue.isEmpty()) {
                startDownload();
            }
        }
    }

    public void clearAllNotification() {
        // Cancels every notification this app has posted, not only download ones.
        mNotificationMgr.cancelAll();
    }

    /**
     * Pass a task's getNotifyId, its link's hashCode, to remove that task's notification.
     */
    public void clearNotification(int notificationId) {

        mNotificationMgr.cancel(notificationId);
    }
}
