/*
 * Background task that opens HotAppsActivity with hot-apps ad info. For API-type requests it first
 * fetches the newest info by running AsyncAdInfoTask on the thread pool and blocking on its
 * result. Every way the show can fail is reported through AdManager as a failed show for the
 * hot-apps type: empty info, a context that is not an Activity, or an exception while starting the
 * activity.
 */
package com.dalvevan.beluga.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dalvevan.beluga.hotapps.HotAppsActivity;
import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.model.info.HotAppsAdInfo;
import com.dalvevan.beluga.util.LogHelper;

import java.util.concurrent.ExecutionException;

public class ShowHotAppsTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = ShowHotAppsTask.class.getSimpleName();

    private static final int TYPE = Model.AdType.HOTAPPS;
    
    private Context mContext = null;
    /**
     * Nothing in this class changes the request type, so doInBackground always takes the sync
     * path.
     */
    private int mRequestType = HotAppsActivity.TYPE_API;
    
    public ShowHotAppsTask(Context context){
    	mContext = context;
    }
    
	@Override
	protected Void doInBackground(Void... params) {
	    LogHelper.i(TAG, "[doInBackground]");
	    LogHelper.i(TAG, "request type : "+mRequestType);

        // Stays empty when the request type is not API, which makes show report a failure.
        String adInfo = "";
        
        //sync newest ad info
        if(mRequestType == HotAppsActivity.TYPE_API){
            adInfo = syncAdInfo();
        }
        
        show(adInfo);
		return null;
	}

    private String syncAdInfo() {
        try {
            final AsyncAdInfoTask adInfoTask = 
                    new AsyncAdInfoTask(mContext, TYPE);
            // The thread-pool executor matters because get() blocks this task's own worker; on the
            // serial default executor the inner task would queue behind this one and never run.
            adInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            final String result = adInfoTask.get();
            LogHelper.i(TAG, "sync adinfo result : "+result);
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Returns null on interruption or execution failure; TextUtils.isEmpty treats null as
        // empty, so show reports the failure.
        return null;
    }

	private void show(String adInfo) {
		if(TextUtils.isEmpty(adInfo)){
		    final String message = Model.AdType.getTag(TYPE) +" show failed , adinfo is empty  .";
		    AdManager.dispatchShowAdsFailedMessage(TYPE, message);
			return;
		}
		
		// An Activity is required because the intent carries no FLAG_ACTIVITY_NEW_TASK, which
		// startActivity from a non-Activity context needs.
		if(!(mContext instanceof Activity)){
			final String message = Model.AdType.getTag(TYPE) +" show failed , context not an activity .";
		    AdManager.dispatchShowAdsFailedMessage(TYPE, message);
			return;
		}
		
		try {
		    final Intent intent = new Intent(mContext, HotAppsActivity.class);
            intent.putExtra(HotAppsActivity.KEY_TYPE, mRequestType);
            intent.putExtra(HotAppsAdInfo.KEY_ADINFO, adInfo);
            mContext.startActivity(intent);
        } catch (Exception e) {
            final String message = Model.AdType.getTag(TYPE) +" show failed  .";
            AdManager.dispatchShowAdsFailedMessage(TYPE, message);
            e.printStackTrace();
            return;
        }	
	}


}
