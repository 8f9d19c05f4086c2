package io.avocado.apiclient.models;

import io.avocado.apiclient.AvocadoActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity type with no payload of its own; parsing adds nothing beyond what the superclass reads.
 */
public class AvocadoHugActivity extends AvocadoActivity {

    private static final long serialVersionUID = -822195161323098239L;

    /**
     * Passes null for all three superclass arguments, so no base values are set by this
     * constructor.
     */
    public AvocadoHugActivity() { super(null, null, null); }

    /**
     * set the activity-specific data
     *
     * @params data a JSONObject containing the activity data for this specific type of activity
     */
    protected void parseActivityData(JSONObject data) throws JSONException {
        // this activity type carries no specific data
    }

}
