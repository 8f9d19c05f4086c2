/*
 * Runs a tablet screen that shows a grid of media thumbnails next to a viewer fragment for one
 * selected item. A CursorLoader queries media rows that are not deleted, newest time_updated
 * first, and passes each cursor to the grid adapter. The loader is forced to re-query whenever the
 * content observer fires while the screen is resumed, and whenever the service reports a result.
 * When the last cell of a grid of 50 or more is drawn, the service is asked for items created
 * before that cell's item, and mIsFetching and mBeforeDate stop overlapping or repeated requests.
 * Clicking a cell shows a photo in the fragment or opens a video externally, and the share and
 * delete menu actions are passed to the fragment.
 */
package io.avocado.android.media;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.imageutils.UrlImageViewHelper;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.util.DetachableResultReceiver;
import io.avocado.android.video.VideoUtils;

import java.util.ArrayList;

public class TabletLightboxActivity extends BaseActivity
                                    implements AdapterView.OnItemClickListener,
                                               DetachableResultReceiver.Receiver,
                                               LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * onCreate looks the viewer fragment up by this tag to decide whether to add it or replace an
     * existing one.
     */
    public static final String MEDIA_FRAGMENT = "media_fragment_tablet";

    private GridView mMediaGridView;

    private MediaItemsAdapter mAdapter;

    private AvocadoServiceHelper mServiceHelper;
    private DetachableResultReceiver mReceiver;
    private DetachableResultReceiver mTotalCountResultReceiver;
    /**
     * Set while a service request is pending and cleared in onReceiveResult on finish or error, so
     * fetchMore sends only one request at a time.
     */
    private boolean mIsFetching;
    /**
     * Holds the oldest creation time already requested; fetchMore only goes ahead with a strictly
     * earlier date, and fetch resets it to Long.MAX_VALUE.
     */
    private long mBeforeDate;
    /**
     * Holds the size of the last finished result. While it is zero, including its initial value,
     * fetchMore sends nothing.
     */
    private int mLastFetchCount;

    private NewMediaViewerFragment newMediaViewerFragment;
    /**
     * Holds the id of the item shown in the fragment. It comes from the intent extra and defaults
     * to 0, and it drives grid scrolling and the choice of the next item after a delete.
     */
    private long mId;

    /**
     * The Handler is created on the main thread, so onChange runs there. Any change under the
     * media items URI or its descendants forces a reload.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    private DetachableResultReceiver.Receiver mTotalCountReceiver = new DetachableResultReceiver.Receiver() {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show icon in action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.tab_photos_selected);
        
        mServiceHelper = AvocadoServiceHelper.getServiceHelper(this);

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.media_tablet_lightbox);
        
        mMediaGridView = (GridView) findViewById(R.id.media_tablet_thumbnail_container);
        
        mAdapter = new MediaItemsAdapter(this);
        mMediaGridView.setAdapter(mAdapter);
        mMediaGridView.setOnItemClickListener(this);

        // Starts the media query; each finished cursor arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(MediaItemsQuery._TOKEN, null, this);
        
        Handler handler = new Handler();

        // Setup receiver for total count
        mTotalCountResultReceiver = new DetachableResultReceiver(handler);
        mTotalCountResultReceiver.setReceiver(mTotalCountReceiver);
        
        // Setup receiver for items
        mReceiver = new DetachableResultReceiver(handler);
        mReceiver.setReceiver(this);
        
        mId = getIntent().getLongExtra("io.avocado.android.media.MediaViewerActivity.ID", 0);
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    	newMediaViewerFragment = new NewMediaViewerFragment();
    	Bundle args = new Bundle();
        args.putLong("io.avocado.android.media.MediaViewerActivity.ID", mId);
        newMediaViewerFragment.setArguments(args);
        
        // If a fragment is already stored under the tag, for example after the activity is
        // recreated, it is replaced. This keeps the fragment in the container the same instance
        // that clicks and menu actions use.
        if (getSupportFragmentManager().findFragmentByTag(MEDIA_FRAGMENT) == null) {
            ft.add(R.id.media_item_container, newMediaViewerFragment, MEDIA_FRAGMENT);
		} else {
			ft.replace(R.id.media_item_container, newMediaViewerFragment, MEDIA_FRAGMENT);
		}
        ft.commit();
        
    }
    
	public void startLoadingIndicator() {
		// there is no loading indicator in tablet layout yet.
	}


	@Override
    public void onResume() {
	    super.onResume();
	    // Changes made while paused were not observed because the observer is unregistered in
	    // onPause, so each resume re-queries.
	    reload();
	    getContentResolver().registerContentObserver(AvocadoContract.MediaItems.CONTENT_URI, true, mObserver);
	}

	@Override
    protected void onPause() {
        getContentResolver().unregisterContentObserver(mObserver);
        super.onPause();
    }
	
    protected void fetch() {
        if (!mIsFetching) {
            startLoadingIndicator();
            
            // Restarts paging from the newest items by resetting the lower bound.
            mBeforeDate = Long.MAX_VALUE;
            mIsFetching = true;
            mServiceHelper.retrieveTotalMediaCount(mTotalCountResultReceiver);
            mServiceHelper.getMedia(mReceiver);
        }
    }

    private void fetchMore(long beforeDate) {
        // Example: the last row was created at 1000 and mBeforeDate is Long.MAX_VALUE, so a
        // request is sent. Redrawing the same cell passes 1000 again, which is not below 1000, so
        // no request is sent.
        if (mLastFetchCount > 0 && !mIsFetching && beforeDate < mBeforeDate) {
            mBeforeDate = beforeDate;
            mIsFetching = true;
            mServiceHelper.getMediaBeforeDate(beforeDate, mReceiver);
            startLoadingIndicator();
        }
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The column index constants must follow the order of PROJECTION; changing one means changing
	 * the other.
	 */
	private interface MediaItemsQuery {
        int _TOKEN = 0x1000;

        String[] PROJECTION = {
                "_id", "sid", "user_sid",
                "caption", "image_url_tiny", "image_url_full_size",
                "image_url_small", "image_url_large",
                "image_url_medium", "image_info_width",
                "image_info_height", "image_info_aspect_ratio",
                "image_info_format", "image_info_size",
                "time_created", "time_updated",
                "video_url",
                "video_width", "video_height",
        };

        String SELECTION = "time_deleted IS NULL";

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
	
	private void reload() {
        // getLoader returns null until initLoader has run. forceLoad re-runs the query even when
        // no change was signalled.
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(MediaItemsQuery._TOKEN);
        if (loader != null) loader.forceLoad();
    }
	
    /**
     * The id argument is the row's _id, as reported by the CursorAdapter.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		
		String videoUrlString = cursor.getString(MediaItemsQuery.VIDEO_URL);
		int videoWPX = cursor.getInt(MediaItemsQuery.VIDEO_WIDTH);
		int videoHPX = cursor.getInt(MediaItemsQuery.VIDEO_HEIGHT);
				
		// A row without a video URL is a photo. It becomes the selection in the fragment, and the
		// intent extra is kept in step. A video leaves the selection unchanged and hands its URL
		// to an external player.
		if (TextUtils.isEmpty(videoUrlString)) {
		    mId = id;
		    newMediaViewerFragment.showMediaId(id);
		    getIntent().putExtra("io.avocado.android.media.MediaViewerActivity.ID", id);
		} else {
		    VideoUtils.downloadAndLaunchExternalVideoPlayer(this, videoUrlString);
		}
        
    }
    

	/**
	 * Wraps a CursorAdapter so that getView can trigger paging and getItemPosition can search ids.
	 */
	private class MediaItemsAdapter extends BaseAdapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_ADD = 1;
		private Bitmap mEmptyImageBitmap;
	    private MediaItemsCursorAdapter mCursorAdapter;

	    public MediaItemsAdapter(Context context) {
	        mEmptyImageBitmap = BitmapFactory.decodeResource(
	                context.getResources(), R.drawable.media_thumbnail_empty);
	        mCursorAdapter = new MediaItemsCursorAdapter(context);
	    }

	    public Cursor swapCursor(Cursor cursor) {
	        return mCursorAdapter.swapCursor(cursor);
	    }

	    @Override
	    public void registerDataSetObserver(DataSetObserver observer) {
	        super.registerDataSetObserver(observer);
	        // Observers registered on the wrapper are also registered on the inner adapter, so the
	        // grid learns of each swapCursor.
	        mCursorAdapter.registerDataSetObserver(observer);
	    }

	    @Override
	    public void unregisterDataSetObserver(DataSetObserver observer) {
	        super.unregisterDataSetObserver(observer);
	        mCursorAdapter.unregisterDataSetObserver(observer);
	    }

	    @Override
	    public int getCount() {
	        return mCursorAdapter.getCount();
	    }

	    @Override
        public int getViewTypeCount() {
            // Only one view type is reported; getItemViewType always returns TYPE_ITEM.
            return 1;
        }

	    @Override
        public int getItemViewType(int position) {
	        return TYPE_ITEM;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = mCursorAdapter.getView(position, convertView, parent);

	        // If we are showing the end of cursor item, always try to fetch more
	        if (position >= 49 && (position+1) == mCursorAdapter.getCount()) {
	            Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
	            // A zero creation time is skipped rather than sent as the date bound.
	            if (cursor.getLong(MediaItemsQuery.TIME_CREATED) != 0) {
	                fetchMore(cursor.getLong(MediaItemsQuery.TIME_CREATED));
	            }
	        }

	        return view;
	    }

	    @Override
        public boolean hasStableIds() {
            return true;
        }

	    @Override
	    public Object getItem(int position) {
            return mCursorAdapter.getItem(position);
	    }

	    @Override
	    public long getItemId(int position) {
            return (mCursorAdapter.getItemId(position));
	    }
	    
	    /**
	     * Scans linearly and returns the first position whose id matches, or -1 when the id is
	     * absent.
	     */
	    public int getItemPosition(long id) {
	        int pos = -1;
	        
	        for (int i = 0; i < mCursorAdapter.getCount(); i++) {
	            if (mCursorAdapter.getItemId(i) == id) {
	                pos = i;
	                break;
	            }
	        }    	    
	        
	        return pos;
	        
	    }

	    private class MediaItemsCursorAdapter extends CursorAdapter {

	        public MediaItemsCursorAdapter(Context context) {
	            // Starts with no cursor and without auto-requery; the loader supplies each cursor
	            // through swapCursor.
	            super(context, null, false);
	        }

	        @Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent) {
	            View view = getLayoutInflater().inflate(R.layout.mediaitem, null);
	            MediaItemViewHolder holder = new MediaItemViewHolder();
	            holder.imageView = (ImageView) view.findViewById(R.id.media_item_image);
	            holder.videoPlayButton = (ImageView) view.findViewById(R.id.media_video_thumbnail_play);
	            view.setTag(holder);

	            return view;
	        }

	        @Override
	        public void bindView(View view, Context context, Cursor cursor) {
	            MediaItemViewHolder holder = (MediaItemViewHolder) view.getTag();
	            
                // Fixed thumbnail size in pixels. It is set on the layout params and passed to the
                // image loader as the target size.
                int wt_px = 320;
                int ht_px = 256;
	            
	            String imageUrl = cursor.getString(MediaItemsQuery.IMAGE_URL_SMALL);
	            String videoUrlString = cursor.getString(MediaItemsQuery.VIDEO_URL);

	            // The small image URL is preferred, and the medium one is used when small is null
	            // or empty.
	            if (TextUtils.isEmpty(imageUrl)) {
	                imageUrl = cursor.getString(MediaItemsQuery.IMAGE_URL_MEDIUM);
	            }

                // A recycled view that last loaded a different URL shows the placeholder first, so
                // it never shows the previous row's image. Clearing holder.imageUrl makes the next
                // step start a load.
                if (TextUtils.isEmpty(imageUrl) || (imageUrl != null && !imageUrl.equals(holder.imageUrl))) {
                    holder.imageView.setImageBitmap(mEmptyImageBitmap);
                    holder.imageUrl = null;
                }

                holder.videoPlayButton.setVisibility(!TextUtils.isEmpty(videoUrlString) ? View.VISIBLE : View.GONE);
	                
                // A load starts only when the URL changed, so rebinding the same row keeps its
                // current image.
                if (imageUrl != null && !imageUrl.equals(holder.imageUrl)) {
                    holder.imageUrl = imageUrl;
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView
                            .getLayoutParams();
                    params.width = wt_px;
                    params.height = ht_px;
                    UrlImageViewHelper.getInstance().setUrlDrawable(holder.imageView,
                            imageUrl, R.drawable.media_thumbnail_empty, wt_px,
                            ht_px, UrlImageViewHelper.sMediaItemCacheTag);
                }
	            

	        }
	    }
	}

    /**
     * Each cell keeps one holder as its tag; imageUrl records the URL last requested for that
     * cell.
     */
    private static class MediaItemViewHolder {
        public String imageUrl;
        public ImageView imageView;
        public ImageView videoPlayButton;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        Loader<Cursor> loader = null;
        // Any other loader id gets a null loader.
        if (id == MediaItemsQuery._TOKEN) {
            loader = new CursorLoader(this, AvocadoContract.MediaItems.CONTENT_URI, MediaItemsQuery.PROJECTION,
                    MediaItemsQuery.SELECTION, null, "time_updated DESC ");
        }
        return loader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == MediaItemsQuery._TOKEN) {
            mAdapter.swapCursor(cursor);
        } else {
            cursor.close();
        }
        
        // Runs after every load and scrolls to the selected item. getItemPosition returns -1 when
        // that id is not among the rows.
        mMediaGridView.smoothScrollToPosition(mAdapter.getItemPosition(mId));
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
        // STATUS_FINISHED records the result size and then shares the error path, which reloads
        // and clears mIsFetching. An error leaves mLastFetchCount unchanged.
        switch (resultCode) {
        case AvocadoService.STATUS_FINISHED:
            ArrayList<?> data = (ArrayList<?>) resultData.get("io.avocado.android.extra.DATA");
            // A missing data list counts as zero, which stops further paging.
            mLastFetchCount = 0;
        	if (data != null) mLastFetchCount = data.size();	
        	// falls through
        case AvocadoService.STATUS_ERROR:
            reload();
            mIsFetching = false;
            break;
        default:
            break;
        }
	}

	private static final int MENU_ID_SHARE = 1;
	private static final int MENU_ID_DELETE = 2;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_ID_SHARE, Menu.NONE, R.string.button_share)
				.setIcon(R.drawable.social_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE,
				R.string.button_delete)
				.setIcon(R.drawable.content_discard)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only handles items the base class did not consume. Home finishes the activity. Share and
		// delete break out of the switch and return the result of a second base-class call.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
				
			case MENU_ID_SHARE:
				newMediaViewerFragment.shareCurrentPhoto();
				break;
				
			case MENU_ID_DELETE:
				newMediaViewerFragment.deleteCurrentMedia(new NewMediaViewerFragment.ImageDeleteCallback() {
					
					@Override
					public void onImageDeleted() {
						if (mAdapter.getCount() == 1) {
							finish();
						} else if (mId == mAdapter.getItemId(mAdapter.getCount() - 1)) {
							mId = mAdapter.getItemId(mAdapter.getCount() - 2);
							newMediaViewerFragment.showMediaId(mId);
						} else {
							int idPosition = mAdapter.getItemPosition(mId);
							mId = mAdapter.getItemId(idPosition + 1);
							newMediaViewerFragment.showMediaId(mId);
						}											
					}
				});
				break;

			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
}
