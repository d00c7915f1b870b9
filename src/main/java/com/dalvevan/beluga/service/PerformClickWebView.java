/*
 * WebView that records the package name, ad type and the last non-empty URL it was given, and
 * attaches its own clients. These clients log page start, page finish, errors, URL overrides and
 * window close, and pass every call on to the default WebView behavior.
 */
package com.dalvevan.beluga.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvevan.beluga.util.LogHelper;

public class PerformClickWebView extends WebView {

	private static final String TAG = PerformClickWebView.class.getSimpleName();
	private int mAdType;
	private String mForPackageName;
	private String mUrl;
	
	public PerformClickWebView(Context context) {
		super(context);
		// The fields still hold their defaults here (0 and null), because the two-argument
		// constructor assigns them only after this call returns.
		LogHelper.i(TAG, "adtype : " + mAdType);
		LogHelper.i(TAG, "for package name : " + mForPackageName);
		LogHelper.i(TAG, "url : " + mUrl);
	}

	public PerformClickWebView(Context context, String forPackageName, int adType) {
		this(context);
		mForPackageName = forPackageName;
		mAdType = adType;
		// The client fields are already set at this point, since field initializers run right
		// after super() inside the delegated constructor; the one-argument constructor never
		// attaches them.
		setWebViewClient(webViewClient);
		setWebChromeClient(webChromeClient);
	}
	
	@Override
	public void loadUrl(String url) {
		// A null or empty URL is ignored: nothing loads and mUrl keeps its previous value.
		if (!TextUtils.isEmpty(url)) {
			mUrl = url;
			super.loadUrl(mUrl);
		}
	}
	
	private WebViewClient webViewClient = new WebViewClient() {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogHelper.i(TAG, "onPageFinished . url : " + url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogHelper.i(TAG, " onPageStarted . url : " + url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogHelper.i(TAG, 
					"onReceivedError . error code : " + errorCode 
					+ " , description : " + description 
					+ " , failing url : " + failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogHelper.i(TAG, "shouldOverrideUrlLoading . url : " + url);
			// The default returns false, so the WebView loads the URL itself after it is logged.
			return super.shouldOverrideUrlLoading(view, url);
		}		
	};
	
	
	private WebChromeClient webChromeClient = new WebChromeClient() {
		
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			LogHelper.i(TAG, "onCloseWindow ...");
		}
		
	};
}
