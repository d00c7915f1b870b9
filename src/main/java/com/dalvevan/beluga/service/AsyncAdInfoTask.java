/*
 * Fetches ad info for one ad type from the server on a background thread and keeps the latest copy
 * for other threads to read. The constructor loads the cached local copy for the splash-window
 * type only, so getAdInfo has a value before the fetch ends. doInBackground runs loopSyncAdInfo,
 * which sends tracking events, calls syncAdInfo for the HTTP POST, sends success or failure
 * messages through AdManager and may start resource downloads. The result is then saved locally
 * and published under the object's lock.
 */
package com.dalvevan.beluga.service;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvevan.beluga.SDKPlatform;
import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.RequestParams;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.net.HttpParameter;
import com.dalvevan.beluga.net.PSHttpClient;
import com.dalvevan.beluga.net.Response;
import com.dalvevan.beluga.net.URLBuilder;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.LogHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;

public class AsyncAdInfoTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = AsyncAdInfoTask.class.getSimpleName();
	private static final long SYNC_ADINFO_DELAY = 0;
	/**
	 * Both timeouts are in milliseconds: 20 seconds each.
	 */
	private static final int SYNC_ADINFO_CONNECTION_TIMEOUT = 1000 * 20;
	private static final int SYNC_ADINFO_READDATA_TIMEOUT = 1000 * 20;
	/**
	 * Passed to the HTTP client as its retry interval: 15000 * 4 = 60000 ms.
	 */
	private static final long SYNC_ADINFO_RETRY_INTERVAL = 15000 * 4;
	private static final int SYNC_ADINFO_RETRY_TIME = 2;
	
	//本地广告类型
	private int adType;
	private Context mContext = null;
	//缓存的广告信息
	private String adInfo = "";

	public AsyncAdInfoTask(Context context, int adType) {
		this.adType = adType;
		this.mContext = context;
		if (this.adType == Model.AdType.SPLASHWINDOW) {
			adInfo = AdManager.getLocalAdInfo(mContext, adType);
			long time = AdManager.getLocalAdInfoSyncTime(mContext, adType);
			LogHelper.d(TAG, "local adInfo sync time : " + time);
		}
	}
	
	/**
	 * Uses the same lock as the block in doInBackground, so a reader on another thread sees the
	 * string assigned there.
	 */
	public synchronized String getAdInfo(){
		return adInfo;
	}

	@Override
	protected String doInBackground(Void... params) {
		LogHelper.i(TAG, "doInBackground ... ");
		String adInfo = loopSyncAdInfo();
		// Called with the fetch result whether or not it is null; only the in-memory copy is
		// guarded by the null check.
		AdManager.saveLocalAdInfo(mContext, adType, adInfo);
		if (adInfo != null) {
			synchronized (this) {
				this.adInfo = adInfo;
			}
		}
		return adInfo;
	}

	/**
	 * 同步广告信息
	 */
	private String loopSyncAdInfo() {
		boolean syncSuccessed = false;
		String adInfo = null;
		try {
			Thread.sleep(SYNC_ADINFO_DELAY);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try{
			GATrackerHelper.trackGetAdinfoEvent(GATrackerHelper.getLabel(mContext, adType+""), 0);
		}catch(Exception e){
			e.printStackTrace();
		}
		long startTime = System.currentTimeMillis();
			try {
				// The switch has only a default branch, so every ad type takes the same path.
				switch (adType) {
				default:
					adInfo = syncAdInfo();
					// A 304 reply yields "" rather than null, so it counts as a success here.
					if (adInfo != null){
						syncSuccessed = true;
					}else{
						syncSuccessed = false;
					}

					String message = Model.AdType.getTag(adType) + " : ";
					if (syncSuccessed) {
						message += "sync adinfo from server and save adinfo to local successed.";
						AdManager.dispatchSyncAdInfoSuccessedMessage(adType,
								message);
					} else {
						message += "sync adinfo from server or save adinfo to local failed.";
						AdManager.dispatchSyncAdInfoFailedMessage(adType, message);
					}
					try{
						if (syncSuccessed) {
							GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.GetAdInfoSuccessed,
									GATrackerHelper.getLabel(mContext,""), 1);
						}else
							GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.GetAdInfoFailed,
									GATrackerHelper.getLabel(mContext,""), 1);
						long endTime = System.currentTimeMillis();
						int getAdinfoCostTime = (int)(endTime-startTime);	
						GATrackerHelper.trackGetAdinfoCostTimeEvent(GATrackerHelper.getLabel(mContext,""+adType), getAdinfoCostTime);
					}catch(Exception e){
						e.printStackTrace();
					}
					// Runs on both success and failure, so adInfo may be null here.
					downloadRes(adInfo);
					// On failure, control falls through to the log lines and the method returns
					// null.
					if (syncSuccessed)
						return adInfo;

				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		LogHelper.i(TAG, "sync adinfo successed : " + syncSuccessed);
		LogHelper.i(TAG, "is download resource : "
				+ AdManager.isAutoDownloadRes());

		return null;
	}
	
	private void downloadRes(String adInfo) {
		if (AdManager.isAutoDownloadRes()) {
			AdManager.downloadMissingRes(adType, adInfo);
		}
	}

	/**
	 * 同步广告信息
	 */
	private String syncAdInfo() throws Exception, JSONException,
			UnsupportedEncodingException {
		LogHelper.i(TAG, "syncAdInfo ..");
		PSHttpClient httpClient = new PSHttpClient();
		// 失败回调retry的次数
		httpClient.setRetryCount(SYNC_ADINFO_RETRY_TIME);
		// retry的间隔
		httpClient.setRetryInterval(SYNC_ADINFO_RETRY_INTERVAL);
		httpClient.setConnectionTimeout(SYNC_ADINFO_CONNECTION_TIMEOUT);
		httpClient.setReadTimeout(SYNC_ADINFO_READDATA_TIMEOUT);
		httpClient.setUserAgent(AdManager.getUserAgent());
		LogHelper.i(TAG, "user agent : " + httpClient.getUserAgent());
		
		// 发送post请求
		RequestParams requestParams = new RequestParams(mContext, adType);
		// The list is copied into an array for post; the same list also builds a query string,
		// which is used only for logging.
		ArrayList<HttpParameter> postParamsList = requestParams.getTestAdInfoRequestParams();
		HttpParameter[] postParams = new HttpParameter[postParamsList.size()];
		postParamsList.toArray(postParams);

		ArrayList<HttpParameter> headerList = requestParams.getSyncHeader();
		HttpParameter[] headerParams = new HttpParameter[headerList.size()];
		headerList.toArray(headerParams);
		String url = "http://ad.adnetwork.example/api/1/ads/get_ads.json";
		if (SDKPlatform.sLOCAL) {
			url = SDKPlatform.SERVERURL_GET_ADSINFOS_LOCAL;
		}
		LogHelper.i(TAG, "get adinfo url : " + url);
		// Built with an empty base address just to log the encoded parameters; this URL is never
		// requested.
		URLBuilder urlBuiler = new URLBuilder("", postParamsList);
		LogHelper.i(TAG, "get adinfo params : " + urlBuiler.getQueryParams());
		Response response = httpClient.post(url, postParams, headerParams);

		String result = null;
		int statusCode = response.getStatusCode();
		// Only 200 and 304 give a non-null result and add one to the preqs counter. Any other
		// status returns null, which loopSyncAdInfo treats as a failure.
		switch (statusCode) {
		case 200:
			result = response.asString();
			//计算preqs
			RequestParams.setPreqs(RequestParams.getPreqs() + 1);
			break;
		case 304:
			// No change is response content.
			result = "";
			//计算preqs
			RequestParams.setPreqs(RequestParams.getPreqs() + 1);
			break;
		default:
		}
		LogHelper.i(TAG, "response code : " + statusCode);
		LogHelper.i(TAG, "response content : " + result);			
		return result;
	}
	
	private void printParams(ArrayList<HttpParameter> parameters) {
		if (parameters != null && parameters.size() > 0) {
			LogHelper.i(TAG, "get adinfo params : ");
			for (int i = 0; i < parameters.size(); i++) {
				HttpParameter parameter = parameters.get(i);
				LogHelper.i(TAG, i + " - " + parameter.toString());
			}
		}
	}
}
