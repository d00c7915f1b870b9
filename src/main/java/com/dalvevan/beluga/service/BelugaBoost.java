/*
 * Runs ad requests and ad display through one Handler: each public entry point posts a message,
 * and handleMessage starts the matching background task with this instance's context. Spec syncs
 * go through one static AsyncAdsSpecTask field that every instance shares. A new sync starts only
 * when that field is empty or its last task has finished. When a sync completes, its listener
 * posts a splash-window message that asks for the splash ad not to be shown. The quit-dialog skin
 * type is stored before its message is posted, and a quit action can be registered statically for
 * other code to fetch.
 */
package com.dalvevan.beluga.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.view.quitdialog.action.IBindOperateAction;

public final class BelugaBoost {

	private static final String TAG = BelugaBoost.class.getSimpleName();
	/**
	 * Bundle key that tells the splash-window message whether the splash ad should be shown.
	 */
	private static final String KEY_NEED_SHOW_SPLASH_WINDOW_AD = "KeyNeedShowSplashWindowAd";
	public static final int CHECK_SHOWADS_INTERVAL = 1000;
	public static final int DEFAULT_CHECK_TIMES = 15;

	/**
	 * Static, so one sync task is tracked for the whole process rather than per instance.
	 */
	private static AsyncAdsSpecTask sAsyncTask;
	private static final int MSG_REQUEST_ADS = 1;
	private static final int MSG_SHOW_SPLASHWINDOW = 2;
	private static final int MSG_SHOW_PUSHNOTIFICATION = 3;
	private static final int MSG_SHOW_HOTAPPS = 4;
	private static final int MSG_SHOW_QUITDIALOG = 5;
	private static IBindOperateAction sQuitOperateAction = null;

	private Context mContext;
	private int mQuitAdsSkinType = Model.Skin.DEFAULT;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates this instance, so
	 * every task below is started from that thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_ADS:
				syncAdSpec();
				break;
			case MSG_SHOW_SPLASHWINDOW:
				// Messages from sendEmptyMessage carry an empty bundle, so the key is missing and
				// showSplashWindow ends up with true; only retrieveSplashWindowAdsAsync supplies
				// the key, with false.
				final boolean DEFAULT_SHOW_SPLASH_WINDOW = true;
				final Bundle bundle = msg.getData();
				boolean bShowSplashWindowAd = DEFAULT_SHOW_SPLASH_WINDOW;
				if (bundle.containsKey(KEY_NEED_SHOW_SPLASH_WINDOW_AD)) {
					bShowSplashWindowAd = bundle
							.getBoolean(KEY_NEED_SHOW_SPLASH_WINDOW_AD);
				}
				final ShowSplashWindowTask splashWindowTask = new ShowSplashWindowTask(
						mContext);
				splashWindowTask.setNeedShowSplashWindowAd(bShowSplashWindowAd);
				splashWindowTask.execute();
				break;
			case MSG_SHOW_PUSHNOTIFICATION:
				ShowPushNotificationTask.restart(mContext);
				break;
			case MSG_SHOW_HOTAPPS:
				final ShowHotAppsTask hotappsTask = new ShowHotAppsTask(mContext);
				hotappsTask.execute();
				break;
			case MSG_SHOW_QUITDIALOG:
				final ShowQuitDialogTask quitDialogTask = new ShowQuitDialogTask(
						mContext);
				// Reads the skin type when the message is handled, so the latest
				// showQuitDialog(int) call wins if several are queued.
				quitDialogTask.setSkinType(mQuitAdsSkinType);
				quitDialogTask.execute();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public BelugaBoost(Context context) {
		mContext = context;
	}

	private void syncAdSpec() {
		LogHelper.i(TAG, "syncAdSpec...");

		// Starts a sync when none has ever run, or when the last one is FINISHED; a PENDING or
		// RUNNING task is left alone, so repeated requestAds calls do not stack syncs.
		if (sAsyncTask == null) {
			syncSpec(mContext);
			LogHelper.i(TAG, "sync task is null , start a new one .");
		} else {
			AsyncTask.Status status = sAsyncTask.getStatus();
			LogHelper.i(TAG, "sAsyncTask status:" + status.name());
			if (status == AsyncTask.Status.FINISHED) {
				GATrackerHelper.getInstance(mContext);
				syncSpec(mContext);
				LogHelper.i(TAG, "sync task is finished , start a new one .");
			}
		}
	}

	public void registerQuitOperateAction(IBindOperateAction boundAction) {
		// Static field, so the last registration from any instance wins, and unregister clears it
		// whichever instance registered it.
		sQuitOperateAction = boundAction;
	}

	public void unregisterQuitOperateAction() {
		sQuitOperateAction = null;
	}

	public static IBindOperateAction getQuitOperateAction() {
		return sQuitOperateAction;
	}

	private void syncSpec(Context context) {
		sAsyncTask = new AsyncAdsSpecTask(context);
		// The listener is attached before execute so that onSyncSpecComplete can reach this
		// instance.
		sAsyncTask
				.setAsyncAdsSpecTaskListener(new AsyncAdsSpecTaskListener());
		sAsyncTask.execute();
	}

	public static boolean isSyncingSpec() {
		// True while the current task is PENDING or RUNNING; false before the first sync and after
		// it finishes.
		return sAsyncTask != null && sAsyncTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	public void requestAds() {
		mHandler.sendEmptyMessage(MSG_REQUEST_ADS);
	}

	public void showSplashWindow() {
		LogHelper.i(TAG, "showSplashWindow");
		mHandler.sendEmptyMessage(MSG_SHOW_SPLASHWINDOW);
	}

	public void showPushNotification() {
		LogHelper.i(TAG, "showPushNotification");
		mHandler.sendEmptyMessage(MSG_SHOW_PUSHNOTIFICATION);
	}

	public void showHotApps() {
		LogHelper.i(TAG, "showHotApps");
		mHandler.sendEmptyMessage(MSG_SHOW_HOTAPPS);
	}

	public void showQuitDialog() {
		showQuitDialog(mQuitAdsSkinType);
	}

	public void showQuitDialog(int skinType) {
		LogHelper.i(TAG, "showQuitDialog");
		// Stored on the instance, so the no-argument overload reuses the last skin type passed
		// here, starting from Model.Skin.DEFAULT.
		mQuitAdsSkinType = skinType;
		mHandler.sendEmptyMessage(MSG_SHOW_QUITDIALOG);
	}

	private void retrieveSplashWindowAdsAsync() {
		final Message message = new Message();
		message.what = MSG_SHOW_SPLASHWINDOW;
		final Bundle bundle = new Bundle();
		// False here makes the splash task run with the ad switched off, which differs from the
		// default of true used by showSplashWindow.
		boolean bShowSplashWindowAd = false;
		bundle.putBoolean(KEY_NEED_SHOW_SPLASH_WINDOW_AD, bShowSplashWindowAd);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	private class AsyncAdsSpecTaskListener implements
			AsyncAdsSpecTask.IAsyncAdsSpecTaskListener {

		@Override
		public void onSyncSpecComplete() {
			// Called once the spec sync completes, so the splash task always runs after a fresh
			// spec is stored.
			retrieveSplashWindowAdsAsync();
		}
	}

}
