package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import io.avocado.android.provider.AvocadoContract;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Handles the JSON response to a message item (local) delete request. The message item
 * is deleted from the local Content Provider data.
 *
 */
public class MessageLocalDeleteHandler extends JSONHandler {
    private String mSid;

    /**
     * Creates a new MessageLocalDeleteHandler with the given message sid.
     *
     * @param context The context to use.
     * @param sid The id of the deleted message.
     *
     */
    public MessageLocalDeleteHandler(Context context, String sid) {
        super(context);
        mSid = sid;
    }

    /** {@inheritDoc} */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        // delete the message from local db
        ContentProviderOperation.Builder opBuilder
            = ContentProviderOperation.newDelete(AvocadoContract.MessageItems.CONTENT_URI)
                .withSelection("sid=?", new String[] { mSid });
        // The response body is not read; the delete is queued by sid even when json is null.
        batch.add(opBuilder.build());

        // Returns the sid given to the constructor, not a value from the response.
        return mSid;
    }

}
