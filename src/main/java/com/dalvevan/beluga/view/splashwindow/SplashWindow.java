/*
 * Dialog that hosts one splash item. onCreate checks the Content, builds the BaseView subclass
 * that matches its layoutType, fills the window with it and calls its show(); it posts a dismiss
 * instead when the content is missing, unavailable or of an unknown layout type. Closing and
 * re-layout both go through mHandler messages. An orientation change reported to
 * orientationChangeListener leads to refreshLayout, which resets the view params and window size
 * and asks the view to refresh its own layout.
 */
package com.dalvevan.beluga.view.splashwindow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.util.DroidHelper;
import com.dalvevan.beluga.util.LogHelper;

public class SplashWindow extends Dialog {

	private static final String TAG = SplashWindow.class.getSimpleName();
	private static final String TARGET_LINK = "market://details?id=com.example.sampleapp";

	private static final int MSG_REFRESH_LAYOUT = 0;
	private static final int MSG_DISMISS = 1;

	private BaseView adsView;
	private RelativeLayout.LayoutParams adsViewParams;

	/**
	 * Stays null unless the dialog is built through the (Context, Content) constructor; a null
	 * value makes onCreate dismiss the dialog.
	 */
	private Content mContent;
	/**
	 * Passed to the view's constructor in onCreate, so it must be set before the dialog is first
	 * shown.
	 */
	private ContentListener mContentListener;
	
	private int mScreenWidth;
	private int mScreenHeight;
	
	/**
	 * Starts at 0; refreshLayout returns early while the orientation still equals it.
	 */
	int mLastOrientation;
	
	public synchronized void setContentListener(ContentListener listener) {
		this.mContentListener = listener;
	}
	
	/**
	 * Uses a translucent theme without a title bar.
	 */
	public SplashWindow(Context context, Content content) {
		this(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContent = content;
	}

	public SplashWindow(Context context, int theme) {
		super(context, theme);
	}

	public SplashWindow(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Bound to the thread that builds the dialog, so dismiss and refreshLayout run through that
	 * thread's looper.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LAYOUT:
				refreshLayout();
				break;
			case MSG_DISMISS:
				dismiss();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Posts a layout refresh instead of resizing inline, so the work runs on mHandler's thread.
	 */
	BaseView.onOrientationChangeListener orientationChangeListener = new BaseView.onOrientationChangeListener() {
		public void onOrientationChange(int orientation) {
			mHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
		}
	};

	/**
	 * Returns early when the orientation matches the last one handled. Otherwise it recomputes the
	 * screen size and sets both the view params and the window to MATCH_PARENT in either
	 * orientation. It then lets the view refresh its own layout.
	 */
	private void refreshLayout() {

		int orientation = DroidHelper.getScreenOrientation(getContext());
		if (orientation == mLastOrientation) {
			return;
		}
		refreshScreenSize();
		LogHelper.d(TAG, "refreshLayout::..START");
		LogHelper.d(TAG, "mScreenWidth : " + mScreenWidth + " , mScreenHeight : " + mScreenHeight);
		mLastOrientation = orientation;
		if (adsView != null && adsViewParams != null) {

			LogHelper.d(TAG, "before refresh adview width : " + adsViewParams.width + " , height : " + adsViewParams.height);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				adsViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				adsViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else {

				adsViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				adsViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			adsView.refreshLayout();
			LogHelper.d(TAG, "after refresh adview width : " + adsViewParams.width + " , height : " + adsViewParams.height);
		}

	}

	/**
	 * Keeps 480 by 800 when the orientation is neither portrait nor landscape; otherwise both
	 * branches query DroidHelper with the same flags.
	 */
	private void refreshScreenSize() {
		LogHelper.d(TAG, "refresh screen size ....");
		mScreenWidth = 480;
		mScreenHeight = 800;

		int orientation = DroidHelper.getScreenOrientation(getContext());
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			mScreenWidth = DroidHelper.getScreenWidth(getContext(), true);
			mScreenHeight = DroidHelper.getScreenHeight(getContext(), true);
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			mScreenWidth = DroidHelper.getScreenWidth(getContext(), true);
			mScreenHeight = DroidHelper.getScreenHeight(getContext(), true);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout types map as 0 bottom, 1 center, 2 full screen and 3 float. Any other value
		// closes the dialog, as unavailable content does.
		if (mContent != null && mContent.available()) {
			switch (mContent.layoutType) {
			case Model.LayoutType.BOTTOM:
				adsView = new BottomView(getContext(), mContent, mContentListener);
				break;
			case Model.LayoutType.CENTER:
				adsView = new CenterView(getContext(), mContent,mContentListener);
				break;
			case Model.LayoutType.FULLSCREEN:
				adsView = new FullScreenView(getContext(), mContent,mContentListener);
				break;
			case Model.LayoutType.FLOAT:
				adsView = new FloatView(getContext(), mContent,mContentListener);
				break;
			default:
				mHandler.sendEmptyMessage(MSG_DISMISS);
				return;
			}
			refreshScreenSize();

			adsViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// The view fills the dialog; adsView is set at this point because the default case has
			// already returned.
			setContentView(adsView, adsViewParams);

			if (adsView != null) {
				adsView.show();
			}
		} else {
			// Content that is missing or fails available() closes the dialog as soon as show() has
			// shown it; a dismiss() while onCreate runs would do nothing.
			LogHelper.d(TAG, "ad content is null or not available .");
			mHandler.sendEmptyMessage(MSG_DISMISS);
		}
	}

	@Override
	public void show() {
		// Logs, then defers to Dialog, which runs onCreate during the first show().
		LogHelper.d(TAG, " show ..");
		super.show();
	}

	@Override
	protected void onStart() {
		LogHelper.d(TAG, " onStart ..");
		super.onStart();
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		LogHelper.d(TAG, "onWindowAttributesChanged screenOrientation : "
				+ params.screenOrientation);
		super.onWindowAttributesChanged(params);
	}
}
