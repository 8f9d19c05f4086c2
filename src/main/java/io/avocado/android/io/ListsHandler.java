/*
 * Reconciles the local lists table with a full list fetch. Each object in the response array is
 * passed to processListRefresh together with receivedSids, and the same receivedSids then feed
 * buildNotInParams to delete local lists absent from the response. parse also returns the parsed
 * AvocadoList models.
 */
package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.util.LogUtils;
import io.avocado.apiclient.AvocadoList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the JSON response to a list get request. The lists returned by the
 * request are sent to the Content Provider.
 *
 */
public class ListsHandler extends ListBaseHandler {
    private static final String LOG_TAG = LogUtils.makeLogTag(ListsHandler.class);

    /**
     * Creates a new ListsHandler.
     *
     * @param context The context to use.
     *
     */
    public ListsHandler(Context context) {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        // Stays null, and is returned as null, when the response is not a JSON array.
        List<AvocadoList> lists = null;
        JSONArray jsonArray = parseJSONArray(json);

        if (jsonArray != null) {
            int ilen = jsonArray.length();
            ArrayList<String> receivedSids = new ArrayList<String>(ilen);
            lists = new ArrayList<AvocadoList>(ilen);

            for (int i = 0; i < ilen; ++i) {
                // optJSONObject yields null for entries that are not objects, and those entries
                // are skipped entirely.
                JSONObject jsonList = jsonArray.optJSONObject(i);

                if (jsonList != null) {
                    try {
                        // A list that fails fromJSON is dropped from the returned models but still
                        // goes to processListRefresh, so it can still reach the database.
                        lists.add(AvocadoList.fromJSON(jsonList));
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Malformed JSON for latest lists.", e);
                    }

                    processListRefresh(batch, jsonList, receivedSids);
                }
            }

            // delete all the lists we didn't receive
            StringBuilder selection = new StringBuilder();
            // buildNotInParams writes the NOT IN clause into selection and returns its bound
            // arguments.
            ArrayList<String> selectionArgs = buildNotInParams(receivedSids, selection);

            // When no arguments come back, no delete is queued.
            if (!selectionArgs.isEmpty()) {
                String[] args = new String[selectionArgs.size()];
                String[] argsArray = selectionArgs.toArray(args);

                ContentProviderOperation.Builder opBuilder
                    = ContentProviderOperation.newDelete(AvocadoContract.Lists.CONTENT_URI)
                        .withSelection(selection.toString(), argsArray);
                batch.add(opBuilder.build());
            }
        } else {
            LogUtils.LOGE(LOG_TAG, "Malformed JSON for latest lists.");
        }

        // The cast holds because lists is an ArrayList, which is Serializable.
        return (Serializable) lists;
    }
}
