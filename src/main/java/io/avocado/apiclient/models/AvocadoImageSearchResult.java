/*
 * Holds one image search hit parsed from a JSON object: a full-size image URL with its pixel
 * dimensions, and a thumbnail URL with its own dimensions. The constructor reads each key on its
 * own, and the getters return only what it stored.
 */
package io.avocado.apiclient.models;

import io.avocado.apiclient.AvocadoAPIUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoImageSearchResult implements Serializable {

    private String url = null;
    private int width = 0;
    private int height = 0;
    private String thumbnailUrl = null;
    private int thumbnailWidth = 0;
    private int thumbnailHeight = 0;

    /**
     * Each key is read only when AvocadoAPIUtils.hasNonNullValue passes, so a missing key leaves
     * its field at the default (a null URL or a 0 dimension). A value of the wrong type can still
     * make getString or getInt throw JSONException.
     */
    public AvocadoImageSearchResult(JSONObject result) throws JSONException {
        if(AvocadoAPIUtils.hasNonNullValue(result, "url"))
            this.url = result.getString("url");
        if(AvocadoAPIUtils.hasNonNullValue(result, "width"))
            this.width = result.getInt("width");
        if(AvocadoAPIUtils.hasNonNullValue(result, "height"))
            this.height = result.getInt("height");
        if(AvocadoAPIUtils.hasNonNullValue(result, "thumbnailUrl"))
            this.thumbnailUrl = result.getString("thumbnailUrl");
        if(AvocadoAPIUtils.hasNonNullValue(result, "thumbnailWidth"))
            this.thumbnailWidth = result.getInt("thumbnailWidth");
        if(AvocadoAPIUtils.hasNonNullValue(result, "thumbnailHeight"))
            this.thumbnailHeight = result.getInt("thumbnailHeight");
    }

    public String getUrl() { return this.url; }
    public int getWidth() { return this.width; }
    public int getHeight() { return this.height; }
    public String getThumbnailUrl() { return this.thumbnailUrl; }
    public int getThumbnailWidth() { return this.thumbnailWidth; }
    public int getThumbnailHeight() { return this.thumbnailHeight; }
}
