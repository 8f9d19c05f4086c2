package io.avocado.android.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows an image from a Uri as a square background with rounded corners.
 */
public class RoundedSquareImageView extends ImageView  {

    /**
     * In dp. On a density of 2.0 it becomes a 16 px radius.
     */
    private final float CORNER_RADIUS = 8;

    private Context mContext;

    public RoundedSquareImageView(Context context) {
        super(context);
        mContext = context;
    }

    public RoundedSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public RoundedSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setImageFromUri(Uri uri, float squareLength) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float adjustedCornerRadius = dm.density * CORNER_RADIUS;

        // Adjust for screen size.
        float screenWidthPixels = dm.widthPixels;
        float screenHeightPixels = dm.heightPixels;

        // A squareLength below 1 is a fraction of the screen width; otherwise it is a pixel length.
        if (squareLength < 1) {
            squareLength = (int) (screenWidthPixels * squareLength);
        }
        // Set the layout to be our square image view.
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Without layout params, for example before the view is added to a parent, the square size
        // is not applied.
        if (lp != null) {
            lp.width = (int) squareLength;
            lp.height = (int) squareLength;
        }

        // The decode is bounded by the screen size. A null bitmap leaves the view unchanged.
        Bitmap bitmap = BitmapUtils.getScaledBitmapFromUri(uri, mContext.getContentResolver(), (int) screenWidthPixels, (int) screenHeightPixels);
        if (bitmap != null) {
            RoundedSquareDrawable rsd = new RoundedSquareDrawable(bitmap, adjustedCornerRadius);
            // The image is drawn as the background, and the foreground bitmap is cleared so only
            // the rounded drawable shows.
            setBackground(rsd);
            setImageBitmap(null);
        }
    }

    private class RoundedSquareDrawable extends Drawable {

        private Bitmap mBitmap;
        private final Bitmap mSourceBitmap;
        private final RectF mRect = new RectF();
        private final float mCornerRadius;
        private Paint mPaint;

        public RoundedSquareDrawable(Bitmap bitmap, float cornerRadius) {
            this.mBitmap = bitmap;
            this.mSourceBitmap = bitmap;
            this.mCornerRadius = cornerRadius;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Resize and center the bitmap.
            mBitmap = BitmapUtils.scaleCenterCrop(mSourceBitmap, bounds.width(), bounds.height());
            // Each bounds change crops the bitmap first passed in, not the current mBitmap.
            mRect.set(0, 0, bounds.width(), bounds.height());

            // Optimization tip, this should only happen once.
            // Must be called if bounds are changed, so we're losing that perk.
            setupPaintFromBitmapShader();
        }

        @Override
        public void draw(Canvas canvas) {
            // mPaint exists only after the first bounds change. draw, setAlpha and setColorFilter
            // need bounds to be set first.
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        }

        /**
         * Use transparency here since it is a rounded image. Some of its pixels will be transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int i) {
            mPaint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }


        private void setupPaintFromBitmapShader() {
            // A new Paint is made on each bounds change, so an alpha or color filter set earlier
            // does not carry over.
            BitmapShader bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setShader(bitmapShader);
        }

    }
}
