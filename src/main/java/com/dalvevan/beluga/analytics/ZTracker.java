/*
 * Entry point of event tracking: init() builds one shared instance that sets up the database and
 * local parameters, creates a TrackMonitor on its own TaskQueue, starts it and records system
 * events when a new session begins. Custom events from trackEvent and system events from
 * checkSystemEvent and onPause become rows keyed by the event's hash code and go to
 * TrackMonitor.put, which stores them and later uploads them. TrackMonitor reads the static
 * sTrackUrl and sInterval at upload and reschedule time. onResume and onPause keep a static map
 * from context class name to resume time to report usage duration.
 */
package com.dalvevan.beluga.analytics;

import android.content.ContentValues;
import android.content.Context;

import com.dalvevan.beluga.analytics.model.Event;
import com.dalvevan.beluga.analytics.model.LocalParams;
import com.dalvevan.beluga.analytics.model.TrackDbHelper;
import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.analytics.util.PreferencesHelper;

import java.sql.Date;
import java.util.HashMap;

public class ZTracker
{
	/**
	 * Top-level keys of the upload payload that TrackMonitor builds.
	 */
	public final static String KEY_HEADER = "header";
	public final static String KEY_BODY = "body";
	public final static String TRACK_URL = "http://a.adplatform.example/track/1/logs";
	/**
	 * Category given to every event this class raises itself.
	 */
	static final String BELUGA_CATEGORY = "__##BELUGA##__";
	private static ZTracker sInstance;
	private Context mContext;
	private boolean mTrackerStarted = false;

	public static final String TAG = ZTracker.class.getSimpleName();
	public static final boolean DEBUG = false;
	
	private static String sTrackUrl = TRACK_URL;
	/**
	 * Milliseconds between batch cycles, 10 * 1000 = 10000 by default. init's argument replaces
	 * it.
	 */
	public static int sInterval = 10 * 1000;
	private static final int INTERVAL_NOT_SET = 10 * 1000;
	public final static String version = "1.0.0";
    private static final int TASKQUEUE_DELAY = 1;
 	private TrackMonitor mTrackMonitor;
 	/**
 	 * Keyed by class name, so two instances of the same class share one entry and a later resume
 	 * overwrites the earlier time.
 	 */
 	private static HashMap<String, Long> useDurationRecordHashMap = new HashMap<String, Long>();
 	
 	TrackListener trackListener = new TrackListener() {
		
		@Override
		public void OnFinished(boolean isFinished, String act) {
			if(isFinished){
				// when activate event is finished .
				if(Action.ACTIVATE.equalsIgnoreCase(act)){
					
				}
			}
		}
	};

	/**
	 * The database and LocalParams are set up before the monitor, and start() runs before
	 * checkSystemEvent because trackEvent drops events while mTrackerStarted is false.
	 */
	private ZTracker(Context context, String track_url, int interval)
	{
		mContext = context;
		// These must be assigned before start(), which schedules the first cycle with sInterval.
		sTrackUrl = track_url;
		sInterval = interval;

		TrackDbHelper.init(mContext);
		LocalParams.initialize(mContext);
		
		mTrackMonitor = new TrackMonitor(new TaskQueue(TASKQUEUE_DELAY));
		start();
		
		if (isNeedToStartNewSession()){
			checkSystemEvent();
		}
	}

	/**
	 * set the session interval .
	 */
	public void setContinueSessionMillis(long interval){
		// Stored in preferences and read by isNeedToStartNewSession when the next instance is
		// built.
		PreferencesHelper.setContinueSessionMillis(mContext,interval);
	}
	
	/**
	 * set track from url
	 */
	public synchronized static void setTrackUrl(String trackUrl) {
		sTrackUrl = trackUrl;
	}

	/**
	 * get track from url
	 */
	public synchronized static String getTrackUrl() {
		return sTrackUrl;
	}
	
	/***
	 * initialization .
	 * @param interval
	 * interval is the period of sending .
	 */
	public static void init(Context context, String track_url, int interval) {
		
		// Only the first call builds the instance, and later calls, with their URL and interval,
		// are ignored.
		if (sInstance == null) {
			sInstance = new ZTracker(context,
					track_url, interval);
		}
	}

	/**
	 * whether started a new session .
	 */
	private boolean isNeedToStartNewSession(){
		long stopTime = PreferencesHelper.getLastStopTime(mContext);	
		long sessionInterval = PreferencesHelper.getContinueSessionMillis(mContext);
		long startTime = System.currentTimeMillis();
		// Example: stop time 1,000,000, session interval 30,000, now 1,040,000; 40,000 > 30,000,
		// so a new session starts.
		return (startTime - stopTime) > sessionInterval;
	}

	public static ZTracker getInstance()
	{
		return sInstance;
	}

	/**
	 * start track .
	 */
	private void start()
	{
		if (!mTrackerStarted)
		{
			
			mTrackMonitor.start();

			mTrackerStarted = true;
		}
	}

	/**
	 * stop track. 
	 */
	public void stop()
	{
		if (mTrackerStarted)
		{
			try
			{
				mTrackMonitor.stop();
				// The flag is cleared only if stop() returns normally.
				mTrackerStarted = false;
			} catch (Exception e)
			{
				LogHelper.w(TAG,e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * force to send data.
	 */
	public void dispatch()
	{
		mTrackMonitor.send();
	}

	/**
	 * event type    : custom .
	 */
	public void trackEvent(String category, String action, String label,
			int value){
		LogHelper.d(TAG,"track event :" + "custom");
		// Custom events are only stored and wait for the batch cycle, unlike "system" ones, which
		// are also sent at once.
		trackEvent(category, action, label, value, "custom");
	}
	
	/**
	 * @param type: 1.system .2.custom
	 */
	private void trackEvent(String category, String action, String label,
			int value,String type)
	{
		LogHelper.d(TAG,"is track started : " + mTrackerStarted);
		// Events raised while tracking is stopped are dropped without notice.
		if(mTrackerStarted){
			long startTime = System.currentTimeMillis();
			
			Event event = new Event(category,action);
			event.setLabel(label);
			event.setValue(value);
			event.setTime(startTime);
			if(event.available()){
				ContentValues cv = new ContentValues();
				// TrackMonitor deletes single events by this same id, rebuilt from the parsed
				// event's hashCode.
				cv.put("_id", String.valueOf(event.hashCode()));
				cv.put("type", type);
				cv.put("content", event.asString());
				// Stored as text and parsed back with Long.valueOf in TrackMonitor.parse.
				cv.put("recordtime", String.valueOf(startTime));
				mTrackMonitor.put(type,cv);
			}
		}
	}
	
	/**
	 * Action names for system events, each wrapped in __## and ##__.
	 */
	class Action{
		static final String LAUNCH = "__##LAUNCH##__";
		static final String ACTIVATE = "__##ACTIVATE##__";
		static final String ACTIVE = "__##ACTIVE##__";
		static final String UPDATE = "__##UPDATE##__";
		static final String DURATION = "__##DURATION##__";
	}
	
	class Value{
		static final int FAILED = 0;
		static final int SUCCESSED = 1;
	}

	/***
	 * check system event when session is started . 
	 */
	private void checkSystemEvent(){
		// On first run it sends ACTIVATE and saves the version code. On later runs it sends UPDATE
		// only when the version code grew. Then it always sends LAUNCH, and sends ACTIVE once per
		// day.
		LogHelper.d(TAG,"check system event .");
		// first time 
		if(!PreferencesHelper.isActivated(mContext)){
			// activate
			trackEvent(BELUGA_CATEGORY, Action.ACTIVATE,null, Value.SUCCESSED, "system");
			PreferencesHelper.setActivated(mContext);
			PreferencesHelper.setLastVersion(mContext, ApkUtil.getVersionCode(mContext));
		}
		else{
			// update
			int currentVersion = ApkUtil.getVersionCode(mContext);
			int lastVersion = PreferencesHelper.getLastVersion(mContext);
			// Example: last version 5 and current 6 sends UPDATE and saves 6, while a downgrade to
			// 4 sends nothing and keeps 5.
			if(currentVersion > lastVersion){
				trackEvent(BELUGA_CATEGORY, Action.UPDATE,null, Value.SUCCESSED, "system");
				PreferencesHelper.setLastVersion(mContext,currentVersion);
			}
		}
		// launch
		trackEvent(BELUGA_CATEGORY, Action.LAUNCH,null, Value.SUCCESSED, "system");
		
		// active
		Date currentDate = new Date(System.currentTimeMillis());
		// java.sql.Date.toString gives yyyy-mm-dd in the default time zone, so ACTIVE goes out at
		// most once per calendar day.
		String lastDate = PreferencesHelper.getLastActiveDate(mContext);
		if(!currentDate.toString().equalsIgnoreCase(lastDate)){
			trackEvent(BELUGA_CATEGORY, Action.ACTIVE,null, Value.SUCCESSED, "system");
			PreferencesHelper.setLastActiveDate(mContext, currentDate.toString());
		}
	}
	
	public static void onResume(Context context){
		if (context != null){
			
			LogHelper.d(TAG, "onResume ... ");

			String key = context.getClass().getName();
			long currentTimes = System.currentTimeMillis();
			// Stores the resume time under the context's class name for onPause to read.
			useDurationRecordHashMap.put(key, currentTimes);
		}
	
	}
	
	public static void onPause(Context context) {
		if (context != null) {
			LogHelper.d(TAG, "onPause ... ");
			
			String key = context.getClass().getName();
			// The entry is kept after use, so a second onPause with no onResume between reports
			// again from the same start time.
			if (useDurationRecordHashMap.containsKey(key)) {
				long startTime = useDurationRecordHashMap.get(key);
				long pauseTime = System.currentTimeMillis();
				LogHelper.d(TAG, "track use duration on pause ..");
				LogHelper.d(TAG, "start time : " + startTime );
				LogHelper.d(TAG, "pause time : " + pauseTime );
				try {
					// The cast to int wraps durations above Integer.MAX_VALUE ms; for example,
					// 90,000 ms stays 90000.
					int duration = (int) (pauseTime - startTime);
					LogHelper.d(TAG, "use duration : " + (pauseTime - startTime));
					// If init() never ran, getInstance() is null, and the catch below only logs
					// the resulting exception.
					ZTracker.getInstance().trackEvent(BELUGA_CATEGORY, Action.DURATION, key, duration,"system");
				} catch (Exception e) {
					String detail = "track system event duration exception : "
							+ e.getMessage();
					LogHelper.d(TAG, detail);
				}
			}

		}
	}
}
