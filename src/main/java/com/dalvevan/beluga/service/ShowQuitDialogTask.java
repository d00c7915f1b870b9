/*
 * Decides off the main thread whether a stored ad can be shown when the user quits, then shows
 * either an ad dialog or a plain exit confirmation on the main thread. doInBackground checks that
 * an ad spec is stored and asks AdManager whether showing is due. It then selects an ad and
 * reports it ready only when the promoted package is absent and the ad image is already cached;
 * otherwise it queues the download for a later run. onPostExecute passes the choice to the
 * handler, which builds the dialog. The content listener reacts to the ad dialog's lifecycle,
 * recording impressions and handling clicks, while the static impression and click times outlive
 * each task instance.
 */
package com.dalvevan.beluga.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.info.AdInfo;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.model.info.AdStore;
import com.dalvevan.beluga.model.info.SplashWindowAdInfo;
import com.dalvevan.beluga.model.spec.SplashWindowSpec;
import com.dalvevan.beluga.tracker.Event;
import com.dalvevan.beluga.tracker.TrackThread;
import com.dalvevan.beluga.tracker.TrackerHelper;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.PreferencesHelper;
import com.dalvevan.beluga.util.downloadhelper.DownloadManager;
import com.dalvevan.beluga.view.quitdialog.QuitAdDialog;
import com.dalvevan.beluga.view.quitdialog.action.IBindOperateAction;
import com.dalvevan.beluga.view.splashwindow.Content;
import com.dalvevan.beluga.view.splashwindow.ContentListener;

import java.io.File;

public class ShowQuitDialogTask extends AsyncTask<Void, Void, Boolean>{
	private static final String TAG = ShowSplashWindowTask.class.getSimpleName();
	private static final int TYPE = Model.AdType.SPLASHWINDOW;
	private Context mContext = null;
	private AdStore<SplashWindowAdInfo> mAdStore;
	/**
	 * Start of the current image download, set just before it is queued; the download listener
	 * subtracts it to report how long fetching took.
	 */
	private long startDownloadImageTime;
	private AdInfo mAdInfo;
	/**
	 * Static, so the click tracking of a later task can still measure the delay since an earlier
	 * impression.
	 */
	static long impresstionTime;
	static long clickTime;
	public static long getImpresstionTime() {
		return ShowQuitDialogTask.impresstionTime;
	}

	public static long getClickTime() {
		return ShowQuitDialogTask.clickTime;
	}
	
	private static final int MSG_SHOW_QUIT_DIALOG = 0;
	private static final int MSG_SHOW_DEFAULT_DIALOG = 1;
	/**
	 * Non-null while an ad dialog exists; the handler will not build a second one, and
	 * onHidedContent clears it so a later message can build a fresh dialog.
	 */
	private QuitAdDialog mQuitAdDialog = null;
	private int mSkinType = Model.Skin.DEFAULT;
	
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * the task, so both dialogs are created on that thread.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_QUIT_DIALOG:
				try {
					if(null == mQuitAdDialog){
						// This cast holds because MSG_SHOW_QUIT_DIALOG is sent only when
						// doInBackground returned true, which requires mAdInfo to be a
						// SplashWindowAdInfo.
						SplashWindowAdInfo splashWindowAdInfo = (SplashWindowAdInfo) mAdInfo;
						mQuitAdDialog = new QuitAdDialog(mContext, splashWindowAdInfo.asContent());
						mQuitAdDialog.setSkinType(mSkinType);
						mQuitAdDialog.setContentListener(contentListener);
						mQuitAdDialog.show();
					}
				} catch (Exception e) {
					String message = Model.AdType.getTag(TYPE) + " show failed .";
					LogHelper.i(TAG, message);
					AdManager.dispatchShowAdsFailedMessage(TYPE, message);
					e.printStackTrace();
				}
				break;
			case MSG_SHOW_DEFAULT_DIALOG:
				Context context = mContext;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon( ApkUtil.getAppIconDrawable(context, ApkUtil.getPackageName(context)));
				builder.setTitle(ApkUtil.getAppName(context));
				builder.setMessage(QUIT_DLG_DEFAULG_MSG);
				// Cancel only closes the dialog, while Quit runs the action registered with
				// BelugaBoost if one is bound.
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(QUIT_BTN_TEXT_QUIT, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						IBindOperateAction operateAction = BelugaBoost.getQuitOperateAction();
						if(operateAction != null){
							operateAction.exe();
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
	private final String QUIT_DLG_DEFAULG_MSG = "Do you want to exit?";
	private final String QUIT_BTN_TEXT_QUIT = "Quit";
	
	public ShowQuitDialogTask(Context context) {
		mContext = context;
		mAdStore = new AdStore<SplashWindowAdInfo>(context, TYPE, true);
	}
	
	/**
	 * The skin is read only when the handler builds the ad dialog, so it must be set before the
	 * task posts its result.
	 */
	public synchronized void setSkinType(int skinType){
		mSkinType = skinType;
	}
	  
	@Override
	protected Boolean doInBackground(Void... params){
		LogHelper.i(TAG, "[doInBackground]");
		if (!mAdStore.isSpecExist()) {
			String message = Model.AdType.getTag(TYPE) + " no ad spec , please call requestAds first .";
			LogHelper.i(TAG, message);
			AdManager.dispatchShowAdsFailedMessage(TYPE, message);
			return false;
		}
		
		SplashWindowSpec spec = (SplashWindowSpec) mAdStore.getSpec();
		boolean isNeedToShowAds = AdManager.isNeedToShowSplashWindow(spec);
		LogHelper.i(TAG, "is need to show ads :" + isNeedToShowAds);
		if (isNeedToShowAds) {
			// selectAd may yield null; isQuitAdReady then returns false because instanceof is
			// false for null.
			mAdInfo = mAdStore.selectAd();
			return isQuitAdReady();
		}
		
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean show) {
		// The ad dialog is chosen in just one case: show is true, an ad was selected and
		// preferences do not mark its id as already shown. Every other path shows the default
		// dialog.
		if (show) {
			if(mAdInfo != null){
				boolean isShowed = PreferencesHelper.isAdsHadShowed(mContext, mAdInfo.getId());
				if(isShowed){
					handler.sendEmptyMessage(MSG_SHOW_DEFAULT_DIALOG);
				}else{
					handler.sendEmptyMessage(MSG_SHOW_QUIT_DIALOG);
				}
			}else{
				handler.sendEmptyMessage(MSG_SHOW_DEFAULT_DIALOG);
			}			
		}else{
			handler.sendEmptyMessage(MSG_SHOW_DEFAULT_DIALOG);
		}
		super.onPostExecute(show);
	}

	/**
	 * Readiness depends only on the main image being cached. The skip image is queued if missing
	 * but never blocks showing.
	 */
	private boolean isQuitAdReady() {
		LogHelper.i(TAG, "displaySplashWindow ...");
		boolean ready = false;
		if(!(mAdInfo instanceof SplashWindowAdInfo)){
			ready = false;
		}else{
			SplashWindowAdInfo adInfo = (SplashWindowAdInfo) mAdInfo;
			boolean isPromotePkgInstalled = ApkUtil.isInstalled(mContext, adInfo.getPromotePackageName());
			// An ad promoting an app that is already installed is never shown.
			if (isPromotePkgInstalled) {
				LogHelper.i(TAG, "the promote package is installed .");
				ready = false;
			}else {
				boolean isReady = false;
				// download the skip resource && image cache to specified path .
				DownloadManager downloadManager = DownloadManager.getInstance(mContext);
				String skipImageUrl = adInfo.getSkipImageUrl();
				// The skip image is appended without a listener and without starting the service
				// here, so it is only fetched once the service runs.
				if (!TextUtils.isEmpty(skipImageUrl) && !CacheFileHelper.isCacheFileExist(skipImageUrl)) {
					File localFile = CacheFileHelper.getCacheFile(skipImageUrl);
					downloadManager.appendDownloadLink(skipImageUrl, false, localFile, false);
				}
				
				String imageUrl = adInfo.getImageUrl();
				// With a cache miss the download is started and false is returned. The current
				// quit shows the default dialog, and a later task can find the image cached.
				if (CacheFileHelper.isCacheFileExist(imageUrl)) {
					isReady = true;
				} else {
					File localFile = CacheFileHelper.getCacheFile(imageUrl);
					startDownloadImageTime = System.currentTimeMillis();
					downloadManager.appendDownloadLink(imageUrl, false, localFile, false, downloadListener);
					downloadManager.startDownloadService();
					isReady = false;
				}
				ready = isReady;
			}
		}
		
		return ready;
	}
	DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

		@Override
		public void onDownloadTaskChange(DownloadManager.DownloadTask task) {
		}

		@Override
		public void onDownloadComplete() {
			LogHelper.i(TAG, "download image complete ...");
			long endtime = System.currentTimeMillis();
			try {
				// The elapsed milliseconds are narrowed to int before being sent to the GA
				// cost-time event. A failure in tracking is only printed.
				int delataTime = (int)(endtime - startDownloadImageTime);
				GATrackerHelper.trackGetAdImageCostTimeEvent(GATrackerHelper.getLabel(mContext, "" +TYPE), delataTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDownloadBegin() {
		}
	};

	ContentListener contentListener = new ContentListener() {
		
		@Override
		public void skipImageReady(View view, Content content) {
			LogHelper.i(TAG, "skipImageReady path : " + content.skipImagePath);
		}
		
		@Override
		public void skipImageNotReady(View view, Content content) {
			LogHelper.i(TAG, "skipImageNotReady path : " + content.skipImagePath);
		}
		
		@Override
		public void onShowedContent(View view, Content content) {
			LogHelper.i(TAG, "onShowedContent path : " + content.imagePath);
			
			// Once the ad has been displayed, the local ad info for this type is removed through
			// AdManager and the outcome is logged.
			boolean deleted = AdManager.deleteLocalAdInfo(mContext, TYPE);
			LogHelper.i(TAG, "[onShowedContent] deleteSplashWindowAdInfoSuccessed : " + deleted);
			if(AdManager.getAdListener() != null){
				AdManager.getAdListener().showAdsSuccessed(TYPE, "show splash window ads successed.");
			}
			
			// Read, increment and save of the per-type show counter. A count of 2 is saved back as
			// 3.
			int showTime = PreferencesHelper.getShowTimes(mContext, TYPE);
			PreferencesHelper.saveShowTimes(mContext, TYPE, ++showTime);
			
			// The impression is tracked only for a selected ad. On success the impression time is
			// stored both statically and in GA for later click-delay reporting.
			if (null != mAdInfo) {
				String impressionUrl = mAdInfo.getImpresseionUrl();
				TrackerHelper.dispatchEvent(mContext, impressionUrl, mAdInfo.getPromotePackageName(), TYPE, TrackerHelper.ACTION_IMPRESSTION, new TrackThread.TrackStateListener() {

					@Override
					public void onTrackSuccessed(String url, String redirectUrl, Event event) {
						LogHelper.i(TAG, "onTrackSuccessed , url : " + url);
						
						impresstionTime = System.currentTimeMillis();// just for GA statistics .
						GATrackerHelper.saveImpressionTime(TYPE, impresstionTime);
					}

					@Override
					public void onTrackFailed(String url, Event event) {
						LogHelper.i(TAG, "onTrackFailed , url : " + url);
					}
				});
			}
		}
		
		@Override
		public void onShowContent(View view, Content content) {
			LogHelper.i(TAG, "onShowContent path : " + content.imagePath);
		}
		
		@Override
		public void onHidedContent(View view, Content content) {
			// When hiding finishes, the dialog is dismissed and the field is reset so that no
			// stale dialog blocks the guard in the handler.
			LogHelper.i(TAG, "onHidedContent path : " + content.imagePath);
			if (mQuitAdDialog != null) {
				mQuitAdDialog.dismiss();
				mQuitAdDialog = null;
			}
		}
		
		@Override
		public void onHideContent(View view, Content content) {
			LogHelper.i(TAG, "onHideContent path : " + content.skipImagePath);
		}
		
		@Override
		public void destoryContent(View view, Content content) {
			LogHelper.i(TAG, "destoryContent path : " + content.imagePath);
		}
		
		@Override
		public void contentReady(View view, Content content) {
			LogHelper.i(TAG, "contentReady path : " + content.imagePath);
		}
		
		@Override
		public void contentNotReady(View view, Content content) {
			// A content-not-ready callback is treated as a failed show and dispatched to ad
			// listeners.
			LogHelper.i(TAG, "contentNotReady path : " + content.imagePath);
			String message = "splashwindow show ads faile .";
			LogHelper.i(TAG, message);
			AdManager.dispatchShowAdsFailedMessage(TYPE, message);
		}
		
		@Override
		public void clickSkipBtn(View view, Content content) {
			LogHelper.i(TAG, "clickSkipBtn path : " + content.skipImagePath);
		}
		
		@Override
		public void clickContent(View view, Content content) {
			LogHelper.w(TAG, "clickContent path : " + content.imagePath);
			// Clicks on the content, not on the skip button, lead to tracking and navigation.
			linkToTarget();
		}
	}; 
	
	private void linkToTarget() {
		if (mAdInfo == null) {
			LogHelper.i(TAG, "ad info is null.");
		} else {
			String targetUrl = mAdInfo.getTargetUrl();

			// Outside test mode, a click event is appended to the local tracking params and
			// recorded for the promoted package before dispatch.
			if (!AdManager.isTestMode()) {
				targetUrl = mAdInfo.getClickUrl();
				Event event = new Event(mContext.getPackageName(), TYPE);
				event.action = TrackerHelper.ACTION_CLICK;
				TrackerHelper.appendLocalParams(mContext, targetUrl, event);
				TrackerHelper.addClickEvent(mContext, mAdInfo.getPromotePackageName(), TYPE);
			}

			// Navigation happens only in the success callback, to the redirect URL returned by
			// tracking. If tracking fails, nothing is opened.
			TrackerHelper.dispatchEvent(mContext, mAdInfo.getClickUrl(), mAdInfo.getPromotePackageName(), TYPE, TrackerHelper.ACTION_CLICK, new TrackThread.TrackStateListener() {

				@Override
				public void onTrackSuccessed(String url, String redirectUrl, Event event) {
					LogHelper.i(TAG, "onTrackSuccessed , url : "	+ url);
					try {
						LogHelper.i(TAG, "target url :" + redirectUrl);
						// Parsing or starting the VIEW activity may throw, for example when no
						// activity handles the URI. That is caught so the GA timing below still
						// runs.
						Uri uri = Uri.parse(redirectUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						clickTime = System.currentTimeMillis();// just for GA statistics .

						// Delay from the last successful impression to this click. With an
						// impression at 1000 ms and a click at 4500 ms, 3500 is reported.
						int delayTime = (int) (clickTime - impresstionTime);
						GATrackerHelper.trackFromImpr2ClickTimeEvent(GATrackerHelper.getLabel(mContext, "" + TYPE), delayTime);
						GATrackerHelper.saveClickTime(TYPE, clickTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onTrackFailed(String url, Event event) {
					LogHelper.i(TAG, "onTrackFailed , url : " + url);
				}
			});
		}
	}
}
