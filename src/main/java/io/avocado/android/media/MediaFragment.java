/*
 * Shows media items from the content provider in a grid of square cells, asks the service for
 * older pages as the user scrolls to the end, and lets the user pick, caption and upload photos or
 * videos or delete existing ones. Service requests (fetch, fetchMore, deleteMedia) report back
 * through DetachableResultReceivers, which clear the fetching state and force the CursorLoader to
 * requery; a ContentObserver on the media URI forces the same requery on any provider change.
 * onLoadFinished swaps the new cursor into MediaItemsCursorAdapter and updates the empty view and
 * loading indicator. A separate total-count request fills mTotalMediaCount, which, together with
 * the app's subscription notification, decides how the upsell bar looks. The loader lives only
 * from onResume to onPause, the content observer from onAttach to onDetach, and the subscription
 * listener from onCreate to onDestroy.
 */
package io.avocado.android.media;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.lightbox.MediaLightboxActivity;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.tabs.BaseTabFragment;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.android.textutils.AvocadoTextUtils;
import io.avocado.android.util.DetachableResultReceiver;
import io.avocado.android.video.VideoUtils;
import io.avocado.apiclient.AvocadoMedia;

import java.io.File;
import java.util.ArrayList;

public class MediaFragment extends BaseTabFragment
        implements ImagePicker.Listener, MediaUploader.Listener, DetachableResultReceiver.Receiver,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String MEDIA_FRAGMENT = "media_fragment";

    // media items should NOT be more than 240dp in width:
    private final int MAX_SQUARE_WIDTH_DP = 240;
    /**
     * Highest column count tried; if even this many columns leave cells at or above the width
     * limit, DEFAULT_COLUMNS is used instead.
     */
    private final int MAX_COLUMNS = 6;
    private final int DEFAULT_COLUMNS = 2;
    private Interpolator listInterpolator = new DecelerateInterpolator();
    private AvocadoServiceHelper mServiceHelper;
    private DetachableResultReceiver mTotalCountResultReceiver;
    private DetachableResultReceiver mReceiver;

    /**
     * Listens for the app's subscription notification, registered in onCreate and removed in
     * onDestroy, so the upsell bar follows subscription changes while the fragment exists.
     */
    private BroadcastReceiver subscriptionsAvailabilityHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hadSubscription = intent.getBooleanExtra("hadSubscription", false);
            boolean hasSubscription = intent.getBooleanExtra("hasSubscription", false);
            // Only hasSubscription affects the result; hadSubscription is passed along but the
            // two-argument method never reads it.
            updateSubscriptionRelatedUI(hadSubscription, hasSubscription);
        }
    };

    private GridView mMediaGridView;
    private MediaItemsCursorAdapter mAdapter;
    private ProgressDialog mProgressDialog;

    private Menu mMenu;
    
    /**
     * Stays false until the first media request finishes or fails; maybeShowEmpty uses it to tell
     * "still loading" apart from "really empty".
     */
    private boolean mGotResponse;
    // Keep the number of media items by checking the total count number only.
    private int mTotalMediaCount;
    private boolean mTwoColumnMode = false;
    private View mInflatedView;

    private int mColumnWidth;

    /**
     * Registered on the media URI with descendants in onAttach; any provider change forces a
     * requery through reload, which does nothing while the loader is destroyed between onPause and
     * onResume.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                reload();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);

        mServiceHelper = AvocadoServiceHelper.getServiceHelper(getSherlockActivity());
        // Both receivers share this Handler, created on the thread running onCreate, so their
        // results are handled there and may safely touch views and fields.
        final Handler handler = new Handler();
        mTotalCountResultReceiver = new DetachableResultReceiver(handler);
        mTotalCountResultReceiver.setReceiver(mTotalCountReceiver);
        mReceiver = new DetachableResultReceiver(handler);
        mReceiver.setReceiver(this);
        // Paired with removeObserverForNotification in onDestroy; without that removal the app
        // would keep a reference to this fragment after it is gone.
        getAvocadoApp().addObserverForNotification(
                "SUBSCRIPTION_AVAILABILITY_UPDATED",
                subscriptionsAvailabilityHandler);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflatedView = inflater.inflate(R.layout.media, container, false);

        // The two-column layout is chosen only when the inflated layout has a media_item_container
        // and the device is Honeycomb or newer; it changes how maybeShowEmpty shows an empty list.
        mTwoColumnMode = (mInflatedView.findViewById(R.id.media_item_container) != null)
                && AvocadoApplication.isHoneycombAndUp();

        // Set up the GridView.
        mMediaGridView = (GridView) mInflatedView.findViewById(R.id.media_gridView);
        mAdapter = new MediaItemsCursorAdapter(getSherlockActivity());
        mMediaGridView.setAdapter(mAdapter);
        int numColumns = getMinPossibleColumns();
        mMediaGridView.setNumColumns(numColumns);
        int columnWidth = getColumnWidth(numColumns);
        // Must happen before any cursor reaches the adapter, because newView reads the width when
        // it builds each cell.
        mAdapter.setColumnWidth(columnWidth);

        mMediaGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing.
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when the last row of the whole list is on screen; fetchMore then
                // pages from that row's creation time, and its own guards stop repeated onScroll
                // calls from sending duplicate requests.
                if (view.getLastVisiblePosition() == totalItemCount - 1) {
                    Cursor cursor = (Cursor)mAdapter.getItem(view.getLastVisiblePosition());
                    if (cursor != null && cursor.getCount() > 0) {
                        fetchMore(cursor.getLong(MediaItemsQuery.TIME_CREATED));
                    }
                }
            }
        });

        mMediaGridView.setOnItemClickListener(this);
        mMediaGridView.setOnItemLongClickListener(this);

        // Set up the upsell bar, if needed.
        View bottomUpsellBar = (View) mInflatedView.findViewById(R.id.media_bottom_upsell_bar);
        bottomUpsellBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showUpsell();
            }
        });
        TextView progressCountView = (TextView) mInflatedView
                .findViewById(R.id.media_upsell_progress_count);
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), progressCountView);
        // The total count is still zero here, so the bar starts hidden until the count request
        // returns.
        updateSubscriptionRelatedUI();
        return mInflatedView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.media_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            switch (item.getItemId()) {
                case R.id.add:
                    showMediaUploader();
                    break;
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a loader with this id if one exists, otherwise onCreateLoader builds
        // it; the matching destroyLoader in onPause means a fresh query runs on every resume.
        getLoaderManager().initLoader(MediaItemsQuery._TOKEN, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getLoaderManager().destroyLoader(MediaItemsQuery._TOKEN);
    }

    /**
     * True from the moment a page request is sent until onReceiveResult sees the service finish or
     * fail, so only one request is in flight at a time.
     */
    private boolean mIsFetching;
    /**
     * Row count of the most recent page; zero, including before any page arrives, makes fetchMore
     * refuse to page further.
     */
    private int mLastFetchCount;
    /**
     * Creation time of the oldest row already requested; fetchMore only pages when the new cursor
     * end is strictly older than this.
     */
    private long mBeforeDate;
    @Override
    protected void fetch() {
        if (!mIsFetching) {

            startLoadingIndicator();

            // Resetting to Long.MAX_VALUE lets the first fetchMore after a full fetch accept any
            // creation time.
            mBeforeDate = Long.MAX_VALUE;
            mIsFetching = true;

            // The total count goes to its own receiver so it cannot disturb the paging state
            // handled in onReceiveResult.
            mServiceHelper.retrieveTotalMediaCount(mTotalCountResultReceiver);
            mServiceHelper.getMedia(mReceiver);
        }
    }

    private void fetchMore(long beforeDate) {
        // Example: after a page ending at time 500, scrolling to the end calls fetchMore(500)
        // again; 500 < 500 is false, so no second request is sent for the same end row.
        if (mLastFetchCount != 0 && !mIsFetching && (beforeDate < mBeforeDate)) {
            mBeforeDate = beforeDate;
            mIsFetching = true;
            mServiceHelper.getMediaBeforeDate(beforeDate, mReceiver);
            startLoadingIndicator();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getSherlockActivity().getContentResolver().registerContentObserver(
                AvocadoContract.MediaItems.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        getSherlockActivity().getContentResolver().unregisterContentObserver(mObserver);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        getAvocadoApp().removeObserverForNotification(subscriptionsAvailabilityHandler);
        // A dialog left open by an upload that never reported back is cancelled here so it does
        // not outlive the fragment.
        if (mProgressDialog != null) {
            try {
                mProgressDialog.cancel();
            } catch (Exception e) {
                // Just in case the dialog is not in focus, we don't want the
                // app to crash.
                e.printStackTrace();
            }
            mProgressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void reload() {
        // getLoaderManager is only usable while the fragment is added; the null check covers the
        // paused state in which the loader has been destroyed.
        if (isAdded()) {
            Loader<Cursor> loader = getLoaderManager().getLoader(MediaItemsQuery._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    }
    
    /**
     * Passes the app's current subscription state as both arguments.
     */
    private void updateSubscriptionRelatedUI() {
        if (getAvocadoApp() != null) {
            boolean hasSub = getAvocadoApp().hasSubscription();
            updateSubscriptionRelatedUI(hasSub, hasSub); 
        }
    }

    /**
     * Show or hide the subscription upsell element used for media based on the
     * total number of media items and whether we already have a
     * subscription.
     */
    private void updateSubscriptionRelatedUI(boolean hadSubscription, boolean hasSubscription) {
        // Bail-out guard: callers such as the count receiver and the subscription broadcast can
        // fire before onCreateView or after the app reference is gone.
        if (getAvocadoApp() != null && mInflatedView != null) {
            int maxMediaLimit = getAvocadoApp().getNonSubscriberVisibleMediaLimit();
            // Example with a limit of 50: a count of 30 shows the bar with progress 30 of 50; a
            // count of 60 hides the progress container and switches to the at-limit wording; a
            // count of 0 hides the bar entirely.
            boolean hasHitLimit = (mTotalMediaCount >= maxMediaLimit);
            // Subscribers and empty libraries never see the bar, whatever the count.
            boolean shouldShowUpsell = !hasSubscription && (mTotalMediaCount > 0);
            View bottomUpsellBar = (View) mInflatedView.findViewById(R.id.media_bottom_upsell_bar);
            if (!shouldShowUpsell) {
                bottomUpsellBar.setVisibility(View.GONE);
            } else {
                bottomUpsellBar.setVisibility(View.VISIBLE);
                
                View progressContainer = mInflatedView.findViewById(R.id.media_upsell_progress_container);
                ProgressBar progressBar = (ProgressBar) mInflatedView
                        .findViewById(R.id.media_upsell_progressbar);
                TextView progressCount = (TextView) mInflatedView
                        .findViewById(R.id.media_upsell_progress_count);
                progressContainer.setVisibility(hasHitLimit ? View.GONE : View.VISIBLE);
                if (hasHitLimit) {
                    setUpsellLabelText(R.string.media_upsell_atlimit_text,
                            getString(R.string.media_upsell_atlimit_text_highlight));
                } else {
                    setUpsellLabelText(R.string.media_upsell_belowlimit_text,
                            getString(R.string.media_upsell_belowlimit_text_highlight));
                    // Set the progress bar according to how many media items we
                    // want to show to the non-subscriber.
                    boolean showProgressBar = true;
                    progressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
                    // The max is the number of media items a non-subscriber
                    // may view; the progress is the current media count,
                    // capped at that max.
                    int progressToShow = Math.min(mTotalMediaCount, maxMediaLimit);
                    progressBar.setMax(maxMediaLimit);
                    progressBar.setProgress(progressToShow);
                    String progressCountText = progressCount.getContext().getString(
                            R.string.media_upsell_progress_count, progressToShow, maxMediaLimit);
                    if (!showProgressBar) {
                        progressCountText = progressCount.getContext().getString(
                                R.string.media_upsell_progress_count_no_bar, progressToShow,
                                maxMediaLimit);
                    }
                    progressCount.setText(progressCountText);
                }
            }
        }
    }

    /**
     * Sets the upsell wording with the highlight substring tinted in the app's accent colour and
     * the default typeface applied.
     */
    private void setUpsellLabelText(int resid, String highlightText) {
        TextView upsellTextView = (TextView) mInflatedView.findViewById(R.id.media_bottom_upsell_text);
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), upsellTextView);
        String upsellString = getString(resid);
        AvocadoTextUtils.setHighlightedText(upsellTextView, upsellString,
                highlightText, getResources().getColor(R.color.avocado));
    }

    private void showUpsell() {
        Intent subscriptionUpsell = new Intent(getActivity(),
                SubscriptionUpsellActivity.class);
        startActivity(subscriptionUpsell);
    }

    @Override
    public String getTabName() {
        return TabBarActivity.TABS.MEDIA.toString();
    }

    /**
     * Hooks up the loading indicator and the empty view nicely such that:
     * - only showing the media but no loading indicator when there are items; only showing the media but no empty view when there are items;
     * - only showing the loading indicator but no empty view when mGotResponse = false and there are no items;
     * - only showing the empty view but no loading indicator when mGotResponse = true and there are no items.
     */
    private void maybeShowEmpty(int count) {
        // The indicator stops as soon as either rows exist or the service has answered; with no
        // rows and no answer yet it keeps spinning and the empty view stays hidden.
        if (mGotResponse || (count > 0)) {
            stopLoadingIndicator();
        }

        // In two-column mode the layout's own empty container is shown; otherwise the base tab's
        // empty text is used.
        if (mGotResponse && count == 0) {
            if (mTwoColumnMode) {
                showEmptyContainer();
            } else {
                showEmptyText(R.string.media_empty_text);
            }
        } else {
            hideEmptyContainer();
        }
    }

    private void showEmptyContainer() {
        // The empty view is optional in the layout, hence the null check before toggling it.
        if (mInflatedView.findViewById(R.id.media_empty_view) != null) {
            mInflatedView.findViewById(R.id.media_empty_view).setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyContainer() {
        if (mInflatedView.findViewById(R.id.media_empty_view) != null) {
            mInflatedView.findViewById(R.id.media_empty_view).setVisibility(View.GONE);
        }
    }

    @Override
    public void onMediaPicked(Uri uri, Intent intent) {
        final Intent mediaDetailsIntent = new Intent(getSherlockActivity(),
                MediaUploadDetailsLeaf.class);
        mediaDetailsIntent.putExtra("io.avocado.uri", uri.toString());
        mediaDetailsIntent.putExtra(ImagePicker.MEDIA_TYPE,
                intent != null ? intent.getSerializableExtra(ImagePicker.MEDIA_TYPE) : null);
        startActivityForResult(mediaDetailsIntent, AvocadoApplication.REQ_CODE_SELECT_CAPTIONER);
    }

    @Override
    public void onMediaPicked(Bitmap bmp) {
        // Writes the bitmap to a new cache file whose name includes the bitmap's string form, so
        // the rest of the upload path can work from a file URI like any other pick.
        File f = BitmapUtils.getNewCacheFileFromBitmap(
                bmp, "a_photo_from_avocado" + bmp.toString(), getSherlockActivity());

        final Uri imageUri = Uri.fromFile(f);
        onMediaPicked(imageUri, null);
    }

    private void showMediaUploader() {
        if (getAvocadoApp() != null) {

            final ImagePicker picker = new ImagePicker();
            final Bundle b = new Bundle();
            // Videos are allowed, limited by the length in seconds and size in bytes that the app
            // reports.
            b.putBoolean("allow_video", true);
            b.putInt("video_length_seconds", this.getAvocadoApp()
                    .getAllowedVideoLengthInSeconds());
            b.putLong("video_length_bytes", this.getAvocadoApp()
                    .getAllowedVideoLengthInBytes());
            picker.setArguments(b);
            if (getSherlockActivity() != null) {
                picker.showDialog(getSherlockActivity());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results without a caption extra, including a cancelled caption screen that returns no
        // intent, are ignored and nothing is uploaded.
        if (requestCode == AvocadoApplication.REQ_CODE_SELECT_CAPTIONER && intent != null
                && intent.hasExtra("caption")) {
            final String caption = intent.getStringExtra("caption");
            final String uriString = intent.getStringExtra("uri");
            final Uri uri = Uri.parse(uriString);
            final ImagePicker.MEDIA mediaType = (ImagePicker.MEDIA) intent.getSerializableExtra(ImagePicker.MEDIA_TYPE);
            // This fragment is the upload listener, so the progress dialog and the post-upload
            // refresh are driven from the callbacks below.
            final MediaUploader uploader = new MediaUploader(getAvocadoApp(), uri, caption, true,
                    mediaType, this, null);
            uploader.upload();
        }
    }

    @Override
    public void onMediaUploadStarted(Uri imageUri, boolean isPhoto, String caption, String id) {
        // The dialog stays open until onMediaUploaded or onDestroy cancels it.
        mProgressDialog = getAvocadoApp().startProgressDialog(getSherlockActivity());
    }

    @Override
    public void onMediaUploadProgress(Integer progress, boolean isPhoto, String id) {
        // Do nothing.
    }

    @Override
    public void onMediaUploaded(AvocadoMedia media, Uri imageUri, MediaUploader mediaUploader,
            String id) {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.cancel();
            } catch (Exception e) {
                // Just in case the dialog is not in focus, we don't want the
                // app to crash.
                e.printStackTrace();
            }
        }
        final AvocadoApplication app = getAvocadoApp();
        if (app != null) {
            app.maybeSaveImageLocal(imageUri);
            // A full fetch is used instead of fetchMore, resetting the paging window so the new
            // item, the newest, is picked up.
            fetch();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        Loader<Cursor> loader = null;
        if (id == MediaItemsQuery._TOKEN) {
            // Rows are limited to those without a deletion time and sorted by last update, newest
            // first; paging in onScroll uses the creation time of the last row.
            loader = new CursorLoader(getActivity(),
                    AvocadoContract.MediaItems.CONTENT_URI, MediaItemsQuery.PROJECTION,
                    MediaItemsQuery.SELECTION, null,
                    "time_updated DESC ");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A load can finish after the fragment has left its activity; touching views or resources
        // then would fail.
        if (getActivity() == null) {
            return;
        }
        if (loader.getId() == MediaItemsQuery._TOKEN) {
            // swapCursor hands the old cursor back without closing it, and the loader keeps
            // ownership of both.
            mAdapter.swapCursor(cursor);

            removeEmptyText();
            maybeShowEmpty(cursor.getCount());
        } else {
            stopLoadingIndicator();
            // Cursors from any other loader id are not kept by the adapter, so they are closed
            // here.
            cursor.close();
        }
        updateSubscriptionRelatedUI();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing.
    }

    private DetachableResultReceiver.Receiver mTotalCountReceiver = new DetachableResultReceiver.Receiver() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Result code 3 stores the total count and falls through so the bar is redrawn with
            // it; code 2 only redraws with the existing count; other codes are ignored.
            switch (resultCode) {
                case 3:
                    mTotalMediaCount = resultData.getInt("io.avocado.android.extra.DATA");
                case 2:
                    updateSubscriptionRelatedUI();
                    break;
            }
        }
    };

    /**
     * Receives page results from fetch and fetchMore; STATUS_FINISHED records the page size and
     * then falls through to the STATUS_ERROR handling.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.i(LOG_TAG, "onReceiveResult, result code: " + resultCode);
        switch (resultCode) {
            case AvocadoService.STATUS_RUNNING:
                break;

            case AvocadoService.STATUS_FINISHED: {
                @SuppressWarnings("unchecked")
                ArrayList<?> data = (ArrayList<?>) resultData
                        .get("io.avocado.android.extra.DATA");
                // A missing data list counts as an empty page, which stops further paging until
                // the next full fetch.
                mLastFetchCount = 0;
                if (data != null) {
                    mLastFetchCount = data.size();
                }
            }

            case AvocadoService.STATUS_ERROR:

                // Both finish and error end the request, mark that the service has answered, so an
                // empty list now shows the empty view, and force a requery.
                mIsFetching = false;
                mGotResponse = true;
                reload();
                break;

            default:
                // Any other status also clears the fetching flag so paging is not blocked, but it
                // neither marks a response nor requeries.
                mIsFetching = false;
                break;
        }
    }

    /**
     * This interface defines the query and the column indices for the
     * media items Cursor and CursorLoader.
     */
    private interface MediaItemsQuery {
        /**
         * Loader id shared by onResume, onPause, reload, onCreateLoader and onLoadFinished.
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

        String SELECTION = "time_deleted IS NULL";
        /**
         * Each index below is the position of its column in PROJECTION; reordering or inserting a
         * column there means updating these values too.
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
    }

    /**
     * Created without a cursor; onLoadFinished supplies one. It builds square cells sized to the
     * column width set in onCreateView and loads a thumbnail into each.
     */
    private class MediaItemsCursorAdapter extends CursorAdapter {

        private int mColumnWidth;

        public MediaItemsCursorAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent, so the cell's layout params come from the layout file and
            // only the image size is changed below.
            View mediaView = getSherlockActivity().getLayoutInflater()
                    .inflate(R.layout.mediaitem, null);
            MediaItemViewHolder vh = new MediaItemViewHolder();
            vh.imageView = (ImageView) mediaView.findViewById(R.id.media_item_image);
            vh.videoPlayButton = (ImageView) mediaView.findViewById(R.id.media_video_thumbnail_play);
            mediaView.setTag(vh);

            // Set the image width:
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.imageView
                    .getLayoutParams();
            if (params != null) {
                // Width and height are both set to the column width, which keeps every image cell
                // square.
                params.width = mColumnWidth;
                params.height = mColumnWidth;
            }

            return mediaView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String videoUrl = cursor.getString(MediaItemsQuery.VIDEO_URL);
            String imageUrl = cursor.getString(MediaItemsQuery.IMAGE_URL_SMALL);
            // Thumbnail choice falls back from the small URL to the tiny one and then the medium
            // one; an empty medium URL becomes null.
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = cursor.getString(MediaItemsQuery.IMAGE_URL_TINY);
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = cursor.getString(MediaItemsQuery.IMAGE_URL_MEDIUM);
                    if (imageUrl != null && imageUrl.equals("")) {
                        imageUrl = null;
                    }
                }
            }

            MediaItemViewHolder vh = (MediaItemViewHolder) view.getTag();
            vh.videoPlayButton.setVisibility(!TextUtils.isEmpty(videoUrl) ? View.VISIBLE : View.GONE);
            // The image is decoded at the cell width minus its horizontal padding; for example a
            // 349px cell with 8px padding on each side loads a 333px square.
            int imageViewWidth = vh.imageView.getLayoutParams().width;
            int imageSize = imageViewWidth
                    - (vh.imageView.getPaddingLeft() + vh.imageView.getPaddingRight());

            // Set the image.
            Picasso.with(getSherlockActivity())
                    .load(imageUrl)
                    .placeholder(R.color.media_empty)
                    .resize(imageSize, imageSize)
                    .centerCrop()
                    .into(vh.imageView);
        }

        public void setColumnWidth(int columnWidth) {
            this.mColumnWidth = columnWidth;
        }

    }

    /**
     * Kept as the cell's tag by newView and read in bindView, so each bind skips the view lookups.
     */
    private static class MediaItemViewHolder {
        public ImageView imageView;
        public ImageView videoPlayButton;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Rows without a video URL open the lightbox for their sid; rows with one are handed to an
        // external video player.
        String videoUrl = ((Cursor) mAdapter.getItem(position)).getString(MediaItemsQuery.VIDEO_URL);

        if (TextUtils.isEmpty(videoUrl)) {
            final Intent lightboxIntent = new Intent(getSherlockActivity(),
                    MediaLightboxActivity.class);
            lightboxIntent.putExtra(
                    "selectedSid", ((Cursor)mAdapter.getItem(position))
                            .getString(MediaItemsQuery.SID));
            startActivity(lightboxIntent);
        }
        else {
            // Display the video in another app.
            VideoUtils.downloadAndLaunchExternalVideoPlayer(getSherlockActivity(), videoUrl);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        Cursor cursor = (Cursor)mAdapter.getItem(position);
        final String sid = cursor.getString(MediaItemsQuery.SID);
        String videoUrl = cursor.getString(MediaItemsQuery.VIDEO_URL);
        boolean isVideo = !TextUtils.isEmpty(videoUrl);

        final ActionsDialog dialog = new ActionsDialog();

        // The delete button label differs for videos and photos; the video URL is passed only for
        // videos so the dialog knows to remove the local copy too.
        int deleteMediaResourceId = isVideo ? R.string.media_delete_video_prompt
                : R.string.media_action_delete_photo;

        videoUrl = isVideo ? videoUrl : null;

        final DialogFragment newFragment = dialog.newInstance(sid,
                deleteMediaResourceId, videoUrl);
        // The target fragment is how the dialog later reaches this fragment for the app typeface
        // and to refresh the total count after a delete.
        newFragment.setTargetFragment(this, 0);

        newFragment.show(getFragmentManager(), ActionsDialog.class.getSimpleName());
        return true;

    }

    /**
     * Offers a single delete action for one media item and reports the service's answer with a
     * toast on failure, then asks the target MediaFragment to refresh its total count.
     */
    public static class ActionsDialog extends DialogFragment {
        private String EXTRA_SID = "sid";
        private String EXTRA_BID = "button_id";
        private String EXTRA_VIDEO_URL = "video_url";
        private DetachableResultReceiver mMediaItemDeleteResultReceiver;

        /**
         * Called on a throwaway instance; the argument keys are the same strings in every
         * instance, so the returned fragment reads them back unchanged.
         */
        public ActionsDialog newInstance(String sid, int buttonResourceId, String videoUrl) {
            ActionsDialog frag = new ActionsDialog();
            Bundle args = new Bundle();
            args.putString(EXTRA_SID, sid);
            args.putInt(EXTRA_BID, buttonResourceId);
            // The video URL key is present only for videos, and the click handler tests for that
            // key to decide whether to delete a local video.
            if (!TextUtils.isEmpty(videoUrl)) {
                args.putString(EXTRA_VIDEO_URL, videoUrl);
            }

            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the receiver below alive across configuration changes,
            // so a delete answer arriving then is still handled.
            setRetainInstance(true);
            this.mMediaItemDeleteResultReceiver = new DetachableResultReceiver(new Handler());
            this.mMediaItemDeleteResultReceiver.setReceiver(mMediaItemDeleteReceiver);

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity(), R.style.AvocadoDialogTheme);
            dialog.setContentView(R.layout.list_item_dialog);
            dialog.setTitle(R.string.list_item_dialog_prompt);
            final Button deleteButton = (Button) dialog.findViewById(R.id.list_item_dialog_delete_button);
            deleteButton.setText(getArguments().getInt(EXTRA_BID));
            Typefaces.setAppButtonTypeface(((MediaFragment) getTargetFragment()).getAvocadoApp(), deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AvocadoServiceHelper.getServiceHelper(getActivity()).deleteMedia(
                            getArguments().getString(EXTRA_SID),
                            ActionsDialog.this.mMediaItemDeleteResultReceiver);

                    // The local video copy is removed right after the server delete is requested,
                    // without waiting for its result.
                    if (getArguments().containsKey(EXTRA_VIDEO_URL)) {
                        String videoUrl = getArguments().getString(EXTRA_VIDEO_URL);
                        VideoUtils.delete(getActivity(), videoUrl);
                    }

                    dialog.dismiss();
                }
            });

            return dialog;
        }

        private DetachableResultReceiver.Receiver mMediaItemDeleteReceiver = new DetachableResultReceiver.Receiver() {

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    // A finished result with EXTRA_DATA is a confirmed delete and skips the toast;
                    // a finished result without it falls through and is treated like an error.
                    case AvocadoService.STATUS_FINISHED:
                        // A confirmed delete carries the sid under EXTRA_DATA; a refused one finishes without it.
                        if (resultData != null && resultData.containsKey(AvocadoService.EXTRA_DATA)) {
                            break;
                        }
                    case AvocadoService.STATUS_ERROR:
                        Activity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, activity.getResources().getString(
                                    R.string.media_delete_failed), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }

                // Runs for every result code, including STATUS_RUNNING, so the count and the
                // upsell bar are refreshed after each delete answer.
                MediaFragment mediaFragment = (MediaFragment) getTargetFragment();
                mediaFragment.mServiceHelper.retrieveTotalMediaCount(mediaFragment.mTotalCountResultReceiver);
            }
        };
    }

    /**
     * Example: on a 600dp-wide screen, 600/1 and 600/2 are not below 240 but 600/3 = 200 is, so 3
     * columns are used; at 1440dp or wider even 6 columns give 240 or more, so DEFAULT_COLUMNS is
     * returned.
     */
    private int getMinPossibleColumns() {
        float displayWidthDp = getAvocadoApp().getDisplayWidthInDp(getSherlockActivity());
        for (int i = 1; i <= MAX_COLUMNS; i++) {
            if (displayWidthDp / i < MAX_SQUARE_WIDTH_DP) {
                return i;
            }
        }
        return DEFAULT_COLUMNS;
    }

    private int getColumnWidth(int numColumns) {
        // Uses the full display width in pixels rather than the grid's measured width, which is
        // not known yet when onCreateView runs.
        float displayWidthPx = getResources().getDisplayMetrics().widthPixels;
        float gridViewWidthSansPadding = displayWidthPx
                - (mMediaGridView.getPaddingLeft() + mMediaGridView.getPaddingRight());
        // Integer truncation drops the remainder; for example 1080px minus 32px of padding over 3
        // columns gives 349px per cell.
        int columnWidth = (int) (gridViewWidthSansPadding / numColumns);
        return columnWidth;

    }
}
