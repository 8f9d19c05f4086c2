package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.util.LogUtils;
import io.avocado.apiclient.AvocadoList;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the JSON response to a list create request. The data for the received list
 * is sent to the Content Provider.
 *
 */
public class ListCreateHandler extends JSONHandler {
    private static final String LOG_TAG = LogUtils.makeLogTag(ListCreateHandler.class);

    /**
     * Creates a new ListCreateHandler.
     *
     * @param context The context to use.
     *
     */
    public ListCreateHandler(Context context) {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        // Stays null, and null is returned, when json is null or when AvocadoList.fromJSON throws.
        AvocadoList list = null;

        if (json != null) {
            JSONObject jsonList = parseJSONObject(json);

            try {
                // The model is parsed before the insert is built, so if fromJSON throws, no row is
                // queued for this list.
                list = AvocadoList.fromJSON(jsonList);
                // A missing "id" gives the default given here rather than null.
                String currentListSid = jsonList.optString("id", "");
                // add the new list to local db
                ContentProviderOperation.Builder opBuilder
                    = ContentProviderOperation.newInsert(AvocadoContract.Lists.CONTENT_URI)
                    .withValue("sid", currentListSid)
                    .withValue("name", jsonList.optString("name"))
                    .withValue("time_created", jsonList.optString("timeCreated"))
                    .withValue("time_updated", jsonList.optString("timeUpdated"));

                // The insert is only added to the batch; applying the batch is left to the caller.
                batch.add(opBuilder.build());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Malformed JSON for list.", e);
            }
        }

        return list;
    }
}
