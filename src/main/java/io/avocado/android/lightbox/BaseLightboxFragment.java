/*
 * Shows one item at a time from an indexed source that subclasses supply through getImageUrl,
 * getVideoUrl, getCaption and getCount. Items are shown in a two-slot ViewSwitcher that alternates
 * on each swipe. currentViewerIndex picks the item and the displayed switcher child picks the
 * slot. renderImage loads the item's image into a slot with Picasso, attaches a PhotoViewAttacher
 * for zoom and sets the caption once loading ends. A shared GestureDetector, handed to each
 * attacher, turns horizontal flings into wrap-around index changes, single taps into video
 * requests and long presses into a share chooser, and item changes and video taps are reported to
 * a LightboxListener set by the host.
 */
package io.avocado.android.lightbox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.photoview.library.PhotoViewAttacher;

import java.io.File;

public abstract class BaseLightboxFragment extends SherlockFragment {

    /**
     * The hosting activity, taken in onCreate before any view exists; Picasso, the gesture
     * detector and the animations are built from it.
     */
    private Context mContext;

    /**
     * Receives item changes from flings and video taps; onSingleTapConfirmed skips its call when
     * this is null.
     */
    private LightboxListener mLightboxListener;
    
    /**
     * Position of the shown item in the subclass's data, 0 to getCount() - 1; it is saved in
     * onSaveInstanceState and read back in onCreate, so a recreated fragment reopens on the same
     * item.
     */
    private int currentViewerIndex;
    /**
     * Loaded in onCreateView; a forward swipe pairs slideRightIn with slideLeftOut and a backward
     * swipe pairs slideLeftIn with slideRightOut.
     */
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;

    /**
     * One attacher per switcher slot, indexed like imageViews; renderImage replaces a slot's
     * attacher each time it draws into that slot.
     */
    private PhotoViewAttacher[] mAttachers;
    private GestureDetector mGestureDetector;

    private ViewSwitcher mediaSwitcher;
    /**
     * imageViewWrapper, imageViews and videoPlaybackThumbnail are parallel two-element arrays, one
     * entry per switcher child, filled together in onCreateView.
     */
    private RelativeLayout[] imageViewWrapper;
    private ImageView[] imageViews;
    private TextView captionView;
    private ImageView[] videoPlaybackThumbnail;

    /**
     * Image URL of the shown item, or null for a placeholder item; a long press reloads it for
     * sharing, and it is kept in the saved state.
     */
    private String currentDisplayedImageUrl;
    /**
     * Video URL of the shown item; a non-empty value makes a single tap call onLightboxVideoClick.
     */
    private String currentDisplayedVideoUrl;

    private View mInflatedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getSherlockActivity();
        // Without saved state the index keeps its default of 0 unless the host sets it with
        // setCurrentViewerIndex.
        if (savedInstanceState != null) {
            currentViewerIndex = savedInstanceState.getInt("currentViewerIndex", 0);
            currentDisplayedImageUrl = savedInstanceState.getString("currentDisplayedImageUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mInflatedView = inflater.inflate(R.layout.lightbox_main, container, false); 
        if (mInflatedView != null) {
            captionView = (TextView) mInflatedView.findViewById(R.id.media_leaf_caption);
            captionView.setTypeface( Typefaces.getAppDefaultTypeface((AvocadoApplication) getSherlockActivity().getApplication()) );
            mediaSwitcher = (ViewSwitcher) mInflatedView.findViewById(R.id.media_switcher);
            // Both switcher children are built in code. Each is a RelativeLayout filling the
            // switcher, holding a full-size FIT_CENTER image and a centred play badge that starts
            // hidden.
            if (mediaSwitcher != null) {
                imageViewWrapper = new RelativeLayout[2];
                imageViews = new ImageView[2];
                mAttachers = new PhotoViewAttacher[2];
                videoPlaybackThumbnail = new ImageView[2];
                for (int i = 0; i < 2; i++) {
                    imageViewWrapper[i] = new RelativeLayout(getSherlockActivity());
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    imageViewWrapper[i].setLayoutParams(layoutParams);
                    
                    imageViews[i] = new ImageView(getSherlockActivity());
                    RelativeLayout.LayoutParams imageLayoutParams 
                        = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                    imageViews[i].setLayoutParams(imageLayoutParams);
                    imageViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                    
                    videoPlaybackThumbnail[i] = new ImageView(getSherlockActivity());
                    RelativeLayout.LayoutParams thumbnailLayoutParams
                        = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                    thumbnailLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    videoPlaybackThumbnail[i].setLayoutParams(thumbnailLayoutParams);
                    videoPlaybackThumbnail[i].setImageResource(R.drawable.play_button);
                    videoPlaybackThumbnail[i].setVisibility(View.GONE);
                    
                    // The badge is added second, so it draws above the image.
                    imageViewWrapper[i].addView(imageViews[i]);
                    imageViewWrapper[i].addView(videoPlaybackThumbnail[i]);
                    mediaSwitcher.addView(imageViewWrapper[i]);
                }
            }
            // Built before renderImage below, because each LightboxPhotoViewAttacher copies this
            // detector when it is constructed.
            mGestureDetector = new GestureDetector(mContext, new FlingGestureDetector());
            slideLeftOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out);
            slideRightOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out);
            slideLeftIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_left_in);
            slideRightIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_right_in);
            // The first render targets slot 0, and renderImage makes that slot the displayed
            // child.
            renderImage(0);
            return mInflatedView;
        }
        return null;        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read back in onCreate.
        outState.putInt("currentViewerIndex", currentViewerIndex);
        outState.putString("currentDisplayedImageUrl", currentDisplayedImageUrl);
        super.onSaveInstanceState(outState);
    }
    
    protected void renderImage (final int imageViewIndex) {

        ImageView imageView = imageViews[imageViewIndex];
        final ImageView videoPlaybackImage = videoPlaybackThumbnail[imageViewIndex];
        // The slot not being drawn into: index 1 maps to 0 and any other index maps to 1.
        ImageView otherImageView = imageViews[imageViewIndex == 1 ? 0 : 1];
        if (imageView != null) {
            // Callers that reload redraw slot 0, so the slot drawn into is the one shown.
            if (mediaSwitcher.getDisplayedChild() != imageViewIndex) {
                mediaSwitcher.setDisplayedChild(imageViewIndex);
            }
            // An empty URL is treated like a missing one, so both reach the placeholder branch
            // when there are items.
            String url = getImageUrl(currentViewerIndex);
            if (url != null && url.equals("")) {
                url = null;
            }
            final String caption = getCaption(currentViewerIndex);
            
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each render wraps the slot's image view in a fresh attacher. Clearing the other
            // slot's touch listener leaves touch handling to the image being drawn.
            mAttachers[imageViewIndex] = new LightboxPhotoViewAttacher(imageView);
            if (otherImageView != null) {
                otherImageView.setOnTouchListener(null);
            }

            // An item without an image gets the default drawable and its caption at once, and its
            // play badge stays hidden even when it has a video URL. With no items, getCount is 0,
            // so the load branch below runs instead.
            if (url == null && getCount() > 0) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar_left));
                currentDisplayedImageUrl = null;
                currentDisplayedVideoUrl = getVideoUrl(currentViewerIndex);
                if (videoPlaybackImage != null) {
                    videoPlaybackImage.setVisibility(View.GONE);
                }
                trimAndSetCaption (caption);
            } else {
                currentDisplayedImageUrl = url;
                currentDisplayedVideoUrl = getVideoUrl(currentViewerIndex);
                // Captured so the callbacks can tell whether the user moved on before the load
                // ended. For example, a load started for item 3 that finishes after a swipe to
                // item 4 leaves the caption and badge alone.
                final int viewerIndex = currentViewerIndex;
                if (videoPlaybackImage != null) {
                    videoPlaybackImage.setVisibility(View.GONE);
                }
                // Stays as the caption until onSuccess or onError replaces it.
                captionView.setText(getString(R.string.cool_list_loading));
                // noFade makes the loaded image appear without Picasso's fade-in.
                Picasso.with(mContext)
                        .load(url)
                        .noFade()
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Only the item still current updates the caption and badge.
                                if (viewerIndex == currentViewerIndex) {
                                    trimAndSetCaption(caption);
                                    if (currentDisplayedVideoUrl != null && videoPlaybackImage != null) {
                                        videoPlaybackImage.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Update the attacher with the current Image
                                mAttachers[imageViewIndex].update();                                
                            }
    
                            @Override
                            public void onError() {
                                // On failure the caption still replaces the loading text, but the
                                // play badge stays hidden.
                                if (viewerIndex == currentViewerIndex) {
                                    trimAndSetCaption(caption);
                                }
                            }
                        });
            }
        }        
    }

    /**
     * Sets the caption below the image. If the caption ends with ".jpg", ".png",
     * ".jpeg" or ".gif", or is blank or null, it is not displayed at all.
     */
    private void trimAndSetCaption(String caption) {
        if (caption == null) {
            captionView.setText(null);
        } else {
            caption = caption.trim();
            // The lowercase copy is used only for the suffix test, so "IMG.JPG" is hidden while a
            // kept caption keeps its own case.
            String lowercaseCaption = caption.toLowerCase();
            if (caption.length() == 0 
                || lowercaseCaption.endsWith(".jpg") 
                || lowercaseCaption.endsWith(".png") 
                || lowercaseCaption.endsWith(".jpeg") 
                || lowercaseCaption.endsWith(".gif")) {
                caption = null;
            }
            captionView.setText(caption);
        }
    }
    
    /**
     * Subclasses look these up by item index, 0 to getCount() - 1; the subclasses shown return
     * null when they have no cursor.
     */
    protected abstract String getCaption(int index);

    protected abstract String getImageUrl(int index);
    
    protected abstract String getVideoUrl(int index);
    
    protected abstract int getCount();

    /**
     * Only supplies the rows; the activities call renderImage afterwards to show them.
     */
    protected abstract void setCursor(Cursor cursor);

    /**
     * Only stores the index; nothing is redrawn until renderImage is called, as the activities do
     * right after.
     */
    protected void setCurrentViewerIndex(int index) {
        currentViewerIndex = index;
    }
    
    /**
     * Sends a touch on either image to that slot's attacher; any view other than imageViews[0] is
     * treated as slot 1.
     */
    private class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int imageNum = view == imageViews[0] ? 0 : 1;
            return mAttachers[imageNum].onTouch(view, motionEvent);
        }
        
    }
    
    /**
     * Gesture callbacks for the detector shared with both attachers, all acting on
     * currentViewerIndex and the switcher.
     */
    private class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * A fling counts only when vertical drift is at most MAX_Y, horizontal travel exceeds
         * MIN_X and horizontal speed exceeds MIN_VELOCITY; positions come from MotionEvent pixels
         * and velocity from the detector.
         */
        private final int MAX_Y = 250;
        private final int MIN_X = 120;
        private final int MIN_VELOCITY = 200;
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    
            int count = getCount();
            boolean eventHandled = false;
            // With fewer than two items there is nothing to switch to, so the fling is reported
            // unhandled.
            if (count >= 2) {
                try {
                    if (Math.abs(e1.getY() - e2.getY()) > MAX_Y) { return false; }
                    if ((e1.getX() - e2.getX()) > MIN_X && Math.abs(velocityX) > MIN_VELOCITY) {
                        // right to left swipe
                        if (currentViewerIndex < count - 1) {
                            // The finger moved left, so the index advances and wraps from the last
                            // item to the first; with 5 items, index 4 becomes 0.
                            currentViewerIndex++;
                        } else {
                            currentViewerIndex = 0;
                        }
                        mediaSwitcher.setInAnimation(slideRightIn);
                        mediaSwitcher.setOutAnimation(slideLeftOut);
                        // showNext flips to the other slot, and that newly displayed slot is then
                        // rendered with the new index while it animates in.
                        mediaSwitcher.showNext();
                        int index = mediaSwitcher.getDisplayedChild();
                        renderImage(index); 
                        mLightboxListener.onLightboxItemChange(currentViewerIndex);
                        eventHandled = true;
                    } else if ((e2.getX() - e1.getX()) > MIN_X && Math.abs(velocityX) > MIN_VELOCITY) {
                        // left to right swipe
                        if (currentViewerIndex > 0) {
                            // Stepping back wraps from the first item to the last; with 5 items,
                            // index 0 becomes 4.
                            currentViewerIndex--;
                        } else {
                            currentViewerIndex = count - 1;
                        }
                        mediaSwitcher.setInAnimation(slideLeftIn);
                        mediaSwitcher.setOutAnimation(slideRightOut);
                        // With two children, showPrevious also lands on the other slot, which is
                        // then rendered the same way.
                        mediaSwitcher.showPrevious();
                        int index = mediaSwitcher.getDisplayedChild();
                        renderImage(index);
                        mLightboxListener.onLightboxItemChange(currentViewerIndex);
                        eventHandled = true;
                    }                
                } catch (Exception e) {
                    // Any exception while switching is printed, and the fling is reported as
                    // unhandled.
                    e.printStackTrace();
                }        
            }
            return eventHandled;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only items with a video URL are passed on; the tap then still goes to the default
            // handling.
            if (!TextUtils.isEmpty(currentDisplayedVideoUrl)) {
                if (mLightboxListener != null) {
                    mLightboxListener.onLightboxVideoClick(currentDisplayedVideoUrl);
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override 
        public boolean onDown(final MotionEvent e) {

            return true;
        }
        
        /**
         * Creates an object that we will load the image into so that we can
         * share it.
         */
        private Target mTarget = new Target() {
            
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
            
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                
                // The bitmap is written to a new external file and shared by its file URI as a
                // PNG.
                Intent photoShareIntent = new Intent(Intent.ACTION_SEND);
                photoShareIntent.setType("image/png");
                File f = BitmapUtils.getNewExternalFileFromBitmap(bitmap,
                        "a_photo_from_avocado", mContext);
                Uri imageUri = Uri.fromFile(f);
                photoShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                // specifically add an htc specific intent
                Intent htcShareIntent = new Intent("android.intent.action.SEND_MSG");
                htcShareIntent.setType("image/png");
                htcShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                // The chooser lists apps for the standard send intent, and EXTRA_INITIAL_INTENTS
                // places the extra SEND_MSG intent among the first choices.
                Intent chooserIntent = Intent.createChooser(photoShareIntent, getResources().getText(R.string.media_share_prompt));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { htcShareIntent });
                startActivity(chooserIntent);
            }
            
            // A failed load starts no share and shows nothing.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
        };
        
        @Override
        public void onLongPress(MotionEvent e) {
            // Loads the current image again into mTarget, which opens the share chooser once the
            // bitmap arrives.
            Picasso.with(mContext)
                    .load(currentDisplayedImageUrl)
                    .into(mTarget);
        }
                
    }
    
    private class LightboxPhotoViewAttacher extends PhotoViewAttacher {

        public LightboxPhotoViewAttacher(ImageView imageView) {
            super(imageView);
            // The right side is the fragment's detector, so this replaces the attacher's own
            // detector and its gestures reach FlingGestureDetector. The copy is non-null only
            // because onCreateView builds the detector before its first renderImage.
            mGestureDetector = BaseLightboxFragment.this.mGestureDetector;
        }
        
    }

    public void setLightboxListener(LightboxListener listener) {
        mLightboxListener = listener;
    }
    
    /**
     * Host callbacks: the new item index after a fling, and the video URL after a tap on a video
     * item.
     */
    public interface LightboxListener {

        void onLightboxItemChange(int position);
        void onLightboxVideoClick(String videoUrl);
        
    }
    
    
}
