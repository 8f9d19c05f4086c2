package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import io.avocado.android.provider.AvocadoContract;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Handles the JSON response to a media item delete request. The media item is deleted from the
 * local Content Provider data.
 *
 */
public class MediaDeleteHandler extends JSONHandler {

    private String mSid;

    /**
     * Creates a new MediaDeleteHandler with the given sid.
     *
     * @param context The context to use.
     * @param sid The id of the deleted media item.
     *
     */
    public MediaDeleteHandler(Context context, String sid) {
        super(context);
        mSid = sid;
    }

    /** {@inheritDoc} */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        // delete the media from local db
        ContentProviderOperation.Builder opBuilder
            = ContentProviderOperation.newDelete(AvocadoContract.MediaItems.CONTENT_URI)
                .withSelection("sid=?", new String[] { mSid });
        // The response body is not read; the delete is queued by sid even when json is null.
        batch.add(opBuilder.build());

        // Returns the sid given to the constructor, not a value from the response.
        return mSid;
    }
}
