/*
 * Activity subtype for photos. parseActivityData reads the caption and id, picks the large image
 * URL (or else the medium one), and reads the size, aspect ratio and thumbnail URL. It then adds
 * the activity's own id, user and time to the data and parses it again as an AvocadoMedia.
 * fromMedia works the other way: it builds activity JSON from a media object and feeds it to
 * initializeFromJSON. After that, the given media replaces any media rebuilt from the JSON.
 */
package io.avocado.apiclient;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoPhotoActivity extends AvocadoActivity {

    private static final long serialVersionUID = 4220691825442416772L;
    private String caption;
    private String mediaId;
    private URL url, thumbnailUrl;
    private int width, height;
    private AvocadoMedia media;
    private float aspectRatio;

    public AvocadoPhotoActivity() {
        super(null, null, null);
    }

    public AvocadoPhotoActivity(String id) {
        super(id, null, null);
    }

    @Override
    protected void parseActivityData(JSONObject data) throws JSONException {
        // Both are required: a missing "caption" or "id" throws JSONException before any other
        // field is set.
        caption = data.getString("caption");
        mediaId = data.getString("id");

        try {
            // optString with a null default lets a missing "large" fall back to "medium". If
            // neither exists, or the URL is invalid, the exception is caught and url becomes null.
            JSONObject imageUrls = data.getJSONObject("imageUrls");
            // Prefer the large image, falling back to medium.
            String urlString = imageUrls.optString("large", null);
            if (urlString == null) {
                urlString = imageUrls.getString("medium");
            }

            url = new URL(urlString);
        } catch (Exception e) {
            e.printStackTrace();
            url = null;
        }

        try {
            // A missing "info" object or size key is caught and sets width, height and aspect
            // ratio to 0.
            JSONObject info = data.getJSONObject("info");
            if (info != null) {
                width = info.getInt("width");
                height = info.getInt("height");
                // Float division, for example 1200 / 800 gives 1.5. A height of 0 gives infinity
                // or NaN rather than an exception.
                aspectRatio = (float) width / height;
            }
        } catch (JSONException je) {
            width = 0;
            height = 0;
            aspectRatio = 0;
            je.printStackTrace();
        }

        try {
            // Only malformed URLs are caught here. A missing "thumbnailUrl" throws JSONException
            // out of parseActivityData.
            thumbnailUrl = new URL(data.getString("thumbnailUrl"));
        } catch (MalformedURLException e) {
            thumbnailUrl = null;
            e.printStackTrace();
        }

        // Adds the activity's id, userId and times to the caller's data object so that
        // AvocadoMedia.fromJSON finds its required keys. The media's update time is given the
        // creation time. Any failure, including a null timeCreated, is logged and leaves media
        // null.
        try {
            data.put("id", id);
            data.put("userId", userId);
            data.put("timeCreated", timeCreated.getTime());
            data.put("timeUpdated", timeCreated.getTime());
            media = AvocadoMedia.fromJSON(data);
        } catch (Exception e) {
            Log.e(LOG_TAG,
                    "WARNING: Could not create the media object from the JSON in a PhotoActivity.");
            e.printStackTrace();
            media = null;
        }
    }

    @Override
    public String getDisplayText() {
        return getCaption();
    }

    public String getCaption() {
        return caption;
    }

    public String getMediaId() {
        return mediaId;
    }

    public URL getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public URL getThumbnailUrl() {
        return thumbnailUrl;
    }

    public AvocadoMedia getMedia() {
        return media;
    }

    public void setMedia(AvocadoMedia media) {
        this.media = media;
    }

    /**
     * Creates a photo activity from a media item by building the activity JSON locally.
     * Returns null if the JSON could not be built.
     */
    public static AvocadoPhotoActivity fromMedia(AvocadoMedia media, String tempId) {
        AvocadoPhotoActivity photoActivity = null;
        long timestamp;
        JSONObject jsonObj, dataObj, imageObj, infoObj;
        Map<String, URL> imageMap;

        try {
            timestamp = media.getTimeCreated().getTime();
            jsonObj = new JSONObject();
            jsonObj.put("id", tempId);
            jsonObj.put("userId", media.getUserId());
            jsonObj.put("timeCreated", timestamp);
            jsonObj.put("type", "photo");
            // The action is stored as the text of AvocadoActivity.Actions.ADD.
            jsonObj.put("action", AvocadoActivity.Actions.ADD.toString());

            dataObj = new JSONObject();
            dataObj.put("caption", media.getCaption());
            dataObj.put("url", media.getMediumUrl());
            dataObj.put("thumbnailUrl", media.getSmallUrl());

            imageObj = new JSONObject();
            imageMap = media.getImageUrls();
            // Each size URL is written as a string, which parseActivityData turns back into a URL.
            for (String sizeKey : imageMap.keySet()) {
                String urlString = imageMap.get(sizeKey).toExternalForm();
                imageObj.put(sizeKey, urlString);
            }
            dataObj.put("imageUrls", imageObj);

            infoObj = new JSONObject();
            infoObj.put("width", media.getWidth());
            infoObj.put("height", media.getHeight());
            dataObj.put("info", infoObj);

            jsonObj.put("data", dataObj);

            photoActivity = new AvocadoPhotoActivity(tempId);
            // initializeFromJSON runs before setMedia, so the given media object replaces whatever
            // media parsing produced. Only JSONException is caught here.
            photoActivity.initializeFromJSON(jsonObj);
            photoActivity.setMedia(media);
        } catch (JSONException e) {
            photoActivity = null;
        }

        return photoActivity;
    }
}
