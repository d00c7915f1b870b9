/*
 * Loads the ad spec for the supported ad types from the server in the background and hands it to
 * AdManager. The constructor installs SDKPlatform.LOCAL_SPEC when no splash-window spec is loaded
 * yet, so a spec exists before the network call. doInBackground records activation while the
 * stored flag is unset and an active event on every run. loopSyncAdsSpec then saves the sync time,
 * sends the POST through syncAdsSpec, applies the reply through handleResponse and reports the
 * outcome to the AdListener and the tracker. Last, onPostExecute notifies the
 * IAsyncAdsSpecTaskListener on the main thread.
 */
package com.dalvevan.beluga.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dalvevan.beluga.SDKPlatform;
import com.dalvevan.beluga.model.AdListener;
import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.RequestParams;
import com.dalvevan.beluga.model.UserConfig;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.model.spec.Spec;
import com.dalvevan.beluga.net.HttpParameter;
import com.dalvevan.beluga.net.PSHttpClient;
import com.dalvevan.beluga.net.Response;
import com.dalvevan.beluga.net.URLBuilder;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.PreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncAdsSpecTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = AsyncAdsSpecTask.class.getSimpleName();
	private static final long SYNC_SPEC_DELAY = 0;
	private static final int SYNC_SPEC_CONNECTION_TIMEOUT = 1000 * 20;
	private static final int SYNC_SPEC_READDATA_TIMEOUT = 1000 * 20;
	/**
	 * The HTTP client gets a retry interval of 60000 ms and a retry count of 3.
	 */
	private static final long SYNC_SPEC_RETRY_INTERVAL = 1000 * 60;
	private static final int SYNC_SPEC_RETRY_TIME = 3;
	private Context mContext = null;
	private IAsyncAdsSpecTaskListener mListener;

	public AsyncAdsSpecTask(Context mContext) {
		this.mContext = mContext;
		// The constructor runs on the caller's thread, so this fallback spec is parsed there, not
		// in the background.
		Spec splashWindowSpec = AdManager.getSpec(Model.AdType.SPLASHWINDOW);
		if(splashWindowSpec==null){
			try {
				handleResponse(mContext, SDKPlatform.LOCAL_SPEC);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 
	}

	@Override
	protected String doInBackground(Void... params) {
		LogHelper.i(TAG, "[doInBackground]");
		LogHelper.i(TAG, "status:"+getStatus().name());
		try{
			SharedPreferences prefs = PreferencesHelper.getPreferences(mContext, "GATrack", Context.MODE_PRIVATE);
			if(prefs!=null){
				// The flag is set right after the first activation event, so later runs skip that
				// event; commit writes the change at once.
				boolean hasActivate = prefs.getBoolean("Activate", false);
				if(hasActivate == false){
					GATrackerHelper.trackActivateEvent(GATrackerHelper.getLabel(mContext,null), 0);
					prefs.edit().putBoolean("Activate", true).commit();
				}				
			}
			GATrackerHelper.trackActiveEvent(GATrackerHelper.getLabel(mContext,null), 0);
		}catch(Exception e){
			e.printStackTrace();
		}
		return loopSyncAdsSpec();
	}
	
	/**
	 * Called when a sync attempt has ended, whether or not it succeeded.
	 */
	public interface IAsyncAdsSpecTaskListener {
		public void onSyncSpecComplete();
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread after doInBackground; a listener set after this point is never
		// called.
		if (mListener != null) {
			mListener.onSyncSpecComplete();
		}
		super.onPostExecute(result);
	}

	/**
	 * 同步广告策略
	 */
	private String loopSyncAdsSpec() {
		String adsSpec = "";
		try {
			Thread.sleep(SYNC_SPEC_DELAY);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 保存最后一次同步策略的时间
		PreferencesHelper
				.saveLastSyncSpecTime(mContext, System.currentTimeMillis());
		try {
			JSONArray adsSpecs = new JSONArray();
			
			UserConfig userConfig = AdManager.getUserConfig();
			//获取用户支持的广告类型
			int adType = userConfig.getAdType();
			try{
				GATrackerHelper.trackGetPolicyEvent(GATrackerHelper.getLabel(mContext,adType+""), 0);
			}catch(Exception e){
				e.printStackTrace();
			}
			long startTime = System.currentTimeMillis();
			//通过按位与来判断是否支持这种广告
			if ((adType & Model.AdType.SPLASHWINDOW) == Model.AdType.SPLASHWINDOW) {
				JSONObject splashWindowSpec = new JSONObject(SDKPlatform.DEFAULT_SPLASHWINDOW_SPEC);
				adsSpecs.put(splashWindowSpec);
			}
			if ((adType & Model.AdType.PUSHNOTIFICATION) == Model.AdType.PUSHNOTIFICATION) {
				JSONObject pushNotificationSpec = new JSONObject(SDKPlatform.DEFAULT_PUSHNOTIFICATION_SPEC);
				adsSpecs.put(pushNotificationSpec);
			}
			if ((adType & Model.AdType.HOTAPPS) == Model.AdType.HOTAPPS) {
				JSONObject hotAppsSpec = new JSONObject(SDKPlatform.DEFAULT_HOTAPPS_SPEC);
				adsSpecs.put(hotAppsSpec);
			}
			
			adsSpec = adsSpecs.toString();
			// Returns the response body, "" for 304 or null for any other status; handleResponse
			// applies this value, and the task returns it.
			adsSpec = syncAdsSpec();
			boolean handleResponseSuccessed = handleResponse(mContext, adsSpec);
			AdListener listener = AdManager.getAdListener();
			LogHelper.i(TAG, "(adListener == null)" + (listener == null));
			LogHelper.i(TAG,
					"sync spec from server and save spec to local successed : "
							+ handleResponseSuccessed);
			// The listener is optional; without one, the outcome is only logged and tracked.
			if (listener != null) {
				LogHelper.i(TAG, "adListener is not null");				
				if (handleResponseSuccessed) {
					String message = "sync spec from server and save spec to local successed.";
					LogHelper.i(TAG, message);
					listener.syncSpecSuccessed(message);
				} else {
					String message = "sync spec from server or save spec to local failed.";
					LogHelper.i(TAG, message);
					listener.syncSpecFailed(message);
				}
			}
			try{
				if (handleResponseSuccessed) {
					GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.GetPolicySuccessed,
							GATrackerHelper.getLabel(mContext,""), 1);
				}else
					GATrackerHelper.trackEvent(GATrackerHelper.getCategory(), GATrackerHelper.Action.GetPolicyFailed,
							GATrackerHelper.getLabel(mContext,""), 1);
				long endTime = System.currentTimeMillis();
				int getPolicyCostTime = (int)(endTime-startTime);
				GATrackerHelper.trackGetPolicyCostTimeEvent(GATrackerHelper.getLabel(mContext,""+adType), getPolicyCostTime);
			}catch(Exception e){
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return adsSpec;
	}

	/**
	 * 同步广告策略信息
	 */
	private String syncAdsSpec() throws Exception, JSONException,
			UnsupportedEncodingException {
		PSHttpClient httpClient = new PSHttpClient();
		httpClient.setRetryCount(SYNC_SPEC_RETRY_TIME);
		httpClient.setRetryInterval(SYNC_SPEC_RETRY_INTERVAL);
		httpClient.setConnectionTimeout(SYNC_SPEC_CONNECTION_TIMEOUT);
		httpClient.setReadTimeout(SYNC_SPEC_READDATA_TIMEOUT);
		httpClient.setUserAgent(AdManager.getUserAgent());
		LogHelper.i(TAG, "user agent : " + httpClient.getUserAgent());

		RequestParams requestParams = new RequestParams(mContext,0);
		ArrayList<HttpParameter> postParamsList = requestParams
				.getSyncStrategyParams();
		printParams(postParamsList);
		HttpParameter[] postParams = new HttpParameter[postParamsList.size()];
		postParamsList.toArray(postParams);

		ArrayList<HttpParameter> headerList = requestParams.getSyncHeader();
		HttpParameter[] headerParams = new HttpParameter[headerList.size()];
		headerList.toArray(headerParams);

		String url = "http://ad.adnetwork.example/api/1/policy/get_policy.json";
		if (SDKPlatform.sLOCAL) {
			url = SDKPlatform.SERVERURL_GET_STRATEGY_LOCAL;
		}
		LogHelper.i(TAG, "get strategy url : " + url);
		// Constructed only to log the encoded parameters.
		URLBuilder urlBuiler = new URLBuilder("", postParamsList);
		LogHelper.i(TAG, "get spec params : " + urlBuiler.getQueryParams());
		Response response = httpClient.post(url, postParams, headerParams);

		String result = null;
		int statusCode = response.getStatusCode();
		LogHelper.i(TAG, "statusCode : " + statusCode);
		// Only 200 and 304 give a non-null result; other statuses are logged as errors and return
		// null.
		switch (statusCode) {
		case 200:
			result = response.asString();
			break;
		case 304:
			// No change is response content.
			result = "";
			break;
		default:
			LogHelper.e(TAG, "Server response: (" + statusCode
					+ " unexpectable)");
			break;
		}
		LogHelper.i(TAG, "response code : " + statusCode);
		LogHelper.i(TAG, "response content : " + result);
		return result;
	}

	/**
	 * A null context or null input gives false. "" gives true and leaves the stored spec as it is,
	 * which is the 304 case. Any other string goes to AdManager.updateAdsSpec, whose result is
	 * returned. Example: a 500 reply makes syncAdsSpec return null, so this returns false and the
	 * listener gets syncSpecFailed.
	 */
	private boolean handleResponse(Context context, String required_result)
			throws Exception, JSONException, UnsupportedEncodingException {
		LogHelper.i(TAG, "handleResponse ... ");
		LogHelper.i(TAG, "required result :" + required_result);
		boolean successed = false;
		if (context != null) {
			if (null != required_result) {
				if (TextUtils.isEmpty(required_result))
					//updateStrategy not executed, still what we default is what the server default
					successed = true;
				else {
					//Update Strategy
					successed = AdManager.updateAdsSpec(required_result);
					LogHelper.v(TAG, "update local adspec successed : " + successed);
				}
			}
			LogHelper.v(TAG, "handleResponse successed : " + successed);
		} else
			LogHelper.i(TAG, "context is null");

		return successed;
	}

	private void printParams(ArrayList<HttpParameter> parameters) {
		if (parameters != null && parameters.size() > 0) {
			LogHelper.i(TAG, "get spec params : ");
			for (int i = 0; i < parameters.size(); i++) {
				HttpParameter parameter = parameters.get(i);
				LogHelper.i(TAG, i + " - " + parameter.toString());
			}
		}
	}
	
	/**
	 * Must be set before the task completes, or onSyncSpecComplete is not delivered.
	 */
	public void setAsyncAdsSpecTaskListener(IAsyncAdsSpecTaskListener l) {
		mListener = l;
	}
}
