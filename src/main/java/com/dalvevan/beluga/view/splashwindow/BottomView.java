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
	}

	@Override
	protected Animation getDefaultInAnimation() {
		return ResourceUtil.getBottomDefaultInAnimation();
	}

	@Override
	protected Animation getDefaultOutAnimation() {
		return ResourceUtil.getBottomDefaultOutAnimation();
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
