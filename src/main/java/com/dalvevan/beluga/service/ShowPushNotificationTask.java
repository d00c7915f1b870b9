/*
 * On a background thread, decides whether a push-notification ad is due. If it is, posts to a
 * Handler that picks an ad, downloads the ad's icon when it is not cached, shows a notification
 * and sets an inexact repeating alarm to PushReceiver. If it is not due, queues one delayed retry
 * after DEFAULT_INTERVAL unless this task's handler already holds one. Being due depends on the
 * spec's quota of times over days and on the time since the last show, which is kept in
 * preferences. The interval worked out from the spec is saved and reused as the alarm period, and
 * each shown notification sends an impression event and records the show time.
 */
package com.dalvevan.beluga.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.info.AdInfo;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.model.info.AdStore;
import com.dalvevan.beluga.model.info.PushNotificationAdInfo;
import com.dalvevan.beluga.model.spec.PushNotificationSpec;
import com.dalvevan.beluga.push.PushAdsActivity;
import com.dalvevan.beluga.push.PushReceiver;
import com.dalvevan.beluga.tracker.Event;
import com.dalvevan.beluga.tracker.TrackThread;
import com.dalvevan.beluga.tracker.TrackerHelper;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.util.ImageManager;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.PreferencesHelper;
import com.dalvevan.beluga.util.ResourceUtil;
import com.dalvevan.beluga.util.downloadhelper.DownloadManager;

import java.io.File;

public class ShowPushNotificationTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = ShowPushNotificationTask.class.getSimpleName();
	/**
	 * 4 h = 14,400,000 ms; this is the retry delay and also the lower bound that updateInterval
	 * accepts.
	 */
	private static final long DEFAULT_INTERVAL = 4*3600*1000;//4hr;
	private static final long TRIGGER_DELAY_TIME = 60*1000;//1mins;
	private static final int TYPE = Model.AdType.PUSHNOTIFICATION;
	/**
	 * A fixed notification id, so every push replaces the previous notification instead of adding
	 * another.
	 */
	private static final int PUSH_ID = 1001;
	/**
	 * Shared by the broadcast and activity PendingIntents; they do not collide because they target
	 * different kinds of component.
	 */
	private static final int REQUEST_CODE = 1002;

	private AdStore<PushNotificationAdInfo> mAdStore;
	private AdInfo mAdInfo;
	private Context mContext = null;
	
	private static final int MSG_PUSH_NOTIFICATION = 0;
	/**
	 * Bound to the looper of the thread that constructs the task, so pushNotification runs there
	 * and not on the background thread; each restart makes a new task and so a new Handler.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PUSH_NOTIFICATION:
				pushNotification();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};

	public ShowPushNotificationTask(Context context) {
		AdManager.initialize(context);
		mContext = context;
		mAdStore = new AdStore<PushNotificationAdInfo>(context, TYPE);
	}

	public static void restart(Context context) {
		LogHelper.i(TAG, "restart ..");
		final ShowPushNotificationTask task = new ShowPushNotificationTask(
				context);
		task.execute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		LogHelper.i(TAG, "[doInBackground]");

		String message = "";

		// Without a stored spec the failure is reported and nothing is scheduled, so no retry
		// happens until restart runs again.
		if (!mAdStore.isSpecExist()) {
			message = Model.AdType.getTag(TYPE)
					+ " no ad spec , please call requestAds first .";
			LogHelper.i(TAG, message);
			AdManager.dispatchShowAdsFailedMessage(TYPE, message);
		} else {
			final PushNotificationSpec spec = (PushNotificationSpec) mAdStore.getSpec();
			long interval = updateInterval(spec);
			
			boolean isNeedToPush = isNeedToPush(spec, interval);
			
			LogHelper.i(TAG, "is need to push :"+isNeedToPush);
			if(isNeedToPush){
				handler.sendEmptyMessage(MSG_PUSH_NOTIFICATION);
			}else {
				// hasMessages sees only this task's handler, so the check stops duplicates posted
				// through this instance only.
				boolean hasMessage = handler.hasMessages(MSG_PUSH_NOTIFICATION);
				if(!hasMessage){
					handler.sendEmptyMessageDelayed(MSG_PUSH_NOTIFICATION, DEFAULT_INTERVAL);
				}
			}
		}

		return null;
	}
	
	private boolean isNeedToPush(PushNotificationSpec spec, long interval) {
		boolean isNeedToPush = false;

		if(spec == null){
			LogHelper.d(TAG, "[isNeedToPush] spec is null ,no need to push notification");	
			return isNeedToPush;
		}
		try{
			// Per-day cap rounded up: times 5 over days 2 gives ceil(2.5) = 3, so a server push
			// count of 3 or more stops the push.
			int dayCouldPushMaxTimes = (int) Math.ceil((double) spec.getTimes() / spec.getDays()); 
			LogHelper.d(TAG, "[isNeedToPush] dayCouldPushMaxTimes : "+dayCouldPushMaxTimes);
			LogHelper.d(TAG, "[isNeedToPush] server record push time  : "+spec.getPushTimes());
			if(dayCouldPushMaxTimes <=  spec.getPushTimes()){	
					LogHelper.d(TAG, "[isNeedToPush] server record push time is larger than dayCouldPushMaxTimes, not push notification . ");	
					return isNeedToPush;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		final long lastPushTime =  PreferencesHelper.getLastShowTime(mContext, TYPE);
		
		final long currentTime = System.currentTimeMillis();
		LogHelper.i(TAG, "[isNeedToPush]current time : "+currentTime);
		LogHelper.i(TAG, "[isNeedToPush]last push time : "+lastPushTime);
		LogHelper.i(TAG, "[isNeedToPush]currentTime-lastPushTime : "+(currentTime - lastPushTime));
		LogHelper.i(TAG, "[isNeedToPush]inerval : "+interval);
		// Example: an interval of 8 h and a last push 9 h ago gives a difference above the
		// interval, so the push is due; exactly 8 h is not.
		if(currentTime - lastPushTime > interval){
			isNeedToPush = true;
		}
		
		return isNeedToPush;
	}

	private long updateInterval(final PushNotificationSpec spec) {
		long interval = 24*3600*1000; 
		try{
			if(spec != null){
				// Spreads the times evenly over the days: 1 day and 3 times gives 8 h (28,800,000
				// ms), which is kept; 1 day and 10 times gives 2.4 h, below 4 h, so it falls back
				// to 24 h rather than 4 h. The numerator is a float, so zero times divides to
				// infinity and casts to Long.MAX_VALUE instead of throwing.
				interval = (long)((float)(spec.getDays() * 24L*3600*1000)/spec.getTimes());
				if(interval < DEFAULT_INTERVAL){
					interval = 24*3600*1000;
				}
				// Saved only when the spec exists and nothing threw; push() reads this saved value
				// as the alarm period.
				PreferencesHelper.savePushInterval(mContext, interval);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return interval;
	}

	private void pushNotification() {
		LogHelper.i(TAG, "pushNotification ...");
		// Kept in a field because doPush and the impression event read the same selected ad.
		mAdInfo = mAdStore.selectAd();
		if (mAdInfo instanceof PushNotificationAdInfo) {
			PushNotificationAdInfo adInfo = (PushNotificationAdInfo) mAdInfo;
			// An already installed app means no notification, no alarm reset and no update to the
			// last show time.
			if (ApkUtil.isInstalled(mContext,
					adInfo.getPromotePackageName())) {
				LogHelper.i(TAG, "promote package is installed . ");
				return;
			} 
			
			String url = adInfo.getIconUrl();
			LogHelper.i(TAG, "icon url : "+adInfo.getIconUrl());
			// When the icon must be downloaded, push is deferred to the listener's
			// onDownloadComplete; an empty URL skips the download and pushes at once, relying on
			// the bundled icon.
			if (!TextUtils.isEmpty(url) && !CacheFileHelper.isCacheFileExist(url)) {
				LogHelper.i(TAG, "download missing res");
				final DownloadManager downloadManager = DownloadManager
						.getInstance(mContext);
				final File cacheFile = CacheFileHelper.getCacheFile(url);
				downloadManager.appendDownloadLink(url, false,
						cacheFile, false, downloadListener);
				downloadManager.startDownloadService();
			} else {
				LogHelper.i(TAG, "ready to push");
				push();
			}
		}
		
	}

	DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

		@Override
		public void onDownloadBegin() {

		}

		@Override
		public void onDownloadComplete() {
			LogHelper.i(TAG, "download res complete");
			// Runs on whatever thread the download manager uses to call its listener.
			push();
		}

		@Override
		public void onDownloadTaskChange(DownloadManager.DownloadTask downloadTask) {

		}
	};

	private void push() {
		LogHelper.i(TAG,"showNotification");		
		doPush();
		long interval = PreferencesHelper.getPushInterval(mContext);
		LogHelper.i(TAG,"alarm manager interval : "+interval);
		final Intent intent = new Intent(mContext, PushReceiver.class);
		// FLAG_CANCEL_CURRENT with the cancel below makes sure only one repeating alarm exists;
		// its first fire is one interval from now.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) mContext
		.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
		System.currentTimeMillis() + interval, interval, pendingIntent);
		
	}

	private void doPush(){
		LogHelper.d(TAG, "do push");
		String message;
		if (!(mAdInfo instanceof PushNotificationAdInfo)) {
			message = "adinfo is null ,show notification failed .";
			LogHelper.i(TAG, message);
			AdManager.dispatchShowAdsFailedMessage(TYPE, message);
			return;
		}

		if (mContext == null) {
			message = "context is null ,show notification failed .";
			LogHelper.i(TAG, message);
			AdManager.dispatchShowAdsFailedMessage(TYPE, message);
			return;
		}

		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any earlier push before the new one is built.
		notificationManager.cancel(PUSH_ID);
		
		PushNotificationAdInfo adInfo = (PushNotificationAdInfo) mAdInfo;
		LogHelper.i(TAG, "click url : "+adInfo.getClickUrl());
		Intent intent = new Intent(mContext, PushAdsActivity.class);
        intent.putExtra(PushNotificationAdInfo.KEY_ADINFO, adInfo);
        intent.putExtra(GATrackerHelper.KEY_IMPRE_TIME, System.currentTimeMillis());

        // NEW_TASK is needed because the notification starts the activity from outside any task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		String title = adInfo.getTitle();
		String contentText = adInfo.getDescription();
		int iconId = ResourceUtil.findDrawableIdByName(mContext, "pushnotification_icon");      

		Notification notification = new Notification(iconId, title,
				System.currentTimeMillis());
		notification.contentView = buildPushContrentViews();
		Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(iconId)
				.setContentTitle(title).setContentText(contentText);

		try {
			// Any exception here leaves the notification without the ad's image, but it is still
			// posted.
			final String path = CacheFileHelper.getCacheFileAbsolutePath(adInfo.getIconUrl());
			Bitmap bm = BitmapFactory.decodeFile(path);
			int id = ResourceUtil.findViewIdByName(mContext, "app_icon");
			// fall back to the bundled icon when the cached one can't be used
			if(!ImageManager.isBitmapAvailable(bm)){
				bm = ResourceUtil.readBitmapFromAsset(mContext, "pushnotification_icon.png");
			}
			notification.contentView.setImageViewBitmap(id, bm);
			builder.setLargeIcon(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Vibration is added only when both the AdManager switch and the VIBRATE permission allow
		// it.
		int hasVibratePermission = mContext.getPackageManager().checkPermission(
				android.Manifest.permission.VIBRATE,
				mContext.getPackageName());
		if (AdManager.isEnablePushVibrate() && hasVibratePermission == PackageManager.PERMISSION_GRANTED) {
			// Standard pattern: wait 0 ms, vibrate 100, pause 200, vibrate 300, played once.
			notification.vibrate = new long[] { 0, 100, 200, 300 };
		}
		// Plain assignment, so any flags set earlier are replaced by auto-cancel alone.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		notification.contentIntent = PendingIntent.getActivity(mContext, REQUEST_CODE, intent,PendingIntent.FLAG_CANCEL_CURRENT);
		// The standard view with the ad's icon, title and text takes the place of the custom one.
		notification.contentView = builder.createContentView();
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
		notificationManager.notify(PUSH_ID, notification);

		message = "show notification successed .";
		LogHelper.i(TAG, message);
		AdManager.dispatchShowAdsSuccessedMessage(TYPE, message);

		/* dispatch impression event */
		TrackerHelper
				.dispatchEvent(mContext, mAdInfo.getImpresseionUrl(),
						mAdInfo.getId(), TYPE, TrackerHelper.ACTION_IMPRESSTION,
						new TrackThread.TrackStateListener() {

							@Override
							public void onTrackSuccessed(String url,
									String redirectUrl, Event event) {
								// The impression time is saved only when tracking succeeds; a
								// failed track records nothing.
								GATrackerHelper.saveImpressionTime(TYPE,
										System.currentTimeMillis());
							}

							@Override
							public void onTrackFailed(String url, Event event) {

							}
						});
		LogHelper.i(TAG, "dispatch impression event . url : "
				+ mAdInfo.getImpresseionUrl() + " , packagename: "
				+ mAdInfo.getPromotePackageName());
		
		// This timestamp is what isNeedToPush compares against on the next run.
		PreferencesHelper.saveLastShowTime(mContext, TYPE, System.currentTimeMillis());
	}
	
	/**
	 * The layout is found by name at run time through ResourceUtil.
	 */
	private RemoteViews buildPushContrentViews(){
		return new RemoteViews(mContext
				.getPackageName(), ResourceUtil.findLayoutIdByName(mContext, "beluga_boost_push"));
	}

}
