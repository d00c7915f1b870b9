package com.dalvevan.beluga.view.gifview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.dalvevan.beluga.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF, scaled to the view's size, or shows its first frame where Movie can't
 * decode it. Wrap-content takes the GIF's own size.
 */
public class GifView extends View {

	private static final String TAG = GifView.class.getSimpleName();

	private Movie mMovie;
	/** The GIF's first frame, shown still where Movie can't decode it. */
	private Bitmap mFrame;
	private long mMovieStart;

	public GifView(Context context) {
		super(context);
	}

	/**
	 * Decodes the whole stream; a null or undecodable stream leaves the view empty.
	 */
	public void setGifImage(InputStream is) {
		boolean canReset = is != null && is.markSupported();
		if (canReset) {
			is.mark(Integer.MAX_VALUE);
		}
		mMovie = Movie.decodeStream(is);
		mFrame = null;
		if (mMovie == null && canReset) {
			try {
				is.reset();
				mFrame = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mMovieStart = 0;
		LogHelper.d(TAG, "setGifImage decoded : " + (mMovie != null) + ", first frame : " + (mFrame != null));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null && mFrame == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(mMovie != null ? mMovie.width() : mFrame.getWidth(), widthMeasureSpec),
				resolveSize(mMovie != null ? mMovie.height() : mFrame.getHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mFrame != null) {
			canvas.drawBitmap(mFrame, null, new Rect(0, 0, getWidth(), getHeight()), null);
			return;
		}
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int duration = mMovie.duration();
		mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
		canvas.save();
		canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		// Draws the next frame on the next pass.
		invalidate();
	}
}
