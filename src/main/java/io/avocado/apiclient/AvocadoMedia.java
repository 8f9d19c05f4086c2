/*
 * A photo or video item: owner id, caption, image URLs by size, and pixel dimensions, plus
 * client-side validity and response-message fields. fromJSON collects the URLs and reads the
 * dimensions, either from info.video.resolution or directly from info. It then builds the object
 * with timestamps given in milliseconds. New instances start valid, and the client can change that
 * later with setIsValid. The size getters look up fixed keys in the URL map.
 */
package io.avocado.apiclient;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoMedia extends AvocadoItem {

    private static final long serialVersionUID = -162914326403765208L;

    /**
     * Not parsed from JSON; set only through setResponseMessage.
     */
    private String responseMessage;
    /**
     * Set to true by the constructor and changed only through setIsValid.
     */
    private boolean isValid;
    private String userId, caption;
    private Map<String, URL> imageUrls;
    /**
     * Both stay -1 when fromJSON finds a "video" entry without a "resolution".
     */
    private int width, height;

    public AvocadoMedia(String id, String userId, String caption, Map<String, URL> imageUrls,
                        Date timeCreated, Date timeUpdated, int width, int height) {
        super(id, timeCreated, timeUpdated);
        this.userId = userId;
        this.caption = caption;
        this.imageUrls = imageUrls;
        this.isValid = true;
        this.width = width;
        this.height = height;
    }

    public static AvocadoMedia fromJSON(JSONObject json) throws JSONException {
        AvocadoMedia media;

        // Parse the image URLs, keyed by image size.
        Map<String, URL> imageUrls =
                new HashMap<String, URL>();
        // Required: a missing "imageUrls" throws JSONException. Each URL that fails to parse is
        // printed and skipped, so the map may hold fewer sizes than the JSON lists.
        JSONObject jsonImageUrls = json.getJSONObject("imageUrls");
        URL imageUrl;
        Iterator<?> keys = jsonImageUrls.keys();
        String key;
        while (keys.hasNext()) {
            key = (String) keys.next();
            try {
                imageUrl = new URL(jsonImageUrls.getString(key));

                imageUrls.put(key, imageUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Ignore the URL if it is invalid for some reason.
                continue;
            }
        }
        // "info" is required; getJSONObject throws JSONException when it is absent rather than
        // returning null.
        JSONObject infoObject = json.getJSONObject("info");
        // -1 marks an unknown size.
        int width = -1, height = -1;
        if (infoObject != null) {
            // Videos give their size under info.video.resolution as "w" and "h". Anything else
            // must have info.width and info.height, which throw if missing.
            if (infoObject.has("video")){
                JSONObject videoObject = infoObject.getJSONObject("video");
                if (videoObject != null && videoObject.has("resolution")) {
                    JSONObject resolutionObject = videoObject.getJSONObject("resolution");
                    if (resolutionObject != null) {
                        width = resolutionObject.getInt("w");
                        height = resolutionObject.getInt("h");
                    }
                }
            } else {
                width = infoObject.getInt("width");
                height = infoObject.getInt("height");
            }
        }

        // "id", "userId", "caption", "timeCreated" and "timeUpdated" are required. The times are
        // epoch milliseconds.
        media = new AvocadoMedia(json.getString("id"), json.getString("userId"),
                json.getString("caption"), imageUrls, new Date(json.getLong("timeCreated")),
                new Date(json.getLong("timeUpdated")), width, height);

        return media;
    }

    @Override
    public boolean equals(Object avoMedia) {
        boolean result = false;

        if (avoMedia != null) {
            try {
                result = getId().equals(((AvocadoMedia) avoMedia).getId());
            } catch (Exception e) {
            }
        }

        return result;
    }

    public void setResponseMessage(String reponseMessage) {
        this.responseMessage = reponseMessage;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public boolean getIsValid() {
        return isValid;
    }

    public String getUserId() {
        return userId;
    }

    public String getCaption() {
        return caption;
    }

    public Map<String, URL> getImageUrls() {
        // Logs on every call whether the map is null.
        Log.i(LOG_TAG, "returning imageUrls "
                + ((imageUrls == null) ? "but it's null" : "not null"));
        return imageUrls;
    }

    public URL getTinyUrl() {
        // Each size getter returns null when that key was absent from the JSON or its URL failed
        // to parse.
        return imageUrls.get("tiny");
    }

    public URL getSmallUrl() {
        return imageUrls.get("small");
    }

    public URL getMediumUrl() {
        return imageUrls.get("medium");
    }

    public URL getLargeUrl() {
        return imageUrls.get("large");
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Overload for AvocadoMedia arguments with the same newest-first rule as
     * AvocadoItem.compareTo.
     */
    public int compareTo(AvocadoMedia media) {
        return getTimeUpdated() == null ? -1 : media.getTimeUpdated().compareTo(getTimeUpdated());
    }
}
