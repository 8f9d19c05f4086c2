package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;

import io.avocado.android.util.Lists;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for model classes for the io package. This class handles parsing
 * what's received from the network into the classes in our domain model.
 */
public abstract class JSONHandler {
    /**
     * Static, so every handler constructor overwrites it for all handlers. The most recently
     * constructed handler's context wins.
     */
    protected static Context mContext;

    /**
     * Constructor
     * @param context
     */
    protected JSONHandler(Context context) {
        mContext = context;
    }

    /**
     * Parses the given JSON and applies the resulting content provider
     * operations as a single batch.
     * @param body JSON String of data received from the network
     * @param cr ContentResolver needed to perform content provider
     *            transactions
     * @return either a list of domain objects or a single object.
     * @throws RuntimeException if applying the batch fails
     */
    public Serializable parseAndApply(String body, ContentResolver cr) {
        // Any exception, whether from parse or from applyBatch, is rethrown as a RuntimeException.
        // If parse throws, nothing is applied.
        try {
            final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            Serializable res = parse(body, batch);
            // An empty batch skips the provider call entirely.
            if (batch.size() > 0) {
                cr.applyBatch("io.avocado.android",
                        batch);
            }
            return res;
        } catch (Exception e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Helper easy parse for JSON; returns null if there's any exception.
     * @param str
     * @return JSONObject if parse is succesful, otherwise null
     */
    public static JSONObject parseJSONObject(String str) {
        // Only JSONException is swallowed and turned into null.
        JSONObject result = null;
        try {
            result = new JSONObject(str);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Helper easy parse for JSON String into array; returns null if there's any
     * exception.
     * @param str JSON string to be parsed
     * @return JSONArray if parse is succesful, otherwise null
     */
    public static JSONArray parseJSONArray(String str) {
        // Only JSONException is swallowed. Callers must handle a null result.
        JSONArray result = null;
        try {
            result = new JSONArray(str);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Process raw JSON provided from network. This should be overridden in
     * descendant classes to explicity handle each json type.
     * @param body JSON string received from the network
     * @param batch Array of content provider operations that will be applied
     *            as one batch
     * @return the parsed domain objects
     */
    public abstract Serializable parse(String body,
            ArrayList<ContentProviderOperation> batch);

    /**
     * Helper method that generates a notIn statement with question marks and
     * fills selection with the generated string. For instance for an
     * array/array list of size 3 that contains Strings "id1", "id2", and
     * "id3", the following will be returned.
     * 
     * <pre>
     * sid NOT IN (?,?,?)
     * </pre>
     * 
     * If {@code ids} is empty, {@code selection} won't be appended to at all
     * and the array list returned by this method will be empty (of size 0).
     * @param ids Strings that are denoted by ? in the final selection statement
     * @param selection
     * @return ids as an array list
     */
    protected static ArrayList<String> buildNotInParams(ArrayList<String> ids,
            StringBuilder selection) {
        // The placeholders are written first and the prefix is inserted at index 0. Callers
        // therefore pass an empty builder, or its existing text would land after the prefix. The
        // returned list is a new one, so callers can append further args without changing ids.
        int size = ids.size();
        ArrayList<String> result = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                selection.append(",");
            }
            selection.append("?");
            result.add(ids.get(i));
        }
        if (result.size() > 0) {
            selection.insert(0, "sid NOT IN (");
            selection.append(")");
        }
        return result;
    }

}
