package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import io.avocado.android.util.LogUtils;
import io.avocado.apiclient.AvocadoListItem;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the JSON response to a list item operation request. The data in the received
 * list item is sent to the Content Provider.
 *
 */
public class ListItemOpHandler extends ListBaseHandler {
    private static final String LOG_TAG = LogUtils.makeLogTag(ListItemOpHandler.class);
    private String mListSid;
    /**
     * Passed unchanged to processListItem for every response.
     */
    private int mPosition;

    /**
     * Creates a new ListItemOpHandler with the given list sid.
     *
     * @param context The context to use.
     * @param listSid The id of the list that the item is in.
     * @param position The position of this list item within the list.
     *
     */
    public ListItemOpHandler(Context context, String listSid, int position) {
        super(context);
        mListSid = listSid;
        mPosition = position;
    }

    /** {@inheritDoc} */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        AvocadoListItem item = null;

        if (json != null) {
            JSONObject jsonItem = parseJSONObject(json);
            // The row is queued from the raw JSON before fromJSON runs, so it is queued even when
            // fromJSON throws and null is returned.
            processListItem(batch, jsonItem, mListSid, mPosition);

            try {
                item = AvocadoListItem.fromJSON(jsonItem);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Malformed JSON for list.", e);

            }
        }

        // Null when json is null or when fromJSON throws.
        return item;
    }

}
