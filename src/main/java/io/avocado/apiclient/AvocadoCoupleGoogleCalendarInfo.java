/*
 * Holds the tokens and calendar id for a couple's linked Google calendar, read once from JSON;
 * there are no setters.
 */
package io.avocado.apiclient;

import org.json.JSONObject;

public class AvocadoCoupleGoogleCalendarInfo {
    private String refreshToken;
    private String accessToken;
    private String calendarId;
    
    public AvocadoCoupleGoogleCalendarInfo(String refreshToken,
            String accessToken, String calendarId) { 
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.calendarId = calendarId;
    }
    
    public static AvocadoCoupleGoogleCalendarInfo fromJson(JSONObject googleCalendarInfo) {
        // A null object, which AvocadoCouple passes when the key is absent, gives null, and
        // isCoupleCalendarSynced treats that as not synced.
        if (googleCalendarInfo == null) {
            return null;
        }
        // optString turns each missing field into an empty string, so a present but empty object
        // still builds an instance.
        String refreshToken = googleCalendarInfo.optString("refreshToken");
        String accessToken = googleCalendarInfo.optString("accessToken");
        String calendarId = googleCalendarInfo.optString("calendarId");
        
        AvocadoCoupleGoogleCalendarInfo newCouple = new AvocadoCoupleGoogleCalendarInfo(
                refreshToken, accessToken, calendarId);
        
        return newCouple;
    }
    
    public String getRefreshToken() {
        return refreshToken;
    }
    
    public String getAccessToken() {
        return accessToken;
    }
    
    public String getCalendarId() {
        return calendarId;
    }
}
