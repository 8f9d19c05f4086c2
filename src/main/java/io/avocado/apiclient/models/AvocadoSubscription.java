/*
 * Models a store subscription that belongs to a couple and optionally to a user, built from JSON
 * by fromJSON. Five nested enums map lowercase wire strings to constants through fromString
 * methods, which return null for null or unknown input, so an unrecognised value never fails the
 * parse. fromJSON requires some keys, treats the rest as optional, and passes everything to the
 * constructor. The constructor stores the values through private setters, so no field can be
 * changed from outside after construction. compareTo orders subscriptions newest-created first.
 */
package io.avocado.apiclient.models;

import io.avocado.apiclient.AvocadoAPIUtils;
import io.avocado.apiclient.AvocadoItem;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoSubscription extends AvocadoItem {

    protected static final String LOG_TAG = "AvocadoAPI";

    private static final long serialVersionUID = -818269695936001427L;

    /**
     * The store where the purchase was made; toString gives the wire string, which is also what
     * fromString matches against.
     */
    public enum SubscriptionStoreType {
        GOOGLE("google"),
        APPLE("apple"),
        AMAZON("amazon");

        @Override
        public String toString() { return this.name; }

        SubscriptionStoreType(String name) { this.name = name; }

        private String name;

        /**
         * Needs an exact, case-sensitive match with a constant's wire string; "" + GOOGLE calls
         * toString and gives "google". "Google" or any unknown value returns null, the same as
         * null input.
         */
        public static SubscriptionStoreType fromString(String storeTypeStr) {
            SubscriptionStoreType storeType = null;
            if (storeTypeStr == null) {
                storeType = null;
            } else if (storeTypeStr.equals("" + GOOGLE)) {
                storeType = SubscriptionStoreType.GOOGLE;
            } else if (storeTypeStr.equals("" + APPLE)) {
                storeType = SubscriptionStoreType.APPLE;
            } else if (storeTypeStr.equals("" + AMAZON)) {
                storeType = SubscriptionStoreType.AMAZON;
            }
            return storeType;
        }
    }

    /**
     * Production or sandbox; fromString follows the same exact-match, null-on-unknown rule as
     * SubscriptionStoreType.
     */
    public enum SubscriptionEnvironment {
        PRODUCTION("production"),
        SANDBOX("sandbox");

        @Override
        public String toString() { return this.name; }

        SubscriptionEnvironment(String name) { this.name = name; }

        private String name;

        public static SubscriptionEnvironment fromString(String environmentString) {
            SubscriptionEnvironment environment = null;
            if (environmentString == null) {
                environment = null;
            } else if (environmentString.equals("" + PRODUCTION)) {
                environment = SubscriptionEnvironment.PRODUCTION;
            } else if (environmentString.equals("" + SANDBOX)) {
                environment = SubscriptionEnvironment.SANDBOX;
            }
            return environment;
        }
    }

    /**
     * The wire strings use underscores, so only "one_time" maps to ONE_TIME; "one-time" and
     * "ONE_TIME" both give null.
     */
    public enum SubscriptionType {
        ONE_TIME("one_time"),
        PERMANENT("permanent"),
        RENEWING("renewing");

        @Override
        public String toString() { return this.name; }

        SubscriptionType(String name) { this.name = name; }

        private String name;

        public static SubscriptionType fromString(String subscriptionTypeStr) {
            SubscriptionType subscriptionType = null;
            if (subscriptionTypeStr == null) {
                subscriptionType = null;
            } else if (subscriptionTypeStr.equals("" + ONE_TIME)) {
                subscriptionType = SubscriptionType.ONE_TIME;
            } else if (subscriptionTypeStr.equals("" + PERMANENT)) {
                subscriptionType = SubscriptionType.PERMANENT;
            } else if (subscriptionTypeStr.equals("" + RENEWING)) {
                subscriptionType = SubscriptionType.RENEWING;
            }
            return subscriptionType;
        }
    }

    /**
     * Purchase state; an unrecognised string parses to null rather than throwing.
     */
    public enum SubscriptionStatus {
        PURCHASED("purchased"),
        CANCELED("canceled"),
        REFUNDED("refunded");

        @Override
        public String toString() { return this.name; }

        SubscriptionStatus(String name) { this.name = name; }

        private String name;

        public static SubscriptionStatus fromString(String subscriptionStatusStr) {
            SubscriptionStatus subscriptionStatus = null;
            if (subscriptionStatusStr == null) {
                subscriptionStatus = null;
            } else if (subscriptionStatusStr.equals("" + PURCHASED)) {
                subscriptionStatus = SubscriptionStatus.PURCHASED;
            } else if (subscriptionStatusStr.equals("" + CANCELED)) {
                subscriptionStatus = SubscriptionStatus.CANCELED;
            } else if (subscriptionStatusStr.equals("" + REFUNDED)) {
                subscriptionStatus = SubscriptionStatus.REFUNDED;
            }
            return subscriptionStatus;
        }
    }

    /**
     * AvocadoSubscriptionActivity parses its addBehavior value with this enum; only
     * "replace_existing" and "append_existing" are recognised.
     */
    public enum SubscriptionAddBehavior {
        REPLACE_EXISTING("replace_existing"),
        APPEND_EXISTING("append_existing");

        @Override
        public String toString() { return this.name; }

        SubscriptionAddBehavior(String name) { this.name = name; }

        private String name;

        public static SubscriptionAddBehavior fromString(String addBehaviorStr) {
            SubscriptionAddBehavior addBehavior = null;
            if (addBehaviorStr == null) {
                addBehavior = null;
            } else if (addBehaviorStr.equals("" + REPLACE_EXISTING)) {
                addBehavior = SubscriptionAddBehavior.REPLACE_EXISTING;
            } else if (addBehaviorStr.equals("" + APPEND_EXISTING)) {
                addBehavior = SubscriptionAddBehavior.APPEND_EXISTING;
            }
            return addBehavior;
        }
    }

    private String coupleId;
    private String userId;
    private String productId;
    private SubscriptionStoreType storeType;
    private SubscriptionType type;
    private SubscriptionStatus status;
    private Date startTime;
    private Date endTime;
    private Date purchaseTime;
    /**
     * Package-private and assigned directly in the constructor, unlike the other fields, which go
     * through private setters.
     */
    AvocadoSubscription.SubscriptionEnvironment environment;

    /**
     * Stores every argument as given, with no null checks; id, timeCreated and timeUpdated go to
     * AvocadoItem.
     */
    public AvocadoSubscription(String id,
                               String coupleId,
                               String userId,
                               String productId,
                               SubscriptionStoreType storeType,
                               SubscriptionType type,
                               SubscriptionStatus status,
                               Date startTime,
                               Date endTime,
                               Date purchaseTime,
                               Date timeCreated,
                               Date timeUpdated,
                               SubscriptionEnvironment environment) {

        super(id, timeCreated, timeUpdated);
        this.setCoupleId(coupleId);
        this.setUserId(userId);
        this.setProductId(productId);
        this.setStoreType(storeType);
        this.setType(type);
        this.setStatus(status);
        this.setStartTime(startTime);
        this.setEndTime(endTime);
        this.setPurchaseTime(purchaseTime);
        this.environment = environment;
    }

    /**
     * The required keys are id, timeCreated, timeUpdated, coupleId and startTime, and a missing
     * one makes getString or getLong throw JSONException. Every other key is read only when
     * hasNonNullValue passes and otherwise becomes null.
     */
    public static AvocadoSubscription fromJSON(JSONObject jsonObj) throws JSONException {
        String id = jsonObj.getString("id");
        // Times are read as longs and turned into Dates, which treat the number as milliseconds
        // since the Unix epoch; for example, 86400000 becomes one day after the epoch.
        Date timeCreated = new Date(jsonObj.getLong("timeCreated"));
        Date timeUpdated = new Date(jsonObj.getLong("timeUpdated"));

        // coupleId is read unconditionally while userId may be absent, so a parsed subscription
        // always has a couple but not always a user.
        String coupleId = jsonObj.getString("coupleId");
        String userId = null;
        if (AvocadoAPIUtils.hasNonNullValue(jsonObj, "userId")) {
            userId = jsonObj.getString("userId");
        }
        String productId = null;
        if (AvocadoAPIUtils.hasNonNullValue(jsonObj, "productId")) {
            productId = jsonObj.getString("productId");
        }

        // An enum-valued key can still give null even when present, because fromString returns
        // null for any string it does not recognise.
        SubscriptionStoreType storeType = null;
        if (AvocadoAPIUtils.hasNonNullValue(jsonObj, "storeType")) {
            storeType = SubscriptionStoreType.fromString(jsonObj.getString("storeType"));
        }
        // The JSON keys are subscriptionType and subscriptionStatus, not the field names type and
        // status.
        SubscriptionType type = null;
        if (AvocadoAPIUtils.hasNonNullValue(jsonObj, "subscriptionType")) {
            type = SubscriptionType.fromString(jsonObj.getString("subscriptionType"));
        }
        SubscriptionStatus status = null;
        if (AvocadoAPIUtils.hasNonNullValue(jsonObj, "subscriptionStatus")) {
            status = SubscriptionStatus.fromString(jsonObj.getString("subscriptionStatus"));
        }
        // Unlike endTime and purchaseTime, startTime is required, so every parsed subscription has
        // a non-null start.
        Date startTime = new Date(jsonObj.getLong("startTime"));
        Date endTime = null;
        if (AvocadoAPIUtils.hasNonNullValue(jsonObj, "endTime")) {
            endTime = new Date(jsonObj.getLong("endTime"));
        }
        Date purchaseTime = null;
        if (AvocadoAPIUtils.hasNonNullValue(jsonObj, "purchaseTime")) {
            purchaseTime = new Date(jsonObj.getLong("purchaseTime"));
        }
        SubscriptionEnvironment environment = null;
        if (AvocadoAPIUtils.hasNonNullValue(jsonObj, "environment")) {
            environment = SubscriptionEnvironment.fromString(jsonObj.getString("environment"));
        }

        return new AvocadoSubscription(id,
                coupleId,
                userId,
                productId,
                storeType,
                type,
                status,
                startTime,
                endTime,
                purchaseTime,
                timeCreated,
                timeUpdated,
                environment);
    }

    /**
     * Sorts newest-created first. If this was created at 1000 ms and other at 2000 ms,
     * other.compareTo(this) is positive, so this sorts after other. A null creation time on this
     * returns -1 before other is checked, so when both are null the result is -1 whichever side is
     * called.
     */
    public int compareTo(AvocadoItem other) {
        if (this.getTimeCreated() == null) {
            return -1;
        } else if (other.getTimeCreated() == null) {
            return 1;
        } else {
            // arrange in reverse chronological order on creation date
            return other.getTimeCreated().compareTo(this.getTimeCreated());
        }
    }
    public String getCoupleId() {
        return this.coupleId;
    }
    private void setCoupleId (String aCoupleId) {
        this.coupleId = aCoupleId;
    }
    public String getUserId() {
        return this.userId;
    }
    private void setUserId(String aUserId) { this.userId = aUserId; }
    public String getProductId() {
        return this.productId;
    }
    private void setProductId(String aProductId) {
        this.productId = aProductId;
    }
    public SubscriptionStoreType getStoreType() {
        return this.storeType;
    }
    private void setStoreType(SubscriptionStoreType aType) {
        this.storeType = aType;
    }
    public SubscriptionType getType() {
        return this.type;
    }
    private void setType(SubscriptionType aType) { this.type = aType; }
    public SubscriptionStatus getStatus() {
        return this.status;
    }
    private void setStatus(SubscriptionStatus aStatus) {
        this.status = aStatus;
    }
    /**
     * These getters return the stored Date objects themselves, so a caller that mutates one
     * changes this subscription's value.
     */
    public Date getStartTime() { return this.startTime; }
    private void setStartTime(Date aStartTime) { this.startTime = aStartTime; }
    public Date getEndTime() {return this.endTime; }
    private void setEndTime(Date aEndTime) { this.endTime = aEndTime; }
    public Date getPurchaseTime() {
        return this.purchaseTime;
    }
    private void setPurchaseTime(Date aPurchaseTime) { this.purchaseTime = aPurchaseTime; }
}
