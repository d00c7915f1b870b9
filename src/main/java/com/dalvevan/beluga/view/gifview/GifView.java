package com.dalvevan.beluga.view.gifview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import com.dalvevan.beluga.util.LogHelper;

import java.io.InputStream;

/**
 * Plays an animated GIF, scaled to the view's size. Wrap-content takes the GIF's own size.
 */
public class GifView extends View {

	private static final String TAG = GifView.class.getSimpleName();

	private Movie mMovie;
	private long mMovieStart;

	public GifView(Context context) {
		super(context);
	}

	/**
	 * Decodes the whole stream; a null or undecodable stream leaves the view empty.
	 */
	public void setGifImage(InputStream is) {
		mMovie = Movie.decodeStream(is);
		mMovieStart = 0;
		LogHelper.d(TAG, "setGifImage decoded : " + (mMovie != null));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
				resolveSize(mMovie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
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
