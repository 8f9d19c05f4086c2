/*
 * Supplies a lightbox's count, image URL, video URL and caption from a message-items cursor,
 * returning 0 or null until setCursor provides one. Each getter moves the shared cursor to the
 * requested row before reading, so a read never depends on where the cursor was left.
 */
package io.avocado.android.lightbox;

import android.database.Cursor;
import android.text.TextUtils;

public class MessagesLightboxFragment extends BaseLightboxFragment {

	private Cursor mCursor;

	@Override
	protected int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	protected String getImageUrl(int index) {
		if (mCursor == null) {
			return null;
		}
		mCursor.moveToPosition(index);
		// Uses the large image first. A null or empty large URL falls back to medium, which may
		// itself be null.
		String src = mCursor.getString(MessagesLightboxActivity.MessageItemsQuery.IMAGE_URL_LARGE);
		if (TextUtils.isEmpty(src)) {
			src = mCursor.getString(MessagesLightboxActivity.MessageItemsQuery.IMAGE_URL_MEDIUM);
		}
		return src;
	}

	@Override
	protected String getVideoUrl(int index) {
		if (mCursor == null) {
			return null;
		}
		mCursor.moveToPosition(index);
		return mCursor.getString(MessagesLightboxActivity.MessageItemsQuery.VIDEO_URL);
	}

	@Override
	protected String getCaption(int index) {
		if (mCursor == null) {
			return null;
		}
		mCursor.moveToPosition(index);
		return mCursor.getString(MessagesLightboxActivity.MessageItemsQuery.TEXT_OR_CAPTION);
	}

	@Override
	public void setCursor(Cursor cursor) {
		mCursor = cursor;
	}

}
