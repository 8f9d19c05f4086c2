/*
 * Holds the result of looking up an email address: the address, the server's status string
 * (exposed as the user type), and an optional inviter name and avatar URL. fromJSON reads the
 * status and an optional "info" object, then passes all four values to the constructor. The
 * constructor turns a literal "null" avatar string into a real null. After construction the values
 * are only read.
 */
package io.avocado.apiclient;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoEmailLookupResult {

    private String userEmail = null, userType = null, inviterName = null, inviterAvatarUrl = null;

    public AvocadoEmailLookupResult(String userEmail, String userType, String inviterName,
                                    String inviterAvatarUrl) {
        this.userEmail = userEmail;
        this.userType = userType;
        this.inviterName = inviterName;
        this.inviterAvatarUrl = inviterAvatarUrl;

        // The server may send the text "null" in any case instead of leaving the field out;
        // mapping it to null lets callers check getInviterAvatarUrl() against null alone.
        if (this.inviterAvatarUrl != null && this.inviterAvatarUrl.equalsIgnoreCase("null")) {
            this.inviterAvatarUrl = null;
        }
    }

    public static AvocadoEmailLookupResult fromJSON(String userEmail, JSONObject json) throws JSONException,
            MalformedURLException {
        AvocadoEmailLookupResult result;

        // A null JSON object gives a null result instead of an exception.
        if (json == null) {
            result = null;
        } else {
            String inviterName = null, inviterAvatarUrl = null;
            JSONObject info;

            if (json.has("info")) {
                info = json.getJSONObject("info");
                if (info.has("inviterName")) {
                    inviterName = info.getString("inviterName");
                }
                if (info.has("inviterAvatarUrl")) {
                    inviterAvatarUrl = info.getString("inviterAvatarUrl");
                }
            }

            // The email comes from the caller, not the JSON. "status" is required and throws
            // JSONException if missing. A missing "info" object, or missing keys inside it, leaves
            // the inviter fields null.
            result = new AvocadoEmailLookupResult(userEmail, json.getString("status"), inviterName,
                    inviterAvatarUrl);
        }

        return result;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserType() {
        return userType;
    }

    public String getInviterName() {
        return inviterName;
    }

    public String getInviterAvatarUrl() {
        return inviterAvatarUrl;
    }
}
