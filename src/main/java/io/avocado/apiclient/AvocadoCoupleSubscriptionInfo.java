/*
 * Subscription type and expiration time for a couple, parsed from JSON;
 * AvocadoCouple.hasSubscription reads both to decide whether the subscription is current.
 */
package io.avocado.apiclient;

import io.avocado.apiclient.models.AvocadoSubscription;
import io.avocado.apiclient.models.AvocadoSubscription.SubscriptionType;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoCoupleSubscriptionInfo {

    private SubscriptionType type;
    private Date expirationTime;

    public AvocadoCoupleSubscriptionInfo(SubscriptionType type, Date expirationTime) {
        setType(type);
        setExpirationTime(expirationTime);
    }

    public static AvocadoCoupleSubscriptionInfo fromJSON(JSONObject info) {
        AvocadoCoupleSubscriptionInfo newInfo = null;

        // Null input gives null, and so does a missing or unreadable 'type' or 'expirationTime',
        // whose JSONException is printed rather than thrown.
        if (null != info) {
            try {

                SubscriptionType subscriptionType = AvocadoSubscription.SubscriptionType
                        .fromString(info.getString("type"));

                // Expiration is read as epoch milliseconds.
                Date expTime = new Date(info.getLong("expirationTime"));

                newInfo = new AvocadoCoupleSubscriptionInfo(
                        subscriptionType, expTime);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return newInfo;
    }

    public SubscriptionType getType() {
        return type;
    }

    /**
     * The setters are private, so values are fixed at construction.
     */
    private void setType(SubscriptionType type) {
        this.type = type;
    }
    
    public Date getExpirationTime() {
        return expirationTime;
    }

    private void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }
}
