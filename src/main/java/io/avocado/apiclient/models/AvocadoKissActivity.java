/*
 * Parses a kiss activity's data into a list of placed, rotated kisses and a map of named image
 * URLs. Each call to parseActivityData rebuilds both collections from scratch, and the getters
 * then expose them.
 */
package io.avocado.apiclient.models;

import io.avocado.apiclient.AvocadoActivity;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoKissActivity extends AvocadoActivity {

    private static final long serialVersionUID = -822195161323098239L;

    private List<Kiss> kisses;
    private Map<String, URL> imageUrls;

    /**
     * One kiss placement; the three doubles are taken from the JSON as they are, with no range
     * checks.
     */
    public static class Kiss implements Serializable {
        private double x;
        private double y;
        private double rotation;

        public Kiss(double x, double y, double rotation) {
            this.x = x;
            this.y = y;
            this.rotation = rotation;
        }

        public double getX() { return this.x; }
        public double getY() { return this.y; }
        public double getRotation() { return this.rotation; }
    }

    public AvocadoKissActivity() { super(null, null, null); }

    /**
     * set the activity-specific data
     *
     * @params data a JSONObject containing the activity data for this specific type of activity
     */
    protected void parseActivityData(JSONObject data) throws JSONException {
        this.kisses = new ArrayList<Kiss>();
        // The kisses array is required, and so are each entry's x, y and rotation. A missing one
        // makes org.json throw JSONException and stops the parse, so kisses holds only the entries
        // added before it.
        JSONArray jsonKisses = data.getJSONArray("kisses");
        for(int i = 0; i < jsonKisses.length(); i++) {
            JSONObject kiss = jsonKisses.getJSONObject(i);
            this.kisses.add(new Kiss(kiss.getDouble("x"), kiss.getDouble("y"), kiss.getDouble("rotation")));
        }
        this.imageUrls = new HashMap<String, URL>();
        // imageUrls is optional: optJSONObject yields null when the key is absent or is not an
        // object, and the map then stays empty rather than null.
        JSONObject rawImageUrls = data.optJSONObject("imageUrls");
        if(rawImageUrls != null) {
            Iterator<?> keys = rawImageUrls.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                try {
                    // A value that java.net.URL rejects is skipped, so the map can hold fewer
                    // entries than the JSON object has keys.
                    URL imageUrl = new URL(rawImageUrls.getString(key));
                    this.imageUrls.put(key, imageUrl);
                } catch (MalformedURLException malformedUrl) {
                    // NOP - if it's bad we won't add a URL
                }
            }
        }
    }

    public List<Kiss> getKisses() { return this.kisses; }

    public Map<String, URL> getImageUrls() { return this.imageUrls; }
}
