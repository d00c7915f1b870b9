package com.dalvevan.beluga.analytics;

/**
 * Told when a tracked action has finished.
 */
public interface TrackListener
{
	/**
	 * @param isFinished whether the action finished successfully
	 * @param act the action, one of ZTracker.Action
	 */
	void OnFinished(boolean isFinished, String act);
}
