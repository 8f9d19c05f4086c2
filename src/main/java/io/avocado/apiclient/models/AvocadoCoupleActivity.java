package io.avocado.apiclient.models;

import io.avocado.apiclient.AvocadoActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity type with no payload of its own; parsing adds nothing beyond what the superclass reads.
 */
public class AvocadoCoupleActivity extends AvocadoActivity {

    private static final long serialVersionUID = 1837459872398209845L;

    /**
     * Passes null for all three superclass arguments, so no base values are set by this
     * constructor.
     */
    public AvocadoCoupleActivity() { super(null, null, null); }

    /**
     * set the activity-specific data
     *
     * @params data a JSONObject containing the activity data for this specific type of activity
     */
    protected void parseActivityData(JSONObject data) throws JSONException {
        // this activity type carries no specific data
    }

}
