/*
 * Labelled piece of couple information whose payload stays raw JSON; fromJSON sets the kind from
 * the 'kind' string.
 */
package io.avocado.apiclient;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoCoupleInfo {

    static public enum Kind {
        SYSTEM("system"), USER("user");

        private String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private Kind kind;
    private String label;
    /**
     * Left unparsed; reading its keys is up to the caller.
     */
    private JSONObject info;

    public AvocadoCoupleInfo(Kind kind, String label, JSONObject info) {
        this.kind = kind;
        this.label = label;
        this.info = info;
    }

    public static AvocadoCoupleInfo fromJSON(JSONObject coupleInfoJSON) throws JSONException {
        Kind kind;

        // Exact match: only 'system' gives SYSTEM, and any other string, including 'System', gives
        // USER. A missing kind, label or info throws JSONException.
        if (coupleInfoJSON.getString("kind").equals("system")) {
            kind = Kind.SYSTEM;
        } else {
            kind = Kind.USER;
        }

        AvocadoCoupleInfo newCoupleInfo = new AvocadoCoupleInfo(kind,
                coupleInfoJSON.getString("label"), coupleInfoJSON.getJSONObject("info"));

        return newCoupleInfo;
    }

    public Kind getKind() {
        return this.kind;
    }

    public String getLabel() {
        return this.label;
    }

    public JSONObject getInfo() {
        return this.info;
    }
}
