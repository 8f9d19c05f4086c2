package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import io.avocado.android.util.LogUtils;
import io.avocado.apiclient.AvocadoList;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the JSON response to a list operation request. The data in the received
 * list is sent to the Content Provider.
 *
 */
public class ListOpHandler extends ListBaseHandler {
    private static final String LOG_TAG = LogUtils.makeLogTag(ListOpHandler.class);

    /**
     * Creates a new ListOpHandler.
     *
     * @param context The context to use.
     *
     */
    public ListOpHandler(Context context) {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        AvocadoList list = null;

        if (json != null) {
            JSONObject jsonList = parseJSONObject(json);
            // Null is passed where ListsHandler passes its list of received sids. The row is
            // queued before fromJSON runs, so it is queued even when model parsing throws.
            processListRefresh(batch, jsonList, null);

            try {
                list = AvocadoList.fromJSON(jsonList);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Malformed JSON for list.", e);
            }
        }

        return list;
    }
}
