/*
 * Represents one emoticon: its id, owner id, text, and small and medium image URLs. It is built
 * from server JSON and passed between Android components as a Parcelable. CREATOR and the Parcel
 * constructor rebuild an instance by reading the fields in the order writeToParcel writes them.
 * The client sort index is never parsed or parceled, so it starts at 0 on every new or unparceled
 * instance.
 */
package io.avocado.apiclient;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoEmoticon implements Parcelable {

    protected static final String LOG_TAG = "AvocadoAPI";

    /**
     * A client-side ordering value, set only through setClientSortIndex. It is neither parsed from
     * JSON nor written to the parcel.
     */
    private int clientSortIndex;

    private String id;
    private String userId;
    private String text;
    private URL smallUrl;
    private URL mediumUrl;

    public AvocadoEmoticon(String id, String userId, String text, URL smallUrl, URL mediumUrl) {
        this.id = id;
        this.userId = userId;
        this.text = text;
        this.smallUrl = smallUrl;
        this.mediumUrl = mediumUrl;
    }

    public static AvocadoEmoticon fromJSON(JSONObject json) throws JSONException {
        AvocadoEmoticon emoticon;

        if (json == null) {
            emoticon = null;
        } else {
            JSONObject imageUrls = null;
            URL smallUrl = null, mediumUrl = null;

            // A missing "imageUrls" object throws JSONException out of fromJSON. A malformed URL
            // is logged and the emoticon is still built. If "small" fails, both URLs stay null. If
            // only "medium" fails, the small URL is kept.
            try {
                imageUrls = json.getJSONObject("imageUrls");
                smallUrl = new URL(imageUrls.getString("small"));
                mediumUrl = new URL(imageUrls.getString("medium"));
            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Could not load URLs for the emoticons.", e);
            }

            // "id", "userId" and "text" are required; any missing one throws JSONException.
            emoticon = new AvocadoEmoticon(json.getString("id"), json.getString("userId"),
                    json.getString("text"), smallUrl, mediumUrl);
        }

        return emoticon;
    }
    public static final Parcelable.Creator<AvocadoEmoticon> CREATOR
            = new Parcelable.Creator<AvocadoEmoticon>() {
        @Override
        public AvocadoEmoticon createFromParcel(Parcel in) {
            return new AvocadoEmoticon(in);
        }

        @Override
        public AvocadoEmoticon[] newArray(int size) {
            return new AvocadoEmoticon[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes (id, userId, text, small, medium).
     * Reordering either side would put values in the wrong fields. URLs travel as Serializable
     * objects.
     */
    public AvocadoEmoticon(Parcel parcel) {
        id = parcel.readString();
        userId = parcel.readString();
        text = parcel.readString();
        smallUrl = (URL) parcel.readSerializable();
        mediumUrl = (URL) parcel.readSerializable();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(userId);
        parcel.writeString(text);
        parcel.writeSerializable(smallUrl);
        parcel.writeSerializable(mediumUrl);
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getText() {
        return text;
    }

    public URL getSmallUrl() {
        return smallUrl;
    }

    public URL getMediumUrl() {
        return mediumUrl;
    }

    public void setClientSortIndex(int index) {
        clientSortIndex = index;
    }

    public int getClientSortIndex() {
        return clientSortIndex;
    }
}
