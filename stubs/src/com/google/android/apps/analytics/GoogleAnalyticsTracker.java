/*
 * Stand-in for Google's analytics tracker library, which no package registry serves. It has only
 * the members GATrackerHelper calls, sends nothing over the network, and keeps the page views and
 * events it is given so that a run can see what the SDK tracked.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker sInstance;

	private final List<String> mEvents = new ArrayList<String>();
	private String mAccountId;
	private boolean mDebug;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		mEvents.add(category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String pageUrl) {
		mEvents.add("page/" + pageUrl);
	}

	public void stopSession() {
		mAccountId = null;
	}

	/** Nothing to send: the events stay in the list. */
	public boolean dispatch() {
		return mAccountId == null;
	}

	/** The page views and events tracked so far, as category/action/label/value. */
	public synchronized List<String> getEvents() {
		return new ArrayList<String>(mEvents);
	}
}
