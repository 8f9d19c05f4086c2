/*
 * Syncs the local media table with one page of media returned by the server. processMediaItems
 * queues an insert for each item object. It then queues a delete for unreceived items inside the
 * page's creation-time range, and when the page holds fewer than 50 entries it also deletes
 * everything older than the page. parse runs that step first, then builds the AvocadoMedia models
 * it returns. mDayBefore, set at construction, gives the older-item cutoff when the page is empty.
 */
package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.util.LogUtils;
import io.avocado.apiclient.AvocadoMedia;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the JSON response to a media get request. The media returned by the
 * request are sent to the Content Provider.
 *
 */
public class MediaGetHandler extends JSONHandler {
    private static final String LOG_TAG = LogUtils.makeLogTag(MediaGetHandler.class);
    /**
     * A cutoff time used only when the received array is empty; 0 means no cutoff is substituted.
     */
    private long mDayBefore;

    /**
     * Creates a new MediaGetHandler.
     *
     * @param dayBefore The day before the oldest loaded media item, or 0.
     * @param context The context to use.
     *
     */
    public MediaGetHandler(Context context, long dayBefore) {
        super(context);
        mDayBefore = dayBefore;
    }

    /** {@inheritDoc} */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        // Returns null for null json, and an empty list when the text is not a JSON array.
        ArrayList<AvocadoMedia> medias = null;

        if (json != null) {
            JSONArray jsonArray = parseJSONArray(json);
            // The database operations are queued before the models are parsed, so a failing
            // fromJSON does not affect the batch.
            processMediaItems(jsonArray, batch);

            if (jsonArray == null) {
                medias = new ArrayList<AvocadoMedia>(0);
            } else {
                int len = jsonArray.length();
                medias = new ArrayList<AvocadoMedia>(len);

                for (int i = 0; i < len; ++i) {
                    try {
                        // getJSONObject throws for entries that are not objects, so those are
                        // logged and skipped here. processMediaItems skips them silently instead.
                        medias.add(AvocadoMedia.fromJSON(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Malformed JSON for media.", e);
                    }
                }
            }
        }

        return medias;
    }

    private void processMediaItems(JSONArray jsonArray, ArrayList<ContentProviderOperation> batch) {
        if (jsonArray != null) {
            // Only nonzero creation times narrow the range. For times 100, 300 and 200 this gives
            // minDate 100 and maxDate 300.
            long minDate = Long.MAX_VALUE;
            long maxDate = 0;
            int len = jsonArray.length();
            ArrayList<String> sids = new ArrayList<String>(len);

            for (int i = 0; i < len; ++i) {
                JSONObject jsonItem = jsonArray.optJSONObject(i);

                if (jsonItem != null) {
                    // A missing id becomes "" and is still added to the kept sids.
                    String itemSid = jsonItem.optString("id", "");
                    sids.add(itemSid);
                    long timeCreated = jsonItem.optLong("timeCreated");

                    if (timeCreated != 0) {
                        minDate = Math.min(minDate, timeCreated);
                        maxDate = Math.max(maxDate, timeCreated);
                    }

                    // time_created is stored as the string form of the field, while the range
                    // above reads it with optLong.
                    ContentProviderOperation.Builder opBuilder
                    = ContentProviderOperation.newInsert(AvocadoContract.MediaItems.CONTENT_URI)
                        .withValue("sid", itemSid)
                        .withValue("caption", jsonItem.optString("caption"))
                        .withValue("user_sid", jsonItem.optString("userId"))
                        .withValue("file_name", jsonItem.optString("fileName"))
                        .withValue("time_created", jsonItem.optString("timeCreated"))
                        .withValue("time_updated", jsonItem.optString("timeUpdated"));
                    // A missing type counts as photo. The video columns are written only for a
                    // case-insensitive "video" type that also has a url.
                    String type = jsonItem.optString("type", "photo");

                    if (type.equalsIgnoreCase("video") && jsonItem.has("url")) {
                        int width = 0;
                        int height = 0;
                        // Width and height stay 0 unless info.video.resolution exists with w and
                        // h.
                        JSONObject infoObject = jsonItem.optJSONObject("info");

                        if (infoObject != null) {
                            JSONObject videoObject = infoObject.optJSONObject("video");

                            if (videoObject != null) {
                                JSONObject resolutionObject = videoObject.optJSONObject("resolution");

                                if (resolutionObject != null) {
                                    width = resolutionObject.optInt("w", 0);
                                    height = resolutionObject.optInt("h", 0);
                                }
                            }
                        }

                        opBuilder.withValue("video_url", jsonItem.optString("url"))
                            .withValue("video_width", width)
                            .withValue("video_height", height);
                   }

                    // optString stores "" for any missing size key.
                    JSONObject jsonObj = jsonItem.optJSONObject("imageUrls");

                    if (jsonObj != null) {
                        opBuilder.withValue("image_url_tiny", jsonObj.optString("tiny"))
                            .withValue("image_url_full_size", jsonObj.optString("fullsize"))
                            .withValue("image_url_small", jsonObj.optString("small"))
                            .withValue("image_url_large", jsonObj.optString("large"))
                            .withValue("image_url_medium", jsonObj.optString("medium"));
                    }

                    // The same info object is read again for the image fields. optDouble gives NaN
                    // when aspectRatio is absent.
                    jsonObj = jsonItem.optJSONObject("info");

                    if (jsonObj != null) {
                        opBuilder.withValue("image_info_width", jsonObj.optInt("width"))
                            .withValue("image_info_height", jsonObj.optInt("height"))
                            .withValue("image_info_aspect_ratio", jsonObj.optDouble("aspectRatio"))
                            .withValue("image_info_format", jsonObj.optString("format"))
                            .withValue("image_info_size", jsonObj.optLong("size"));
                    }

                    batch.add(opBuilder.build());
                }
            }

            // delete all the items we didn't receive that were in the refresh's date range
            StringBuilder selection = new StringBuilder();
            ArrayList<String> selectionArgs = buildNotInParams(sids, selection);

            // The AND is added only when a NOT IN clause was produced.
            if (!selectionArgs.isEmpty()) {
                selection.append(" AND ");
            }

            // The bounds are strict and bound in order, maxDate then minDate. With min 100 and max
            // 300, unreceived rows with 100<time_created<300 are deleted. With no nonzero times,
            // the clause becomes time_created<0 AND time_created>Long.MAX_VALUE and matches
            // nothing.
            selection.append(" time_created<?").append(" AND ");
            selection.append("time_created>?");
            selectionArgs.add(String.valueOf(maxDate));
            selectionArgs.add(String.valueOf(minDate));
            String[] args = new String[selectionArgs.size()];
            String[] argsArray = selectionArgs.toArray(args);

            ContentProviderOperation.Builder opBuilder
                = ContentProviderOperation.newDelete(AvocadoContract.MediaItems.CONTENT_URI)
                    .withSelection(selection.toString(), argsArray);
            // This delete is queued even for an empty page.
            batch.add(opBuilder.build());

            // if the array was empty, use the given day as the cutoff; if fewer than 50
            // items were received, delete all older items
            if (len == 0 && mDayBefore != 0) {
                minDate = mDayBefore;
            }

            // With fewer than 50 entries, rows created before minDate are deleted. Ten items whose
            // oldest is 100 delete rows with time_created<100. An empty page with mDayBefore 0
            // keeps minDate at Long.MAX_VALUE, so the condition becomes
            // time_created<Long.MAX_VALUE.
            if (len < 50) {
                opBuilder = ContentProviderOperation.newDelete(AvocadoContract.MediaItems.CONTENT_URI)
                    .withSelection("time_created<?", new String[] { String.valueOf(minDate) });
                batch.add(opBuilder.build());
            }
        }
    }
}
