/*
 * Parses the server's JSON reply for a sent item and queues one update on MessageItems for the row
 * stored under the temporary sid given at construction. The update writes the server id into sid,
 * copies the server fields, and sets send_state to "success". Only "message", "photo" and "video"
 * are handled; any other type returns before the batch is touched. The caller owns the batch and
 * must apply it, and parse returns null on every path.
 */
package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import io.avocado.android.provider.AvocadoContract;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSuccessUpdateHandler extends JSONHandler {

    /**
     * Sid the local row was saved under before the server assigned an id; it is used only in the
     * update's selection.
     */
    private String mTempSid;

    public MessageSuccessUpdateHandler(Context context, String sid) {
        super(context);
        mTempSid = sid;
    }

    @Override
    public Serializable parse(String data, ArrayList<ContentProviderOperation> batch) {
        try {
            JSONObject jsonObj = new JSONObject(data);

            String sid = jsonObj.getString("id");
            String action = jsonObj.getString("action");
            // The server's numeric timestamp is stored as its decimal string.
            String timeCreated = String.valueOf(jsonObj.getLong("timeCreated"));
            String type = jsonObj.getString("type");
            String userId = jsonObj.getString("userId");
            String bookmarked = jsonObj.getString("bookmarked");
            String sendState = "success";

            // activityName, kisses, addBehavior and statusType are never assigned, so the update
            // writes null to those columns for every type; width and height stay 0 for messages.
            String textOrCaption = null;
            String thumbnailUrl = null;
            String activityId = null;
            String activityName = null;
            String imageUrlTiny = null;
            String imageUrlSmall = null;
            String imageUrlMedium = null;
            String imageUrlLarge = null;
            String kisses = null;
            String videoUrl = null;
            String addBehavior = null;
            String statusType = null;
            int imageWidth = 0;
            int imageHeight = 0;

            JSONObject dataObj = jsonObj.getJSONObject("data");
            if (type.equals("message")) {
                textOrCaption = dataObj.getString("text");
                // Only the first emoticon's "small" image becomes the thumbnail.
                if (dataObj.has("emoticons")) {
                    thumbnailUrl = dataObj.getJSONArray("emoticons")
                            .getJSONObject(0).getJSONObject("imageUrls").getString("small");
                }
            } else if (type.equals("photo")) {
                textOrCaption = dataObj.getString("caption");
                activityId = dataObj.getString("id");
                thumbnailUrl = dataObj.getString("thumbnailUrl");
                imageUrlTiny = dataObj.getJSONObject("imageUrls").getString("tiny");
                imageUrlSmall = dataObj.getJSONObject("imageUrls").getString("small");
                imageUrlMedium = dataObj.getJSONObject("imageUrls").getString("medium");
                imageUrlLarge = dataObj.getJSONObject("imageUrls").getString("large");
                imageWidth = dataObj.getJSONObject("info").getInt("width");
                imageHeight = dataObj.getJSONObject("info").getInt("height");
            } else if (type.equals("video")) {
                textOrCaption = dataObj.getString("caption");
                activityId = dataObj.getString("id");
                thumbnailUrl = dataObj.getString("thumbnailUrl");
                videoUrl = dataObj.getString("url");
                // Video dimensions sit under info.video.resolution as "w" and "h", unlike photos,
                // which use info.width and info.height.
                JSONObject resolution = dataObj.getJSONObject("info").getJSONObject("video").getJSONObject("resolution");
                imageWidth = resolution.getInt("w");
                imageHeight = resolution.getInt("h");
            } else {
                return null;
            }

            // After this update is applied the row's sid holds the server id, so the temporary sid
            // no longer selects it.
            batch.add(ContentProviderOperation.newUpdate(AvocadoContract.MessageItems.CONTENT_URI)
                    .withValue("sid", sid)
                    .withValue("type", type)
                    .withValue("action", action)
                    .withValue("time_created", timeCreated)
                    .withValue("user_id", userId)
                    .withValue("bookmarked", bookmarked)
                    .withValue("text_or_caption", textOrCaption)
                    .withValue("thumbnail_url", thumbnailUrl)
                    .withValue("activity_id", activityId)
                    .withValue("activity_name", activityName)
                    .withValue("image_url_tiny", imageUrlTiny)
                    .withValue("image_url_small", imageUrlSmall)
                    .withValue("image_url_medium", imageUrlMedium)
                    .withValue("image_url_large", imageUrlLarge)
                    .withValue("image_width", imageWidth)
                    .withValue("image_height", imageHeight)
                    .withValue("kisses", kisses)
                    .withValue("video_url", videoUrl)
                    .withValue("add_behavior", addBehavior)
                    .withValue("status_type", statusType)
                    .withValue("send_state", sendState)

                    .withSelection("sid=?", new String[]{mTempSid})
            .build());
        } catch (JSONException e) {
            // A missing or mistyped key lands here before the add, so no operation is queued; the
            // caller still gets null and can only tell from the unchanged batch.
            e.printStackTrace();
        }
        return null;
    }
}
