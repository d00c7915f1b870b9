package com.dalvevan.beluga.analytics;

import com.dalvevan.beluga.util.LogHelper;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued work one task at a time, in the order it was put, on its own thread. The thread
 * pauses for the delay (in ms, like ZTracker.sInterval) after each task.
 */
public class TaskQueue
{
	private static final String TAG = TaskQueue.class.getSimpleName();
	private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	private final int mDelay;
	private Thread mThread;

	public TaskQueue(int delay)
	{
		mDelay = delay;
	}

	public synchronized void start()
	{
		if (mThread == null)
		{
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The loop ends when the task queued by stop() interrupts the thread.
						while (true) {
							Runnable task = mQueue.take();
							try {
								task.run();
							} catch (Exception e) {
								e.printStackTrace();
							}
							Thread.sleep(mDelay);
						}
					} catch (InterruptedException e) {
						LogHelper.d(TAG, "task queue stopped .");
					}
				}
			}, TAG);
			// A daemon thread, so a queue that was never stopped does not keep a JVM alive.
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	/**
	 * Work already queued still runs; the thread ends after it.
	 */
	public synchronized void stop()
	{
		if (mThread != null)
		{
			put(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().interrupt();
				}
			});
			mThread = null;
		}
	}

	public void put(Runnable task)
	{
		mQueue.offer(task);
	}
}
