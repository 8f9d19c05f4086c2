/*
 * Shows an ImageView's drawable through two matrices: a base matrix that fits the drawable centred
 * in the padded view, and a supplementary matrix that collects the user's zoom and pan. Their
 * product is what the view draws. Touches go first to a scale/drag detector, which calls back
 * onScale, onDrag and onFling. They then go to a platform gesture detector for double taps. Each
 * change to the supplementary matrix is clamped by checkMatrixBounds before it is displayed. A
 * fling runs as a runnable reposted each animation frame until it ends, or until a new touch, a
 * new fling or update cancels it.
 */
package io.avocado.android.photoview.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.OverScroller;

import io.avocado.android.photoview.library.gestures.GestureDetector;
import io.avocado.android.photoview.library.gestures.OnGestureListener;
import io.avocado.android.photoview.library.log.Logger;

/**
 * Makes an ImageView zoomable: pinch to zoom, drag and fling to pan a zoomed image, double tap to
 * zoom in and out. The attacher becomes the view's touch listener. The image is fitted to the
 * view (FIT_CENTER) and then shown through a matrix; call {@link #update()} whenever the view's
 * drawable changes.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private static final String LOG_TAG = "PhotoViewAttacher";

    public static final float DEFAULT_MIN_SCALE = 1.0f;
    public static final float DEFAULT_MID_SCALE = 1.75f;
    public static final float DEFAULT_MAX_SCALE = 3.0f;

    /**
     * Only onFling logs through it, at debug level.
     */
    private static final Logger LOG = new LogcatLogger();

    private final ImageView mImageView;

    /**
     * Taps on the image; by default a double tap zooms. Subclasses may put their own detector
     * here to handle taps, long presses and flings.
     */
    protected android.view.GestureDetector mGestureDetector;

    /** Pinch, drag and fling on the image. */
    private final GestureDetector mScaleDragDetector;

    /**
     * Set only by update; gestures never touch it, so a refit simply replaces it.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Starts as identity after each update, so a scale of 1.0 here means the image exactly fitted.
     */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Reused buffer that getDrawMatrix overwrites on every call; callers must not keep a reference
     * and expect it to stay unchanged.
     */
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Reused buffer as well; each getDisplayRect call overwrites the previous result.
     */
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];

    /**
     * Padded view size from the last successful update; zero until then, which keeps isMatrixReady
     * false and gestures inactive.
     */
    private int mViewWidth;
    private int mViewHeight;

    private FlingRunnable mCurrentFlingRunnable;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        Context context = imageView.getContext();

        // Replaces any touch listener the view already had.
        imageView.setOnTouchListener(this);
        ViewTreeObserver observer = imageView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            // Only a live observer accepts listeners; without one, the fit happens only through
            // later explicit update calls.
            observer.addOnGlobalLayoutListener(this);
        }

        mScaleDragDetector = new ScaleDragDetector(context);
        mScaleDragDetector.setOnGestureListener(this);

        mGestureDetector = new android.view.GestureDetector(context,
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // At 1.0 a double tap zooms to 1.75 around the tap point; at 1.75 or more,
                        // e.g. 2.5 after a pinch, it returns to 1.0.
                        if (getScale() < DEFAULT_MID_SCALE) {
                            setScale(DEFAULT_MID_SCALE, e.getX(), e.getY());
                        } else {
                            setScale(DEFAULT_MIN_SCALE, e.getX(), e.getY());
                        }
                        return true;
                    }
                });

        // Often returns early because the view is not laid out yet; onGlobalLayout then triggers
        // the real fit.
        update();
    }

    /**
     * Fits the current drawable to the view again and resets the zoom. Call after the view's
     * drawable changed.
     */
    public void update() {
        // A running fling would otherwise keep translating the freshly reset supplementary matrix.
        cancelFling();
        Drawable d = mImageView.getDrawable();
        int viewWidth = getImageViewWidth();
        int viewHeight = getImageViewHeight();
        // Until the view is laid out and has a drawable it keeps its own scale type;
        // onGlobalLayout calls back here once it has a size.
        if (d == null || viewWidth <= 0 || viewHeight <= 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;

        RectF drawableRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Example: a 400x200 drawable in a 300x300 view scales by 0.75 to 300x150 and is offset 75
        // down to be centred.
        mBaseMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        mSuppMatrix.reset();

        // The matrix scale type is what isMatrixReady checks, so gestures only act after this
        // point.
        mImageView.setScaleType(ScaleType.MATRIX);
        mImageView.setImageMatrix(getDrawMatrix());
    }

    @Override
    public void onGlobalLayout() {
        // A new view size needs a new fit.
        if (getImageViewWidth() != mViewWidth || getImageViewHeight() != mViewHeight) {
            // Compares against the size stored by the last successful update; while that is still
            // zero, any nonzero size retries.
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        boolean handled = false;
        boolean hasDrawable = mImageView.getDrawable() != null;

        if (hasDrawable) {
            ViewParent parent = v.getParent();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Keep the touches for the image while it is pinched or panned, until a drag hits an edge.
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    cancelFling();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Zoomed out below the fitted size: go back to it.
                    if (getScale() < DEFAULT_MIN_SCALE) {
                        // The view centre is the focus, and checkMatrixBounds then re-centres the
                        // now fitted image anyway.
                        setScale(DEFAULT_MIN_SCALE, mViewWidth / 2f, mViewHeight / 2f);
                    }
                    break;
            }

            // The detector always returns true, so any touch on an image with a drawable counts as
            // handled.
            if (mScaleDragDetector.onTouchEvent(ev)) {
                handled = true;
            }
        }

        // Runs even without a drawable; the field is protected and may have been set to null,
        // hence the check.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
            handled = true;
        }
        return handled;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Drags are ignored while a pinch is in progress, so moving two fingers only scales.
        if (mScaleDragDetector.isScaling() || !isMatrixReady()) {
            return;
        }
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();

        // At the edge the image cannot pan further that way: let the parent take the gesture.
        RectF rect = getDisplayRect();
        ViewParent parent = mImageView.getParent();
        if (parent != null && rect != null) {
            boolean atEdge;
            // The dominant axis decides. Example: dx 10, dy 3 with rect.left already at 0 means
            // the image cannot move further right, so the parent may scroll instead.
            if (Math.abs(dx) >= Math.abs(dy)) {
                // Rounding absorbs fractional positions left by scaling, such as a left edge at
                // -0.3.
                atEdge = (dx > 0 && Math.round(rect.left) >= 0)
                        || (dx < 0 && Math.round(rect.right) <= mViewWidth);
            } else {
                atEdge = (dy > 0 && Math.round(rect.top) >= 0)
                        || (dy < 0 && Math.round(rect.bottom) <= mViewHeight);
            }
            if (atEdge) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        if (!isMatrixReady()) {
            return;
        }
        LOG.d(LOG_TAG, "onFling: vX=" + velocityX + " vY=" + velocityY);
        cancelFling();
        mCurrentFlingRunnable = new FlingRunnable(mImageView.getContext());
        // Returns false when the image fits the view on both axes; nothing is posted then.
        if (mCurrentFlingRunnable.fling((int) velocityX, (int) velocityY)) {
            mImageView.postOnAnimation(mCurrentFlingRunnable);
        }
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        if (!isMatrixReady()) {
            return;
        }
        float scale = getScale();
        // Zooming in stops once scale reaches 3.0 and zooming out once it drops to 0.5, checked
        // before the step. A single step can overshoot, e.g. 2.9 times 1.1 gives 3.19. Scales
        // below 1.0 are undone on ACTION_UP.
        if ((scale < DEFAULT_MAX_SCALE || scaleFactor < 1f)
                && (scale > DEFAULT_MIN_SCALE / 2f || scaleFactor > 1f)) {
            mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkAndDisplayMatrix();
        }
    }

    /**
     * The current zoom, 1.0 being the image fitted to the view.
     */
    public float getScale() {
        // Reads only the X scale, relying on all scaling here being uniform and unrotated.
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    private void setScale(float scale, float focusX, float focusY) {
        if (!isMatrixReady()) {
            return;
        }
        // Converts an absolute target into a relative factor: current 2.5 to target 1.0 gives 0.4.
        float factor = scale / getScale();
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndDisplayMatrix();
    }

    private boolean isMatrixReady() {
        return mImageView.getScaleType() == ScaleType.MATRIX && mImageView.getDrawable() != null
                && mViewWidth > 0 && mViewHeight > 0;
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // Base first, then supplementary: user zoom and pan act in view coordinates after the fit.
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private RectF getDisplayRect() {
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's own bounds to where they currently appear in the view.
        getDrawMatrix().mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private void checkAndDisplayMatrix() {
        // Clamping before setImageMatrix means no out-of-bounds position is ever drawn.
        checkMatrixBounds();
        mImageView.setImageMatrix(getDrawMatrix());
    }

    /**
     * Keeps the image on screen: centred on an axis where it is smaller than the view, and with no
     * gap at its edges where it is larger.
     */
    private void checkMatrixBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        float deltaX = 0;
        float deltaY = 0;

        // Example in a 300-high view: a 150-high rect at top 100 gets deltaY 75 - 100 = -25,
        // re-centring it at top 75.
        if (rect.height() <= mViewHeight) {
            deltaY = (mViewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < mViewHeight) {
            deltaY = mViewHeight - rect.bottom;
        }

        if (rect.width() <= mViewWidth) {
            deltaX = (mViewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < mViewWidth) {
            deltaX = mViewWidth - rect.right;
        }

        // The correction goes into the supplementary matrix, so the next gesture starts from the
        // clamped position.
        mSuppMatrix.postTranslate(deltaX, deltaY);
    }

    private void cancelFling() {
        if (mCurrentFlingRunnable != null) {
            mCurrentFlingRunnable.cancelFling();
            mCurrentFlingRunnable = null;
        }
    }

    private int getImageViewWidth() {
        // Padding is excluded, so fitting and edge tests use the content area only.
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getImageViewHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }

    /**
     * Pans a zoomed image after a fling, slowing down until it stops or reaches an edge.
     */
    private class FlingRunnable implements Runnable {

        private final OverScroller mScroller;
        private int mCurrentX;
        private int mCurrentY;

        FlingRunnable(Context context) {
            mScroller = new OverScroller(context);
        }

        boolean fling(int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            if (rect == null) {
                return false;
            }
            // Positions are the scroll offset of the view's left/top edge into the image.
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            // Scroll range per axis, e.g. a 900-wide image in a 300-wide view allows offsets 0 to
            // 600; images that fit get 0.
            int maxX = Math.max(0, Math.round(rect.width() - mViewWidth));
            int maxY = Math.max(0, Math.round(rect.height() - mViewHeight));
            if (maxX == 0 && maxY == 0) {
                return false;
            }
            mCurrentX = startX;
            mCurrentY = startY;
            // Velocities are negated because the offset grows opposite to the image's motion: a
            // leftward swipe (negative vX) increases the offset.
            mScroller.fling(startX, startY, -velocityX, -velocityY, 0, maxX, 0, maxY);
            return true;
        }

        void cancelFling() {
            mScroller.forceFinished(true);
        }

        @Override
        public void run() {
            // After cancelFling the scroller is finished, so the reposting chain stops here.
            if (mScroller.isFinished()) {
                return;
            }
            if (mScroller.computeScrollOffset()) {
                int newX = mScroller.getCurrX();
                int newY = mScroller.getCurrY();
                // Translates by the step between frames: an offset moving from 100 to 120 shifts
                // the image 20 pixels left.
                mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                checkAndDisplayMatrix();
                mCurrentX = newX;
                mCurrentY = newY;
                // Keeps reposting while the scroller still reports movement.
                mImageView.postOnAnimation(this);
            }
        }
    }

    /**
     * Turns touches into drag, fling and pinch-scale calls on its listener.
     */
    private static class ScaleDragDetector implements GestureDetector {

        private static final int INVALID_POINTER_ID = -1;

        private final ScaleGestureDetector mScaleDetector;
        private final float mTouchSlop;
        private final float mMinimumVelocity;

        private OnGestureListener mListener;
        private VelocityTracker mVelocityTracker;
        private boolean mIsDragging;
        private float mLastTouchX;
        private float mLastTouchY;
        private int mActivePointerId = INVALID_POINTER_ID;

        ScaleDragDetector(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            mTouchSlop = configuration.getScaledTouchSlop();
            mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
            mScaleDetector = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float scaleFactor = detector.getScaleFactor();
                            // Returning false leaves the platform detector to keep accumulating
                            // the gesture until a usable factor arrives.
                            if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                                return false;
                            }
                            if (mListener != null) {
                                mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                            }
                            return true;
                        }
                    });
        }

        @Override
        public boolean isScaling() {
            return mScaleDetector.isInProgress();
        }

        @Override
        public void setOnGestureListener(OnGestureListener listener) {
            mListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Every event reaches the scale detector first, so isScaling is current when onDrag
            // checks it.
            mScaleDetector.onTouchEvent(ev);

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    mActivePointerId = ev.getPointerId(0);
                    // A fresh tracker for each gesture; it is recycled on ACTION_UP or
                    // ACTION_CANCEL.
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                    mLastTouchX = ev.getX();
                    mLastTouchY = ev.getY();
                    mIsDragging = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int index = getActivePointerIndex(ev);
                    float x = ev.getX(index);
                    float y = ev.getY(index);
                    float dx = x - mLastTouchX;
                    float dy = y - mLastTouchY;
                    if (!mIsDragging) {
                        // With a slop of 16, a move of (10,10) is about 14.1 and not yet a drag,
                        // while (12,12) is about 17 and is one. Once started, dragging lasts until
                        // the next ACTION_DOWN.
                        mIsDragging = Math.sqrt((dx * dx) + (dy * dy)) >= mTouchSlop;
                    }
                    if (mIsDragging) {
                        if (mListener != null) {
                            mListener.onDrag(dx, dy);
                        }
                        // Updated only while dragging, so small moves add up from the down point
                        // until they pass the slop.
                        mLastTouchX = x;
                        mLastTouchY = y;
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(ev);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // If the tracked finger went up, follow another one from where it is.
                    int pointerIndex = ev.getActionIndex();
                    if (ev.getPointerId(pointerIndex) == mActivePointerId) {
                        // With the lifted finger still in the event, the other index of 0 and 1 is
                        // followed.
                        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (mIsDragging && mVelocityTracker != null) {
                        int index = getActivePointerIndex(ev);
                        mLastTouchX = ev.getX(index);
                        mLastTouchY = ev.getY(index);
                        mVelocityTracker.addMovement(ev);
                        // Per 1000 ms, i.e. pixels per second, the same unit as the platform
                        // minimum fling velocity.
                        mVelocityTracker.computeCurrentVelocity(1000);
                        float vX = mVelocityTracker.getXVelocity();
                        float vY = mVelocityTracker.getYVelocity();
                        // Either axis fast enough is sufficient for a fling.
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity && mListener != null) {
                            mListener.onFling(mLastTouchX, mLastTouchY, vX, vY);
                        }
                    }
                    recycleVelocityTracker();
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    recycleVelocityTracker();
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }
            }
            return true;
        }

        private int getActivePointerIndex(MotionEvent ev) {
            int index = ev.findPointerIndex(mActivePointerId);
            // Falls back to the first pointer when the tracked id is not found in the event.
            return index >= 0 ? index : 0;
        }

        private void recycleVelocityTracker() {
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }
    }

    /**
     * Writes the attacher's log lines to logcat.
     */
    private static class LogcatLogger implements Logger {

        public int v(String tag, String msg) { return Log.v(tag, msg); }

        public int v(String tag, String msg, Throwable tr) { return Log.v(tag, msg, tr); }

        public int d(String tag, String msg) { return Log.d(tag, msg); }

        public int d(String tag, String msg, Throwable tr) { return Log.d(tag, msg, tr); }

        public int i(String tag, String msg) { return Log.i(tag, msg); }

        public int i(String tag, String msg, Throwable tr) { return Log.i(tag, msg, tr); }

        public int w(String tag, String msg) { return Log.w(tag, msg); }

        public int w(String tag, String msg, Throwable tr) { return Log.w(tag, msg, tr); }

        public int e(String tag, String msg) { return Log.e(tag, msg); }

        public int e(String tag, String msg, Throwable tr) { return Log.e(tag, msg, tr); }
    }
}
