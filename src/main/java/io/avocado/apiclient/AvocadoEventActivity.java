/*
 * Activity subtype for events: the base is built with null arguments, and parseActivityData fills
 * in the event's id and name from the activity data.
 */
package io.avocado.apiclient;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoEventActivity extends AvocadoActivity {

    private static final long serialVersionUID = -3311106474866913533L;
    private String eventId, eventName;

    public AvocadoEventActivity() {
        super(null, null, null);
    }

    @Override
    protected void parseActivityData(JSONObject data) throws JSONException {
        // Both keys are required; a missing "id" or "name" throws JSONException to the caller.
        eventId = data.getString("id");
        eventName = data.getString("name");
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventId() {
        return eventId;
    }
}
