/*
 * Activity subtype for text messages. parseActivityData reads the required text, any attached
 * URLs, and the small image of the first emoticon if one is present. isPublished is set true at
 * construction and nothing here changes it. The display text is the message text.
 */
package io.avocado.apiclient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoMessageActivity extends AvocadoActivity {

    private static final long serialVersionUID = 3017692080525592975L;
    private String text;
    private URL emoticonSmallUrl;
    private List<String> urls;
    private boolean isPublished;

    public AvocadoMessageActivity() {
        super(null, null, null);
        isPublished = true;
    }

    @Override
    protected void parseActivityData(JSONObject data) throws JSONException {
        text = data.getString("text");
        // Optional. Entries are appended, so parsing the same activity twice would add its URLs
        // again.
        JSONArray jsonUrls = data.optJSONArray("urls");
        if (jsonUrls != null) {
            for (int i = 0; i < jsonUrls.length(); i++) {
                getUrls().add(jsonUrls.getString(i));
            }
        }

        // Only the first emoticon is read. A missing or empty array, a missing "small" key, or a
        // malformed URL all leave emoticonSmallUrl null.
        try {
            // Parse the emoticon that goes with the message
            JSONArray emoticons = data.getJSONArray("emoticons");
            JSONObject emoticonImageUrls = emoticons.getJSONObject(0).getJSONObject("imageUrls");
            emoticonSmallUrl = new URL(emoticonImageUrls.getString("small"));
        } catch (MalformedURLException | JSONException e) {
            // Ignore, it just means that there currently is no emoticon on that text message.
        }
    }

    @Override
    public String getDisplayText() {
        return getText();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean hasEmoticon() {
        return getEmoticonSmallUrl() != null;
    }

    public URL getEmoticonSmallUrl() {
        return emoticonSmallUrl;
    }

    public boolean isPublished() {
        return isPublished;
    }

    /**
     * Created on first use, so this never returns null even when no URLs were parsed.
     */
    public List<String> getUrls() {
        if (urls == null) {
            urls = new ArrayList<>();
        }

        return urls;
    }
}
