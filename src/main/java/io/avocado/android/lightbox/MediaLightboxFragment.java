/*
 * A lightbox fragment over the media rows from MediaLightboxActivity's query. Each lookup moves
 * the cursor to the index, then reads the large image URL (medium when large is null or empty),
 * the video_url column, or the caption column. Until setCursor is called every lookup returns null
 * and the count is 0.
 */
package io.avocado.android.lightbox;

import android.database.Cursor;
import android.text.TextUtils;

public class MediaLightboxFragment extends BaseLightboxFragment {

    private Cursor mCursor;

    @Override
    protected String getImageUrl(int index) {
        String url = null;
        if (mCursor != null) {
            // The position is left at index after the call, on a cursor object that the activity
            // also gives to the grid.
            mCursor.moveToPosition(index);
            url = mCursor.getString(MediaLightboxActivity.MediaItemsQuery.IMAGE_URL_LARGE);
            if (TextUtils.isEmpty(url)) {
                url = mCursor.getString(MediaLightboxActivity.MediaItemsQuery.IMAGE_URL_MEDIUM);
            }
        }
        return url;
    }
    
    @Override
    protected String getVideoUrl(int index) {
        String url = null;
        if (mCursor != null) {
            mCursor.moveToPosition(index);
            url = mCursor.getString(MediaLightboxActivity.MediaItemsQuery.VIDEO_URL);
        }
        return url;
    }

    @Override
    protected String getCaption(int index) {
        String caption = null;
        if (mCursor != null) {
            mCursor.moveToPosition(index);
            caption = mCursor.getString(MediaLightboxActivity.MediaItemsQuery.CAPTION);
        }
        return caption;
    }

    @Override
    protected int getCount() {
        // Stays 0 before setCursor, so flings do nothing until data arrives, because the base
        // class needs at least two items.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }


}
