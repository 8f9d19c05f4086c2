/*
 * Holds a status activity parsed from its activity data JSON: a message, a raw status type string
 * and two image URLs, with getStatusType mapping the string onto the TYPE enum. Parsing logs
 * missing fields instead of throwing, then writes the activity's own user and time fields back
 * into that same JSON object.
 */
package io.avocado.apiclient;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoStatusActivity extends AvocadoActivity
{
    private String message;
    private String statusType;
    private String normalUrl;
    private String retinaUrl;

    public enum TYPE
    {
        UNKNOWN,
        BATTERY
    };

    public AvocadoStatusActivity()
    {
        super(null, null, null);
    }

    public AvocadoStatusActivity(final String id, final Date timeCreated, final Date timeUpdated)
    {
        super(id, timeCreated, timeUpdated);
    }

    @Override
    protected void parseActivityData(final JSONObject activityDataJson) throws JSONException
    {
        // Missing fields are logged and skipped instead of failing the parse.
        try {
            // A missing key throws here and skips every later assignment in this block, while
            // fields already read keep their values.
            message = activityDataJson.getString("message");
            statusType = activityDataJson.getString("statusType");
            JSONObject imageUrlJson = activityDataJson.getJSONObject("imageUrls");
            if(imageUrlJson != null){
                normalUrl = imageUrlJson.getString("normal");
                retinaUrl = imageUrlJson.getString("retina");
            }
        }
        catch(JSONException je)
        {
            je.printStackTrace();
        }

        // Add the activity's own fields to the activityDataJson object.
        try {
            // This changes the caller's JSON, and any exception raised here is only logged, so the
            // parse still returns normally.
            activityDataJson.put("userId", userId);
            activityDataJson.put("timeCreated", timeCreated.getTime());
            activityDataJson.put("timeUpdated", timeCreated.getTime());
	    } catch (Exception e) {
            Log.e("AvocadoAPI", "WARNING: Could not create the media object from the JSON in a " +
            		AvocadoStatusActivity.class.getSimpleName() + ".");
	    }
    }

    public String getMessage() {
        return message;
    }

    public TYPE getStatusType()
    {
        // Matching is case-sensitive: "battery" gives BATTERY, while "Battery", null or an empty
        // string give UNKNOWN.
        return TextUtils.isEmpty(statusType) ? TYPE.UNKNOWN :
                statusType.equals("battery") ? TYPE.BATTERY:
                        TYPE.UNKNOWN;
    }

    public String getNormalUrl() {
        return normalUrl;
    }

    public String getRetinaUrl() {
        return retinaUrl;
    }
}
