/*
 * Abstract full-size layout that splash content views extend: each constructor adds an inner
 * mMainLayout, and subclasses implement init, show and hide using the shared content, bitmap and
 * skip-button fields. While the view is attached, a Timer posts a message every 100 ms to
 * mHandler, which compares the current orientation with the last one reported and calls the
 * orientation listener when it changes. Detaching cancels the timer first, then recycles the
 * bitmaps, closes the GIF stream and frees the drawing cache.
 */
package com.dalvevan.beluga.view.splashwindow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvevan.beluga.util.DroidHelper;
import com.dalvevan.beluga.util.ImageManager;
import com.dalvevan.beluga.view.gifview.GifView;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseView extends RelativeLayout {

    /**
     * Values for Content.contentType; Content.available() requires a positive width and height for
     * CONTENT_TYPT_GIF, and a positive display time for the other two.
     */
    protected static final int CONTENT_TYPT_PNG = 0;
    protected static final int CONTENT_TYPT_JPG = 1;
    protected static final int CONTENT_TYPT_GIF = 2;

    /**
     * Delay before the first orientation check and period between checks, both in milliseconds,
     * used by startTimer.
     */
    private static final int CHECK_INTERVAL = 100;
    private static final int START_DELAY_TIME = 100;
    private static final int MSG_CHECK_ORIENTATION = 0;

    protected static final int DEFAULT_SKIPBUTTON_IMAGE_WIDTH = 40;
    protected static final int DEFAULT_SKIPBUTTON_IMAGE_HEIGHT = 40;

    protected static final int SKIP_BUTTON_LOCATION_LEFT_TOP = 0;
    protected static final int SKIP_BUTTON_LOCATION_RIGHT_TOP = 1;
    protected static final int SKIP_BUTTON_LOCATION_RIGHT_BOTTOM = 2;
    protected static final int SKIP_BUTTON_LOCATION_LEFT_BOTTOM = 3;

    protected View mContentView;
    protected ImageView mContentImageView;
    protected GifView mContentGifView;

    protected RelativeLayout mContentLayout;
    protected RelativeLayout mMainLayout;
    protected Animation mInAnimation;
    protected Animation mOutAnimation;

    protected Button mSkipBtn;

    protected Bitmap mContentBitmap;
    protected Bitmap mSkipBtnBitmap;

    protected Bitmap mBaseContentBitmap;
    protected Bitmap mBaseSkipBtnBitmap;

    /**
     * Stream for GIF content; release() closes it when the view is detached.
     */
    protected InputStream mGifInputStream;

    protected int mScreenWidth;
    protected int mScreenHeight;

    protected ContentListener mContentListener;

    /**
     * Starts at 0 and changes only while a listener is set, so the first check after a listener is
     * set reports any orientation other than 0.
     */
    private int mLastOrientation;
    
    protected onOrientationChangeListener mOrientationChangeListener;

    /**
     * Built with no looper argument, so it is bound to the thread that constructs the view, and
     * checkOrientation runs there instead of on the Timer thread.
     */
    private Handler mHandler = new Handler() {

	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case MSG_CHECK_ORIENTATION: {
		checkOrientation();
		break;
	    }

	    default:
		break;
	    }
	    super.handleMessage(msg);
	};
    };

    public BaseView(Context context) {
	super(context);
	initView();
    }

    public BaseView(Context context, AttributeSet attrs) {
	super(context, attrs);
	initView();
    }

    public BaseView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initView();
    }

    /**
     * Runs from every constructor, so mMainLayout is non-null once construction ends.
     */
    private void initView() {
	mMainLayout = new RelativeLayout(getContext());
	RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	addView(mMainLayout, rParams);
    }

    protected abstract void init();

    public abstract void show();

    public abstract void hide();

    public synchronized ContentListener getContentListener() {
        return mContentListener;
    }

    public synchronized void setContentListener(ContentListener mContentListener) {
        this.mContentListener = mContentListener;
    }
    
    public synchronized void setOrientationChangeListener(onOrientationChangeListener listener){
	this.mOrientationChangeListener = listener;
    }

    /**
     * Starts from 480 by 800 and keeps those values when the orientation is neither portrait nor
     * landscape; otherwise it asks DroidHelper for the width and height, with flags that differ
     * between the two orientations.
     */
    protected void refreshScreenSize() {

    	mScreenWidth = 480;
    	mScreenHeight = 800;
    	
    	int orientation = DroidHelper.getScreenOrientation(getContext());
    	switch (orientation) {
    	case Configuration.ORIENTATION_PORTRAIT:
    		mScreenWidth = DroidHelper.getScreenWidth(getContext(), true);
    		mScreenHeight = DroidHelper.getScreenHeight(getContext(), false);
    		break;
    	case Configuration.ORIENTATION_LANDSCAPE:
    		mScreenWidth = DroidHelper.getScreenWidth(getContext(), false);
    		mScreenHeight = DroidHelper.getScreenHeight(getContext(), true);
    		break;
    	default:
    		break;
    	}
    }

    interface OnLayoutListener {
    	public void onLayout(View v);
    }

    /**
     * Created with the view; startTimer replaces it after stopTimer has cancelled and cleared it.
     */
    private Timer timer = new Timer();
    TimerTask timerTask;

    /**
     * Recreates the Timer if stopTimer cleared it, and makes a new task each time, since a
     * TimerTask can be scheduled only once. The first check runs after 100 ms, then every
     * 100 ms. Any scheduling exception is printed and not rethrown, so attaching never fails on
     * it.
     */
    private void startTimer() {
	if (timer == null) {
	    timer = new Timer();
	}
	timerTask = new TimerTask() {

	public void run() {
	    mHandler.sendEmptyMessage(MSG_CHECK_ORIENTATION);
	}
	};
	try {
	    timer.schedule(timerTask, START_DELAY_TIME, CHECK_INTERVAL);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is set to null here for startTimer to
     * replace on the next attach.
     */
    private void stopTimer() {
	if (timer != null) {
	    timer.cancel();
	    timer = null;
	}
    }

    interface onOrientationChangeListener {
	public void onOrientationChange(int orientation);
    }

    /**
     * Runs on the handler's thread on each poll. The listener is called only when the orientation
     * differs from the last one reported, and the stored value is updated only in that case.
     */
    private void checkOrientation() {
	int orientation = DroidHelper.getScreenOrientation(getContext());
	if (orientation != mLastOrientation
		&& mOrientationChangeListener != null) {
	    mLastOrientation = orientation;
	    mOrientationChangeListener.onOrientationChange(orientation);
	}
    }
    
    protected void onAttachedToWindow() {
	super.onAttachedToWindow();
	startTimer();
    };

    /**
     * Cancels the timer before releasing resources, so it posts no further orientation checks.
     */
    protected void onDetachedFromWindow() {
	stopTimer();
	release();
	super.onDetachedFromWindow();
    };

    /**
     * Acts once mMainLayout is built. It needs non-null layout params, and both orientations
     * set MATCH_PARENT.
     */
    public void refreshLayout() {

	if (mMainLayout != null) {
	    refreshScreenSize();
	    int orientation = DroidHelper.getScreenOrientation(getContext());

	    switch (orientation) {
	    case Configuration.ORIENTATION_PORTRAIT:
		getLayoutParams().width = LayoutParams.MATCH_PARENT;
		getLayoutParams().height = LayoutParams.MATCH_PARENT;
		break;
	    case Configuration.ORIENTATION_LANDSCAPE:
		getLayoutParams().width = LayoutParams.MATCH_PARENT;
		getLayoutParams().height = LayoutParams.MATCH_PARENT;
		break;
	    default:
		break;
	    }
	}
    }

    protected void visibleSelf() {
	setVisibility(View.VISIBLE);
	invalidate();
    }

    /**
     * GONE rather than INVISIBLE, so the view also stops taking space in layout.
     */
    protected void hideSelf() {
	setVisibility(View.GONE);
	invalidate();

    }

    /**
     * Recycles each bitmap only when ImageManager reports it as usable, closes the GIF stream and
     * prints rather than rethrows a close failure, then frees the drawing cache. The fields keep
     * their references after this call.
     */
    public void release() {

	if (ImageManager.isBitmapAvailable(mContentBitmap)) {
	    mContentBitmap.recycle();
	}

	if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
	    mSkipBtnBitmap.recycle();
	}

	if (ImageManager.isBitmapAvailable(mBaseContentBitmap)) {
	    mBaseContentBitmap.recycle();
	}

	if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap)) {
	    mBaseSkipBtnBitmap.recycle();
	}

	if (mGifInputStream != null) {
	    try {
		mGifInputStream.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	destroyDrawingCache();
    }
}
