/*
 * Parses the data of a subscription change activity into the subscription's id, type, store,
 * product, expiry and add behavior. It decodes the string values with the enums nested in
 * AvocadoSubscription. parseActivityData fills the fields in one pass through private setters, and
 * the getters expose them.
 */
package io.avocado.apiclient.models;

import io.avocado.apiclient.AvocadoAPIUtils;
import io.avocado.apiclient.AvocadoActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoSubscriptionActivity extends AvocadoActivity {

    private static final long serialVersionUID = 4505229154147157089L;

    private String subscriptionId;
    private AvocadoSubscription.SubscriptionType subscriptionType;
    private Date expirationTime;
    private AvocadoSubscription.SubscriptionStoreType storeType;
    private String productId;
    private AvocadoSubscription.SubscriptionAddBehavior addBehavior;

    public AvocadoSubscriptionActivity() {
        super(null, null, null);
    }

    /**
     * set the activity-specific data
     *
     * @params data a JSONObject containing the activity data for this specific type of activity
     */
    protected void parseActivityData(JSONObject data) throws JSONException {
        // id, type and addBehavior are required, and a missing key makes getString throw
        // JSONException. Because addBehavior is read last, a missing addBehavior stops the parse
        // after the earlier fields have already been set.
        this.setSubscriptionId(data.getString("id"));
        // type can still be null when its string is not one SubscriptionType recognises, for
        // example "one-time" instead of "one_time".
        this.setSubscriptionType(AvocadoSubscription.SubscriptionType.fromString(data.getString("type")));
        if (AvocadoAPIUtils.hasNonNullValue(data, "expirationTime")) {
                // expirationTime is a count of milliseconds since the epoch. When the key is
                // absent the field keeps its previous value (null on a fresh object) rather than
                // being cleared.
                this.setExpirationTime(new Date(data.getLong("expirationTime")));
        }
        if (AvocadoAPIUtils.hasNonNullValue(data, "storeType")) {
            this.setStoreType(AvocadoSubscription.SubscriptionStoreType.fromString(data.getString("storeType")));
        }
        if (AvocadoAPIUtils.hasNonNullValue(data, "productId")) {
            this.setProductId(data.getString("productId"));
        }
        // Only "replace_existing" and "append_existing" map to a constant; anything else gives
        // null.
        this.setAddBehavior(AvocadoSubscription.SubscriptionAddBehavior.fromString(data.getString("addBehavior")));
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }
    private void setSubscriptionId(String id) {
        this.subscriptionId = id;
    }

    public AvocadoSubscription.SubscriptionType getSubscriptionType() {
        return this.subscriptionType;
    }
    private void setSubscriptionType(AvocadoSubscription.SubscriptionType aType) {
        this.subscriptionType = aType;
    }

    public Date getExpirationTime() {
        return this.expirationTime;
    }
    private void setExpirationTime(Date anExpirationTime) {
        this.expirationTime = anExpirationTime;
    }

    public AvocadoSubscription.SubscriptionStoreType getStoreType() {
        return this.storeType;
    }
    private void setStoreType(AvocadoSubscription.SubscriptionStoreType aStoreType) {
        this.storeType = aStoreType;
    }

    public String getProductId() {
        return this.productId;
    }
    private void setProductId(String aProductId) {
        this.productId = aProductId;
    }

    public AvocadoSubscription.SubscriptionAddBehavior getAddBehavior() { return this.addBehavior; }
    private void setAddBehavior(AvocadoSubscription.SubscriptionAddBehavior anAddBehavior) {
        this.addBehavior = anAddBehavior;
    }
}
