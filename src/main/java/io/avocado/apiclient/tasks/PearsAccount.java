/*
 * Wraps a single flag read from a JSON object. The constructor is private, so instances are built
 * only through fromJSON.
 */
package io.avocado.apiclient.tasks;

import android.util.Log;

import org.json.JSONObject;

public class PearsAccount {

    private boolean hasPearsProfile = false;

    private PearsAccount(boolean hasPearsProfile) {
        this.hasPearsProfile = hasPearsProfile;
    }

    public boolean hasPearsProfile() {
        return this.hasPearsProfile;
    }

    public static PearsAccount fromJSON(JSONObject pears) {
        // optBoolean's default makes a missing "hasPearsProfile" key read as false. Both log lines
        // run on every call, and the second one prints the whole object.
        PearsAccount p = new PearsAccount(pears.optBoolean("hasPearsProfile", false));

        Log.i("AvocadoApp","initing pears from json, hasPearsProfile: " + p.hasPearsProfile());
        Log.i("AvocadoApp","initing pears from json"+ pears);

        return p;
    }
}
