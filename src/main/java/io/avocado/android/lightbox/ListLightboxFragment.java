/*
 * A lightbox fragment over list-item rows. Each lookup moves the cursor to the index and reads a
 * column, preferring the large image URL and falling back to medium when large is null or empty.
 * Captions come from the name column and no item has a video. Before setCursor the count is 0, so
 * the base class ignores flings.
 */
package io.avocado.android.lightbox;

import android.database.Cursor;
import android.text.TextUtils;

public class ListLightboxFragment extends BaseLightboxFragment  {

    private Cursor mCursor;

    @Override
    protected String getImageUrl(int index) {
        String url = null;
        if (mCursor != null) {
            mCursor.moveToPosition(index);
            url = mCursor.getString(ListLightboxActivity.ListItemsQuery.IMAGE_URL_LARGE);
            if (TextUtils.isEmpty(url)) {
                url = mCursor.getString(ListLightboxActivity.ListItemsQuery.IMAGE_URL_MEDIUM);
            }
        }
        return url;
    }

    @Override
    protected String getCaption(int index) {
        String caption = null;
        if (mCursor != null) {
            mCursor.moveToPosition(index);
            caption = mCursor.getString(ListLightboxActivity.ListItemsQuery.NAME);
        }
        return caption;
    }

    @Override
    protected int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }

	@Override
	protected String getVideoUrl(int index) {
		// List items do not have videos
		return null;
	}

}
