/*
 * Activity pointing at another activity by id. Its no-argument constructor serves
 * AvocadoActivity.fromJSON, and parseActivityData reads the target from 'destId'.
 */
package io.avocado.apiclient;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoBookmarkActivity extends AvocadoActivity {

    private static final long serialVersionUID = -822195161123098239L;
    private String activityTargetId;

    public AvocadoBookmarkActivity() {
        super(null, null, null);
    }

    @Override
    protected void parseActivityData(JSONObject data) throws JSONException {
        // A missing 'destId' throws, leaving the target null.
        this.activityTargetId = data.getString("destId");
    }

    public String getTargetId() {
        return this.activityTargetId;
    }
}
