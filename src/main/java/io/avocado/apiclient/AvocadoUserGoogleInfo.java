/*
 * Holds a user's Google account profile plus access and refresh tokens, built by fromJson from the
 * object AvocadoUser.fromJSON reads with optJSONObject("googleInfo"), so an absent key there
 * yields null. AvocadoUser.isUserCalendarSynced counts any non-null instance as synced. There are
 * no setters, so values are fixed once constructed and only read through getters.
 */
package io.avocado.apiclient;

import java.util.Locale;

import org.json.JSONObject;

public class AvocadoUserGoogleInfo {
    private String pictureUrl, id, calendarId, accessToken, email;
    private Locale locale;
    private String link, name, gender, familyName, refreshToken, givenName;
    private boolean verifiedEmail;

    public AvocadoUserGoogleInfo(String pictureUrl, String id, String calendarId, String accessToken, String email,
                                 Locale locale, String link, String name, String gender, String familyName,
                                 String refreshToken, String givenName, boolean verifiedEmail) {
        this.pictureUrl = pictureUrl;
        this.id = id;
        this.calendarId = calendarId;
        this.accessToken = accessToken;
        this.email = email;
        this.locale = locale;
        this.link = link;
        this.name = name;
        this.gender = gender;
        this.familyName = familyName;
        this.refreshToken = refreshToken;
        this.givenName = givenName;
        this.verifiedEmail = verifiedEmail;
    }

    /**
     * Returns null for null input, so a user without Google data gets no info object. Every field
     * is read with an opt method, so a missing key gives the library default instead of a
     * JSONException.
     */
    public static AvocadoUserGoogleInfo fromJson(JSONObject jsonObject)
    {
        if(jsonObject == null)
            return null;

        String pictureUrl = jsonObject.optString("picture");
        String id = jsonObject.optString("id");
        String calendarId = jsonObject.optString("calendarId");
        String accessToken = jsonObject.optString("accessToken");
        String email = jsonObject.optString("email");
        // The string goes to the one-argument Locale constructor, which takes it as a language
        // code; for example "en" gives language en with no country.
        Locale locale = jsonObject.optString("locale") != null ? new Locale(jsonObject.optString("locale")) : null;
        String link = jsonObject.optString("link");
        String name = jsonObject.optString("name");
        String gender = jsonObject.optString("gender");
        // This key, like given_name and verified_email, is snake case, unlike the camel case keys
        // read above.
        String familyName = jsonObject.optString("family_name");
        String refreshToken = jsonObject.optString("refreshToken");
        String givenName = jsonObject.optString("given_name");
        // An absent or non-boolean value gives false.
        boolean verifiedEmail = jsonObject.optBoolean("verified_email");

        return new AvocadoUserGoogleInfo(pictureUrl, id, calendarId, accessToken, email, locale, link, name, gender,
                familyName, refreshToken, givenName, verifiedEmail);
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getId() {
        return id;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getGivenName() {
        return givenName;
    }

    public boolean getVerifiedEmail() {
        return verifiedEmail;
    }
}
