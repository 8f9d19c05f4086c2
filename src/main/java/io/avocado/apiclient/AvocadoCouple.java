/*
 * Couple model pairing a current user and an other user with optional subscription and Google
 * calendar info. fromJSON requires 'id', 'currentUser' and 'otherUser' and builds subscription
 * info only when 'subscription' has a value. Calendar info stays null when 'googleCalendarInfo' is
 * absent or not an object. Later updates match by id, so once a seat is filled its setter ignores
 * a user with a different id.
 */
package io.avocado.apiclient;

import io.avocado.apiclient.models.AvocadoSubscription;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoCouple {

    public static String UNKNOWN_USER_ID = "-1";
    public static final int UNKNOWN_ANNIVERSARY_YEARS = -1;

    private final String id;
    private AvocadoUser currentUser;
    private AvocadoUser otherUser;
    private AvocadoCoupleSubscriptionInfo subscriptionInfo;
    private AvocadoCoupleGoogleCalendarInfo googleCalendarInfo;

    public AvocadoCouple(String id, AvocadoUser currentUser, AvocadoUser otherUser,
            AvocadoCoupleSubscriptionInfo subscriptionInfo, AvocadoCoupleGoogleCalendarInfo googleCalendarInfo) {
        this.id = id;
        this.currentUser = currentUser;
        this.otherUser = otherUser;
        this.subscriptionInfo = subscriptionInfo;
        this.googleCalendarInfo = googleCalendarInfo;
    }

    public static AvocadoCouple fromJSON(JSONObject coupleJSON) throws JSONException {
        AvocadoCoupleSubscriptionInfo subscriptionInfo = null;

        if (AvocadoAPIUtils.hasNonNullValue(coupleJSON, "subscription")) {
            subscriptionInfo = AvocadoCoupleSubscriptionInfo.fromJSON(coupleJSON
                    .getJSONObject("subscription"));
        }

        AvocadoCouple newCouple = new AvocadoCouple(coupleJSON.getString("id"),
                AvocadoUser.fromJSON(coupleJSON.getJSONObject("currentUser")),
                AvocadoUser.fromJSON(coupleJSON.getJSONObject("otherUser")),
                subscriptionInfo,
                AvocadoCoupleGoogleCalendarInfo.fromJson(coupleJSON.optJSONObject("googleCalendarInfo")));

        return newCouple;
    }

    public String getId() {
        return this.id;
    }

    public AvocadoUser getCurrentUser() {
        return this.currentUser;
    }

    public AvocadoUser getOtherUser() {
        return this.otherUser;
    }

    public void setCurrentUser(AvocadoUser value) {
        // Only set if current is not set or we get a user back with a matching ID.
        if ((null == this.currentUser) || isCurrentUser(value))
            this.currentUser = value;
    }

    public void setOtherUser(AvocadoUser value) {
        // Only set if other is not set or we get a user back with a matching ID.
        if ((null == this.otherUser) || isOtherUser(value))
            this.otherUser = value;
    }

    // Replaces whichever seat holds a user with the same ID.
    public void updateUser(AvocadoUser user) {
        // A null user is ignored, the current seat is checked first, and a user matching neither
        // id is dropped.
        if (null != user) {
            if (isCurrentUser(user))
                setCurrentUser(user);
            else if (isOtherUser(user))
                setOtherUser(user);
        }
    }

    /**
     * This and the id variant need the seat filled, since they call getId on the stored user; a
     * null id compares unequal.
     */
    public boolean isCurrentUser(AvocadoUser user) {
        return isCurrentUserId(user.getId());
    }
    
    public boolean isCurrentUserId(String userId) {
        return currentUser.getId().equals(userId);
    }

    public boolean isOtherUser(AvocadoUser user) {
        return isOtherUserId(user.getId());
    }
    
    public boolean isOtherUserId(String userId) {
        return otherUser.getId().equals(userId);
    }

    public AvocadoCoupleSubscriptionInfo getSubscriptionInfo() {
        return subscriptionInfo;
    }

    /**
     * PERMANENT wins whatever the expiration. Otherwise the expiration must be strictly after now,
     * so one equal to the current millisecond already counts as expired. No subscription info
     * gives false.
     */
    public boolean hasSubscription() {
        if (null != subscriptionInfo) {
            
            if (subscriptionInfo.getType() == AvocadoSubscription.SubscriptionType.PERMANENT)
                return true;
            
            Date expTime = subscriptionInfo.getExpirationTime();
            
            // Either nothing or not later than now - don't have subscription
            if ((null == expTime) || !expTime.after(new Date()))
                return false;
            
            return true;
        }
        
        return false;
    }

    public AvocadoCoupleGoogleCalendarInfo getGoogleCalendarInfo() {
        return googleCalendarInfo;
    }

    /**
     * True whenever the JSON held a calendar object, even if its fields came back empty.
     */
    public boolean isCoupleCalendarSynced() {
        return googleCalendarInfo != null;
    }
}
