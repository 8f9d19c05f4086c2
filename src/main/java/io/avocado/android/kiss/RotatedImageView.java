/*
 * An ImageView that draws its content rotated about the view's centre by the angle in rZ, which
 * setRotationZDegrees stores for the next draw.
 */
package io.avocado.android.kiss;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class RotatedImageView extends ImageView {

    float rZ;
    
    public RotatedImageView(Context context) {
        super(context);
    }

    public void setRotationZDegrees(float z) {
        rZ = z;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The pivot is the measured centre, computed in integer pixels, so a width of 101 gives a
        // pivot x of 50.
        canvas.rotate(rZ, getMeasuredWidth()/2, getMeasuredHeight()/2);
        super.onDraw(canvas);
        canvas.restore();
    }

      
}
