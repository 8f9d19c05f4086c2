/*
 * Card activity whose data names a card type and a gesture type, matched to the enums ignoring
 * case, plus a message and an asset URL.
 */
package io.avocado.apiclient;

import io.avocado.android.util.StringUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoCardActivity extends AvocadoActivity {

    public static enum TYPE {
        UNKNOWN, GESTURE, WEB
    };

    public static enum GestureType {
        UNKNOWN, NO, YES, WHATEVER
    };

    private TYPE cardType;
    private GestureType gestureType;
    private String message;
    private String assetUrl;

    /**
     * No-argument constructor used by AvocadoActivity.fromJSON.
     */
    public AvocadoCardActivity() {
        super(null, null, null);
    }

    public AvocadoCardActivity(String id, Date timeCreated,
            Date timeUpdated) {
        super(id, timeCreated, timeUpdated);
    }

    @Override
    protected void parseActivityData(JSONObject data) throws JSONException {
        // Anything unmatched stays UNKNOWN, including a missing key that optString turns into an
        // empty string; 'web' gives WEB.
        cardType = TYPE.UNKNOWN;
        String str = data.optString("cardType");
        for (TYPE t : TYPE.values()) {
            if (t.toString().equalsIgnoreCase(str)) {
                cardType = t;
                break;
            }
        }

        gestureType = GestureType.UNKNOWN;
        str = data.optString("gestureType");
        for (GestureType g : GestureType.values()) {
            if (g.toString().equalsIgnoreCase(str)) {
                gestureType = g;
                break;
            }
        }

        // A missing message reads as an empty string.
        message = data.optString("message");

        assetUrl = data.optString("assetUrl");
        // Without an asset URL the message text becomes the asset: {'message':'m'} ends with
        // assetUrl 'm' and message null.
        if (StringUtil.isNullOrEmpty(assetUrl)) {
            assetUrl = message;
            message = null;
        }
    }

    public String getMessage() {
        return this.message;
    }

    public TYPE getCardType() {
        return this.cardType;
    }

    public GestureType getGestureType() {
        return this.gestureType;
    }

    public String getAssetUrl() {
        return this.assetUrl;
    }

}
