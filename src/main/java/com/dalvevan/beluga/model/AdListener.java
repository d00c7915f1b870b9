package com.dalvevan.beluga.model;

/**
 * Callbacks a host hands to AdManager.setAdListener: told of each spec and ad sync and of each
 * ad shown. adType is the ad type (1 splash, 2 push, 4 hot apps, 8 quit dialog).
 */
public interface AdListener {

	void syncSpecSuccessed(String message);

	void syncSpecFailed(String message);

	void syncAdInfoSuccessed(int adType, String message);

	void syncAdInfoFailed(int adType, String message);

	void showAdsSuccessed(int adType, String message);

	void showAdsFailed(int adType, String message);
}
