package io.avocado.android.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DecoratedImageView extends ImageView {

    private List<Decoration> decorations;

    public DecoratedImageView(Context context) {
        super(context);
        init();
    }

    public DecoratedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private static class Decoration {
        private float x;
        private float y;
        private Bitmap image;

        public Decoration(float x, float y, Bitmap decoration) {
            this.x = x;
            this.y = y;
            this.image = decoration;
        }
    }

    /**
     * Both constructors call this, so the list exists before any decoration is added.
     */
    private void init() {
        decorations = new ArrayList<Decoration>();
    }

    /**
     * Adds an image decoration at the given position
     * @param x the x coordinate of the image decoration
     * @param y the y coordinate of the image decoration
     * @param decoration the image decoration bitmap
     */
    public void addDecoration(float x, float y, Bitmap decoration) {
        Decoration newDecoration = new Decoration(x, y, decoration);
        // Duplicates are allowed; the same bitmap may be added more than once.
        decorations.add(newDecoration);
    }

    /**
     * Removes the first image decoration that uses the given bitmap
     * @param decoration the image which should be removed
     */
    public void removeDecoration(Bitmap decoration) {
        // Bitmaps are matched by reference, not content, and only the first match is removed.
        for (Decoration decor : decorations) {
            if (decor.image == decoration) {
                decorations.remove(decor);
                // Stopping right after the removal is required; continuing the for-each over the
                // changed list would throw ConcurrentModificationException.
                break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
