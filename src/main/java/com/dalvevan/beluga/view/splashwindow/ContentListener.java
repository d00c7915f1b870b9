package com.dalvevan.beluga.view.splashwindow;

import android.view.View;

/**
 * Callbacks from the splash views and the quit dialog about one Content. The View is the view
 * that reports it (null from QuitAdDialog's buttons).
 */
public interface ContentListener {

	public void skipImageReady(View v, Content ct);

	public void skipImageNotReady(View v, Content ct);

	public void contentReady(View v, Content ct);

	public void contentNotReady(View v, Content ct);

	/**
	 * Called when the content is added, before its in animation.
	 */
	public void onShowContent(View v, Content ct);

	/**
	 * Called once the content is on screen (after its in animation).
	 */
	public void onShowedContent(View v, Content ct);

	/**
	 * Called when hiding starts, before the out animation.
	 */
	public void onHideContent(View v, Content ct);

	/**
	 * Called once the content is hidden.
	 */
	public void onHidedContent(View v, Content ct);

	public void destoryContent(View v, Content ct);

	public void clickSkipBtn(View v, Content ct);

	public void clickContent(View v, Content ct);
}
