package com.dalvevan.beluga.view.splashwindow;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.ResourceUtil;

/**
 * Layout type 0: a CenterView whose content sits at the bottom of the screen, horizontally
 * centred, and by default slides in from and out to the bottom edge.
 */
public class BottomView extends CenterView {

	private static final String TAG = BottomView.class.getSimpleName();

	public BottomView(Context context, Content content, ContentListener contentListener) {
		super(context, content, contentListener);
		// CenterView.init() chose the centre scale animations; the bottom ones replace them with
		// the same listener steps.
		if (content != null && content.available() && content.isUseDefaultAnim) {
			mInAnimation = ResourceUtil.getBottomDefaultInAnimation();
			mOutAnimation = ResourceUtil.getBottomDefaultOutAnimation();
			bindAnimListener(content);
		}
	}

	/**
	 * In animation end: onShowedContent, then hide() after displayTime (-1 never). Out animation
	 * end: hideSelf().
	 */
	private void bindAnimListener(final Content content) {
		mInAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (mContentListener != null) {
					mContentListener.onShowedContent(BottomView.this, content);
				}
				if (content.displayTime != -1L) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							hide();
						}
					}, content.displayTime);
				}
			}
		});
		mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mHandler.post(new Runnable() {
					public void run() {
						hideSelf();
					}
				});
			}
		});
	}

	/**
	 * CenterView.show() centres the content layout in mMainLayout; this moves it to the bottom.
	 */
	@Override
	public void show() {
		super.show();
		if (mContentLayout != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mContentLayout
					.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mContentLayout.setLayoutParams(params);
			LogHelper.d(TAG, "content layout moved to the bottom");
		}
	}
}
