/*
 * Stores tracking events in the TrackDbHelper database and uploads them as JSON to ZTracker's
 * track URL, doing the database and network work on a TaskQueue. put() queues an insert, and for
 * "system" events it also queues an immediate upload of that one event. A Handler runnable reposts
 * itself every ZTracker.sInterval ms and queues a batch upload of up to 100 rows whenever the
 * database holds any. Each upload wraps LocalParams under "header" and the events under "body".
 * Rows are deleted only when the server answers HTTP 200 with result status 0. start() must run
 * before send(), because it creates the Handler that send() uses.
 */
package com.dalvevan.beluga.analytics;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.dalvevan.beluga.analytics.model.DBInfo;
import com.dalvevan.beluga.analytics.model.Event;
import com.dalvevan.beluga.analytics.model.LocalParams;
import com.dalvevan.beluga.analytics.model.Result;
import com.dalvevan.beluga.analytics.model.TrackDbHelper;
import com.dalvevan.beluga.analytics.net.HttpRequester;
import com.dalvevan.beluga.analytics.net.HttpUtils;
import com.dalvevan.beluga.util.LogHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackMonitor
{
	/**
	 * The cached column positions are static, so initIndex fills them once from the first cursor
	 * parsed, and every instance shares them.
	 */
	private static final String TAG = "TrackMonitor";
	private static int sIndexContent;
	private static int sIndexType;
	private static int sIndexId;
	private static int sIndexRecordTime;
	private static boolean sIndexInited;
	
	/**
	 * Caps the rows read by both the emptiness check and each batch upload.
	 */
	private static final int MAX_COUNT=100;
	private TaskQueue mTaskQueue = null;
	

	/**
	 * Guards start() and stop() against repeats and is checked by the report runnable before it
	 * queues a batch.
	 */
	private boolean mStarted;
	private static final String ENCODING_GZIP = "gzip";
    private static Header[] HEADERS = new Header[] {
        new BasicHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE),
        new BasicHeader(HTTP.CONTENT_ENCODING, ENCODING_GZIP)
    };

	private Handler mHandler;
	/**
	 * The runnable reposts itself after its check, whatever the outcome, so one post keeps the
	 * cycle running until stop() removes it.
	 */
	private Runnable mSendReportRunnable = new Runnable() {
		@Override
		public void run() {
			// The emptiness query runs on the Handler's thread, while the upload itself is queued
			// to the TaskQueue.
			if(mStarted && !isDbEmpty()){
	            LogHelper.i(TAG, "[mSendReportRunnable] send report ...");			
	            sendReport();
            }
			// sInterval is read again on every cycle, so a changed value applies from the next
			// reschedule.
			mHandler.postDelayed(this, ZTracker.sInterval);
		}
	};

	
	public TrackMonitor(TaskQueue queue){
		mTaskQueue = queue;
		mTaskQueue.start();
	}
	
	/**
	 * start send report message.
	 */
	public synchronized void start() {
    	if (!mStarted) {
            // The queue is started again too, since stop() ends it.
            mTaskQueue.start();
            // Handler() binds to the calling thread's Looper, so start() must be called on a
            // thread that has one, and the runnable then runs there.
            mHandler = new Handler();
    	
    		mStarted = true;
    		// The first check comes one interval after start, not at once.
    		mHandler.postDelayed(mSendReportRunnable,ZTracker.sInterval);
    	}
    }
    
	/**
	 * force send report.
	 */
    public synchronized void send() {
    	// Removing the pending post first keeps one cycle only: the report runs now and the next
    	// one follows an interval later.
    	mHandler.removeCallbacks(mSendReportRunnable);
    	mHandler.post(mSendReportRunnable);
    }
    
    /**
     * stop send report message .
     */
    public synchronized void stop() {
    	if (mStarted) {
    		if(mTaskQueue != null)
    			mTaskQueue.stop();
    		mHandler.removeCallbacks(mSendReportRunnable);
    		mStarted = false; 
    	}

    }
   
    /**
     * put tracker info into database.
     */
    public void put(final String type,final ContentValues cv){
    	LogHelper.d(TAG,"put ...");
    	Runnable r = new Runnable() {			
			@Override
			public void run() {
				LogHelper.d(TAG,"insert into db .");
				TrackDbHelper.getInstance().insert(cv);
				// This compares references. It matches because string literals are interned and
				// ZTracker passes the literal "system".
				if(type == "system"){
					LogHelper.d(TAG,"send event " + " .");
					// The event is stored and also sent at once. Its row stays until this upload
					// or a later batch succeeds.
					TrackMonitor.this.sendReport(cv.getAsString("content"));
				}
			}
		};
		mTaskQueue.put(r);
    }
    
    /**
     * check database has data .
     */
    private boolean isDbEmpty(){
    	// A null cursor counts as empty, so no batch is queued then.
    	boolean isEmpty = true;
    	Cursor cursor = TrackDbHelper.getInstance().selectAll(MAX_COUNT);
    	if(cursor == null){
    		 LogHelper.e(TAG, "cursor is null");
    	}
    	else{
    		isEmpty = cursor.getCount() == 0;
    		cursor.close();
    	}
    	return isEmpty;
    }

    /**
     * send statics report .
     */
	private void sendReport() {		
		// Only queues the work, so the network I/O runs on the TaskQueue thread and not on the
		// Handler's thread.
		Runnable r = new Runnable() {			
			@Override
			public void run() {
				postTrack();
			}
		};
		mTaskQueue.put(r);		
	}
	
	/**
	 * send a single event .
	 */
	private void sendReport(final String content) {
		LogHelper.d(TAG,"send report : " + content);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				postTrack(content);
			}
		};
		mTaskQueue.put(r);
	}
    
    

	/**
	 * Get data form db and send to server .
	 */
    private void postTrack()
    {    	
        LogHelper.e(TAG, "[postTrack] send track event ...");
        Cursor cursor = TrackDbHelper.getInstance().selectAll(MAX_COUNT);
        if(cursor == null){
           	LogHelper.e(TAG, "cursor is null");
        }
        else{
        	// parse copies every row into DBInfo objects, so the cursor can be closed before any
        	// network work.
        	ArrayList<DBInfo> trackInfos = parse(cursor);
        	cursor.close();
        	String uri=ZTracker.getTrackUrl();
        	JSONArray trackInfoArray = new JSONArray();
        	
        	try {
	        	// Events that fail available() are deleted by row id, rows whose content parses to
	        	// null are skipped, and an exception ends the loop but leaves the events already
	        	// gathered in the array to be sent.
	        	for(DBInfo trackInfo : trackInfos){   			
	        		Event event = Event.parse(trackInfo.getContent());
	        		if(event != null){
	        			if(event.available()){
	        				trackInfoArray.put(event.asJsonObject());
	        			}
	        			// delete invalid event .
	        			else{
	        				TrackDbHelper.getInstance().delete(trackInfo.getId());
	        			}
       				}
	        	}
        	}catch(Exception e){
        			e.printStackTrace();
        	}
        		
        	// only send valid event .
        	if(trackInfoArray.length() > 0){
	        	LocalParams params = LocalParams.getInstance();
	        	JSONObject paramsJsonObject = params.asJsonObject();
	        	
	        	LogHelper.d(TAG,"post track local params : " + paramsJsonObject.toString());
	        	
	        	JSONObject trackObject = new JSONObject();
	    		try {
					trackObject.put(ZTracker.KEY_HEADER, paramsJsonObject );
		    		trackObject.put(ZTracker.KEY_BODY, trackInfoArray);
		    		LogHelper.d(TAG,"post self define track content : " + trackObject.toString());
		    		
					if(request(uri,trackObject.toString())){
						LogHelper.d(TAG,"post track content successed .");

			    		// Passes the whole list read from the cursor, not only the events that
			    		// went into the body.
			    		TrackDbHelper.getInstance().delete(trackInfos);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
    }

    /**
     * Get data from specified content & send to server .
     */
    private void postTrack(String content)
    {
        LogHelper.d(TAG,"post track : " + content);
    	// Empty or null content is only logged.
    	if(TextUtils.isEmpty(content)){
    		LogHelper.e(TAG, "cursor is null");
    	}
    	else{
    		Event event = Event.parse(content);
    		if(event != null){
    			// delete invalid event .
    			if(!event.available()){
    				// The row id is String.valueOf(event.hashCode()), as in ZTracker.trackEvent,
    				// so this finds the stored row only if the parsed Event hashes the same as the
    				// one that was stored.
    				TrackDbHelper.getInstance().delete(String.valueOf(event.hashCode()));
    			}
    			else{
    				String uri=ZTracker.getTrackUrl();
    				JSONArray trackInfoArray = new JSONArray();
    				trackInfoArray.put(event.asJsonObject());
    				
    				// local params
    				LocalParams params = LocalParams.getInstance();
    				JSONObject paramsJsonObject = params.asJsonObject();
    				
    				LogHelper.d(TAG,"post track local params : " + paramsJsonObject.toString());
    	        	
    	        	JSONObject trackObject = new JSONObject();
    	    		try {
    					trackObject.put(ZTracker.KEY_HEADER, paramsJsonObject );
    		    		trackObject.put(ZTracker.KEY_BODY, trackInfoArray);
    		    		LogHelper.d(TAG,"post track content : " + trackObject.toString());
    		    		
    					if(request(uri,trackObject.toString())){
    						LogHelper.d(TAG,"post track content successed .");

    						TrackDbHelper.getInstance().delete(String.valueOf(event.hashCode()));
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				
    			}
    		}
    	}
    }

    /**
     * get track event's parameters from database .
     */
    private ArrayList<DBInfo> parse(Cursor cursor){
        // Positions come from the first cursor ever parsed and are reused later, which holds while
        // selectAll keeps returning the same columns.
        initIndex(cursor);
        // Rewinding before the first row lets the loop read from the first row whatever the
        // cursor's current position.
        cursor.moveToPosition(-1);
        ArrayList<DBInfo> trackInfos = new ArrayList<DBInfo>();
        while (cursor.moveToNext())
        {
        	String id = cursor.getString(sIndexId);
        	String type = cursor.getString(sIndexType);
        	String content = cursor.getString(sIndexContent);
        	String recordTime = cursor.getString(sIndexRecordTime);
        	
        	DBInfo trackInfo = new DBInfo(id,type,content);
        	// Long.valueOf throws NumberFormatException on a null or non-numeric recordtime, and
        	// nothing in parse or its call in postTrack catches it.
        	trackInfo.setRecordTime(Long.valueOf(recordTime));
        	
        	trackInfos.add(trackInfo);
        }
        return trackInfos;
    }
    
    /**
     * init database list index info .
     */
    private static void initIndex(Cursor cursor)
    {
        if (sIndexInited)
        {
            return;
        }
        sIndexInited = true;
        // getColumnIndex returns -1 for a missing column.
        sIndexId = cursor.getColumnIndex("_id");
        sIndexType = cursor.getColumnIndex("type");
        sIndexContent = cursor.getColumnIndex("content");
        sIndexRecordTime = cursor.getColumnIndex("recordtime");
    }

    /**
     * request data from uri (server) .
     */
	private boolean request(String uri, String postContent) {
		// True only for HTTP 200 with result status 0. A null result or any exception, including
		// I/O failure, gives false, so the caller keeps the rows for a later attempt.
		boolean result = false;
		try {
			HttpUtils.HttpRequestResult requestResult = postToUri(uri,postContent);
			if (requestResult != null) {				
				int responseCode = requestResult.getStatus().getStatusCode();
				LogHelper.d(TAG,"responseCode : " + responseCode);
				
				Result response = requestResult.getResult();
				
				LogHelper.d(TAG,"result status : " + response.getStatus());
				LogHelper.d(TAG,"result data : " + response.getData());
				
				if (responseCode == HttpStatus.SC_OK) {
					if (response.getStatus() == 0) {
						result = true;
					} 
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG,e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * send request to uri (server) .
	 */
	private HttpUtils.HttpRequestResult postToUri(String url, String content)
			throws IOException {
		LogHelper.d(TAG,"post to url " + url);

		// The JSON text is sent as UTF-8 bytes.
		HttpEntity entity = new ByteArrayEntity(content.getBytes("UTF-8"));

		// A single POST with keep-alive turned off.
		HttpRequester requester = new HttpRequester.Builder(url).Entity(entity).Method("POST")
				.KeepAlive(false).build();

		return requester.request();
	}
}
