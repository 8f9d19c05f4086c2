/*
 * One entry of a list: text, author id, complete and important flags, image URLs keyed by size,
 * and an optional update time. fromJSON is lenient about most fields, drops invalid URLs, and
 * accepts the update time under either of two keys. The single-argument constructor makes a
 * placeholder with only an id. Equality compares ids alone.
 */
package io.avocado.apiclient;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoListItem implements Serializable {

    private static final long serialVersionUID = -1488028331407511546L;

    private String id;
    private String text, userId;
    private boolean complete, important;

    /**
     * Maps size names from the JSON to URLs. fromJSON and the placeholder constructor always
     * supply a non-null map, which hasImage relies on.
     */
    private HashMap<String, URL> imageUrls;

    private Date timeUpdated;

    public AvocadoListItem(String id, String text, String userId, boolean complete,
                           boolean important, HashMap<String, URL> imageUrls, Date timeUpdated) {
        this.id = id;
        this.text = text;
        this.userId = userId;
        this.complete = complete;
        this.important = important;
        this.imageUrls = imageUrls;
        this.timeUpdated = timeUpdated;
    }

    /**
     * Placeholder entry: empty text and user id, both flags false, an empty image map and a null
     * update time.
     */
    public AvocadoListItem(String fakeItemId) {
        this(fakeItemId, "", "", false, false, new HashMap<String, URL>(), null);
    }

    public static AvocadoListItem fromJSON(JSONObject json) throws JSONException {
        AvocadoListItem listItem;

        // Parse the image URLs, keyed by image size.
        HashMap<String, URL> imageUrls = new HashMap<String, URL>();
        // Optional: a missing or non-object "imageUrls" leaves the map empty.
        JSONObject jsonImageUrls = json.optJSONObject("imageUrls");
        URL imageUrl;
        Iterator<?> keys;
        String key;

        if (jsonImageUrls != null) {
            keys = jsonImageUrls.keys();
            while (keys.hasNext()) {
                key = (String) keys.next();
                try {
                    // A value that is not a valid URL is skipped; the other sizes are still kept.
                    imageUrl = new URL(jsonImageUrls.getString(key));
                    imageUrls.put(key, imageUrl);
                } catch (MalformedURLException e) {
                    // Ignore the URL if it is invalid for some reason.
                }
            }
        }

        Date timeUpdated = null;
        // optLong returns 0 for a missing key, so 0 means "absent". "timeUpdated" is tried first,
        // then "updateTime". For example, {"updateTime": 1500} gives a Date of 1500 ms. If both
        // are absent or 0, the time stays null.
        long timeUpdatedInMillis = json.optLong("timeUpdated");
        if (timeUpdatedInMillis == 0) {
            timeUpdatedInMillis = json.optLong("updateTime");
        }
        if (timeUpdatedInMillis != 0) {
            timeUpdated = new Date(timeUpdatedInMillis);
        }

        // "id", "text" and "complete" are required and throw JSONException if missing. A missing
        // "userId" becomes an empty string, and a missing "important" becomes false.
        listItem =
                new AvocadoListItem(json.getString("id"), json.getString("text"),
                        json.optString("userId"), json.getBoolean("complete"),
                        json.optBoolean("important"), imageUrls, timeUpdated);

        return listItem;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUserId() {
        return userId;
    }

    public boolean getIsComplete() {
        return complete;
    }

    public void setIsComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean getIsImportant() {
        return important;
    }

    public void setIsImportant(boolean important) {
        this.important = important;
    }

    public Map<String, URL> getImageUrls() {
        return imageUrls;
    }

    public Date getTimeUpdated() {
        return timeUpdated;
    }

    public boolean hasImage() {
        return imageUrls.size() > 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj != null) {
            try {
                AvocadoListItem avoListItem = (AvocadoListItem) obj;
                result = getId().equals(avoListItem.getId());
            } catch (Exception e) {
            }
        }

        return result;
    }
}
