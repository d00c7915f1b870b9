/*
 * Shows a piece of content (a still image or a GIF) in a layout that drifts around its parent and
 * bounces off the edges, with an optional skip button in its top-right corner. Construction loads
 * the raw images and picks the in and out animations. show() scales the images, builds the layout
 * and, on its first call, starts a background thread that posts a move message every few
 * milliseconds. Every view change runs through mHandler on the thread that created the view, and
 * hideSelf() or detaching sets the stop flag that ends the thread.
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

public class FloatView extends BaseView {

	private static final String TAG = FloatView.class.getSimpleName();

	/**
	 * Message codes for mHandler; each one maps to exactly one method in handleMessage.
	 */
	private static final int MSG_HIDE_LAYOUT = 4;
	private static final int MSG_HIDE_SELF = 1;
	private static final int MSG_REFRESH_FLOATADS = 5;
	private static final int MSG_VISIBLE_SELF = 0;

	/**
	 * Pause between move messages; at 20 ms the layout gets about 50 steps a second, so at 2 px a
	 * step it moves about 100 px a second on each axis.
	 */
	private static final int THREAD_SLEEP_TIME = 20;

	private static final int DELTA_X = 2;
	private static final int DELTA_Y = 2;

	private Content mContent = new Content();

	/**
	 * Created without an explicit Looper, so it binds to the looper of the thread that builds the
	 * view; the refresh thread and the animation listeners send messages here so view changes run
	 * on that thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_LAYOUT:
				hide();
				break;
			case MSG_REFRESH_FLOATADS:
				refreshFloatAds();
				break;
			case MSG_VISIBLE_SELF:
				visibleSelf();
				break;
			case MSG_HIDE_SELF:
				hideSelf();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * isStopFloatAds ends the refresh loop; isShowingFloatAds tells show() whether the loop and
	 * the auto-hide timer are already running.
	 */
	private boolean isStopFloatAds = false;
	private boolean isShowingFloatAds = false;

	// 标识图标方向 1向右，-1向左
	private int directionX = 1;
	// 标识图标方向 1向下，-1向上
	private int directionY = 1;

	/**
	 * Like the other XML-style constructor, this keeps the default empty Content, so init() only
	 * proceeds if that default reports itself available.
	 */
	public FloatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * A null content is allowed here; init() then posts a hide message instead of loading
	 * anything.
	 */
	public FloatView(Context context, Content content) {
		super(context);
		this.mContent = content;
		init();
	}

	public FloatView(Context context, Content content,
			ContentListener contentListener) {
		super(context);
		this.mContent = content;
		this.mContentListener = contentListener;
		init();
	}

	@Override
	protected void init() {

		LogHelper.d(TAG, "init start ...");
		// Unavailable content gets no images and no animations, and the view hides itself as soon
		// as the handler runs.
		if (mContent == null || !mContent.available()) {
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		}
		refreshScreenSize();
		LogHelper.d(TAG, "screen w : " + mScreenWidth + " , h : " + mScreenHeight);
		LogHelper.d(TAG, " getWidth() : " + getWidth() + " , getHeight() : " + getHeight());
		// Raw images must be loaded before show(), which scales them in initImage().
		initBaseImage();
		initAnim();
		LogHelper.d(TAG, "init finish ...");
	}

	/* (non-Javadoc)
	 * @see com.dalvevan.beluga.view.splashwindow.BaseView#show()
	 */
	@Override
	public void show() {

		if (mContent == null) {
			LogHelper.e(TAG, "show() mContent is null . ");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		} else {
			// Visibility is posted before the image checks, so a failed check below queues a hide
			// right after it and the view never stays visible.
			mHandler.sendEmptyMessage(MSG_VISIBLE_SELF);
		}

		// Rebuilds the scaled bitmaps from the raw ones on every show, so a later orientation
		// change is picked up.
		initImage();

		if (ImageManager.isBitmapAvailable(mContentBitmap)) {
			LogHelper.d(TAG, "content image width : " + mContentBitmap.getWidth() + " , height : "
					+ mContentBitmap.getHeight());
		}

		if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
			LogHelper.d(TAG, "*skip image width : " + mSkipBtnBitmap.getWidth() + " , height : "
					+ mSkipBtnBitmap.getHeight());
		}
		// contentType 2 为 GIF 内容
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

		RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (mContent.contentType == CONTENT_TYPT_GIF) {
			mContentGifView = new GifView(getContext());
			mContentGifView.setGifImage(mGifInputStream);
			mContentView = mContentGifView;
		} else {
			mContentImageView = new ImageView(getContext());
			// layoutType 2 为全屏布局
			if (mContent.layoutType == Model.LayoutType.FULLSCREEN) {
				Drawable drawable = new BitmapDrawable(mContentBitmap);
				mContentImageView.setScaleType(ImageView.ScaleType.MATRIX);
				mContentImageView.setBackgroundDrawable(drawable);
				contentViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
			} else {
				mContentImageView.setImageBitmap(mContentBitmap);
			}
			mContentView = mContentImageView;
		}

		mContentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mContentListener != null) {
					mContentListener.clickContent(FloatView.this, mContent);
				}
			}
		});
		mContentLayout.addView(mContentView, contentViewParams);
		mContentLayout.requestLayout();

		if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
			mSkipBtn = new Button(getContext());
			Drawable drawable = new BitmapDrawable(mSkipBtnBitmap);
			mSkipBtn.setBackgroundDrawable(drawable);

			mSkipBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mContentListener != null) {
						mContentListener.clickSkipBtn(FloatView.this, mContent);
					}
				}
			});

			LogHelper.d(TAG, " show() mContentView width : " + mContentView.getWidth());
			
			RelativeLayout.LayoutParams skipBtnParams = new RelativeLayout.LayoutParams(mSkipBtnBitmap.getWidth(),
					mSkipBtnBitmap.getHeight());
			int marginTop = 0;
			int marginRight = 0;
			int marginBottom = 0;
			int marginLeft;
			// The left margin puts the button's right edge at the content's right edge. Example:
			// content 300 px wide, button 40 px, so marginLeft is 260. GIF content has no bitmap,
			// so its declared width is used.
			if(mContent.contentType == CONTENT_TYPT_GIF){
				marginLeft = mContent.contentWidth - mSkipBtnBitmap.getWidth();
			}else{
				marginLeft = mContentBitmap.getWidth() - mSkipBtnBitmap.getWidth();
			}
			skipBtnParams.setMargins(marginLeft, marginTop, marginRight,
					marginBottom);
			mContentLayout.addView(mSkipBtn, skipBtnParams);
		}

		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mMainLayout.addView(mContentLayout, contentLayoutParams);

		if (mContentListener != null) {
			mContentListener.onShowContent(this, mContent);
		}

		// Only the first show starts the move thread and the auto-hide timer. A later show while
		// already showing plays the in animation, whose end listener sends onShowedContent and
		// schedules the hide instead.
		if (!isShowingFloatAds) {
			isShowingFloatAds = true;

			if (mContentListener != null) {
				mContentListener.onShowedContent(this, mContent);
			}
			// displayTime 为 -1 时不自动隐藏
			if (mContent != null && mContent.displayTime != -1L) {
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_LAYOUT, mContent.displayTime);
			}
			// Cleared before the thread starts; otherwise a flag left true by an earlier
			// hideSelf() would end the new loop at once.
			isStopFloatAds = false;
			new Thread(refreshFloatAdsRunnable).start();
		} else {
			if (mInAnimation != null) {
				mContentLayout.startAnimation(mInAnimation);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvevan.beluga.view.splashwindow.BaseView#hide()
	 */
	@Override
	public void hide() {
		if (mContentListener != null) {
			mContentListener.onHideContent(this, mContent);
		}
		// With an out animation, the real hide waits for that animation's end listener. Without
		// one, or before any layout exists, the view hides at once.
		if (mContentLayout != null && mOutAnimation != null) {
			mContentLayout.startAnimation(mOutAnimation);
		} else {
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvevan.beluga.view.splashwindow.BaseView#hideSelf()
	 */
	@Override
	protected void hideSelf() {
		LogHelper.d(TAG, "hideSelf ... ");
		super.hideSelf();
		if (mContentListener != null) {
			mContentListener.onHidedContent(this, mContent);
		}
		// Setting the stop flag ends the move loop after its current sleep. Clearing the showing
		// flag lets the next show() start a fresh loop and timer.
		isStopFloatAds = true;
		isShowingFloatAds = false;
	}

	/* (non-Javadoc)
	 * @see com.dalvevan.beluga.view.splashwindow.BaseView#release()
	 */
	@Override
	public void release() {
		LogHelper.d(TAG, "release ...");
		// Only notifies the listener; initBaseImage() calls this before every reload.
		if (mContentListener != null) {
			mContentListener.destoryContent(this, mContent);
		}
	}

	Runnable refreshFloatAdsRunnable = new Runnable() {

		@Override
		public void run() {
			// The flag is checked once per pass, so one more move message can be posted after a
			// stop. A failed sleep is logged and the loop goes on.
			while (!isStopFloatAds) {
				try {
					Thread.sleep(THREAD_SLEEP_TIME);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(MSG_REFRESH_FLOATADS);
			}
			LogHelper.d(TAG, "finish refresh float ads..");
		}
	};

	/**
	 * 更新mContentLayout的位置,并重绘,实现FloatAds移动的效果
	 */
	private void refreshFloatAds() {
		// Any missing layout or content turns the next move into a hide, which also stops the
		// loop.
		if (mContentLayout == null || mMainLayout == null || mContent == null
				|| !mContent.available()) {
			LogHelper.e(TAG, "float ads view or content is null");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		} else {
			int left = mContentLayout.getLeft();
			int right = mContentLayout.getRight();
			int top = mContentLayout.getTop();
			int bottom = mContentLayout.getBottom();
			
			// A GIF view's bounds may not match the image, so the declared content size sets the
			// box that is bounced.
			if(mContent.contentType == CONTENT_TYPT_GIF){
				right = left + mContent.contentWidth;
				bottom = top + mContent.contentHeight;
			}
			
			int parentRight = mMainLayout.getRight();
			int parentBottom = mMainLayout.getBottom();

			// 越界处理
			if (top < 0) {
				directionY = 1;
			} else if (bottom > parentBottom) {
				directionY = -1;
			}
			if (left < 0) {
				directionX = 1;
			} else if (right > parentRight) {
				directionX = -1;
			}

			left += directionX * DELTA_X;
			top += directionY * DELTA_Y;
			right += directionX * DELTA_X;
			bottom += directionY * DELTA_Y;

			// layout() places the child directly without a measure pass; postInvalidate() then
			// queues a redraw at the new position.
			mContentLayout.layout(left, top, right, bottom);
			mContentLayout.postInvalidate();
		}
	}

	private void initImage() {
		if (mContent == null) {
			LogHelper.e(TAG, "initImage mContent is null.");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		} else {
			LogHelper.d(TAG, "initImage start ...");
			if (mContent.contentType == CONTENT_TYPT_GIF) {
				if (mGifInputStream == null) {
					// The stream from initBaseImage() is reused when present; it is fetched again
					// only if it is null.
					mGifInputStream = ImageManager.fetchGifImage(mContent.imagePath, true);
				}

				if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap)) {
					// GIF skip buttons use the fixed default size, because no bitmap exists to
					// scale against.
					mSkipBtnBitmap = Bitmap.createScaledBitmap(mBaseSkipBtnBitmap,
							DEFAULT_SKIPBUTTON_IMAGE_WIDTH, DEFAULT_SKIPBUTTON_IMAGE_HEIGHT, true);
				}

			} else {
				if (!ImageManager.isBitmapAvailable(mBaseContentBitmap)) {
					LogHelper.d(TAG, "mBaseContentBitmap is null or empty..");
					mHandler.sendEmptyMessage(MSG_HIDE_SELF);
					return;
				}

				try {
					int orientationType = DroidHelper.getScreenOrientation(getContext());
					int parentWidth = mScreenWidth;
					int parentHeight = mScreenHeight;
					// 横屏时交换宽高
					if (orientationType == Configuration.ORIENTATION_LANDSCAPE) {
						parentWidth = mScreenHeight;
						parentHeight = mScreenWidth;
					}

					int contentWidth = mBaseContentBitmap.getWidth();
					int contentHeight = mBaseContentBitmap.getHeight();

					LogHelper.d(TAG, " parentWidth : " + parentWidth + " , parentHeight : "
							+ parentHeight);
					LogHelper.d(TAG, "contentWidth : " + contentWidth + " , contentHeight : "
							+ contentHeight);

					float scaleWidth = (float) contentWidth / parentWidth;
					float scaleHeight = (float) contentHeight / parentHeight;

					float scale;

					// 取较大的作为图片宽高的缩放比例
					if (scaleHeight < scaleWidth) {
						scale = scaleWidth;
					} else {
						scale = scaleHeight;
					}
					LogHelper.d(TAG, "scale : " + scale);

					// Fullscreen stretches the content to the exact screen size and ignores aspect
					// ratio. The skip button is still divided by scale, so it grows when scale is
					// below 1.
					if(mContent.layoutType == Model.LayoutType.FULLSCREEN){
						mContentBitmap = Bitmap.createScaledBitmap(mBaseContentBitmap, mScreenWidth, mScreenHeight, true);
						if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap))
							mSkipBtnBitmap = Bitmap.createScaledBitmap(mBaseSkipBtnBitmap,
									(int) (mBaseSkipBtnBitmap.getWidth() / scale),
									(int) (mBaseSkipBtnBitmap.getHeight() / scale), true);
					}else if (scale > 1) {
						// Centered content that is too large shrinks further by its longer side
						// over the screen width. Example: 1080x1920 on a 720-wide screen gives 1.5
						// × 1920/720 = 4.0, so it becomes 270x480.
						if(mContent.layoutType == Model.LayoutType.CENTER){
							if(contentHeight > contentWidth){
								scale *= (float)contentHeight / mScreenWidth;
							}else{
								scale *= (float)contentWidth / mScreenWidth;
							}
						}
						mContentBitmap = Bitmap.createScaledBitmap(mBaseContentBitmap,
								(int) (mBaseContentBitmap.getWidth() / scale),
								(int) (mBaseContentBitmap.getHeight() / scale), true);
						if (ImageManager.isBitmapAvailable(mBaseSkipBtnBitmap))
							mSkipBtnBitmap = Bitmap.createScaledBitmap(mBaseSkipBtnBitmap,
									(int) (mBaseSkipBtnBitmap.getWidth() / scale),
									(int) (mBaseSkipBtnBitmap.getHeight() / scale), true);
					} else {
						mContentBitmap = mBaseContentBitmap;
						mSkipBtnBitmap = mBaseSkipBtnBitmap;
					}

				} catch (Exception e) {
					e.printStackTrace();
					mContentBitmap = mBaseContentBitmap;
					mSkipBtnBitmap = mBaseSkipBtnBitmap;
				}
			}
			// 通知监听器图片是否就绪
			if (mContentListener != null) {
				if (ImageManager.isBitmapAvailable(mSkipBtnBitmap)) {
					LogHelper.d(TAG, "skipImage Ready ..");
					mContentListener.skipImageReady(this, mContent);
				} else {
					LogHelper.d(TAG, "skipImage Not Ready ..");
					mContentListener.skipImageNotReady(this, mContent);
				}

				if (!ImageManager.isBitmapAvailable(mContentBitmap) && mGifInputStream == null) {
					LogHelper.d(TAG, "content Not Ready ..");
					mContentListener.contentNotReady(this, mContent);
				} else {
					LogHelper.d(TAG, "content Ready ..");
					mContentListener.contentReady(this, mContent);
				}
			}
			LogHelper.d(TAG, "initImage finish ...");
		}
	}

	/**
	 * Loads the unscaled images from the paths in the content. It must run before initImage(),
	 * which only scales what is loaded here.
	 */
	private void initBaseImage() {
		if (mContent == null) {
			LogHelper.e(TAG, "initImage mContent is null.");
			mHandler.sendEmptyMessage(MSG_HIDE_SELF);
			return;
		} else {
			LogHelper.d(TAG, "initBaseImage start ...");
			// With an empty image path nothing is loaded and the listener gets no readiness call;
			// show() then hides the view when its checks fail.
			if (!TextUtils.isEmpty(mContent.imagePath)) {
				try {
					release();
					if (mContent.contentType == CONTENT_TYPT_GIF) {
						mGifInputStream = ImageManager.fetchGifImage(mContent.imagePath, true);
					} else {
						mBaseContentBitmap = BitmapFactory.decodeFile(mContent.imagePath);
					}
					// The skip image is decoded for both content types. BitmapFactory.decodeFile
					// gives null for a missing or bad file, which later counts as not ready.
					mBaseSkipBtnBitmap = BitmapFactory.decodeFile(mContent.skipImagePath);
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

					if (!ImageManager.isBitmapAvailable(mBaseContentBitmap) && mGifInputStream == null) {
						LogHelper.d(TAG, "content Not Ready ..");
						mContentListener.contentNotReady(this, mContent);
					} else {
						LogHelper.d(TAG, "content Ready ..");
						mContentListener.contentReady(this, mContent);
					}
				}
			} else {
				LogHelper.d(TAG, "image url is null or empty..");
			}
			LogHelper.d(TAG, "initBaseImage finish ...");
		}
	}

	private void initAnim() {
		if (mContent == null || !mContent.available()) {
			LogHelper.e(TAG, "initAnim mContent is null . ");
			return;
		} else {
			LogHelper.d(TAG, "initAnim start . ");
			// Default animations depend on layout type. A layout type not listed here leaves both
			// animation fields unchanged.
			if (mContent.isUseDefaultAnim) {
				if (mContent.layoutType == Model.LayoutType.BOTTOM) {
					mInAnimation = ResourceUtil.getBottomDefaultInAnimation();
					mOutAnimation = ResourceUtil.getBottomDefaultOutAnimation();
				} else if (mContent.layoutType == Model.LayoutType.CENTER) {
					mInAnimation = ResourceUtil.getSplashWindowDefaultInAnimation();
					mOutAnimation = ResourceUtil.getSplashWindowDefaultOutAnimation();
				} else if (mContent.layoutType == Model.LayoutType.FLOAT) {
					mInAnimation = ResourceUtil.getFloatDefaultInAnimation();
					mOutAnimation = ResourceUtil.getFloatDefaultOutAnimation();
				}else if(mContent.layoutType == Model.LayoutType.FULLSCREEN){
					mInAnimation = ResourceUtil.getFullScreenInDefaultAnimation();
					mOutAnimation = ResourceUtil.getFullScreenOutDefaultAnimation();
				}
			} else {
				mInAnimation = ResourceUtil.getAnimationById(getContext(), mContent.inAnimateId);
				mOutAnimation = ResourceUtil.getAnimationById(getContext(), mContent.outAnimateId);
			}

			bindAnimListener();

			LogHelper.d(TAG, "initAnim finish . ");
		}
	}

	/**
	 * The listeners link the two animations into the show and hide flow: the end of the in
	 * animation reports the content as shown and starts the auto-hide timer, and the end of the
	 * out animation triggers the real hide.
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
					if (mContentListener != null) {
						mContentListener.onShowedContent(FloatView.this, mContent);
					}
					if (mContent != null
							&& mContent.displayTime != -1L) {
						mHandler.sendEmptyMessageDelayed(MSG_HIDE_LAYOUT, mContent.displayTime);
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

					// Sent as a message so hideSelf() runs through the handler, like the other
					// hide paths.
					mHandler.sendEmptyMessage(MSG_HIDE_SELF);
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		LogHelper.d(TAG, "onDetachedFromWindow..  ");
		super.onDetachedFromWindow();
		// Stops the move loop when the view leaves its window, so it does not keep posting
		// messages for a detached view.
		isStopFloatAds = true;
		isShowingFloatAds = false;
	}

	public synchronized Content getContent() {
		return mContent;
	}

}
