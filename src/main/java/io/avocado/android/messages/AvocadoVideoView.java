/*
 * A VideoView that also keeps a width and height, which setDimensions replaces together; its
 * constructors only pass their arguments on to VideoView.
 */
package io.avocado.android.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AvocadoVideoView extends VideoView {

    private int width;

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private int height;

    public AvocadoVideoView(Context context) {
        super(context);
    }

    public AvocadoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
