/*
 * Sends one tracking GET on its own thread and reports the result to an optional listener, then
 * records how long the request took in analytics under the event's action. The request is built by
 * PSHttpClient, which uses the configured retry count and interval. A status of 200 or 301 counts
 * as success and passes on the Location header. An empty URL, a null response or any exception
 * counts as failure. Any other status code calls neither callback.
 */
package com.dalvevan.beluga.tracker;

import android.content.Context;
import android.text.TextUtils;

import com.dalvevan.beluga.net.PSHttpClient;
import com.dalvevan.beluga.net.Response;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.LogHelper;

import java.net.HttpURLConnection;

public class TrackThread extends Thread {

    private static final String TAG = TrackThread.class.getSimpleName();

    public interface TrackStateListener {
        void onTrackSuccessed(String url, String jumpUrl, Event event);

        void onTrackFailed(String url, Event event);
    }

    private Context mContext;
    private String mUrl;
    private Event mEvent;
    private TrackStateListener mTrackStateListener;

    /**
     * Defaults to one retry spaced 60000 ms apart. TrackerHelper raises both values for install
     * reports.
     */
    private int mRetryTimes = 1;
    private long mRetryInterval = 60000L;

    public TrackThread(Context context, String url, Event event) {
        this.mContext = context;
        this.mUrl = url;
        this.mEvent = event;
    }

    /**
     * Call the setters before start(), because work done before start() is guaranteed to be
     * visible to the new thread, while run() reads these fields without taking a lock.
     */
    public synchronized void setRetryTimes(int retryTimes) {
        this.mRetryTimes = retryTimes;
    }

    public synchronized void setRetryInterval(long retryInterval) {
        this.mRetryInterval = retryInterval;
    }

    private void request() {
        LogHelper.i(TAG, "sendTrackInfo..");
        if (TextUtils.isEmpty(mUrl)) {
            if (mTrackStateListener != null) {
                mTrackStateListener.onTrackFailed(mUrl, mEvent);
            }
            return;
        }

        try {
            LogHelper.i(TAG, "track time : " + System.currentTimeMillis());
            LogHelper.i(TAG, "track url: " + mUrl);

            PSHttpClient client = new PSHttpClient();
            client.setRetryCount(mRetryTimes);
            client.setRetryInterval(mRetryInterval);
            Response res = client.get(mUrl);
            if (res == null) {
                LogHelper.i(TAG, "response is null");
                if (mTrackStateListener != null) {
                    mTrackStateListener.onTrackFailed(mUrl, mEvent);
                }
                return;
            }
            LogHelper.i(TAG, "response StatusCode :" + res.getStatusCode());

            // A 301 counts as success so that the redirect target in the Location header can reach
            // the listener as the jump URL.
            if (res.getStatusCode() == HttpURLConnection.HTTP_OK
                    || res.getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM) {

                String redirectUrl = res.getResponseHeader("Location");
                LogHelper.i(TAG, "redirectUrl : " + redirectUrl);
                LogHelper.i(TAG, "send track successed .");
                if (mTrackStateListener != null) {
                    mTrackStateListener.onTrackSuccessed(mUrl, redirectUrl, mEvent);
                }
            }
        } catch (Exception e) {
            // Failures thrown inside PSHttpClient are turned into the same failure callback as an
            // empty URL or a null response, so callers see one failure path.
            if (mTrackStateListener != null) {
                mTrackStateListener.onTrackFailed(mUrl, mEvent);
            }
            e.printStackTrace();
        }
    }

    public synchronized void setTrackStateListener(TrackStateListener trackStateListener) {
        this.mTrackStateListener = trackStateListener;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        request();
        long end = System.currentTimeMillis();
        // The elapsed time covers all retries and their waits, because request() returns only
        // after PSHttpClient gives up. It is truncated to int milliseconds.
        int time = (int) (end - start);
        // Analytics errors are caught here so the thread ends normally once the report has already
        // been handled.
        try {
            // The label key is the action number as text, for example "2" for a click. Events with
            // an unknown action record no timing.
            switch (mEvent.action) {
                case TrackerHelper.ACTION_IMPRESSTION:
                    GATrackerHelper.trackImpressionCostTimeEvent(GATrackerHelper.getLabel(mContext, mEvent.action + ""), time);
                    break;
                case TrackerHelper.ACTION_CLICK:
                    GATrackerHelper.trackClickCostTimeEvent(GATrackerHelper.getLabel(mContext, mEvent.action + ""), time);
                    break;
                case TrackerHelper.ACTION_INSTALLED:
                    GATrackerHelper.trackInstallCostTimeEvent(GATrackerHelper.getLabel(mContext, mEvent.action + ""), time);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
