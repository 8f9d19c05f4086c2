/*
 * Stand-in for net.frakbot.imageviewex.ImageViewEx (the ImageViewEx library, an ImageView that
 * can also play animated GIFs), which no package registry serves. Only the members the app calls
 * are here: it shows a decoded GIF Movie, animated, and otherwise behaves as a plain ImageView.
 */
package net.frakbot.imageviewex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {

    private Movie mMovie;
    private long mMovieStart;

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the given animated image (e.g. decoded GIF bytes) instead of a drawable; null goes
     * back to the drawable.
     */
    public void setMovieSource(Movie movie) {
        mMovie = movie;
        mMovieStart = 0;
        if (movie != null) {
            // Software layer: Movie.draw is not supported by the hardware renderer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setImageDrawable(null);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = resolveSize(mMovie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(mMovie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = 1f;
        if (mMovie.width() > 0 && mMovie.height() > 0) {
            scale = Math.min((float) availableWidth / mMovie.width(), (float) availableHeight / mMovie.height());
        }
        float left = getPaddingLeft() + (availableWidth - mMovie.width() * scale) / 2f;
        float top = getPaddingTop() + (availableHeight - mMovie.height() * scale) / 2f;

        int saveCount = canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restoreToCount(saveCount);

        if (duration > 0) {
            postInvalidateOnAnimation();
        }
    }
}
