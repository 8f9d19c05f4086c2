/*
 * Runs a drawing screen in which a full-screen ImageView holding an optional background picture
 * sits under a SketchLayer that records strokes, with toolbar buttons for marker, eraser, brush
 * sizes, colour swatches, background and clear. A background uri can come from the launching
 * intent's "image_uri", from the saved-state bundle or from an ImagePicker. Each uri is loaded by
 * Picasso at screen size into this activity, and the loaded bitmap arrives in setBaseImage. Pen
 * colour, chosen brush sizes and eraser highlighting are kept outside the layer so
 * rebootSketchLayer can build a fresh, empty layer with the same settings. Saving flattens either
 * the whole canvas or the strokes over white into a cache file and returns its uri string as the
 * "uri" extra with RESULT_OK.
 */
package io.avocado.android.sketching;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.ImagePicker;

import java.io.File;

public class SketchActivity extends TitleBarActivity
  implements ImagePicker.Listener,
      com.squareup.picasso.Target /* callbacks from Picasso */
{
  /**
   * Background of a swatch's outer container: fully transparent when unselected, and a translucent
   * white (alpha 0x55) when selected, which shows as a frame around the chosen colour.
   */
  private static int UNSELECTED_SWATCH_BACKGROUND_COLOR = 0x00FFFFFF;
  private static int SELECTED_SWATCH_BACKGROUND_COLOR = 0x55FFFFFF;
  
  private SketchLayer penLayer;
  /**
   * Both sizes stay null until a size is picked from a popup; rebootSketchLayer re-applies only
   * the non-null ones, so a new layer otherwise keeps whatever size it starts with.
   */
  private Float markerBrushSize = null;
  private Float eraserBrushSize = null;
  private View markerButton;
  private View eraserButton;
  private View stickerButton;
  private View backgroundImageButton;
  private View trashButton;
  private View sendButton;
  /**
   * Tool whose button was tapped last; the tap handlers compare against it before updating it, so
   * only a second consecutive tap on the same tool opens its size popup.
   */
  private View selectedBrushButton = null;
  private View markerSizePopup = null;
  private boolean markerSizePopupVisible = false;
  private View eraserSizePopup = null;
  private boolean eraserSizePopupVisible = false;
  private View markerSizeThin = null;
  private View markerSizeMid = null;
  private View markerSizeThick = null;
  private View eraserSizeThin = null;
  private View eraserSizeMid = null;
  private View eraserSizeThick = null;
  private View menuDismissSurface = null;
  private Uri baseImageUri;
  private ImageView baseImageView = null;
  /**
   * Set by setBaseImage and cleared by clearBaseImage; it decides whether the background button
   * offers to clear or to pick, and whether saving captures the whole canvas or only the strokes.
   */
  private boolean baseImageSet = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sketch_activity);
    
    // The send button keeps its default label unless the intent carries a non-empty
    // "send_button_text" extra.
    String sendButtonText = getString(R.string.button_send);
    Intent intent = getIntent();
    if (intent != null) {
      String parmText = intent.getStringExtra("send_button_text");
      if (!TextUtils.isEmpty(parmText)) {
        sendButtonText = parmText;
      }
    }
    setCustomSaveString(sendButtonText);
    
    // The background view is built here and added to its holder below; its drawing cache is
    // enabled so the canvas capture in onSaveClicked can include it.
    baseImageView = new ImageView(this);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    baseImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    baseImageView.setLayoutParams(params);
    baseImageView.setDrawingCacheEnabled(true);
    baseImageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    baseImageView.setBackgroundColor(0x0000FFFF);
    
    // Must run before canvas.addView(penLayer) below and before selectColor and
    // onMarkerButtonTapped, which all use penLayer.
    createSketchLayer();
    ViewGroup canvas = (ViewGroup)findViewById(R.id.sketch_canvas);
    canvas.setDrawingCacheEnabled(true);
    
    ViewGroup baseImageHolder = (ViewGroup)findViewById(R.id.sketch_canvas_base_image);
    baseImageHolder.addView(baseImageView);
    canvas.addView(penLayer);
    
    markerButton = findViewById(R.id.sketch_marker);
    markerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SketchActivity.this.onMarkerButtonTapped();
      }
    });
    
    eraserButton = findViewById(R.id.sketch_eraser);
    eraserButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SketchActivity.this.onEraserButtonTapped();
      }
    });
    
    stickerButton = findViewById(R.id.sketch_stickers);
    backgroundImageButton = findViewById(R.id.sketch_background);
    backgroundImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SketchActivity.this.onBackgroundButtonTapped();
      }
    });
    
    trashButton = findViewById(R.id.sketch_trash);
    trashButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SketchActivity.this.onTrashButtonTapped();
      }
    });
    
    // On a fresh start the background comes from the intent; after recreation it comes from the
    // saved bundle at the end of this method instead, so the image is loaded once either way.
    if (savedInstanceState == null) setupBaseImageFromIntent();
    
    markerSizePopup = findViewById(R.id.sketch_marker_size_popup);
    
    markerSizeThin = findViewById(R.id.sketch_marker_size_thin);
    markerSizeThin.setOnClickListener(brushSizeClickListener);
    
    markerSizeMid = findViewById(R.id.sketch_marker_size_mid);
    markerSizeMid.setOnClickListener(brushSizeClickListener);
    
    markerSizeThick = findViewById(R.id.sketch_marker_size_thick);
    markerSizeThick.setOnClickListener(brushSizeClickListener);
    
    eraserSizePopup = findViewById(R.id.sketch_eraser_size_popup);
    
    eraserSizeThin = findViewById(R.id.sketch_eraser_size_thin);
    eraserSizeThin.setOnClickListener(brushSizeClickListener);
    
    eraserSizeMid = findViewById(R.id.sketch_eraser_size_mid);
    eraserSizeMid.setOnClickListener(brushSizeClickListener);
    
    eraserSizeThick = findViewById(R.id.sketch_eraser_size_thick);
    eraserSizeThick.setOnClickListener(brushSizeClickListener);
    
    menuDismissSurface = findViewById(R.id.sketch_brush_size_popup_dismiss_surface);
    menuDismissSurface.setOnClickListener(brushSizeClickListener);
    
    LinearLayout colorSwatchViews = (LinearLayout)findViewById(R.id.sketch_colors);
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    
    // One 36dp swatch per entry in colors, added in array order, each with its own ColorClicker
    // holding that colour.
    for (Integer color : colors) {
      FrameLayout colorView = makeColorBlock(36, color);
      colorSwatchViews.addView(colorView);
      colorView.setOnClickListener(new ColorClicker(color));
    }
    
    {
      // The first swatch and colors[0] are selected together, matching the initial value of
      // currentPenColor.
      int startingColorIndex = 0;
      ViewGroup colorView = (ViewGroup)colorSwatchViews.getChildAt(startingColorIndex);
      selectColor(colorView, colors[startingColorIndex]);
    }
    
    // selectedBrushButton is still null here, so this call selects the marker without opening its
    // size popup.
    onMarkerButtonTapped(); // initial selection of the marker tool and pen color
    
    // Only the background uri survives recreation; the strokes on the layer are not saved.
    if (savedInstanceState != null) {
      baseImageUri = savedInstanceState.getParcelable("image_uri");
      if (baseImageUri != null) onMediaPicked(baseImageUri, null);
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Nothing is written when no background is set, so the restore in onCreate finds null and
    // skips loading.
    if (baseImageUri != null) {
      outState.putParcelable("image_uri", baseImageUri);
    }
    
    super.onSaveInstanceState(outState);
  }
  
  /**
   * A new layer gets only the current pen colour from here; rebootSketchLayer re-applies the
   * chosen brush sizes and eraser mode.
   */
  private void createSketchLayer() {
    penLayer = new SketchLayer(this);
    penLayer.setPenColor(currentPenColor);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    penLayer.setLayoutParams(params);
  }
  
  /**
   * The intent is passed on, but the uri overload of onMediaPicked reads only the uri.
   */
  private void setupBaseImageFromIntent() {
    Intent intent = getIntent();
    if (intent != null) {
      baseImageUri = intent.getParcelableExtra("image_uri");
      if (baseImageUri != null) onMediaPicked(baseImageUri, intent);
    }
  }
  
  /**
   * Re-applies currentPenColor so the layer draws in the selected swatch colour after the eraser
   * was in use.
   */
  private void onMarkerButtonTapped() {
    selectMarkerButton();
    penLayer.setPenColor(currentPenColor);
    
    // Checked before selectedBrushButton is updated: the first tap selects the marker, a repeat
    // tap opens its size popup.
    if (selectedBrushButton == markerButton) {
      showMarkerSizeMenu();
    }
    
    selectedBrushButton = markerButton;
  }
  
  /**
   * Mirrors onMarkerButtonTapped: the first tap puts the layer in eraser mode, a repeat tap opens
   * the eraser size popup.
   */
  private void onEraserButtonTapped() {
    selectEraserButton();
    penLayer.enableEraserMode();
    
    if (selectedBrushButton == eraserButton) {
      showEraserSizeMenu();
    }
    
    selectedBrushButton = eraserButton;
  }
  
  /**
   * With a background set, a confirmation dialog clears it; otherwise an ImagePicker opens with
   * "allow_sketch" false, and its result comes back through one of the onMediaPicked callbacks.
   */
  private void onBackgroundButtonTapped() {
    if (baseImageSet) {
      new AlertDialog.Builder(SketchActivity.this)
        .setTitle(R.string.sketch_background_clear_confirm_title)
        .setMessage(getString(R.string.sketch_background_clear_confirm_message))
        .setPositiveButton(getString(R.string.sketch_background_clear_confirm_button),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SketchActivity.this.clearBaseImage();
              } })
        .setCancelable(true)
        .show();
    }
    else {
      ImagePicker imagePicker = new ImagePicker();
      Bundle bundle = new Bundle();
      bundle.putBoolean("allow_sketch", false);
      imagePicker.setArguments(bundle);
      imagePicker.showDialog(this);
    }
  }
  
  /**
   * Asks for confirmation only when the layer reports strokes; on a clean layer the tap does
   * nothing.
   */
  private void onTrashButtonTapped() {
    if (getIsDirty()) {
      new AlertDialog.Builder(SketchActivity.this)
        .setTitle(R.string.sketch_trash_confirm_title_sketch_only)
        .setMessage(getString(R.string.sketch_trash_confirm_message_sketch_only))
        .setPositiveButton(getString(R.string.sketch_trash_confirm_button_sketch_only),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SketchActivity.this.clearSketchAndStickers();
              } })
        .setCancelable(true)
        .show();
    }
  }
  
  
  /**
   * The highlight is a background resource; resource 0 removes the other button's background, and
   * rebootSketchLayer reads that null background to tell whether the eraser is active.
   */
  private void selectMarkerButton() {
    markerButton.setBackgroundResource(R.drawable.sketching_selected_tool);
    eraserButton.setBackgroundResource(0);
  }
  
  private void selectEraserButton() {
    eraserButton.setBackgroundResource(R.drawable.sketching_selected_tool);
    markerButton.setBackgroundResource(0);
  }
  
  
  /**
   * Each size popup is shown together with the dismiss surface; a tap on the surface reaches
   * brushSizeClickListener, which hides both popups.
   */
  private void showMarkerSizeMenu() {
    markerSizePopup.setVisibility(View.VISIBLE);
    showMenuDismissSurface();
    markerSizePopupVisible = true;
  }
  
  private void hideMarkerSizeMenu() {
    markerSizePopup.setVisibility(View.GONE);
    hideMenuDismissSurface();
    markerSizePopupVisible = false;
  }
  
  private void showEraserSizeMenu() {
    eraserSizePopup.setVisibility(View.VISIBLE);
    showMenuDismissSurface();
    eraserSizePopupVisible = true;
  }
  
  private void hideEraserSizeMenu() {
    eraserSizePopup.setVisibility(View.GONE);
    hideMenuDismissSurface();
    eraserSizePopupVisible = false;
  }
  
  private void showMenuDismissSurface() {
    menuDismissSurface.setVisibility(View.VISIBLE);
  }
  
  private void hideMenuDismissSurface() {
    menuDismissSurface.setVisibility(View.GONE);
  }
  
  
  /**
   * Palette in swatch order; index 0 is the starting pen colour.
   */
  int[] colors = {0xff000000, 0xffff0000, 0xffff7f00, 0xffffff00, 0xff00ff00, 0xff0000ff,
      0xff4b0082, 0xff8f00ff, 0xff603311, 0xfffee8d6, 0xffffcc11, 0xffb22222, 0xffff1493,
      0xffff92bb, 0xff2b4f81, 0xff82cffd, 0xff488214, 0xff92cca6, 0xff555555, 0xff7f7f7f,
      0xffd3d3d3, 0xffffffff};
  
  private int currentPenColor = colors[0];
  private View currentSelectedView = null;
  
  /**
   * Switches the pen colour and moves the marker highlight onto the marker button, but leaves
   * selectedBrushButton unchanged. Only the previously stored swatch is reset, so at most one
   * swatch shows the selected background.
   */
  private void selectColor(ViewGroup selectedColorBlock, int selectedColor) {
    currentPenColor = selectedColor;
    penLayer.setPenColor(currentPenColor);
    selectMarkerButton();
    
    if (currentSelectedView != null) {
      currentSelectedView.setBackgroundColor(UNSELECTED_SWATCH_BACKGROUND_COLOR);
    }
    
    currentSelectedView = selectedColorBlock;
    currentSelectedView.setBackgroundColor(SELECTED_SWATCH_BACKGROUND_COLOR);
  }
  
  /**
   * Builds one swatch as nested frames: an outer container size dp square with 10dp side margins,
   * whose background shows selection; a hidden selection layer with 2dp padding holding a white
   * box with a drop shadow; and a swatch layer inset 8dp holding the colour box with a drop
   * shadow.
   */
  private FrameLayout makeColorBlock(int size, int color) {
    int convertDpToPixels = getAvocadoApp().convertDpToPixels(size);
    int margin = getAvocadoApp().convertDpToPixels(10f);
    int padding2 = getAvocadoApp().convertDpToPixels(2f);
    int padding8 = getAvocadoApp().convertDpToPixels(8f);
    
    FrameLayout newViewContainer = new FrameLayout(this);
    FrameLayout.LayoutParams paramsContainer = new FrameLayout.LayoutParams(
        convertDpToPixels,
        convertDpToPixels);
    paramsContainer.setMargins(margin, 0, margin, 0);
    newViewContainer.setLayoutParams(paramsContainer);
    newViewContainer.setBackgroundColor(UNSELECTED_SWATCH_BACKGROUND_COLOR);
    
    FrameLayout.LayoutParams matchParentLayout = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    
    FrameLayout selectionLayer = new FrameLayout(this);
    selectionLayer.setLayoutParams(matchParentLayout);
    selectionLayer.setPadding(padding2, padding2, padding2, padding2);
    selectionLayer.setVisibility(View.INVISIBLE);
    
    FrameLayout selectedContainerWithShadow = new FrameLayout(this);
    selectedContainerWithShadow.setLayoutParams(matchParentLayout);
    selectedContainerWithShadow.setBackgroundResource(R.drawable.rect_dropshadow);
    
    View colorSelectionView = new View(this);
    colorSelectionView.setLayoutParams(matchParentLayout);
    colorSelectionView.setBackgroundColor(0xFFFFFFFF);
    
    selectedContainerWithShadow.addView(colorSelectionView);
    selectionLayer.addView(selectedContainerWithShadow);
    
    FrameLayout colorSwatchLayer = new FrameLayout(this);
    colorSwatchLayer.setPadding(padding8, padding8, padding8, padding8);
    colorSwatchLayer.setLayoutParams(matchParentLayout);
    
    FrameLayout swatchContainerWithShadow = new FrameLayout(this);
    swatchContainerWithShadow.setLayoutParams(matchParentLayout);
    swatchContainerWithShadow.setBackgroundResource(R.drawable.rect_dropshadow);
    
    View swatchView = new View(this);
    swatchView.setLayoutParams(matchParentLayout);
    swatchView.setBackgroundColor(color);
    
    swatchContainerWithShadow.addView(swatchView);
    colorSwatchLayer.addView(swatchContainerWithShadow);
    
    newViewContainer.addView(selectionLayer);
    newViewContainer.addView(colorSwatchLayer);
    return newViewContainer;
  }
  
  
  /**
   * Replaces the layer to discard every stroke, then restores the chosen sizes and eraser mode
   * that createSketchLayer does not apply. The eraser check relies on selectEraserButton having
   * given the eraser button a background, and the layer is added back only after it is configured.
   */
  private void rebootSketchLayer() {
    ViewGroup canvas = (ViewGroup)findViewById(R.id.sketch_canvas);
    canvas.removeView(penLayer);
    createSketchLayer();
    if (markerBrushSize != null) penLayer.setMarkerBrushSize(markerBrushSize);
    if (eraserBrushSize != null) penLayer.setEraserBrushSize(eraserBrushSize);
    if (eraserButton.getBackground() != null) penLayer.enableEraserMode();
    canvas.addView(penLayer);
  }
  
  private void clearSketchAndStickers() {
    rebootSketchLayer();
  }
  
  private boolean getIsDirty() {
    return penLayer.getIsDirty();
  }
  
  /**
   * The bitmap is shown with a 750 ms fade-in, overriding the duration set in the animation
   * resource.
   */
  private void setBaseImage(Bitmap bmp) {
    baseImageSet = true;
    baseImageView.setImageBitmap(bmp);
    
    Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_alpha_to_opaque);
    fadeIn.setDuration(750);
    baseImageView.setAnimation(fadeIn);
  }
  
  /**
   * Clearing baseImageUri as well keeps onSaveInstanceState from bringing the removed background
   * back after recreation.
   */
  private void clearBaseImage() {
    baseImageView.setImageBitmap(null);
    baseImageSet = false;
    baseImageUri = null;
  }
  
  /**
   * Stores the uri for saved state, then asks Picasso to decode it at the display's pixel size
   * with centre cropping, matching the view's CENTER_CROP. This activity is the Picasso target, so
   * the bitmap arrives in onBitmapLoaded.
   */
  @Override
  public void onMediaPicked(Uri uri, Intent intent) {
    baseImageUri = uri;
    
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int height = metrics.heightPixels;
    int width = metrics.widthPixels;
    
    com.squareup.picasso.Picasso.with(this)
      .load(uri)
      .resize(width, height).centerCrop()
      .into(this);
  }
  
  @Override
  public void onMediaPicked(Bitmap bmp) {
    setBaseImage(bmp);
  }
  
  @Override
  public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom loadedFrom) {
    setBaseImage(bitmap);
  }
  
  /**
   * When loading fails, the current background stays, and baseImageUri still holds the failed uri.
   */
  @Override
  public void onBitmapFailed(Drawable drawable) {
    // no-op
  }
  
  @Override
  public void onPrepareLoad(Drawable drawable) {
    // no-op
  }
  
  
  /**
   * Leaving asks for confirmation only when the layer has strokes; otherwise the activity finishes
   * at once.
   */
  @Override
  protected void onCancelClicked() {
    if (getIsDirty()) {
      new AlertDialog.Builder(this)
        .setTitle(R.string.sketch_cancel_confirm_title)
        .setMessage(getString(R.string.sketch_cancel_confirm_message))
        .setPositiveButton(getString(R.string.sketch_cancel_confirm_button),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
              } })
        .setCancelable(true)
        .show();
    }
    else {
      finish();
    }
  }
  
  /**
   * With a background, the drawing cache of the whole canvas frame is captured, holding the
   * background and the strokes. Without one, a white bitmap the size of the pen bitmap gets the
   * strokes drawn on with the layer's own paint, so untouched or erased areas come out white.
   */
  @Override
  protected void onSaveClicked() {
    Bitmap composedBitmapIHope;
    
    if (baseImageSet) {
      FrameLayout fl = (FrameLayout)findViewById(R.id.sketch_canvas);
      fl.setDrawingCacheEnabled(true);
      fl.setBackgroundColor(0x0000FFFF);
      composedBitmapIHope = fl.getDrawingCache();
    }
    else {
      Bitmap penBitmap = penLayer.getBitmap();
      composedBitmapIHope = Bitmap.createBitmap(
          penBitmap.getWidth(),
          penBitmap.getHeight(),
          penBitmap.getConfig());
      
      composedBitmapIHope.eraseColor(Color.WHITE);
      
      Canvas canvas = new Canvas(composedBitmapIHope);
      canvas.drawBitmap(penBitmap, 0, 0, penLayer.getBitmapPaint());
    }
    
    // If the drawing cache came back null, nothing is written and the activity stays open.
    if (composedBitmapIHope != null) {
      File file = BitmapUtils.getNewCacheFileFromBitmap(composedBitmapIHope, "io.avocado.sketch", this);
      Uri imageUri = Uri.fromFile(file);
      Intent intent = new Intent();
      intent.putExtra("uri", imageUri.toString());
      setResult(RESULT_OK, intent);
      finish();
    }
  }
  
  /**
   * The clicked view is the outer FrameLayout from makeColorBlock, hence the cast to ViewGroup.
   */
  private class ColorClicker implements View.OnClickListener {
    private int color = 0;
    
    public ColorClicker(int color) {
      this.color = color;
    }
    
    @Override
    public void onClick(View view) {
      selectColor((ViewGroup)view, this.color);
    }
  }
  
  /**
   * Shared by all six size buttons and the dismiss surface. Sizes are 6, 12 and 27 for both tools,
   * and each is also stored in its field in the same expression so rebootSketchLayer can re-apply
   * it; a surface tap hides both popups, as only one can be open.
   */
  private View.OnClickListener brushSizeClickListener
  = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      if (v == markerSizeThin) {
        penLayer.setMarkerBrushSize(markerBrushSize = 6f);
        hideMarkerSizeMenu();
      }
      else if (v == markerSizeMid) {
        penLayer.setMarkerBrushSize(markerBrushSize = 12f);
        hideMarkerSizeMenu();
      }
      else if (v == markerSizeThick) {
        penLayer.setMarkerBrushSize(markerBrushSize = 27f);
        hideMarkerSizeMenu();
      }
      else if (v == eraserSizeThin) {
        penLayer.setEraserBrushSize(eraserBrushSize = 6f);
        hideEraserSizeMenu();
      }
      else if (v == eraserSizeMid) {
        penLayer.setEraserBrushSize(eraserBrushSize = 12f);
        hideEraserSizeMenu();
      }
      else if (v == eraserSizeThick) {
        penLayer.setEraserBrushSize(eraserBrushSize = 27f);
        hideEraserSizeMenu();
      }
      else if (v == menuDismissSurface) {
        hideMarkerSizeMenu();
        hideEraserSizeMenu();
      }
    }
  };
}
