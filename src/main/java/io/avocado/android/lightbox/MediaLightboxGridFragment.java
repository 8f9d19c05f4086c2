/*
 * Shows a grid of media thumbnails from a cursor and reports taps to a GridListener. The cursor
 * may arrive before or after the view exists: setCursor caches it, and onCreateView hands the
 * cached one to the newly built adapter. The outer adapter passes counts, items, ids and views to
 * an inner CursorAdapter, whose bindView picks an image column, sizes the thumbnail and loads it
 * with Picasso. Every tap reports its position, and also reports a video URL when the tapped row
 * has one.
 */
package io.avocado.android.lightbox;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.picasso.Picasso;

import io.avocado.android.R;

public class MediaLightboxGridFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	private GridView mGridView;
	private MediaItemsAdapter mAdapter;
	private View mInflatedView;

	/**
	 * Holds the latest cursor given to setCursor, so a view created later still gets it.
	 */
	private Cursor mCursor;

	/**
	 * Must be set before the first tap, because onItemClick calls it without a null check.
	 */
	private GridListener mGridListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflatedView = inflater.inflate(R.layout.lightbox_grid, container, false);
		if (mInflatedView == null) {
			return null;
		}
		mGridView = (GridView) mInflatedView.findViewById(R.id.lightbox_gridview);
        // A new adapter is built on every view creation, so the cached cursor has to be swapped in
        // again here.
        mAdapter = new MediaItemsAdapter(getSherlockActivity());
		if (mCursor != null) {
			mAdapter.swapCursor(mCursor);
		}
        mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		return mInflatedView;
	}

	public void setCursor(Cursor cursor) {
		// Before onCreateView runs there is no adapter, so the cursor is only cached and is
		// applied once the view is built.
		if (mAdapter != null) {
			mAdapter.swapCursor(cursor);
		}
		mCursor = cursor;
	}

	public void setGridListener(GridListener listener) {
		mGridListener = listener;
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position callback fires for every tap, before the video check.
		mGridListener.onGridItemClickListener(position);
		// column 16 of the grid cursor holds the video url
		final String videoUrl = ((Cursor) mAdapter.getItem(position)).getString(16);
		// A null or empty value in column 16 means a plain image, so only the position callback
		// fires.
		if (!TextUtils.isEmpty(videoUrl)) {
			mGridListener.onGridItemVideoClickListener(videoUrl);
		}
    }

	public void goToPosition(int index) {
		mGridView.smoothScrollToPosition(index);
	}

	public interface GridListener {
		public void onGridItemClickListener(int index);
		public void onGridItemVideoClickListener(String url);
	}

	/**
	 * Wraps a CursorAdapter so the grid sees one item per cursor row, all with a single view type.
	 */
	private class MediaItemsAdapter extends BaseAdapter {

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_ADD = 1;

		private MediaItemsCursorAdapter mCursorAdapter;

		public MediaItemsAdapter(Context context) {
			mCursorAdapter = new MediaItemsCursorAdapter(context);
		}

		public Cursor swapCursor(Cursor cursor) {
			return mCursorAdapter.swapCursor(cursor);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		    // Registering on both adapters lets a swapCursor on the inner adapter notify the grid,
		    // since the wrapper itself never fires change events.
		    super.registerDataSetObserver(observer);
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
		    return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return TYPE_ITEM;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mCursorAdapter.getView(position, convertView, parent);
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
			return mCursorAdapter.getItemId(position);
		}

		/**
		 * Does a linear scan by row id and returns the first matching position, or -1 when no row
		 * has that id or the cursor is empty.
		 */
		public int getItemPosition(long itemId) {
			int index = -1;
			for (int i = 0; i < mCursorAdapter.getCount(); i++) {
				if (mCursorAdapter.getItemId(i) == itemId) {
					index = i;
					break;
				}
			}
			return index;
		}

		private class MediaItemsCursorAdapter extends CursorAdapter {

			public MediaItemsCursorAdapter(Context context) {
				// Starts with no cursor and no auto-requery, so rows appear only once swapCursor
				// is called.
				super(context, null, false);
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				// Each new cell gets a holder for its two image views, so bindView can skip
				// repeated lookups.
				View v = getSherlockActivity().getLayoutInflater().inflate(R.layout.mediaitem, null);
				MediaItemViewHolder holder = new MediaItemViewHolder();
				holder.imageView = (ImageView) v.findViewById(R.id.media_item_image);
				holder.videoPlayButton = (ImageView) v.findViewById(R.id.media_video_thumbnail_play);
				v.setTag(holder);
				return v;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				final MediaItemViewHolder holder = (MediaItemViewHolder) view.getTag();
				final String videoUrl = cursor.getString(16);
				// fall back through the image columns until one is set
				String src = cursor.getString(6);
				if (TextUtils.isEmpty(src)) {
					src = cursor.getString(4);
					if (TextUtils.isEmpty(src)) {
						src = cursor.getString(8);
						if (src != null && src.equals("")) {
						    src = null;
					    }
					}
				}
				// The play overlay shows only when the row's column 16 holds a non-empty URL.
				holder.videoPlayButton.setVisibility(!TextUtils.isEmpty(videoUrl) ? View.VISIBLE : View.GONE);

				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Each cell is a fixed 320x256. The same numbers go to the layout params and to
				// Picasso's resize, so the decoded bitmap matches the view.
				int width = 320;
				int height = 256;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
				params.width = width;
				params.height = height;
                Picasso.with(mContext).load(src).placeholder(R.color.media_empty).centerCrop().resize(width, height).into(holder.imageView);
			}
		}

	}

	/**
	 * Caches a cell's thumbnail and play overlay views, and is stored as that cell's tag.
	 */
	private static class MediaItemViewHolder {
		public ImageView imageView;
		public ImageView videoPlayButton;
	}

}
