/*
 * A lightbox over media items that pairs the main MediaLightboxFragment with a grid fragment, used
 * only when the layout has a grid_container. One CursorLoader reads media that are not deleted,
 * most recently updated first, and the finished cursor goes to both fragments. The main fragment
 * opens on the row matching the intent's selectedSid. Grid clicks set the main fragment's index
 * and render it, flings in the main view scroll the grid to match, and video taps from either
 * fragment launch an external player through VideoUtils.
 */
package io.avocado.android.lightbox;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;

import io.avocado.android.R;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.video.VideoUtils;

public class MediaLightboxActivity extends BaseLightboxActivity implements
        BaseLightboxFragment.LightboxListener, MediaLightboxGridFragment.GridListener {

    private String mSelectedSid;
    private MediaLightboxGridFragment mGridFragment;
    private MediaLightboxFragment mMainFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the fragment previously added to this activity
        mMainFragment = (MediaLightboxFragment) getSupportFragmentManager()
                .findFragmentByTag(MediaLightboxFragment.class.getName());

        // If we do not have a fragment, add one now.
        if (mMainFragment == null) {
            mMainFragment = new MediaLightboxFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_container, mMainFragment,
                            MediaLightboxFragment.class.getName()).commit();
        }

        // Restore the grid fragment if the layout has a grid container
        View gridContainer = findViewById(R.id.grid_container);
        // Layouts without grid_container get no grid, leaving mGridFragment null; later callbacks
        // check for that.
        if (gridContainer != null) {
            gridContainer.setVisibility(View.VISIBLE);
            mGridFragment = (MediaLightboxGridFragment) getSupportFragmentManager()
                    .findFragmentByTag(MediaLightboxGridFragment.class
                            .getName());
            if (mGridFragment == null) {
                mGridFragment = new MediaLightboxGridFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.grid_container, mGridFragment,
                                MediaLightboxGridFragment.class.getName())
                        .commit();
            }
            // Both listeners are set on every onCreate, for new and for reused fragments alike.
            mGridFragment.setGridListener(this);
        }
        mMainFragment.setLightboxListener(this);

        // Obtain data from the intent.
        mSelectedSid = getIntent().getStringExtra("selectedSid");

        // Load the data for the lightbox.
        getSupportLoaderManager().initLoader(
                MediaItemsQuery._TOKEN,
                null, this);
    }

    @Override
    public void onGridItemClickListener(int position) {
        // The index is set first so that rendering slot 0 shows the clicked item.
        mMainFragment.setCurrentViewerIndex(position);
        mMainFragment.renderImage(0);        
    }

    @Override
    public void onGridItemVideoClickListener(String videoUrl) {
        VideoUtils.downloadAndLaunchExternalVideoPlayer(this, videoUrl);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // This query returns the items to be shown in the lightbox
        if (id == MediaItemsQuery._TOKEN) {
            // SELECTION needs no arguments, and rows are sorted by time_updated, newest first.
            loader = new CursorLoader(
                    this,
                    AvocadoContract.MediaItems.CONTENT_URI,
                    MediaItemsQuery.PROJECTION, MediaItemsQuery.SELECTION,
                    null, "time_updated DESC ");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Locate the index in the cursor that matches the selected media item.
        if (mSelectedSid != null) {
            // The scan starts by rewinding because the fragments move this same cursor. The last
            // row with a matching sid wins, and with no match the index is left as it was.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                String sid = data
                        .getString(MediaItemsQuery.SID);
                if (mSelectedSid.equals(sid)) {
                    mMainFragment.setCurrentViewerIndex(data.getPosition());
                }
            }
        }
        mMainFragment.setCursor(data);
        mMainFragment.renderImage(0);

        // load the cursor for a grid if we have a grid to load it in.
        if (mGridFragment != null) {
            // The grid shares the same cursor object as the main fragment.
            mGridFragment.setCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Not used.
    }

    public interface MediaItemsQuery {
        /**
         * Loader id that onCreateLoader checks to build this query.
         */
        int _TOKEN = 0x1000;

        String[] PROJECTION = { 
                "_id", 
                "sid",
                "user_sid",
                "caption", 
                "image_url_tiny",
                "image_url_full_size",
                "image_url_small",
                "image_url_large",
                "image_url_medium",
                "image_info_width",
                "image_info_height",
                "image_info_aspect_ratio",
                "image_info_format",
                "image_info_size",
                "time_created",
                "time_updated", 
                "video_url", 
                "video_width", 
                "video_height"
        };

        /**
         * Column positions in PROJECTION order, starting with _id at 0.
         */
        int _ID = 0;
        int SID = 1;
        int USER_SID = 2;
        int CAPTION = 3;
        int IMAGE_URL_TINY = 4;
        int IMAGE_URL_FULL_SIZE = 5;
        int IMAGE_URL_SMALL = 6;
        int IMAGE_URL_LARGE = 7;
        int IMAGE_URL_MEDIUM = 8;
        int IMAGE_INFO_WIDTH = 9;
        int IMAGE_INFO_HEIGHT = 10;
        int IMAGE_INFO_ASPECT_RATIO = 11;
        int IMAGE_INFO_FORMAT = 12;
        int IMAGE_INFO_SIZE = 13;
        int TIME_CREATED = 14;
        int TIME_UPDATED = 15;
        int VIDEO_URL = 16;
        int VIDEO_WIDTH = 17;
        int VIDEO_HEIGHT = 18;

        String SELECTION = "time_deleted IS NULL";
    }

    @Override
    public void onLightboxItemChange(int position) {
        // Keeps the grid in step with flings in the main view when a grid exists.
        if (mGridFragment != null) {
            mGridFragment.goToPosition(position);
        }
    }

    @Override
    public void onLightboxVideoClick(String videoUrl) {
        VideoUtils.downloadAndLaunchExternalVideoPlayer(this, videoUrl);        
    }

}
