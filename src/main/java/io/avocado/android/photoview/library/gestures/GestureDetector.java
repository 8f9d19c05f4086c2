/*
 * Contract for a detector that turns touch events into gestures for one listener.
 */
package io.avocado.android.photoview.library.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    
    public abstract boolean isScaling();

    public abstract void setOnGestureListener(OnGestureListener listener);

    public abstract boolean onTouchEvent(MotionEvent ev);

}
