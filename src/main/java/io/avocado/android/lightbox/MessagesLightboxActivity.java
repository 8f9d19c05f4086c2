/*
 * Loads photo message items, newest first, and feeds them to a lightbox fragment. onCreate reuses
 * the fragment by tag or adds a new one, reads an optional selected sid, then starts the loader.
 * When rows arrive, the row whose sid matches becomes the viewer index before the cursor is handed
 * over and rendering starts. MessageItemsQuery ties column names to the index constants the
 * fragment reads.
 */
package io.avocado.android.lightbox;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import io.avocado.android.R;
import io.avocado.android.provider.AvocadoContract;

public class MessagesLightboxActivity extends BaseLightboxActivity {

	private MessagesLightboxFragment mFragment;
	private String mSelectedSid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looking the fragment up by tag avoids adding a second one when the activity is recreated
		// and the manager has already restored the first.
		mFragment = (MessagesLightboxFragment) getSupportFragmentManager().findFragmentByTag(MessagesLightboxFragment.class.getName());
		if (mFragment == null) {
			mFragment = new MessagesLightboxFragment();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_container, mFragment, MessagesLightboxFragment.class.getName())
				.commit();
		}
		// May be null, in which case no row is preselected.
		mSelectedSid = getIntent().getStringExtra("selectedSid");
		getSupportLoaderManager().initLoader(MessageItemsQuery._TOKEN, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
			case MessageItemsQuery._TOKEN:
		        String selection = "type=?";
		        String[] selectionArgs = { "photo", };
				// Ties on time_created are broken by _id, both descending, so the order is
				// deterministic.
				loader = new CursorLoader(this, AvocadoContract.MessageItems.CONTENT_URI, MessageItemsQuery.PROJECTION, selection, selectionArgs, "time_created DESC, _id DESC ");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mSelectedSid != null) {
			// Rewinds to before the first row so that moveToNext starts the scan at row 0,
			// wherever the cursor was left.
			cursor.moveToPosition(-1);
			// The scan does not stop at a match, so if several rows share the sid, the last one
			// sets the index.
			while (cursor.moveToNext()) {
				if (mSelectedSid.equals(cursor.getString(MessageItemsQuery.SID))) {
					mFragment.setCurrentViewerIndex(cursor.getPosition());
				}
			}
		}
		mFragment.setCursor(cursor);
		mFragment.renderImage(0);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	/**
	 * Each index constant must equal the position of its column in PROJECTION, so adding or
	 * reordering a column means updating both.
	 */
	public interface MessageItemsQuery {
		/**
		 * Loader id passed to initLoader and matched in onCreateLoader.
		 */
		public final int _TOKEN = 0x1001;
		public static final String[] PROJECTION = { 
			"_id", // 0
			"sid", // 1
			"action",
			"time_created",
			"type",
			"user_id", // 5
			"bookmarked",
			"text_or_caption",
			"thumbnail_url",
			"activity_id",
			"activity_name", // 10
			"image_url_tiny",
			"image_url_small",
			"image_url_medium",
			"image_url_large",
			"image_width", // 15
			"image_height",
			"kisses",
			"video_url", // 18
			"add_behavior",
			"status_type", // 20
			"location_address",
			"location_name",
			"location_lat",
			"location_lng",
			"send_state", // 25
			"media_uri" };
		public int _ID = 0;
		public int SID = 1;
		public int ACTION = 2;
		public int TIME_CREATED = 3;
		public int TYPE = 4;
		public int USER_ID = 5;
		public int BOOKMARKED = 6;
		public int TEXT_OR_CAPTION = 7;
		public int THUMBNAIL_URL = 8;
		public int ACTIVITY_ID = 9;
		public int ACTIVITY_NAME = 10;
		public int IMAGE_URL_TINY = 11;
		public int IMAGE_URL_SMALL = 12;
		public int IMAGE_URL_MEDIUM = 13;
		public int IMAGE_URL_LARGE = 14;
		public int IMAGE_WIDTH = 15;
		public int IMAGE_HEIGHT = 16;
		public int KISSES = 17;
		public int VIDEO_URL = 18;
		public int ADD_BEHAVIOR = 19;
		public int STATUS_TYPE = 20;
		public int LOCATION_ADDRESS = 21;
		public int LOCATION_NAME = 22;
		public int LOCATION_LAT = 23;
		public int LOCATION_LNG = 24;
		public int SEND_STATE = 25;
		public int MEDIA_URI = 26;
	}

}
