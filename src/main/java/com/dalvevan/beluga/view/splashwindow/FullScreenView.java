/*
 * Shows one full-screen splash item, either a still image or an animated GIF, with an optional
 * skip button, and reports each stage to a ContentListener. Construction calls init, which decodes
 * the source images from the content's file paths and picks the in and out animations. show then
 * scales those images, builds a RelativeLayout and adds it to mMainLayout. hide, a display-time
 * timeout or a failed check leads to hideSelf. Visibility changes go through mHandler messages
 * rather than direct calls, so they run on a later pass of the handler's message loop.
 */
package com.dalvevan.beluga.view.splashwindow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvevan.beluga.util.DroidHelper;
import com.dalvevan.beluga.util.ImageManager;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.ResourceUtil;
import com.dalvevan.beluga.view.gifview.GifView;

/**
 * 
 * 全屏图
 * 
 */
public class FullScreenView extends BaseView {

	/**
	 * Message codes for mHandler: 0 runs visibleSelf, 1 runs hideSelf, and 2 runs hide, which
	 * plays the out animation first.
	 */
	private static final int MSG_VISIBLE_SELF = 0;
	private static final int MSG_HIDE_SELF = 1;
	private static final int MSG_HIDE_LAYOUT = 2;
	private final static String TAG = FullScreenView.class.getSimpleName();

	/**
	 * Describes what to show: content type, image paths, animations and display time; the listener
	 * gets this object back in every callback.
	 */
	private Content mContent;

	public FullScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContent = new Content();
		init();
	}

	public FullScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContent = new Content();
		init();
	}

	/**
	 * No listener is set before init here, so this constructor's load reports no readiness
	 * callbacks.
	 */
	public FullScreenView(Context context, Content content) {
		super(context);
		mContent = content;
		init();
	}

	/**
	 * The listener is stored before init runs, so it receives the readiness callbacks from the
	 * first image load.
	 */
	public FullScreenView(Context context, Content content,
			ContentListener contentListener) {
		super(context);
		mContent = content;
		mContentListener = contentListener;
		init();
	}

	/**
	 * Only these two accessors lock on this object; the other methods read mContent without the
	 * lock.
	 */
	public synchronized Content getContent() {
		return mContent;
	}

	/**
	 * Replacing the content does not reload images; the bitmaps and GIF stream decoded by
	 * initBaseImage stay until init runs again.
	 */
	public synchronized void setContent(Content content) {
		mContent = content;
	}

	/**
	 * Lets the base class hide the view, then tells the listener the content is gone.
	 */
	@Override
	protected void hideSelf() {
		LogHelper.d(TAG, "hideSelf ... ");
		super.hideSelf();
		if (null != mContentListener) {
			mContentListener.onHidedContent(this, mContent);
		}
	}

	/**
	 * Frees the base-class resources, then tells the listener through destoryContent, which also
	 * fires at the start of every initBaseImage load.
	 */
	@Override
	public void release() {
		LogHelper.d(TAG, "release ...");
		super.release();

		if (null != mContentListener) {
			mContentListener.destoryContent(this, mContent);
		}
	}

	@Override
	protected void init() {
		LogHelper.d(TAG, "init start ...");
		// Unusable content hides the view through the handler instead of failing, so a bad item
		// never reaches show.
		if (null == mContent || !mContent.available()) {
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		}
		// The screen size must be known before show, because initImage scales against mScreenWidth
		// and mScreenHeight.
		refreshScreenSize();
		LogHelper.d(TAG, "screen w : " + mScreenWidth + " , h : " + mScreenHeight);
		LogHelper.d(TAG, " getWidth() : " + getWidth() + " , getHeight() : " + getHeight());
		initBaseImage();
		initAnim();
		LogHelper.d(TAG, "init finish ...");
	}

	/**
	 * Turns the decoded source images into the sizes used on screen, then reports readiness in the
	 * same way initBaseImage does.
	 */
	private void initImage() {
		if (null == mContent || !mContent.available()) {
			LogHelper.e(TAG, "initImage mContent is null.");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		}
		LogHelper.d(TAG, "initImage start ...");
		// content type 2 is an animated GIF
		if (mContent.contentType == CONTENT_TYPT_GIF) {
			// Reuses the stream opened in initBaseImage and only fetches again if it is missing.
			if (null == mGifInputStream) {
				mGifInputStream = ImageManager.fetchGifImage(mContent.imagePath,
						true);
			}

			// GIF content gets a skip button of fixed default size, whatever the GIF's size.
			if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap)) {
				mSkipBtnBitmap = Bitmap.createScaledBitmap(mBaseSkipBtnBitmap,
						DEFAULT_SKIPBUTTON_IMAGE_WIDTH, DEFAULT_SKIPBUTTON_IMAGE_HEIGHT, true);
			}
		} else {
			// A still image cannot be shown without its decoded source bitmap, so the view hides
			// itself.
			if (!ImageManager.isBitmapAvailable(mBaseContentBitmap)) {
				LogHelper.d(TAG, "mBaseContentBitmap is null or empty..");
				mHandler.sendEmptyMessage(MSG_HIDE_SELF);
				return;
			}

			try {
				int orientation = DroidHelper
						.getScreenOrientation(getContext());
				int parentWidth = mScreenWidth;
				int parentHeight = mScreenHeight;
				// In landscape the width and height are swapped before the ratios are taken.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					parentWidth = mScreenHeight;
					parentHeight = mScreenWidth;

				}
				int contentWidth = mBaseContentBitmap.getWidth();
				int contentHeight = mBaseContentBitmap.getHeight();
				LogHelper.d(TAG, " parentWidth : " + parentWidth
						+ " , parentHeight : " + parentHeight);
				LogHelper.d(TAG, "contentWidth : " + contentWidth
						+ " , contentHeight : " + contentHeight);

				// The larger of the two ratios wins, since tempScale replaces scale unless it is
				// smaller. For example, a 1080x1920 image on a 720x1280 parent gives 1.5 for both,
				// so scale is 1.5.
				float scale = (float) contentWidth / parentWidth;
				float tempScale = (float) contentHeight / parentHeight;
				if (!(tempScale < scale)) {
					scale = tempScale;
				}
				LogHelper.d(TAG, "scale : " + scale);

				// The content is stretched to the exact screen size, so its aspect ratio is not
				// kept; scale only affects the skip button.
				mContentBitmap = Bitmap.createScaledBitmap(mBaseContentBitmap,
						mScreenWidth, mScreenHeight, true);
				// The skip button shrinks by the same factor. With scale 1.5, a 150x60 button
				// becomes 100x40.
				mSkipBtnBitmap = Bitmap.createScaledBitmap(mBaseSkipBtnBitmap,
						(int) (mBaseSkipBtnBitmap.getWidth() / scale), (int) (mBaseSkipBtnBitmap.getHeight() / scale), true);
			} catch (Exception e) {
				e.printStackTrace();

				// Any failure while scaling, including a missing skip bitmap, falls back to the
				// unscaled source bitmaps.
				mContentBitmap = mBaseContentBitmap;
				mSkipBtnBitmap = mBaseSkipBtnBitmap;
			}
		}

		if (null != mContentListener) {
			if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
				LogHelper.d(TAG, "skipImage Ready ..");
				mContentListener.skipImageReady(FullScreenView.this, mContent);
			} else {
				LogHelper.d(TAG, "skipImage Not Ready ..");
				mContentListener.skipImageNotReady(FullScreenView.this, mContent);
			}

			// Content counts as ready when either a bitmap or a GIF stream exists.
			if (!ImageManager.isBitmapAvailable(mContentBitmap) && null == mGifInputStream) {
				LogHelper.d(TAG, "content Not Ready ..");
				mContentListener.contentNotReady(FullScreenView.this, mContent);
			} else {
				LogHelper.d(TAG, "content Ready ..");
				mContentListener.contentReady(FullScreenView.this, mContent);
			}
		}
		LogHelper.d(TAG, "initImage finish ...");
	}

	private void initBaseImage() {
		if (null == mContent) {
			LogHelper.e(TAG, "initImage mContent is null.");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		}

		LogHelper.d(TAG, "initBaseImage start ...");
		if (!TextUtils.isEmpty(mContent.imagePath)) {
			try {
				// Drops the previously loaded resources before decoding new ones; this also fires
				// the listener's destoryContent.
				release();

				if (mContent.contentType == CONTENT_TYPT_GIF) {
					mGifInputStream = ImageManager.fetchGifImage(
							mContent.imagePath, true);
				}else {
					mBaseContentBitmap = BitmapFactory
							.decodeFile(mContent.imagePath);
				}
				// The skip image is decoded for both content types; a failed decode just leaves
				// the button out later.
				mBaseSkipBtnBitmap = BitmapFactory
						.decodeFile(mContent.skipImagePath);
			
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (null != mContentListener) {
				if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap)) {
					LogHelper.d(TAG, "skipImage Ready ..");
					mContentListener.skipImageReady(FullScreenView.this,
							mContent);
				} else {
					LogHelper.d(TAG, "skipImage Not Ready ..");
					mContentListener.skipImageNotReady(FullScreenView.this,
							mContent);
				}

				// The same readiness rule as in initImage, applied to the unscaled source images.
				if (!ImageManager.isBitmapAvailable(mBaseContentBitmap)
						&& null == mGifInputStream) {
					LogHelper.d(TAG, "content Not Ready ..");
					mContentListener.contentNotReady(FullScreenView.this,
							mContent);
				} else {
					LogHelper.d(TAG, "content Ready ..");
					mContentListener.contentReady(FullScreenView.this, mContent);
				}
			}
		} else {
			LogHelper.d(TAG, "image url is null or empty..");
		}
		LogHelper.d(TAG, "initBaseImage finish ...");
	}

	private void initAnim() {
		if (null == mContent) {
			LogHelper.e(TAG, "initAnim mContent is null . ");
			return;
		}
		LogHelper.d(TAG, "initAnim start . ");
		// Either the default full-screen animations or ones looked up by resource id; a failed
		// lookup leaves that animation null, and show and hide then skip it.
		if (mContent.isUseDefaultAnim) {
			mInAnimation = ResourceUtil.getFullScreenInDefaultAnimation();
			mOutAnimation = ResourceUtil.getFullScreenOutDefaultAnimation();
		} else {
			mInAnimation = ResourceUtil.getAnimationById(getContext(),
					mContent.inAnimateId);
			mOutAnimation = ResourceUtil.getAnimationById(getContext(),
					mContent.outAnimateId);
		}

		bindAnimListener();

		LogHelper.d(TAG, "initAnim finish . ");
	}

	private void bindAnimListener() {
		if (null != mInAnimation) {
			mInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (null != mContentListener) {
						mContentListener.onShowedContent(FullScreenView.this,
								mContent);
					}
					// A displayTime of -1 keeps the content on screen until hide is called; any
					// other value, in milliseconds, schedules hide.
					if (null != mContent && mContent.displayTime != -1) {
						mHandler.sendEmptyMessageDelayed(MSG_HIDE_LAYOUT,
								mContent.displayTime);
					}
				}
			});
		}
		if (null != mOutAnimation) {
			mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Once the out animation ends, the view is hidden through the handler.
					mHandler.sendEmptyMessage(MSG_HIDE_SELF);
				}
			});
		}
	}

	@Override
	public void hide() {
		// Does nothing until show has built mContentLayout, so calling hide earlier has no effect.
		if (null != mContentLayout) {
			if (null != mContentListener) {
				mContentListener.onHideContent(this, mContent);
			}
			if (null != mOutAnimation) {
				mContentLayout.startAnimation(mOutAnimation);
			} else {
				mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			}
		}
	}

	@Override
	public void show() {
		// The same guard as in init, because setContent may have replaced the content since then.
		if (null == mContent || !mContent.available()) {
			LogHelper.e(TAG, "show() mContent is null . ");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		}
		// The view is made visible asynchronously; it still becomes visible even if a later check
		// in show hides it again.
		mHandler.sendEmptyMessage(MSG_VISIBLE_SELF);

		initImage();
		if (ImageManager.isBitmapAvailable(mContentBitmap)) {
			LogHelper.d(TAG,
					"content image width : " + mContentBitmap.getWidth()
							+ " , height : " + mContentBitmap.getHeight());
		}
		if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
			LogHelper.d(TAG,
					"*skip image width : " + mSkipBtnBitmap.getWidth()
							+ " , height : " + mSkipBtnBitmap.getHeight());
		}

		// The checks run after initImage, since that method produces mContentBitmap.
		if (mContent.contentType == CONTENT_TYPT_GIF) {
			if (null == mGifInputStream) {
				LogHelper.d(TAG, "mGifInputStream is null");
				mHandler.sendEmptyMessage(MSG_HIDE_SELF);
				return;
			}
		} else if (!ImageManager.isBitmapAvailable(mContentBitmap)) {
			LogHelper.d(TAG, "mContentBitmap is not available");

			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		}

		mContentLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A GIF keeps its own size (WRAP_CONTENT), while a still image fills the layout, drawn as
		// a background with MATRIX scale type.
		if (mContent.contentType == CONTENT_TYPT_GIF) {
			mContentGifView = new GifView(getContext());
			mContentGifView.setGifImage(mGifInputStream);
			mContentView = mContentGifView;
		} else {
			mContentImageView = new ImageView(getContext());

			Drawable drawable = new BitmapDrawable(mContentBitmap);
			mContentImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mContentImageView.setBackgroundDrawable(drawable);
			contentViewParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			mContentView = mContentImageView;
		}

		mContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mContentListener) {
					mContentListener.clickContent(FullScreenView.this,
							mContent);
				}
			}
		});
		mContentLayout.addView(mContentView, contentViewParams);
		mContentLayout.requestLayout();

		if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
			// 创建skipBtn
			mSkipBtn = new Button(getContext());
			Drawable drawable = new BitmapDrawable(mSkipBtnBitmap);
			mSkipBtn.setBackgroundDrawable(drawable);
			mSkipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != mContentListener) {
						mContentListener.clickSkipBtn(FullScreenView.this,
								mContent);
					}
				}
			});
			LogHelper.d(TAG, " show() mContentView width : " + mContentView.getWidth());

			// For a still image the left margin is the content width minus the button width. A
			// 720-wide content with a 100-wide button gives 620. A GIF uses mContent.contentWidth
			// instead.
			RelativeLayout.LayoutParams skipBtnParams = new RelativeLayout.LayoutParams(
					mSkipBtnBitmap.getWidth(), mSkipBtnBitmap.getHeight());
			int left = 0, top = 0, right = 0, bottom = 0;

			if (mContent.contentType == CONTENT_TYPT_GIF) {
				left = mContent.contentWidth - mSkipBtnBitmap.getWidth();
			} else {
				left = mContentBitmap.getWidth() - mSkipBtnBitmap.getWidth();
			}
			// Only still images pin the button to the parent's right edge; a GIF relies on the
			// left margin alone.
			if (mContent.contentType != CONTENT_TYPT_GIF) {
				skipBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			skipBtnParams.setMargins(left, top, right, bottom);

			mContentLayout.addView(mSkipBtn, skipBtnParams);
		}

		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The whole content layout is centered inside mMainLayout.
		contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mMainLayout.addView(mContentLayout, contentLayoutParams);
		if (null != mContentListener) {
			mContentListener.onShowContent(this, mContent);
		}

		// Listeners for the in animation were bound in initAnim, so its end starts the display
		// timer.
		if (null != mInAnimation) {
			mContentLayout.startAnimation(mInAnimation);
		}
	}

	/**
	 * Created when the instance is built, so it is bound to the Looper of the constructing thread;
	 * messages run one at a time on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VISIBLE_SELF:
				visibleSelf();
				break;
			case MSG_HIDE_SELF:
				hideSelf();
				break;
			case MSG_HIDE_LAYOUT:
				hide();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
