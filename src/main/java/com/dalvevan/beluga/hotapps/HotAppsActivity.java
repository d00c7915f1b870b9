/*
 * Shows hot-app ads in one of two ways, chosen by the int extra under KEY_TYPE: as a web page in a
 * WebView, or as a native list of ad entries. onCreate builds a white vertical LinearLayout, and
 * init fills it. The web path loads SDKPlatform.HOTAPPS_URL and hands page navigations to external
 * ACTION_VIEW intents. The API path fetches HOTAPPS ad infos from AdManager and binds them through
 * the inner Adapter. Row taps go through linkTarget, and each bound row sends an impression for
 * its package until one succeeds. init reports success or failure to AdManager.
 */
package com.dalvevan.beluga.hotapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevan.beluga.SDKPlatform;
import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.info.AdInfo;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.model.info.HotAppsAdInfo;
import com.dalvevan.beluga.tracker.Event;
import com.dalvevan.beluga.tracker.TrackThread;
import com.dalvevan.beluga.tracker.TrackerHelper;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.ResourceUtil;
import com.dalvevan.beluga.view.CachedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class HotAppsActivity extends Activity {

    /**
     * TYPE_UNKNOWN is the fallback when the intent has no KEY_TYPE extra, which sends init into
     * its failure branch.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_WEB = 1;
    public static final int TYPE_API = 2;

    public static final String KEY_TYPE = "type"; // 请求热门应用推荐类型
    private static final String TAG = HotAppsActivity.class.getSimpleName();

    private WebView mWebView; // webview
    private ListView mListView; // listview
    private ImageView mTitleImageView;
    private LinearLayout mContentView; // content view
    private LinearLayout.LayoutParams mLayoutParams;

    private String mAdinfo;
    private String mApi;
    private String mUrl;
    /**
     * onCreate always overwrites this from the intent, so the TYPE_WEB initializer never picks the
     * mode.
     */
    private int mType = TYPE_WEB; // type

    /**
     * On the API path init replaces this with the AdManager result, and on the web path it stays
     * an empty list. The Adapter and linkTarget both read this field directly.
     */
    private ArrayList<AdInfo> mAdInfos = new ArrayList<AdInfo>(); // ad infos

    // track the status of impression, used for avoiding sending impression track
    // every time when getView method is called.
    private HashMap<String, String> trackImpressionHistory = new HashMap<String, String>();

    /**
     * Page start and finish toggle the window progress indicators, so a spinner shows only while a
     * page loads.
     */
    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) { // when
                                                               // finished
            super.onPageFinished(view, url);
            changeTitleProgressBarVisibility(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { // when
                                                                              // page
                                                                              // start
                                                                              // to
                                                                              // load
            super.onPageStarted(view, url, favicon);
            changeTitleProgressBarVisibility(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {// when
                                                                           // click
                                                                           // the
                                                                           // url
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the viewer start as its own task, apart from this activity's task.
            web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // startActivity throws when no app can handle the URL; the exception is caught and
                // logged, and the page stays as it was.
                startActivity(web);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true tells the WebView not to load the URL itself, so navigation leaves
            // the page only through the intent above.
            return true;
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebView progress runs 0 to 100, while the window progress bar runs 0 to 10000, so a
            // progress of 45 becomes 4500.
            setProgress(newProgress * 100); // set progress
            LogHelper.d(TAG, "new progress:" + newProgress);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which runs at the end of
        // onCreate. Both the indeterminate spinner and the horizontal bar are requested because
        // changeTitleProgressBarVisibility drives both.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        // A missing extra gives TYPE_UNKNOWN, and init then dispatches a failure and finishes.
        mType = getIntent().getIntExtra(KEY_TYPE, TYPE_UNKNOWN);
        // This string goes unchanged to AdManager.getAvailableAdInfos on the API path; the web
        // path does not use it.
        mAdinfo = getIntent().getStringExtra(HotAppsAdInfo.KEY_ADINFO);
        mContentView = new LinearLayout(this);
        mContentView.setBackgroundColor(Color.WHITE);
        mContentView.setOrientation(LinearLayout.VERTICAL);
        mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT); // match parent
        mContentView.removeAllViews();
        // init adds the children before the layout becomes the content view.
        init();
        setContentView(mContentView);
    }

    /**
     * 
     * initialization .<br>
     */
    private void init() {
        LogHelper.d(TAG, "request type (0-url , 1-api) :" + mType);
        switch (mType) {
        case TYPE_WEB:
            mUrl = SDKPlatform.HOTAPPS_URL;
            if (TextUtils.isEmpty(mUrl)) {
                LogHelper.d(TAG, "url is empty , finish .");
                finish();
            }
            mWebView = new WebView(this);
            // JavaScript is turned on so the hot-apps page's scripts can run.
            mWebView.getSettings().setJavaScriptEnabled(true); // enable
                                                               // javascript
            mWebView.setWebViewClient(webViewClient);
            mWebView.setWebChromeClient(webChromeClient);
            mContentView.addView(mWebView, mLayoutParams);
            mWebView.loadUrl(mUrl); // load url
            break;
        case TYPE_API:
            // A null result closes the activity and returns before the success message at the end
            // of init, so neither a success nor a failure message is sent.
            mAdInfos = AdManager.getAvailableAdInfos(Model.AdType.HOTAPPS, mAdinfo); // request data
            if (mAdInfos == null) {
                finish(); // finish activity
                return;
            }
            mTitleImageView = new ImageView(this);
            
            //set title view background
            String drawableName = "hotapps_title.png";
			// The title banner is a bitmap read from the app's assets, not from a resource id.
			mTitleImageView.setImageBitmap(ResourceUtil.readBitmapFromAsset(this, drawableName));
            
            LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mContentView.addView(mTitleImageView, titleViewParams);
            
            mListView = new ListView(this);
            // A transparent cache color hint keeps the list from drawing a dark background while
            // it scrolls over the white background.
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mListView.setBackgroundColor(Color.WHITE);
            String listDividerDrawableName = "hotapps_divider.png";
            // If the divider asset cannot be read, the error is logged and the list keeps its
            // default divider.
            try {
                @SuppressWarnings("deprecation")
				BitmapDrawable bd = new BitmapDrawable(ResourceUtil.readBitmapFromAsset(this, listDividerDrawableName));
                mListView.setDivider(bd);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The adapter reads mAdInfos live, so it must already hold the fetched list at this
            // point.
            mListView.setAdapter(new Adapter()); // set adapter
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list has no header rows, so the clicked position is the index into
                    // mAdInfos.
                    linkTarget(position);
                }
            });

            mContentView.addView(mListView, mLayoutParams);
            break;
        default:
            String message = "hot apps request type error .";
            LogHelper.i(TAG, message);
            // An unknown type is reported as a failure to AdManager before finishing, and the
            // success message below is skipped.
            AdManager.dispatchShowAdsFailedMessage(Model.AdType.HOTAPPS, message);
            finish();
            return;
        }

        String message = "hot apps show ads successed .";
        LogHelper.i(TAG, message);
        AdManager.dispatchShowAdsSuccessedMessage(Model.AdType.HOTAPPS, message);
    }

    /**
     * 
     * click item in listview .<br>
     * 
     * @param index
     */
    private void linkTarget(int index) {
        // With an empty list, size() - 1 is -1, so any index returns here; indexes past the end
        // return silently too.
        if (mAdInfos == null || index > mAdInfos.size() - 1) {
            return;
        }
        // Entries are cast to HotAppsAdInfo, so the list must hold only that type.
        HotAppsAdInfo adInfo = (HotAppsAdInfo) mAdInfos.get(index);
        if (adInfo != null) {
            String targetUrl = adInfo.getTargetUrl();
            // In test mode no click is recorded, and the raw target URL opens. Otherwise the click
            // URL replaces it, with local tracking parameters for a CLICK event appended.
            if(!AdManager.isTestMode()){
            	boolean successed = TrackerHelper.addClickEvent(HotAppsActivity.this, adInfo.getPromotePackageName(),
                       	Model.AdType.HOTAPPS); // record the clicked apps
                LogHelper.d(TAG, "save click event adId: " + adInfo.getId() + " , packageName : "
                        + adInfo.getPromotePackageName() + " , successed : " + successed);
                //如果是测试类型广告，则不需要回传Action
                targetUrl = adInfo.getClickUrl();
                Event event = new Event(adInfo.getPromotePackageName(), Model.AdType.HOTAPPS);
                event.action = TrackerHelper.ACTION_CLICK;
                targetUrl = TrackerHelper.appendLocalParams(this, 
                		targetUrl, event);
            }
            try {
                // A parse failure or a missing handler is caught and logged, so a bad URL does
                // nothing visible.
                Uri uri = Uri.parse(targetUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Adapter **/
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() { // get size
            // The count comes straight from mAdInfos, so the list shows every fetched entry.
            return mAdInfos.size();
        }

        @Override
        public Object getItem(int position) { // get item
            return mAdInfos.get(position);
        }

        @Override
        public long getItemId(int position) { // get item id
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) { // get view
            LogHelper.d(TAG, "position : " + position); // print current position
            LogHelper.d(TAG, "converView is null : " + (convertView == null));

            try {
                // A row is inflated only when the ListView offers no recycled view. The layout id
                // is looked up by name at runtime, and attachToRoot is false because the ListView
                // adds the row itself.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(HotAppsActivity.this);
                    convertView = inflater.inflate(ResourceUtil.findLayoutIdByName(HotAppsActivity.this,"hotapps_item")
                            , parent
                            , false);
                }

                // Odd positions (1, 3, 5…) get a light grey background; a recycled row at an even
                // position is cleared again.
                if (position % 2 == 1) {
                    int color = Color.parseColor("#F3F3F3");
                    convertView.setBackgroundColor(color);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
                
                // The same cast as in linkTarget; a wrong type throws and is caught below, leaving
                // the row partly bound.
                HotAppsAdInfo info = (HotAppsAdInfo) mAdInfos.get(position);

                // Child views are looked up by name on every bind, since rows keep no holder.
                CachedImageView imageView = (CachedImageView) convertView
                		.findViewById(ResourceUtil.findViewIdByName(HotAppsActivity.this, "iv_icon"));
                //get text view
                TextView titleView = (TextView) convertView
                		.findViewById(ResourceUtil.findViewIdByName(HotAppsActivity.this, "tv_title"));
                
                TextView desView = (TextView) convertView
                		.findViewById(ResourceUtil.findViewIdByName(HotAppsActivity.this,  "tv_des"));
                
                //get image view
                ImageView arrowView = (ImageView) convertView
                        .findViewById(ResourceUtil.findViewIdByName(HotAppsActivity.this, "iv_arrow"));

                LogHelper.d(TAG, "icon url : " + info.getIconUrl());

                String loadingBmpName = "hotapps_loading.png";
                try{
                	// The placeholder is set before loading starts, so a recycled row does not
                	// keep showing the previous row's icon.
                	Bitmap bm = ResourceUtil.readBitmapFromAsset(HotAppsActivity.this, loadingBmpName);
                	imageView.setImageBitmap(bm);
                }catch(Exception e){
                	e.printStackTrace();
                }
                // The icon is fetched from its URL by CachedImageView and replaces the
                // placeholder.
                imageView.startLoadImage(info.getIconUrl());
                String arrowBmpName = "hotapps_arrow.png";
				try{
					// The arrow bitmap is read from assets again on each bind.
					Bitmap bm = ResourceUtil.readBitmapFromAsset(HotAppsActivity.this, arrowBmpName);
					arrowView.setImageBitmap(bm);
                }catch(Exception e){
                	e.printStackTrace();
                }    
                
                //set text views
                titleView.setText(info.getTitle());
                desView.setText(info.getDescription());

                // An impression is dispatched while the history has no entry for this ad's package.
                // Entries are added only in the success callback, so a failed or still-pending impression
                // is dispatched again the next time the row is bound.
                if (!trackImpressionHistory.containsKey(info.getPromotePackageName())) {
                    // track
                    TrackerHelper.dispatchEvent(HotAppsActivity.this, info
                            .getImpresseionUrl(), info.getPromotePackageName(),
                            Model.AdType.HOTAPPS, 
                            TrackerHelper.ACTION_IMPRESSTION,
                            new TrackThread.TrackStateListener() {

                                @Override
                                public void onTrackFailed(String url, Event event) {
                                    // A failed impression is only logged and leaves no history
                                    // entry, so the next bind of a row for that package tries
                                    // again.
                                    LogHelper.d(TAG, "track failed , url: " + url);
                                }

                                @Override
                                public void onTrackSuccessed(String url, String redirectUrl, 
                                		Event event) {
                                    LogHelper.d(TAG, "track successed , url: " + url);
                                    // The key is the event's package name, while the check above
                                    // uses info.getPromotePackageName(); both must match for a
                                    // success to stop further impressions.
                                    trackImpressionHistory.put(event.packageName, event.packageName);
                                }
                            });

                    LogHelper.d(TAG, "dispatch impression event . url : " + info.getImpresseionUrl()
                            + " , packagename: " + info.getPromotePackageName());

                }
            } catch (Exception e) { // catch exception
                // Any failure while binding is logged, and the row is returned as far as it got
                // bound.
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * 
     * change progress bar visibility(web type only) .<br>
     * 
     * @param state
     */
    private void changeTitleProgressBarVisibility(boolean state) {
        // Both the indeterminate spinner and the horizontal bar are shown or hidden together.
        setProgressBarIndeterminateVisibility(state);
        setProgressBarVisibility(state);
    }

}
