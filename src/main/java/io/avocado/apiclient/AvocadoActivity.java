/*
 * Turns one activity record from the API's JSON into a typed object. The static fromJSON picks a
 * subclass from the 'type' string, builds it through its no-argument constructor, then calls
 * initializeFromJSON. That method fills the shared fields and hands the 'data' object to the
 * subclass hook parseActivityData. The action string decides both the Actions value and the active
 * flag, so setAction must run before setActive. An optional 'location' inside 'data' becomes a
 * MessageLocation, and activities compare newest first by creation time.
 */
package io.avocado.apiclient;

import android.util.Log;

import io.avocado.apiclient.models.AvocadoCoupleActivity;
import io.avocado.apiclient.models.AvocadoHugActivity;
import io.avocado.apiclient.models.AvocadoKissActivity;
import io.avocado.apiclient.models.AvocadoSubscriptionActivity;
import io.avocado.apiclient.models.AvocadoUserActivity;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AvocadoActivity extends AvocadoItem {

    private static final long serialVersionUID = 8042977895027712666L;

    /**
     * Action kinds; toString returns the lowercase wire name that setAction matches against.
     */
    static public enum Actions {
        ADD("add"), EDIT("edit"), DELETE("delete");

        private String name;

        Actions(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Holder for a place attached to an activity's data, with public mutable fields; lat and lon
     * hold -200.0 when the JSON lacked them.
     */
    public static class MessageLocation implements Serializable {

        private static final long serialVersionUID = 6085727153654036425L;

        public MessageLocation(String address, String name, double lat,
                double lon) {
            super();
            this.address = address;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }

        public String address;
        public String name;
        public double lat;
        public double lon;
    }

    // Common fields
    protected String userId;
    protected String type;
    protected Actions action;
    protected String sendState;
    /**
     * Cleared only when the action is DELETE; see setActive.
     */
    protected boolean active = true;
    protected boolean bookmarked = false;
    
    /**
     * Stays null unless the JSON 'data' object holds a 'location' object.
     */
    private MessageLocation messageLocation = null;

    public AvocadoActivity(String id, Date timeCreated, Date timeUpdated) {
        super(id, timeCreated, timeUpdated);
    }

    // Common create
    public void initializeFromJSON(JSONObject otherActvJSON)
            throws JSONException {
        // Common fields
        this.id = otherActvJSON.getString("id");
        // Each getX on a required key throws JSONException when the key is missing, which stops
        // initialization with only the earlier fields set; timeCreated is read as epoch
        // milliseconds.
        this.userId = otherActvJSON.getString("userId");
        this.timeCreated = new Date(otherActvJSON.getLong("timeCreated"));
        this.type = otherActvJSON.getString("type");
        this.sendState = otherActvJSON.getString("sendState");
        // setAction must come first, because setActive reads the action it stores.
        setAction(otherActvJSON.getString("action"));
        setActive();

        // Optional fields
        try {
            // A missing or unreadable 'bookmarked' falls back to false instead of failing the
            // whole activity.
            this.bookmarked = otherActvJSON.getBoolean("bookmarked");
        } catch (JSONException e) {
            this.bookmarked = false;
        }
        
        // Without a 'data' value neither the location nor parseActivityData runs, so subclass
        // fields keep their defaults; only a log line records it.
        if (AvocadoAPIUtils.hasNonNullValue(otherActvJSON, "data")) {
            JSONObject jsonData = otherActvJSON.getJSONObject("data");
            if (null != jsonData) {
                String locAddr = "", locName = "";
                JSONObject jsonLoc = jsonData.optJSONObject("location");
                if (null != jsonLoc) {
                    // A null or missing 'address' leaves locAddr empty, and an address given as a
                    // nested object is blanked by the next check rather than kept as text.
                    if (!jsonLoc.isNull("address"))
                        locAddr = jsonLoc.getString("address");
                    if (null != jsonLoc.optJSONObject("address"))
                        locAddr = "";
                    
                    if (!jsonLoc.isNull("name"))
                        locName = jsonLoc.getString("name");
                    
                    // -200.0 marks a missing coordinate
                    messageLocation = new MessageLocation(
                            locAddr, 
                            locName,
                            jsonLoc.optDouble("lat", -200.0), 
                            jsonLoc.optDouble("long", -200.0));
                }
            }
            
            parseActivityData(jsonData);
        } else {
            Log.i("AvocadoAPI", "Warning: An activity is missing some data.");
        }
    }

    /**
     * Lowercases the input first, so 'Delete' becomes DELETE; a string that matches no action
     * leaves the field unchanged.
     */
    private void setAction(String actionStr) {
        if (null == actionStr) {
            action = null;
            return;
        }

        String actionName = actionStr.toLowerCase();
        if (Actions.ADD.toString().equals(actionName))
            this.action = Actions.ADD;
        if (Actions.EDIT.toString().equals(actionName))
            this.action = Actions.EDIT;
        if (Actions.DELETE.toString().equals(actionName))
            this.action = Actions.DELETE;
    }

    private void setActive() {
        // A null action counts as active; only DELETE makes the activity inactive.
        this.active = (null == action)
                || !Actions.DELETE.toString().equals(action.toString());
    }

    /**
     * Hook for subclasses, called only when the JSON has a 'data' value.
     */
    protected void parseActivityData(JSONObject data) throws JSONException {
        // Do nothing - it's up to inherited objects to do something with the typed data.
    }

    /**
     * Returns null when the type matches none of the names below or the class cannot be
     * instantiated. A JSONException during initialization is only printed, so the returned object
     * may be partly filled, while a missing 'type' key throws to the caller.
     */
    static public AvocadoActivity fromJSON(JSONObject actvJSON)
            throws JSONException {
        String type = actvJSON.getString("type");

        // Each mapped class needs an accessible no-argument constructor for newInstance.
        Class activityClass = null;
        if (type.equals("message")) {
            activityClass = AvocadoMessageActivity.class;
        } else if (type.equals("list")) {
            activityClass = AvocadoListActivity.class;
        } else if (type.equals("photo")) {
            activityClass = AvocadoPhotoActivity.class;
        } else if (type.equals("hug")) {
            activityClass = AvocadoHugActivity.class;
        } else if (type.equals("kiss")) {
            activityClass = AvocadoKissActivity.class;
        } else if (type.equals("event")) {
            activityClass = AvocadoEventActivity.class;
        } else if (type.equals("subscription")) {
            activityClass = AvocadoSubscriptionActivity.class;
        } else if (type.equals("video")) {
            activityClass = AvocadoVideoActivity.class;
        } else if (type.equals("status")) {
            activityClass = AvocadoStatusActivity.class;
        } else if (type.equals("card")) {
            activityClass = AvocadoCardActivity.class;
        } else if (type.equals("bookmark")) {
            activityClass = AvocadoBookmarkActivity.class;
        } else if (type.equals("user")) {
            activityClass = AvocadoUserActivity.class;
        } else if (type.equals("couple")) {
            activityClass = AvocadoCoupleActivity.class;
        }

        AvocadoActivity activity = null;
        if (null != activityClass) {
            try {
                activity = (AvocadoActivity) activityClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (null != activity) {
                try {
                    activity.initializeFromJSON(actvJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return activity;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Inclusive, and a null date gives false: with a creation time of 5000 ms, asking about 5000
     * ms returns true.
     */
    public boolean createdBeforeDate(Date timeDate) {
        if (null == timeDate) {
            return false;
        }

        return getTimeCreated().getTime() <= timeDate.getTime();
    }
    
    public String getDisplayText() {
        return null;
    }

    public String getType() {
        return this.type;
    }

    public Actions getAction() {
        return action;
    }

    public boolean isAddAction() {
        return action == Actions.ADD;
    }

    public boolean isEditAction() {
        return action == Actions.EDIT;
    }

    public boolean isDeleteAction() {
        return action == Actions.DELETE;
    }

    /**
     * Reverses the natural order so newer activities sort first. With this at 20 and the other at
     * 10, 10.compareTo(20) is negative and this sorts ahead. An activity with no creation time
     * sorts before any that has one.
     */
    public int compareTo(AvocadoActivity actv) {
        if (null == getTimeCreated()) {
            return null == actv.getTimeCreated() ? 0 : -1;
        }
        if (null == actv.getTimeCreated()) {
            return 1;
        }
        return actv.getTimeCreated().compareTo(this.getTimeCreated());
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public MessageLocation getMessageLocation() {
        return messageLocation;
    }
    
    public String getSendState() {
        return sendState;
    }

}
