/*
 * Holds a venue's name, vicinity, icon, id, type tags, reference and a nested geometry made of a
 * point and a viewport box. An instance is filled either from a plain name and coordinates or from
 * a JSON object. The JSON constructor hands off to parseFromJSON, which reads each key with
 * org.json opt* getters, so missing keys leave defaults instead of throwing. It builds a Geometry
 * from the nested "geometry" object. Geometry is an inner, non-static class, so each instance
 * keeps a reference to its enclosing location; both types are Serializable and are serialized
 * together.
 */
package io.avocado.apiclient.models;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvocadoVenueLocation implements Serializable {

    private static final long serialVersionUID = 1859025162184519350L;
    public String vicinity;
    public URL icon;
    public String id;
    public Geometry geometry;
    public ArrayList<String> types;
    public String reference;
    public String name;

    /**
     * Delegates to the coordinate constructor with lat 0 and lon 0, so geometry is non-null on
     * this path while id, icon, types and reference stay null.
     */
    public AvocadoVenueLocation(String name, String vicinity) {
        this(name, vicinity, 0, 0);
    }

    public AvocadoVenueLocation(String name, String vicinity, double lat, double lon) {
        this.name = name;
        this.vicinity = vicinity;
        this.geometry = new Geometry(lat, lon);
    }

    /**
     * With a null obj every field stays null; otherwise geometry, types and icon stay null when
     * their keys are absent or their values cannot be used.
     */
    public AvocadoVenueLocation(JSONObject obj) {
        parseFromJSON(obj);
    }

    private void parseFromJSON(JSONObject obj) {
        if ( obj != null ) {
            this.id = obj.optString( "id" );

            // optString gives an empty string for a missing key, which new URL rejects with
            // MalformedURLException; the trace is printed and icon stays null.
            String iconUrlString = obj.optString("icon");
            if (iconUrlString != null) {
                try {
                    this.icon = new URL(iconUrlString);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            this.vicinity = obj.optString("vicinity");

            // The types list is only created when the key holds an array, so callers must handle a
            // null list; elements read through optString arrive as text even if they were not
            // strings.
            JSONArray typesJSONArray = obj.optJSONArray("types");
            if (typesJSONArray != null) {
                this.types  = new ArrayList<String>();
                int len = typesJSONArray.length();
                for (int i = 0; i < len; i++) {
                    String type = typesJSONArray.optString(i);
                    if (type != null) {
                        this.types.add(type);
                    }
                }
            }

            this.reference = obj.optString("reference");

            this.name = obj.optString("name");

            JSONObject geometryJSONObj = obj.optJSONObject("geometry");
            if (geometryJSONObj != null) {
                this.geometry = new Geometry(geometryJSONObj);
            }
        }
    }

    /**
     * Stores a centre point (lat, lon) and a viewport box whose bounds come from two corners:
     * latRight and lonBottom take the southwest lat and lng, and latLeft and lonTop take the
     * northeast lat and lng.
     */
    public class Geometry implements Serializable {
        private static final long serialVersionUID = -4639282370761926144L;
        public double latLeft;
        public double lonTop;
        public double latRight;
        public double lonBottom;
        public double lat;
        public double lon;

        /**
         * Each part is optional: a missing "viewport", corner or "location" object leaves those
         * fields at 0.0, while a present object lacking "lat" or "lng" gives NaN from optDouble.
         */
        public Geometry(JSONObject geometryJSONObj) {
            JSONObject viewportJSONObj = geometryJSONObj.optJSONObject("viewport");
            if (viewportJSONObj != null) {
                JSONObject southwestJSONObj = viewportJSONObj.optJSONObject("southwest");
                if (southwestJSONObj != null) {
                    this.lonBottom = southwestJSONObj.optDouble("lng");
                    this.latRight = southwestJSONObj.optDouble("lat");
                }
                JSONObject northeastJSONObj = viewportJSONObj.optJSONObject("northeast");
                if (northeastJSONObj != null) {
                    this.lonTop = northeastJSONObj.optDouble("lng");
                    this.latLeft = northeastJSONObj.optDouble("lat");
                }
            }
            JSONObject locationJSONObj = geometryJSONObj.optJSONObject("location");
            if (locationJSONObj != null) {
                this.lat = locationJSONObj.optDouble("lat");
                this.lon = locationJSONObj.optDouble("lng");
            }

        }

        public Geometry(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

}
