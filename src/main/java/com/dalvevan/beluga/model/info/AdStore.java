/*
 * Picks one ad of a given type for display. The spec is read once, when the store is built.
 * selectAd then gets an ad info string, either from locally cached splash data or from an
 * AsyncAdInfoTask. That string is filtered through AdManager.getAvailableAdInfos, and
 * AdInfoSelector picks one ad using the spec's selection mode. A missing spec stops the selection
 * and reports a show failure to the listener.
 */
package com.dalvevan.beluga.model.info;

import android.content.Context;
import android.text.TextUtils;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.spec.Spec;
import com.dalvevan.beluga.service.AsyncAdInfoTask;
import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.util.LogHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class AdStore<T extends AdInfo> {
    private static final String TAG = AdStore.class.getSimpleName();

    private Context mContext;
    private int mAdType;
    private boolean mUseLocalAdInfo = false;
    private AdInfo mAdInfo;
    /**
     * Snapshot taken in the constructor. getSpec and selection keep using it even after AdManager
     * saves a newer spec, while isSpecExist reads storage again.
     */
    private Spec mSpec;

    public AdStore(Context context, int adType, boolean useLocal) {
        this.mContext = context;
        this.mAdType = adType;
        this.mUseLocalAdInfo = useLocal;

        this.mSpec = AdManager.getSpec(this.mAdType);
    }

    public synchronized Spec getSpec() {
        LogHelper.d(TAG, "getSpec");

        return this.mSpec;
    }

    public AdStore(Context context, int adType) {
        this(context, adType, false);
    }

    public AdInfo selectAd() {
        if ((this.mContext == null) || (this.mAdType == Model.AdType.UNKNOWN)) {
            LogHelper.e(TAG, "context or adtype is unknown.");
            return null;
        }

        LogHelper.d(TAG, "[selectAd].....START");
        if (this.mSpec == null)
        {
            final String msg = Model.AdType.getTag(this.mAdType) + " spec is empty..";
            LogHelper.i(TAG, msg);
            AdManager.dispatchShowAdsFailedMessage(this.mAdType, msg);
            return null;
        }

        String adinfoString = "";
        boolean isCacheReady;
        // The local path always reads splash-window data, whatever mAdType is. It yields an empty
        // string unless a cached ad's image file is present.
        if (this.mUseLocalAdInfo) {
            isCacheReady = isCacheAdReady();
            LogHelper.d(TAG, "[selectAd] isCacheAdReady : " + isCacheReady);
            if (isCacheReady) {
                LogHelper.d(TAG, "[selectAd] get cache local cache ad . ");
                adinfoString = AdManager.getLocalAdInfo(this.mContext, Model.AdType.SPLASHWINDOW);
            }
        } else {
            adinfoString = syncAdInfo();
        }

        LogHelper.i(TAG, "[selectAd] adinfo : " + adinfoString);
        // An empty string gives null without running the selector.
        mAdInfo = chooseAdInfo(adinfoString);
        if (mAdInfo != null) {
            LogHelper.d(TAG, "ad info id : " + mAdInfo.getId());
        } else {
            LogHelper.d(TAG, "ad info is null . ");
        }
        LogHelper.d(TAG, "[selectAd].....FINISHED");

        return mAdInfo;
    }

    private AdInfo chooseAdInfo(String adinfoString) {
        if (this.mSpec == null) {
            return null;
        }

        AdInfo chosenAdInfo = null;

        LogHelper.i(TAG, "[chooseAdInfo] adinfo : " + adinfoString);

        if (!TextUtils.isEmpty(adinfoString)) {
            // This may also queue downloads of missing files, and a null list is still handed to
            // the selector.
            ArrayList<AdInfo> availableAdinfos = AdManager.getAvailableAdInfos(this.mSpec.getAdType(), adinfoString);
            if (availableAdinfos != null) {
                LogHelper.i(TAG, "[chooseAdInfo] adinfos size : " + availableAdinfos.size());
            } else {
                LogHelper.i(TAG, "[chooseAdInfo] adinfos is null .");
            }
            int selectionMode = this.mSpec.getSelectionMode();
            LogHelper.i(TAG, "[chooseAdInfo] selectionMode : " + selectionMode);
            AdInfoSelector<AdInfo> selector = new AdInfoSelector<AdInfo>(availableAdinfos,
                    selectionMode);
            chosenAdInfo = selector.selectAdInfo();
        }

        return chosenAdInfo;
    }

    public boolean isSpecExist() {
        boolean isExist = false;
        if (this.mContext == null) {
            LogHelper.e(TAG, "context is null");
            return isExist;
        }

        Spec spec = AdManager.getSpec(this.mAdType);
        if (spec != null) {
            LogHelper.e(TAG, "local " + Model.AdType.getTag(this.mAdType) + " spec :"
                    + spec.getAdType());
            isExist = true;
        } else {
            LogHelper.d(TAG, "local " + Model.AdType.getTag(this.mAdType) + " spec is null .");
        }

        return isExist;
    }

    private String syncAdInfo() {
        String adinfoString = "";
        final AsyncAdInfoTask task = new AsyncAdInfoTask(this.mContext, this.mAdType);
        task.execute();

        LogHelper.i(TAG, "[syncAdInfo] adtype : " + this.mAdType);
        // For splash ads the result is read from task.getAdInfo() right after execute, without
        // waiting. Other types block the calling thread on task.get() until the task finishes. An
        // interrupted or failed task leaves the empty string.
        if (this.mAdType == Model.AdType.SPLASHWINDOW) {
            adinfoString = task.getAdInfo();
        } else {
            try {
                adinfoString = task.get();
                LogHelper.i(TAG, "[syncAdInfo] adinfo : " + adinfoString);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        LogHelper.d(TAG, "sync adinfo result : " + adinfoString);

        return adinfoString;
    }

    private boolean isCacheAdReady() {
        boolean isReady = false;
        // Readiness is judged on an ad that chooseAdInfo picks here. selectAd runs the choice
        // again, so the ad it returns is a separate pick.
        SplashWindowAdInfo splashWindowAdInfo = getCachedSplashWindowAd();
        if (splashWindowAdInfo != null) {
            String splashMediaUrl = splashWindowAdInfo.getImageUrl();
            isReady = CacheFileHelper.isCacheFileExist(splashMediaUrl);
        }

        return isReady;
    }

    private SplashWindowAdInfo getCachedSplashWindowAd() {
        SplashWindowAdInfo splashWindowAdInfo = null;
        String adContentString = AdManager.getLocalAdInfo(this.mContext, Model.AdType.SPLASHWINDOW);
        if (!TextUtils.isEmpty(adContentString)) {
            try {
                // If the chosen ad is not a SplashWindowAdInfo, the cast fails and the catch turns
                // that into null.
                splashWindowAdInfo = (SplashWindowAdInfo) chooseAdInfo(adContentString);
            } catch (Exception e) {
                e.printStackTrace();
                splashWindowAdInfo = null;
            }
        }

        return splashWindowAdInfo;
    }
}
