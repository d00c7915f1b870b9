/*
 * Builds a splash-window content view that loads an image or GIF named by a Content, shows it
 * centered with an optional skip button, and then takes itself down again. Construction runs init,
 * which decodes the raw bitmaps or GIF stream and picks the in and out animations; show() then
 * scales the images to the screen, builds the layout and starts the in animation. From there it is
 * a chain: the end of the in animation schedules hide() after displayTime, hide() starts the out
 * animation, and that animation's end posts the message that calls hideSelf(). Each stage reports
 * to the optional ContentListener, and a failure at any stage posts MSG_HIDE_SELF instead of
 * showing.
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
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.util.DroidHelper;
import com.dalvevan.beluga.util.ImageManager;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.ResourceUtil;
import com.dalvevan.beluga.view.gifview.GifView;

/**
 * Center View .
 */
public class CenterView extends BaseView {

	private static final String TAG = CenterView.class.getSimpleName();

	/**
	 * Message codes for mHandler, which maps them to visibleSelf(), hideSelf() and hide(). Sending
	 * them through the handler queues the step instead of running it inside the caller.
	 */
	private static final int MSG_VISIBLE_SELF = 0x0;

	private static final int MSG_HIDE_SELF = 0x1;

	private static final int MSG_HIDE_LAYOUT = 0x4;

	/**
	 * the content of the view need showed .
	 */
	private Content mContent = new Content();

	/**
	 * The layout-inflation constructors keep the default Content from the field initializer, so
	 * init() loads images only if that Content reports available().
	 */
	public CenterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CenterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CenterView(Context context, Content mContent) {
		super(context);
		this.mContent = mContent;
		init();
	}

	/**
	 * The listener is set before init() runs, so the destoryContent and readiness callbacks fired
	 * during init can reach it.
	 */
	public CenterView(Context context, Content mContent,
			ContentListener mContentListener) {
		super(context);
		this.mContent = mContent;
		this.mContentListener = mContentListener;
		init();
	}

	public synchronized Content getContent() {
		return mContent;
	}

	/**
	 * Only the reference changes; the bitmaps, stream and animations prepared by init() are not
	 * reloaded, and show() still works from the images decoded for the earlier content.
	 */
	public synchronized void setContent(Content mContent) {
		this.mContent = mContent;
	}

	/**
	 * BaseView hides first, then the listener is told. This runs through MSG_HIDE_SELF, either
	 * after the out animation or after any load failure.
	 */
	@Override
	protected void hideSelf() {
		LogHelper.d(TAG, "hideSelf ... ");
		super.hideSelf();
		if (mContentListener != null)
			mContentListener.onHidedContent(this, mContent);
	}

	@Override
	public void release() {
		LogHelper.d(TAG, "release ...");
		super.release();
		if (mContentListener != null)
			mContentListener.destoryContent(this, mContent);
	}

	/**
	 * Images are decoded before the animations are chosen. When the content is unusable, the hide
	 * is posted to the handler rather than called, so it runs after construction returns.
	 */
	@Override
	protected void init() {
		LogHelper.d(TAG, "init start ...");
		if (mContent != null && mContent.available()) {
			refreshScreenSize();
			LogHelper.d(TAG, "screen w : " + mScreenWidth + " , h : "
					+ mScreenHeight);
			LogHelper.d(TAG, " getWidth() : " + getWidth() + " , getHeight() : "
					+ getHeight());

			initBaseImage();
			
			initAnim();
			LogHelper.d(TAG, "init finish ...");
		} else {
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
		}
	}

	/**
	 * Turns the raw images from initBaseImage into display-sized ones and reports readiness again,
	 * this time from the scaled results. For a GIF, the stream is refetched only if it is still
	 * missing, and the skip image is scaled to the fixed default size. For a still image, both
	 * bitmaps are shrunk by one factor so the content fits the screen; a missing base bitmap posts
	 * a hide and returns before any listener call.
	 */
	private void initImage() {
		if (mContent != null && mContent.available()) {
			LogHelper.d(TAG, "initImage start ...");
			if (mContent.contentType == CONTENT_TYPT_GIF) {
				if (mGifInputStream == null)
					mGifInputStream = ImageManager.fetchGifImage(
							mContent.imagePath, true);
				if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap))
					mSkipBtnBitmap = Bitmap.createScaledBitmap(
							mBaseSkipBtnBitmap, DEFAULT_SKIPBUTTON_IMAGE_WIDTH,
							DEFAULT_SKIPBUTTON_IMAGE_HEIGHT, true);
			} else {
				if (!ImageManager.isBitmapAvailable(mBaseContentBitmap)) {
					LogHelper.d(TAG, "mBaseContentBitmap is null or empty..");
					mHandler.sendEmptyMessage(MSG_HIDE_SELF);
					return;
				} else {
					try {
						int orientation = DroidHelper
								.getScreenOrientation(getContext());
						// In landscape the stored screen width and height are swapped before the
						// ratios are taken.
						int parentWidth = mScreenWidth;
						int parentHeight = mScreenHeight;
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
						float wScale = (float) contentWidth / parentWidth;
						float hScale = (float) contentHeight / parentHeight;
						// The larger ratio is the one that needs the most shrinking, so dividing
						// both sides by it keeps the aspect ratio and fits both dimensions.
						// Content already within bounds (scale at most 1) is used as is and is
						// never enlarged.
						float scale = (hScale < wScale ? wScale : hScale);
						LogHelper.d(TAG, "scale : " + scale);
						// Example: portrait 480x800 screen, 960x600 content. wScale is 2 and
						// hScale is 0.75, so scale is 2 and the content becomes 480x300. An 80x80
						// skip image becomes 40x40.
						if (scale > 1) {
							mContentBitmap = Bitmap
									.createScaledBitmap(mBaseContentBitmap,
											(int) (mBaseContentBitmap
													.getWidth() / scale),
											(int) (mBaseContentBitmap
													.getHeight() / scale), true);
							if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap))
								mSkipBtnBitmap = Bitmap.createScaledBitmap(
										mBaseSkipBtnBitmap, (int) (mBaseSkipBtnBitmap
												.getWidth() / scale),
										(int) (mBaseSkipBtnBitmap.getHeight() / scale),
										true);
						} else {
							mContentBitmap = mBaseContentBitmap;
							mSkipBtnBitmap = mBaseSkipBtnBitmap;
						}
					} catch (Exception e) {
						// createScaledBitmap throws when a target size truncates to 0. The
						// unscaled bitmaps are used then.
						e.printStackTrace();
						mContentBitmap = mBaseContentBitmap;
						mSkipBtnBitmap = mBaseSkipBtnBitmap;
					}
				}
			}

			if (mContentListener != null) {
				if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
					LogHelper.d(TAG, "skipImage Ready ..");
					mContentListener.skipImageReady(this, mContent);
				} else {
					LogHelper.d(TAG, "skipImage Not Ready ..");
					mContentListener.skipImageNotReady(this, mContent);
				}

				if (ImageManager.isBitmapAvailable(mContentBitmap)
						|| mGifInputStream != null) {
					LogHelper.d(TAG, "content Ready ..");
					mContentListener.contentReady(this, mContent);
				} else {
					LogHelper.d(TAG, "content Not Ready ..");
					mContentListener.contentNotReady(this, mContent);
				}
			}
			LogHelper.d(TAG, "initImage finish ...");
		} else {
			LogHelper.e(TAG, "initImage mContent is null.");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
		}
	}

	/**
	 * Decodes the files named by the content into the base bitmap or GIF stream plus the skip
	 * bitmap, then reports readiness from what actually loaded. An empty image path only logs; it
	 * gives no callback and posts no hide.
	 */
	private void initBaseImage() {
		if (mContent != null && mContent.available()) {
			LogHelper.d(TAG, "initBaseImage start ...");
			if (!TextUtils.isEmpty(mContent.imagePath)) {
				try {
					// release() runs before decoding, which also fires destoryContent on the
					// listener, even on the first load from a constructor.
					release();
					if (mContent.contentType == CONTENT_TYPT_GIF) {
						mGifInputStream = ImageManager.fetchGifImage(
								mContent.imagePath, true);
					} else {
						mBaseContentBitmap = BitmapFactory
								.decodeFile(mContent.imagePath);
					}
					// The skip image is decoded for both content types. Anything thrown while
					// decoding is swallowed, so the listener still hears which images did load,
					// and a null result counts as not ready below.
					mBaseSkipBtnBitmap = BitmapFactory
							.decodeFile(mContent.skipImagePath);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mContentListener != null) {
					if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap)) {
						LogHelper.d(TAG, "skipImage Ready ..");
						mContentListener.skipImageReady(this, mContent);
					} else {
						LogHelper.d(TAG, "skipImage Not Ready ..");
						mContentListener.skipImageNotReady(this, mContent);
					}

					if (ImageManager.isBitmapAvailable(mBaseContentBitmap)
							|| mGifInputStream != null) {
						LogHelper.d(TAG, "content Ready ..");
						mContentListener.contentReady(this, mContent);
					} else {
						LogHelper.d(TAG, "content Not Ready ..");
						mContentListener.contentNotReady(this, mContent);
					}
				}
			} else {
				LogHelper.d(TAG, "image url is null or empty..");
			}
			LogHelper.d(TAG, "initBaseImage finish ...");
		} else {
			LogHelper.e(TAG, "initImage mContent is null.");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
		}
	}

	/**
	 * Uses the default pair when isUseDefaultAnim is set, otherwise the animation resources
	 * inAnimateId and outAnimateId. show() and hide() skip an animation that is null.
	 */
	private void initAnim() {
		if (mContent != null && mContent.available()) {
			LogHelper.d(TAG, "initAnim start . ");
			if (mContent.isUseDefaultAnim) {
				mInAnimation = getDefaultInAnimation();
				mOutAnimation = getDefaultOutAnimation();
			} else {
				mInAnimation = ResourceUtil.getAnimationById(getContext(),
						mContent.inAnimateId);
				mOutAnimation = ResourceUtil.getAnimationById(getContext(),
						mContent.outAnimateId);
			}
			bindAnimListener();
			LogHelper.d(TAG, "initAnim finish . ");
		} else {
			LogHelper.e(TAG, "initAnim mContent is null . ");
		}
	}

	/**
	 * The default animations, chosen in the constructor; a subclass may slide in from elsewhere.
	 */
	protected Animation getDefaultInAnimation() {
		return ResourceUtil.getSplashWindowDefaultInAnimation();
	}

	/**
	 * Called from initAnim together with getDefaultInAnimation, so overriding both changes the
	 * default pair.
	 */
	protected Animation getDefaultOutAnimation() {
		return ResourceUtil.getSplashWindowDefaultOutAnimation();
	}

	/**
	 * The listeners are attached to the animation objects themselves, so animations replaced later
	 * need this call again to keep the show and hide chain working.
	 */
	private void bindAnimListener() {
		if (mInAnimation != null) {
			mInAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (mContentListener != null)
						mContentListener.onShowedContent(CenterView.this,
								mContent);
					// A displayTime of -1 leaves the content up until hide() is called from
					// elsewhere. Any other value is a delay in milliseconds for hide(); for
					// example, 3000 hides it three seconds after the in animation ends.
					if (mContent != null && mContent.displayTime != -1L) {
						mHandler.sendEmptyMessageDelayed(MSG_HIDE_LAYOUT,
								mContent.displayTime);
					}
				}
			});
		}

		if (mOutAnimation != null) {
			mOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mHandler.sendEmptyMessage(MSG_HIDE_SELF);
				}
			});
		}
	}

	/**
	 * Does nothing when show() never built mContentLayout. Otherwise it notifies the listener,
	 * then either animates out (hideSelf follows from the animation's end) or hides at once
	 * through the handler.
	 */
	@Override
	public void hide() {
		if (mContentLayout != null) {
			if (mContentListener != null)
				mContentListener.onHideContent(this, mContent);
			if (mOutAnimation != null) {
				mContentLayout.startAnimation(mOutAnimation);
			} else {
				mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			}
		}
	}
	
	
	/**
	 * Makes the view visible, prepares scaled images with initImage, then assembles the content
	 * layout. If the needed image is still missing, it posts a hide and returns before any layout
	 * exists, which also leaves hide() with nothing to do.
	 */
	@Override
	public void show() {
		if (mContent != null && mContent.available()) {
			mHandler.sendEmptyMessage(MSG_VISIBLE_SELF);
			initImage();
			if (ImageManager.isBitmapAvailable(mContentBitmap))
				LogHelper.d(TAG, "content image width : "
						+ mContentBitmap.getWidth() + " , height : "
						+ mContentBitmap.getHeight());
			if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
				LogHelper.d(TAG,
						"*skip image width : " + mSkipBtnBitmap.getWidth()
								+ " , height : " + mSkipBtnBitmap.getHeight());
			}
			if (mContent.contentType == CONTENT_TYPT_GIF) {
				if (mGifInputStream == null) {
					LogHelper.d(TAG, "mGifInputStream is null");
					mHandler.sendEmptyMessage(MSG_HIDE_SELF);
					return;
				}
			} else {
				if (!ImageManager.isBitmapAvailable(mContentBitmap)) {
					LogHelper.d(TAG, "mContentBitmap is not available");
					mHandler.sendEmptyMessage(MSG_HIDE_SELF);
					return;
				}
			}

			mContentLayout = new RelativeLayout(getContext());
			Drawable skipBtnDrawable = null;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (mContent.contentType == CONTENT_TYPT_GIF) {
				mContentGifView = new GifView(getContext());
				mContentGifView.setGifImage(mGifInputStream);
				mContentView = mContentGifView;
			} else {
				mContentImageView = new ImageView(getContext());
				if (mContent.layoutType == Model.LayoutType.FULLSCREEN) {
					// A fullscreen still becomes the background of a MATCH_PARENT image view, so
					// it stretches to fill the view; other stills are set with setImageBitmap at
					// WRAP_CONTENT size.
					Drawable contentDrawable = new BitmapDrawable(mContentBitmap);
					mContentImageView.setScaleType(ImageView.ScaleType.MATRIX);
					mContentImageView.setBackgroundDrawable(contentDrawable);
					params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
				} else {
					mContentImageView.setImageBitmap(mContentBitmap);
				}
				mContentView = mContentImageView;
			}
			mContentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mContentListener != null)
						mContentListener.clickContent(CenterView.this, mContent);
				}
			});

			mContentLayout.addView(mContentView, params);
			mContentLayout.requestLayout();

			if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
				mSkipBtn = new Button(getContext());
				skipBtnDrawable = new BitmapDrawable(mSkipBtnBitmap);
				mSkipBtn.setBackgroundDrawable(skipBtnDrawable);

				mSkipBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mContentListener != null)
							mContentListener.clickSkipBtn(CenterView.this,
									mContent);
					}
				});

				LogHelper.d(TAG, " show() mContentView width : "
						+ mContentView.getWidth());

				params = new RelativeLayout.LayoutParams(
						mSkipBtnBitmap.getWidth(), mSkipBtnBitmap.getHeight());
				// The left margin puts the skip button's right edge on the content's right edge:
				// content 480 wide and a skip image 40 wide give a margin of 440. A GIF has no
				// bitmap width here, so the content's declared contentWidth is used.
				int marginLeft = 0;
				int marginRight = 0;
				int marginTop = 0;
				int marginBottom = 0;
				if (mContent.contentType == CONTENT_TYPT_GIF) {
					marginLeft = mContent.contentWidth
							- mSkipBtnBitmap.getWidth();
				} else {
					marginLeft = mContentBitmap.getWidth()
							- mSkipBtnBitmap.getWidth();
				}
				// A fullscreen still also pins the button to the right side of the content layout.
				if (mContent.layoutType == Model.LayoutType.FULLSCREEN
						&& mContent.contentType != CONTENT_TYPT_GIF) {
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				params.setMargins(marginLeft, marginTop, marginRight,
						marginBottom);
				mContentLayout.addView(mSkipBtn, params);
			}

			// The whole content layout is centered in mMainLayout.
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mMainLayout.addView(mContentLayout, params);

			if (mContentListener != null)
				mContentListener.onShowContent(this, mContent);

			// The end of the in animation starts the timed hide; without an in animation, no timed
			// hide is scheduled.
			if (mInAnimation != null) {
				mContentLayout.startAnimation(mInAnimation);
			}
		} else {
			LogHelper.e(TAG, "show() mContent is null . ");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
		}
	}

	/**
	 * A Handler built without a looper argument binds to the thread that constructs the view, so
	 * every visibility step runs on that thread in the order posted. Unknown message codes are
	 * ignored.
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
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
}
