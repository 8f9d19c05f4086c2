/*
 * Shows one media item from the media-items provider full screen, with its caption, and lets the
 * user swipe between items, long-press to share and delete the item. onCreateView builds two image
 * slots inside a ViewSwitcher and starts a cursor loader. onLoadFinished moves the cursor to the
 * row whose _id equals mId and renders it into child 0. Each fling moves that same cursor forward
 * or back, wrapping at the ends, then renders the row into the newly shown child. The cursor's
 * current row is the shared state that sharing, deleting and flinging all read. A content
 * observer, registered from onResume to onPause, forces a reload whenever media items change.
 */
package io.avocado.android.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.UrlImageViewHelper;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.util.DetachableResultReceiver;
import io.avocado.android.video.VideoUtils;

import java.io.File;

/**
 * The fragment is its own loader callback: it passes itself to initLoader and restartLoader, so
 * onCreateLoader and onLoadFinished run on this instance.
 */
public class NewMediaViewerFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * One key serves three bundles: the fragment arguments, the saved instance state and the
	 * loader args.
	 */
	public static final String EXTRA_ID = "io.avocado.android.media.MediaViewerActivity.ID";
    private static String LOG_TAG="AvocadoApp";

    private GestureDetector gestureDetector;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;

    /**
     * Root of the inflated layout, kept so setDefaultTypefaceByViewId can find views after
     * onCreateView.
     */
    private View mInflatedView;
    /**
     * Null until a load finds the row for mId. Its position marks the displayed item, and share,
     * delete and fling all return early while it is null.
     */
    private Cursor mCursor;
    /**
     * Id of the item to show. Flings update it, so saved state and reloads land on the item last
     * swiped to.
     */
    private long mId;
    private ViewSwitcher mediaSwitcher;
    private TextView captionView;
    /**
     * Each array has two slots, indexed by ViewSwitcher child: slot idx holds the wrapper, image
     * view and play overlay for child idx.
     */
    private RelativeLayout imageViewWrapper[];
    private ImageView imageViews[];
    private ImageView videoPlaybackThumbnail[];

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflatedView = inflater.inflate(R.layout.new_media_fragment_content, container, false);

        captionView = (TextView) mInflatedView.findViewById(R.id.media_leaf_caption);
        mediaSwitcher = (ViewSwitcher)mInflatedView.findViewById(R.id.media_switcher);

        // The size is 2 because a ViewSwitcher accepts exactly two children; adding a third view
        // throws.
        imageViewWrapper = new RelativeLayout[2];
        imageViews       = new ImageView[2];
        videoPlaybackThumbnail = new ImageView[2];

        for (int idx=0; idx<2; idx++) {
            imageViewWrapper[idx] = new RelativeLayout(getSherlockActivity());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            imageViewWrapper[idx].setLayoutParams(layoutParams);

            imageViews[idx] = new ImageView(getSherlockActivity());
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            imageViews[idx].setLayoutParams(relativeLayoutParams);
            imageViews[idx].setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViews[idx].setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Play-button overlay, centred over the image, kept GONE until a video's image has
            // been set.
            videoPlaybackThumbnail[idx] = new ImageView(getSherlockActivity());
            relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoPlaybackThumbnail[idx].setLayoutParams(relativeLayoutParams);
            videoPlaybackThumbnail[idx].setImageResource(R.drawable.play_button);
            videoPlaybackThumbnail[idx].setVisibility(View.GONE);

            // The image is added before the overlay, so the overlay draws on top of it.
            imageViewWrapper[idx].addView(imageViews[idx]);
            imageViewWrapper[idx].addView(videoPlaybackThumbnail[idx]);

            mediaSwitcher.addView(imageViewWrapper[idx]);
        }

        setDefaultTypeface(captionView);

		// Both image views feed this one detector through TouchListener. Fling and long press only
		// arrive because FlingGestureDetector.onDown returns true.
		gestureDetector  = new GestureDetector(getSherlockActivity(), new FlingGestureDetector());
        TouchListener touchListener = new TouchListener();
        imageViews[0].setOnTouchListener(touchListener);
        imageViews[1].setOnTouchListener(touchListener);

        slideLeftOut   = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.slide_left_out);
        slideRightOut  = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.slide_right_out);
        slideLeftIn  = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.slide_from_left_in);
        slideRightIn = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.slide_from_right_in);

		// After recreation mId is read from the saved state, otherwise from the fragment
		// arguments. After recreation the loader is restarted so a fresh query runs; on first
		// creation initLoader reuses an existing loader with this id if there is one.
		if(savedInstanceState != null){
            Log.i(LOG_TAG,"savedInstanceState is not null");
            if (getArguments() != null){
                // A saved mId wins, and the argument value is only the fallback.
                mId = savedInstanceState.getLong(EXTRA_ID, getArguments().getLong(EXTRA_ID));
                Bundle args = new Bundle();
                args.putLong(EXTRA_ID, mId);
                getSherlockActivity().getSupportLoaderManager().restartLoader(MediaItemsQuery._TOKEN, args, this);
            }
		}
        else{
            Log.i(LOG_TAG,"savedInstanceState is null");
            if (getArguments() != null){
                mId = getArguments().getLong(EXTRA_ID, 0);
                getSherlockActivity().getSupportLoaderManager().initLoader(MediaItemsQuery._TOKEN, null, this);
            }
        }
		Log.i(LOG_TAG,"media id "+mId);
        return mInflatedView;
    }

	/**
	 * Saves mId so a recreated fragment shows the item last swiped to, not the one it was opened
	 * with.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(EXTRA_ID, mId);
		super.onSaveInstanceState(outState);
	}


    @Override
    public void onResume() {
        super.onResume();

        // Reload when the media items change
        getSherlockActivity().getContentResolver().
                registerContentObserver(AvocadoContract.MediaItems.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so a paused fragment does not force reloads.
        getSherlockActivity().getContentResolver().
                unregisterContentObserver(mObserver);
    }

	/**
	 * Sets mId and restarts the loader, and onLoadFinished then seeks to that id. With no activity
	 * attached, only mId changes and no load starts.
	 */
	void showMediaId(long id){
		Log.i(LOG_TAG,"trying to show "+id);
		mId = id;
        if (getSherlockActivity() != null) {
            Bundle args = new Bundle();
            args.putLong(EXTRA_ID, id);
            Log.i(LOG_TAG,"restarting loader");
            getSherlockActivity().getSupportLoaderManager().restartLoader(MediaItemsQuery._TOKEN, args, this);
        }
	}

    /** Share the current photo being displayed. */
    public void shareCurrentPhoto() {
        // Null when no load has matched mId, so there is nothing to share.
        if (mCursor == null) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Read from the cursor's current row, which is the item on screen.
        String videoUrl = mCursor.getString(MediaItemsQuery.VIDEO_URL);
        boolean isVideo = !TextUtils.isEmpty(videoUrl);

        if (isVideo) {
            shareIntent.setType("video/mp4");
            // If video is not downloaded, don't allow it to be shared.
            if (!VideoUtils.isDownloaded(getSherlockActivity(), videoUrl)) {
                Toast.makeText(getSherlockActivity(),
                        getString(R.string.video_not_downloaded_error), Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            shareIntent.setType("image/jpg");
        }

        // Flings render into the child they switch to, so the displayed child's image view holds
        // the current row's image.
        int displayedChild = mediaSwitcher.getDisplayedChild();

        Drawable currentImageDrawable = imageViews[displayedChild].getDrawable();

        // A photo is shared only when the view holds a BitmapDrawable; with any other drawable
        // nothing happens.
        if (!isVideo && (currentImageDrawable instanceof BitmapDrawable)) {

            BitmapDrawable bmpDrawable =(BitmapDrawable)imageViews[displayedChild].getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();
            // The bitmap is written to an external file so the receiving app can open it through a
            // file Uri.
            File f = BitmapUtils.getNewExternalFileFromBitmap(bmp,
                    "a_photo_from_avocado", getSherlockActivity());
            Uri imageUri = Uri.fromFile(f);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            // An extra SEND_MSG intent for HTC devices, pointing to the same Uri, is offered
            // through INITIAL_INTENTS below.
            Intent htcIntent = new Intent("android.intent.action.SEND_MSG");
            htcIntent.setType("image/jpg");
            htcIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            Intent chooser = Intent.createChooser(shareIntent,
                    getResources().getText(R.string.media_share_prompt));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {htcIntent});
            startActivity(chooser);
        }
        else if (isVideo) {
            // If no Uri is found for the video, nothing is shared and no message is shown.
            Uri videoUri = VideoUtils.getUriForUrl(getSherlockActivity(), videoUrl);
            if (videoUri != null) {

                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);

                Intent chooser = Intent.createChooser(shareIntent,
                        getResources().getText(R.string.media_share_video_prompt));
                // The video chooser lists shareIntent itself again as an initial intent.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{shareIntent});
                startActivity(chooser);
            }
        }
    }
            
    /**
     * The thresholds are in pixels, matching MotionEvent coordinates; the velocity limit is in
     * pixels per second.
     */
    private class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private final int MAX_Y = 250;
	    private final int MIN_X = 120;
	    private final int MIN_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // Share photo with other apps when user holds down
        @Override
        public void onLongPress(MotionEvent e) {
            shareCurrentPhoto();
        }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	
	    	// if <2 photos, just return
	    	if (mCursor == null || mCursor.getCount() < 2) {
	    		return false;
	    	}

            boolean result = false;

    		try {

                // Example: a fling from (400,300) to (200,320) at velocityX -800 has a vertical
                // drift of 20 (at most 250). 400-200=200 is over 120 and 800 is over 200, so it
                // counts as a left swipe and shows the next row.
                if (Math.abs(e1.getY() - e2.getY()) > MAX_Y) {
                    // Not moving left and right
                }
                else if (e1.getX() - e2.getX() > MIN_X && Math.abs(velocityX) > MIN_VELOCITY)
                {
                    // Past the last row moveToNext fails, so the cursor wraps to the first row.
                    if (!mCursor.moveToNext()) {
                        mCursor.moveToFirst();
                    }
                    // Tracking the id keeps saved state and observer reloads on the item now
                    // shown.
                    mId = mCursor.getLong(MediaItemsQuery._ID);

                    // Inflate the target view with the new image
                    mediaSwitcher.setInAnimation(slideRightIn);
                    mediaSwitcher.setOutAnimation(slideLeftOut);
                    // With two children, showNext toggles between 0 and 1. The child that was
                    // hidden is re-rendered with the new row, and the outgoing child keeps the old
                    // image while it slides out.
                    mediaSwitcher.showNext();
                    int currentChild = mediaSwitcher.getDisplayedChild();
                    renderImage(mCursor, currentChild);
                    result = true;
                } else if (e2.getX() - e1.getX() > MIN_X && Math.abs(velocityX) > MIN_VELOCITY)
                {
                    // Before the first row moveToPrevious fails, so the cursor wraps to the last
                    // row.
                    if (!mCursor.moveToPrevious()) {
                        mCursor.moveToLast();
                    }
                    mId = mCursor.getLong(MediaItemsQuery._ID);

                    mediaSwitcher.setInAnimation(slideLeftIn);
                    mediaSwitcher.setOutAnimation(slideRightOut);
                    mediaSwitcher.showPrevious();
                    int currentChild = mediaSwitcher.getDisplayedChild();
                    renderImage(mCursor, currentChild);
                    result = true;
                }
            }
            catch (Exception e) {
    		    e.printStackTrace();
    		}
    		return result;
    	}
    }

    /**
     * Passes touches on the image views to the shared detector; its return value decides whether
     * the view consumes the event.
     */
    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return gestureDetector.onTouchEvent(motionEvent);
        }
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. It shows a
     * small spinning placeholder and starts fetching the image; the listener then restores the
     * full size and shows the caption and the video overlay.
     */
    private void renderImage(final Cursor cursor, int imageViewIndex) {
        final ImageView imageView = imageViews[imageViewIndex];
        final ImageView videoPlaybackImage = videoPlaybackThumbnail[imageViewIndex];

        if (imageView == null)
            return;

        // The overlay is hidden first, so a slot that last showed a video does not keep the play
        // button for a photo.
        if (videoPlaybackImage != null) {
            videoPlaybackImage.setVisibility(View.GONE);
        }
        
        final String caption = cursor.getString(MediaItemsQuery.CAPTION);

        // The spinner is 50x50 and centred; onImageSet sets both sizes back to FILL_PARENT.
        imageView.getLayoutParams().width=50;
        imageView.getLayoutParams().height=50;

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

        imageView.setImageResource(R.drawable.loading_white);
        // This rotation runs until onImageSet clears it.
        imageView.setAnimation(AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.clockwise_rotate));

		// choose dpi
		DisplayMetrics dm = getResources().getDisplayMetrics();

        String imageUrl;

        // Screens at DENSITY_HIGH (240 dpi) or above, such as 320 dpi, ask for the large URL; 160
        // and 120 dpi ask for the medium one.
        if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
        	imageUrl = cursor.getString(MediaItemsQuery.IMAGE_URL_LARGE);
		}
        else {  // DENSITY_MEDIUM or DENSITY_LOW
            imageUrl = cursor.getString(MediaItemsQuery.IMAGE_URL_MEDIUM);
		}

        // If large density was requested but no large size was provided by the server, default
        // to the medium size.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = cursor.getString(MediaItemsQuery.IMAGE_URL_MEDIUM);
        }

        final String videoUrl = cursor.getString(MediaItemsQuery.VIDEO_URL);
        final int videoWidth = cursor.getInt(MediaItemsQuery.VIDEO_WIDTH);
        final int videoHeight = cursor.getInt(MediaItemsQuery.VIDEO_HEIGHT);
        // An item counts as a video only if its video URL is non-empty, the same test used by
        // share and delete.
        final boolean isVideo = !TextUtils.isEmpty(videoUrl);

        // The caption, typeface and overlay updates in the listener wait until the helper reports
        // the image as set.
        UrlImageViewHelper.getInstance().setUrlDrawable(imageView, imageUrl,
                R.drawable.media_thumbnail_empty, -1, -1, UrlImageViewHelper.sNoCacheTag, null,
                new UrlImageViewHelper.ImageSetListener() {
                    @Override
                    public void onImageSet(UrlImageViewHelper.DownloadResult result) {
                        imageView.clearAnimation();
                        imageView.getLayoutParams().width=ViewGroup.LayoutParams.FILL_PARENT;
                        imageView.getLayoutParams().height=ViewGroup.LayoutParams.FILL_PARENT;
                        String trimmedCaption = null;
                        // Example: " IMG_01.JPG " trims to "IMG_01.JPG", whose lower-case form
                        // ends in ".jpg", so the caption is hidden. A caption of only spaces trims
                        // to length 0 and is hidden too.
                        if (caption != null) {
                            trimmedCaption = caption.trim();
                            String lcCaption = trimmedCaption.toLowerCase();

                            // If the caption just points to the video/image URL -- ignore it.
                            if (trimmedCaption.length() == 0 ||
                                    lcCaption.endsWith(".jpg") || lcCaption.endsWith(".png") ||
                                    lcCaption.endsWith(".jpeg") || lcCaption.endsWith(".gif")) {
                                trimmedCaption = null;
                            }
                        }

                        // Replaces the bold typeface used for the loading text.
                        setLightTypeface(captionView);
                        if (trimmedCaption != null) {
                            captionView.setText(trimmedCaption);
                            captionView.setVisibility(View.VISIBLE);
                        } else {
                            captionView.setText("");
                            captionView.setVisibility(View.GONE);
                        }

                        if (isVideo && videoPlaybackImage != null) {
                            videoPlaybackImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );

        // The caption area shows bold loading text while the image is fetched; onImageSet later
        // sets the light typeface and the real caption.
        captionView.setText(getString(R.string.cool_list_loading));
        setBoldTypeface(captionView);
        captionView.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Loader<Cursor> loader = null;

        // Any other loader id gets null.
        if (i == MediaItemsQuery._TOKEN) {
            // Queries every row that is not marked deleted, newest update first. This order is the
            // swipe order: the next item is the one updated earlier.
            loader = new CursorLoader(getSherlockActivity(), AvocadoContract.MediaItems.CONTENT_URI,
                    MediaItemsQuery.PROJECTION,
                    MediaItemsQuery.SELECTION, null, MediaItemsQuery.SORT);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Cursors from any other loader id are closed here rather than kept.
        if (cursorLoader.getId() == MediaItemsQuery._TOKEN) {

            // Find the media item with the right ID and use its cursor
            mCursor = null;
            // Scans from the first row and leaves the cursor on the matching row, which
            // becomes the current item. If no row has mId, mCursor stays null and the views keep
            // whatever they showed before.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                if (cursor.getLong(MediaItemsQuery._ID) == mId) {
                    mCursor = cursor;
                    break;
                }
            }
            if (mCursor == null) {
                return;
            }

            // Each load finishes by rendering into child 0, whichever child was shown before.
            mediaSwitcher.setDisplayedChild(0);
            renderImage(mCursor, 0);
        }
        else {
            cursor.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    // Loader query
    private interface MediaItemsQuery {
        /**
         * Loader id shared by initLoader, restartLoader, getLoader and the id checks in the
         * callbacks.
         */
        int _TOKEN = 0x1001;

        /**
         * The column order must match the index constants below, which read values by position.
         */
        String[] PROJECTION 			    = {
                "_id",
                "sid",
                "caption",
                "image_url_medium",
                "image_url_large",
                "video_url",
                "video_width",
                "video_height",
        };

        /**
         * Positions in PROJECTION, used with Cursor getters.
         */
        int _ID                         = 0;
        int SID							= 1;
        int CAPTION					    = 2;
        int IMAGE_URL_MEDIUM 			= 3;
        int IMAGE_URL_LARGE 			= 4;
        int VIDEO_URL					= 5;
        int VIDEO_WIDTH					= 6;
        int VIDEO_HEIGHT 				= 7;

        /**
         * Rows with time_deleted set are left out of the list.
         */
        String SELECTION = "time_deleted IS NULL";
        String SORT =
                "time_updated DESC ";

    }

    /**
     * Looks the TextView up in the inflated layout, so it only works after onCreateView has run.
     */
    public void setDefaultTypefaceByViewId(int index){
        TextView v = (TextView) mInflatedView.findViewById(index);
        setDefaultTypeface(v);
    }

    public void setDefaultTypeface(TextView v){
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), v);
    }
    /**
     * Null while the fragment has no activity. The cast requires the application context to be an
     * AvocadoApplication.
     */
    public AvocadoApplication getAvocadoApp(){
        FragmentActivity activity = getSherlockActivity();
        AvocadoApplication application =
                activity!= null ? (AvocadoApplication) activity.getApplicationContext() : null;
        return application;
    }

    public void setLightTypeface(TextView v){
        Typefaces.setAppLightTypeface(getAvocadoApp(), v);
    }

    public void setBoldTypeface(TextView v){
        Typefaces.setAppBoldTypeface(getAvocadoApp(), v);
    }

    /**
     * new Handler() binds to the looper of the thread that builds the fragment, and onChange runs
     * there. Forcing the existing loader makes onLoadFinished look up mId again in fresh data.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if(getSherlockActivity()!=null) {
                final Loader<Cursor> loader = getSherlockActivity().getSupportLoaderManager().
                        getLoader(MediaItemsQuery._TOKEN);
                // The loader is null if it was never created, for example when the fragment had no
                // arguments.
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

    /**
     * Initiate deletion of the currently visible media.
     *
     * @param imageDeleteCallback callback to be called when deletion occurs
     */
    void deleteCurrentMedia(final ImageDeleteCallback imageDeleteCallback) {
        // Nothing happens until a load has matched mId.
        if (mCursor == null) {
            return;
        }
        final String videoUrl = mCursor.getString(MediaItemsQuery.VIDEO_URL);
        boolean isVideo = !TextUtils.isEmpty(videoUrl);
        // Copied into a final local so the anonymous callback can read it.
        final boolean isVideoCopy = isVideo;

        // The dialog gets the current row's sid and the label for its delete button, chosen by
        // media type.
        DialogFragment newFragment = new DeleteDialogFragment(
                mCursor.getString(MediaItemsQuery.SID),
                isVideo ? R.string.media_delete_video_prompt : R.string.media_action_delete_photo,
                new ImageDeleteCallback() {

                    @Override
                    public void onImageDeleted() {
                        // For a video, the downloaded file is removed before the caller's callback
                        // runs.
                        if (isVideoCopy) {
                            VideoUtils.delete(getSherlockActivity(), videoUrl);
                        }
                        imageDeleteCallback.onImageDeleted();
                    }
                }
        );
        // Tagged with the class's simple name in the fragment manager.
        newFragment.show(getFragmentManager(), DeleteDialogFragment.class.getSimpleName());

    }

    /**
     * Called once the user confirms a delete, right after the request is sent and without waiting
     * for the service result.
     */
    public interface ImageDeleteCallback {
        public void onImageDeleted();
    }

    /**
     * The sid and button text travel in the arguments, while the callback is held as a field. A
     * dialog restored after the app was reclaimed has no callback.
     */
    public static class DeleteDialogFragment extends DialogFragment {
        /**
         * Keys for the sid and button label in the arguments bundle.
         */
        private String EXTRA_SID = "sid";
        private String EXTRA_BID = "button_id";

        /**
         * Carries the service's answer to the delete back to mMediaItemDeleteReceiver on the
         * Handler created in onCreate.
         */
        private DetachableResultReceiver mMediaItemDeleteResultReceiver;
        private ImageDeleteCallback imageDeleteCallback;

        /**
         * Used when the framework recreates the dialog; it leaves imageDeleteCallback null.
         */
        public DeleteDialogFragment() {
        }

        public DeleteDialogFragment(String sid, int buttonResourceId, ImageDeleteCallback imageDeleteCallback) {
            Bundle args = new Bundle();
            args.putString(EXTRA_SID, sid);
            args.putInt(EXTRA_BID, buttonResourceId);
            setArguments(args);
            this.imageDeleteCallback = imageDeleteCallback;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retain this fragment across configuration changes.
            setRetainInstance(true);
            // Because the instance is retained, onCreate is not run again on a configuration
            // change, so this receiver stays with the dialog.
            mMediaItemDeleteResultReceiver = new DetachableResultReceiver(new Handler());
            mMediaItemDeleteResultReceiver.setReceiver(mMediaItemDeleteReceiver);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Dialog dialog = new Dialog(getActivity(), R.style.AvocadoDialogTheme);
            dialog.setContentView(R.layout.list_item_dialog);
            dialog.setTitle(R.string.list_item_dialog_prompt);

            Button deleteButton = (Button)dialog.findViewById(R.id.list_item_dialog_delete_button);
            // EXTRA_BID holds a string resource id, so setText loads that resource.
            deleteButton.setText(getArguments().getInt(EXTRA_BID));


            ((AvocadoApplication) getActivity().getApplicationContext()).setButtonTypeface(deleteButton);

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sends the delete request, then dismisses the dialog and runs the callback at
                    // once; failures are only reported later by the receiver.
                    AvocadoServiceHelper.getServiceHelper(getActivity()).deleteMedia(getArguments().getString(EXTRA_SID),
                            mMediaItemDeleteResultReceiver);
                    dialog.dismiss();
                    if (imageDeleteCallback != null) {
                        imageDeleteCallback.onImageDeleted();
                    }
                }
            });
            return dialog;
        }

        // Handle callback for deleting the item
        private DetachableResultReceiver.Receiver mMediaItemDeleteReceiver =
                new DetachableResultReceiver.Receiver() {

                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {

                        // Without the EXTRA_DATA key, STATUS_FINISHED falls through into
                        // STATUS_ERROR and shows the failure toast.
                        switch (resultCode) {
                            case AvocadoService.STATUS_FINISHED:
                                // A confirmed delete carries the sid under EXTRA_DATA; a refused one finishes without it.
                                if (resultData != null && resultData.containsKey(AvocadoService.EXTRA_DATA)) {
                                    break;
                                }
                            case AvocadoService.STATUS_ERROR:
                                final Activity activity = getActivity();
                                // With no activity attached, the failure is dropped without a
                                // toast.
                                if (activity != null) {
                                    Toast.makeText(activity,
                                            activity.getResources().getString(R.string.media_delete_failed),
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // Any other status code is ignored.
                            default:
                                break;
                        }
                    }
                };


    }


}
