/*
 * Shows a swipeable, full-screen viewer over a list of media items passed in the launching intent,
 * keeping the position in curIndex. onCreate builds two image views inside a ViewSwitcher, loads
 * the list and starting position, wires a gesture detector to both views and renders the first
 * one. Each fling moves curIndex with wrap-around, flips the switcher and calls renderImage on
 * whichever child is now displayed, which shows a spinner and loading caption until the download
 * callback restores full size and the real caption. A long press shares the displayed bitmap
 * through a chooser.
 */
package io.avocado.android.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.UrlImageViewHelper;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.apiclient.AvocadoMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaViewerActivity extends BaseActivity {
	/**
	 * Filled in onCreate from the "item-data" extra, in the order the extra's array holds the
	 * items.
	 */
	List<AvocadoMedia> media;
	/**
	 * Position in media of the item being shown; the intent's "startingIndex" sets it unless a
	 * saved "currentIndex" is present, and onFling moves it with wrap-around.
	 */
	int curIndex = 0;
    private TextView captionView;
    private ViewSwitcher mediaSwitcher;
    /**
     * Exactly two views, alternated by mediaSwitcher, so the outgoing image stays visible while
     * the incoming one slides in and loads.
     */
    private ImageView[] imageViews;
    private GestureDetector gestureDetector;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;


    public void onCreate(Bundle savedInstanceState){
    	Log.i("AvocadoApp", "Initializing media view.");
        super.onCreate(savedInstanceState);
        // hide the title bar
        requestWindowFeature(1L);
        setContentView(R.layout.media_browser);

        this.captionView = (TextView) super.findViewById(R.id.media_leaf_caption);

        mediaSwitcher = (ViewSwitcher) findViewById(R.id.media_switcher);
        if(mediaSwitcher != null){
            // The switcher pages between two children, so two views are enough for any list
            // length.
            imageViews = new ImageView[2];
            for(int i = 0 ; i < 2 ; ++i){
                imageViews[i] = new ImageView(this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
                layoutParams.gravity = Gravity.CENTER;
                imageViews[i].setLayoutParams(layoutParams);
                mediaSwitcher.addView(imageViews[i]);
            }
        }

        if(this.captionView!=null){
        	
        	setDefaultTypeface(captionView);
            setDefaultTypeface((TextView) findViewById(R.id.leaf_cancel_text));
        	
	        // The extra is read as an Object array and each element is cast, so a non-AvocadoMedia
	        // element fails with a ClassCastException here.
	        Object[] mediaInfo = (Object[]) getIntent().getExtras().getSerializable("item-data");
	        this.media=new ArrayList<AvocadoMedia>(mediaInfo.length);
	        for(int i=0;i< mediaInfo.length;i++){
	        	media.add((AvocadoMedia)mediaInfo[i]);
	        }
	        
	        curIndex = getIntent().getExtras().getInt("startingIndex");

	        View cancelButton = super.findViewById(R.id.leaf_cancel);
	        cancelButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	                finish();
	            }
	        });
	        
	        gestureDetector = new GestureDetector(this, new FlingGestureDetector());
	        TouchListener flingGestureDetector = new TouchListener();
	        imageViews[0].setOnTouchListener(flingGestureDetector);
	        imageViews[1].setOnTouchListener(flingGestureDetector);

            // A saved index replaces the intent's starting index so a recreated activity reopens
            // on the same item.
            if(savedInstanceState != null){
                this.curIndex = savedInstanceState.getInt("currentIndex", 0);
            }

            slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
            slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
            slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_from_left_in);
            slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_from_right_in);

            // Child 0 is rendered because it is the child a newly built switcher displays.
            renderImage(0);
        }
    }

    /**
     * Only the index is saved; the list is rebuilt from the intent extras on recreation.
     */
    public void onSaveInstanceState(Bundle outState){
        outState.putInt("currentIndex" , curIndex);
        super.onSaveInstanceState(outState);
    }

    //renders the imageView at index of the ViewSwitcher
    private void renderImage(int imageViewIndex){
        //find current media in list
        AvocadoMedia mediaItem=media.get(curIndex);
        if(mediaItem==null)return;

        final ImageView imageView = imageViews[imageViewIndex];
        if(imageView!=null) {
            final String caption = mediaItem.getCaption();
    		// The view becomes a 50x50 rotating loading image. The callback restores it to
    		// FILL_PARENT in both dimensions.
    		imageView.setImageResource(R.drawable.loading_white);
            imageView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.clockwise_rotate));
            // FILL_PARENT is captured in final locals so the asynchronous callback can restore the
            // size that onCreate originally set.
            final int oldLayoutWidth = FrameLayout.LayoutParams.FILL_PARENT;
            imageView.getLayoutParams().width = 50;
            final int oldLayoutHeight = FrameLayout.LayoutParams.FILL_PARENT;
            imageView.getLayoutParams().height = 50;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            DisplayMetrics dm = getResources().getDisplayMetrics();

            //determine the url to use based on density
            String url = null;
            // Screens at DENSITY_HIGH or above prefer the large URL. Otherwise, or when it is
            // null, medium is used, then small. If all three are null, no download starts, the empty
            // thumbnail is shown at full size and the caption is left unchanged.
            if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH && mediaItem.getLargeUrl() != null) {
                url = mediaItem.getLargeUrl().toString();
            }
            if (url == null) {
                if (mediaItem.getMediumUrl() != null) {
                    url = mediaItem.getMediumUrl().toString();
                } else if (mediaItem.getSmallUrl() != null) {
                    url = mediaItem.getSmallUrl().toString();
                }
            }

            //render the image/caption
            if (url != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The callback runs once the drawable is set; it stops the spinner, returns the
                // view to full size, then decides on the caption.
                UrlImageViewHelper.getInstance().setUrlDrawable(imageView, url, R.drawable.media_thumbnail_empty, -1, -1, UrlImageViewHelper.sNoCacheTag, null, new UrlImageViewHelper.ImageSetListener() {
                    public void onImageSet(UrlImageViewHelper.DownloadResult imageData) {
                        imageView.clearAnimation();
                        imageView.getLayoutParams().width = oldLayoutWidth;
                        imageView.getLayoutParams().height = oldLayoutHeight;

                        String trimmedCaption = null;
                        if (caption != null) {
                            trimmedCaption = caption.trim();
                            String lowerCaps = trimmedCaption.toLowerCase();

                            // Captions that are blank or just a file name are hidden: "
                            // IMG_01.JPG " trims and lowercases to "img_01.jpg", which ends in
                            // ".jpg", so the caption view is set to GONE.
                            if (trimmedCaption.length() == 0 || lowerCaps.endsWith(".jpg") || lowerCaps.endsWith(".png") || lowerCaps.endsWith(".jpeg") || lowerCaps.endsWith(".gif"))
                                trimmedCaption = null;
                        }
                        setLightTypeface(captionView);
                        if (trimmedCaption != null) {
                            captionView.setText(trimmedCaption);
                            captionView.setVisibility(View.VISIBLE);
                        } else {
                            captionView.setText("");
                            captionView.setVisibility(View.GONE);
                        }
                    }
                });

                // The bold loading text stays until the callback switches to the light typeface
                // and sets the real caption.
                captionView.setText(getString(R.string.cool_list_loading));
                setBoldTypeface(captionView);
                captionView.setVisibility(View.VISIBLE);
            } else {
                imageView.clearAnimation();
                imageView.setImageResource(R.drawable.media_thumbnail_empty);
                imageView.getLayoutParams().width = oldLayoutWidth;
                imageView.getLayoutParams().height = oldLayoutHeight;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;
        // The home item returns to the tab screen, clearing activities above it, and reports the
        // event handled; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, TabBarActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }
    
    /**
     * Recognises horizontal flings for paging and long presses for sharing; distances are compared
     * in raw pixels.
     */
    private class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		        
		        /**
		         * A fling whose vertical travel exceeds this is ignored, so mostly vertical
		         * gestures never page.
		         */
		        private final int MAX_Y = 250;
		        private final int MIN_X = 120;
		        private final int MIN_VELOCITY = 200;
		        
		        @Override
		        public boolean onDown(MotionEvent e) {
		                // Returning true claims the gesture from its first touch; otherwise the
		                // detector's result makes the touch listener return false and later events
		                // would not reach onFling or onLongPress.
		                return true;
		        }
		        
		        @Override
		        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		                boolean result = false;
		                try {
		                		// With fewer than two items paging would only redraw the same
		                		// item, so the fling is not consumed.
		                		if(media.size()<2)return false;
		                        if (Math.abs(e1.getY()-e2.getY()) > MAX_Y) return false;    
		                        // right to left swipe
		                        if(e1.getX() - e2.getX() > MIN_X && Math.abs(velocityX) > MIN_VELOCITY) {
		                        	// Wraps forward: with three items, index 2 becomes 0.
		                        	if(curIndex<(media.size()-1))curIndex++;
		                        	else curIndex=0;
		                        	
		                        	mediaSwitcher.setInAnimation(slideRightIn);
		                        	mediaSwitcher.setOutAnimation(slideLeftOut);
		                        	// The switcher is flipped before rendering so renderImage
		                        	// loads the new index into the child that just became visible.
		                        	mediaSwitcher.showNext();
		                            int currentChild = mediaSwitcher.getDisplayedChild();
		                        	renderImage(currentChild);
		                        	result=true;
		                        } else
		                        // left to right swipe
		                        if(e2.getX() - e1.getX() > MIN_X && Math.abs(velocityX) > MIN_VELOCITY) {
		                        	// Wraps backward: with three items, index 0 becomes 2.
		                        	if(curIndex>0)curIndex--;
		                        	else curIndex=media.size()-1;

		                        	mediaSwitcher.setInAnimation(slideLeftIn);
		                        	mediaSwitcher.setOutAnimation(slideRightOut);
		                        	mediaSwitcher.showPrevious();
		                            int currentChild = mediaSwitcher.getDisplayedChild();
		                        	renderImage(currentChild);
		                        	result=true;
		                        }
		                } catch (Exception e) {
		                		e.printStackTrace();
		                }
		                return result;
		        }

        @Override
        public void onLongPress(MotionEvent e){
            // Sharing only happens when the displayed view holds a BitmapDrawable; a placeholder
            // or other drawable type makes the long press do nothing.
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            final int currentView = mediaSwitcher.getDisplayedChild();
            Drawable d = imageViews[currentView].getDrawable();
            BitmapDrawable bd;
            if(d instanceof BitmapDrawable){
                bd = (BitmapDrawable)imageViews[currentView].getDrawable();
                Bitmap b = bd.getBitmap();
                // The bitmap is written to an external file so other apps can read it through a
                // file URI.
                File imageFile = BitmapUtils.getNewExternalFileFromBitmap(b, "a_photo_from_avocado", MediaViewerActivity.this);
                Uri uri = Uri.fromFile(imageFile);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // A second intent with the "android.intent.action.SEND_MSG" action and the same
                // PNG stream is added to the chooser as an extra initial choice next to the
                // ACTION_SEND targets.
                Intent htcIntent = new Intent("android.intent.action.SEND_MSG");
                htcIntent.setType("image/png");
                htcIntent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent openInChooser = Intent.createChooser(sendIntent, getResources().getText(R.string.media_share_prompt));
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { htcIntent });
                MediaViewerActivity.this.startActivity(openInChooser);
            }
        }

		}
		
		    /**
		     * Forwards every touch on both image views to the shared gesture detector and returns
		     * its result as the consumed flag.
		     */
		    private class TouchListener implements View.OnTouchListener {
            public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
            }
    }
}
