package io.avocado.android.sketching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent drawing layer: finger strokes are drawn into a bitmap the size of the view, in the
 * pen colour with the marker, or cleared back to transparent with the eraser. Brush sizes are in
 * dp.
 */
public class SketchLayer extends View {

  private static final float DEFAULT_MARKER_SIZE = 12f;
  private static final float DEFAULT_ERASER_SIZE = 27f;

  private Bitmap bitmap;
  private Canvas bitmapCanvas;
  private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint penPaint = new Paint();
  private final Path strokePath = new Path();
  private float lastX;
  private float lastY;

  private int penColor = 0xff000000;
  private float markerBrushSize = DEFAULT_MARKER_SIZE;
  private float eraserBrushSize = DEFAULT_ERASER_SIZE;
  private boolean eraserMode = false;
  private boolean isDirty = false;

  public SketchLayer(Context context) {
    super(context);
    penPaint.setAntiAlias(true);
    penPaint.setDither(true);
    penPaint.setStyle(Paint.Style.STROKE);
    penPaint.setStrokeJoin(Paint.Join.ROUND);
    penPaint.setStrokeCap(Paint.Cap.ROUND);
    updatePenPaint();
  }

  /**
   * Also switches back from the eraser to the marker.
   */
  public void setPenColor(int color) {
    penColor = color;
    eraserMode = false;
    updatePenPaint();
  }

  public void enableEraserMode() {
    eraserMode = true;
    updatePenPaint();
  }

  public void setMarkerBrushSize(float size) {
    markerBrushSize = size;
    updatePenPaint();
  }

  public void setEraserBrushSize(float size) {
    eraserBrushSize = size;
    updatePenPaint();
  }

  /**
   * True once any stroke has been drawn on this layer.
   */
  public boolean getIsDirty() {
    return isDirty;
  }

  /**
   * The strokes so far, transparent where nothing is drawn.
   */
  public Bitmap getBitmap() {
    ensureBitmap(getWidth(), getHeight());
    return bitmap;
  }

  /**
   * The paint the layer draws its bitmap with.
   */
  public Paint getBitmapPaint() {
    return bitmapPaint;
  }

  private void updatePenPaint() {
    float density = getResources().getDisplayMetrics().density;
    if (eraserMode) {
      penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      penPaint.setStrokeWidth(eraserBrushSize * density);
    } else {
      penPaint.setXfermode(null);
      penPaint.setColor(penColor);
      penPaint.setStrokeWidth(markerBrushSize * density);
    }
  }

  /**
   * Makes the bitmap at least 1 x 1 and keeps what was drawn when the size changes.
   */
  private void ensureBitmap(int width, int height) {
    width = Math.max(width, 1);
    height = Math.max(height, 1);
    if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
      return;
    }
    Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas newCanvas = new Canvas(newBitmap);
    if (bitmap != null) {
      newCanvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }
    bitmap = newBitmap;
    bitmapCanvas = newCanvas;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    ensureBitmap(w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap != null) {
      canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }
  }

  /**
   * Each move draws the stretch since the last point into the bitmap straight away, so the
   * eraser clears as the finger goes.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    ensureBitmap(getWidth(), getHeight());

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        lastX = x;
        lastY = y;
        strokePath.reset();
        strokePath.moveTo(x, y);
        // a tap leaves a dot
        strokePath.lineTo(x + 0.1f, y + 0.1f);
        bitmapCanvas.drawPath(strokePath, penPaint);
        isDirty = true;
        invalidate();
        return true;
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        strokePath.reset();
        strokePath.moveTo(lastX, lastY);
        strokePath.lineTo(x, y);
        bitmapCanvas.drawPath(strokePath, penPaint);
        lastX = x;
        lastY = y;
        isDirty = true;
        invalidate();
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }
}
