package io.avocado.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences
{
    private final String LOG_TAG = "AvocadoApp";
    private final String EMPTY_JSON = "{}";

    private final Context context;

    public Preferences(Context context)
    {
        this.context = context;
        setDefaultValues(context);
        migrate(context);
    }

    /**
     * @return the appropriate resource for top level preferences based on the SDK version (a separate
     * resource is used below API level 14).
     */
    public static int getPreferenceResourceId()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? R.xml.top_level_preferences : R.xml.top_level_preferences_pre_ics;
    }

    public String getVersion()
    {
        String version = getString(Keys.APP_VERSION_CODE.toString());

        if (TextUtils.isEmpty(version))
        {
            version = "0";
        }

        return version;
    }

    public void setVersion(String version)
    {
        setString(Keys.APP_VERSION_CODE.toString(), version);
    }

    /**
     * Migrate preferences from the old giant preference store, into the shiny new default pref store
     * @param context
     */
    @SuppressWarnings("deprecation")
    private void migrate(Context context)
    {
        SharedPreferences oldPrefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);

        if (oldPrefs != null)
        {
            try
            {
                // get the old email address and save it to the default prefs store
                if (oldPrefs.contains(Keys.LOGIN_EMAIL.toString()))
                {
                    String email = oldPrefs.getString(Keys.LOGIN_EMAIL.toString(), null);

                    if (email != null)
                    {
                        setLoginEmail(email);
                    }
                    SharedPreferencesCompat.apply(oldPrefs.edit().remove(Keys.LOGIN_EMAIL.toString()));
                }

                // get the old password and save it to the default prefs store
                if (oldPrefs.contains(Keys.LOGIN_PASSWORD.toString()))
                {
                    String password = oldPrefs.getString(Keys.LOGIN_PASSWORD.toString(), null);

                    if (password != null)
                    {
                        setLoginPassword(password);
                    }
                    SharedPreferencesCompat.apply(oldPrefs.edit().remove(Keys.LOGIN_PASSWORD.toString()));
                }

                // get the old quick notes and store them in the default prefs store
                if (oldPrefs.contains(Keys.QUICK_NOTES.toString()))
                {
                    String quickNotesString = oldPrefs.getString(Keys.QUICK_NOTES.toString(), null);

                    if (quickNotesString != null)
                    {
                        JSONArray quickNotes = new JSONArray(quickNotesString);
                        setQuickNotes(quickNotes);
                        SharedPreferencesCompat.apply(oldPrefs.edit().remove(Keys.QUICK_NOTES.toString()));
                    }
                }

                // get the old saved couple data and store it in the default prefs store
                if (oldPrefs.contains(Keys.COUPLE.toString()))
                {
                    String coupleString = oldPrefs.getString(Keys.COUPLE.toString(), null);

                    if (coupleString != null)
                    {
                        JSONObject couple = new JSONObject(coupleString);
                        setSavedCouple(couple);
                        SharedPreferencesCompat.apply(oldPrefs.edit().remove(Keys.COUPLE.toString()));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // remove an unused preference
        remove(Keys.ACTIVITIES.toString());
    }

    /**
     * Set the default values for shared preferences, so they can be used by the rest of the app.
     * @param context
     */
    private void setDefaultValues(Context context)
    {
        int resourceID = getPreferenceResourceId();
        PreferenceManager.setDefaultValues(context, resourceID, false);
    }

    /**
     * Sets the cookies in storage
     * @param authCookies Map of SSl cookies
     */
    public void setAuthCookies(Map<String, String> authCookies)
    {
        putJSONObject(Keys.AUTH_COOKIES.toString(), new JSONObject(authCookies));
    }

    /**
     * @return The map of ssl cookies
     */
    public Map<String, String> getAuthCookies()
    {
        Map<String, String> map;

        try
        {
            JSONObject jsonObject = getJSONObject(Keys.AUTH_COOKIES.toString());
            map = new HashMap<String, String>();
            Iterator<?> iter = jsonObject.keys();

            while (iter.hasNext())
            {
                String key = (String) iter.next();
                map.put(key, jsonObject.getString(key));
            }
        }
        catch (Exception e)
        {
            Log.i(LOG_TAG, "Failed to get auth cookies from prefs");
            map = null;
        }

        return map;
    }

    /**
     * Remove the ssl cookies
     */
    public void removeAuthCookies()
    {
        remove(Keys.AUTH_COOKIES.toString());
    }

    /**
     * Set the API domain to use for api calls
     * @param apiDomain Api domain
     */
    public void setAPIDomain(String apiDomain)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(Keys.API_DOMAIN.toString(), apiDomain);
        editor.commit();
    }

    /**
     * Get the API domain
     * @return the saved API domain, or the default domain if none is saved
     */
    public String getAPIDomain()
    {
        // default domain, used when no API domain has been saved yet
        String defaultDomainForOlderClients = "service.example";

        try
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            defaultDomainForOlderClients = sharedPrefs.getString(Keys.API_DOMAIN.toString(), defaultDomainForOlderClients);
        }
        catch (Exception e)
        {
            Log.i(LOG_TAG, "Failed to get API Domain from prefs");
        }

        return defaultDomainForOlderClients;
    }

    /**
     * Set the JSON representation of a couple
     * @param object json representation of a couple
     */
    public void setSavedCouple(JSONObject object)
    {
        putJSONObject(Keys.COUPLE.toString(), object);
    }

    /**
     * Get the JSON representation of a saved couple
     * @return JSONObject representing the couple or null
     */
    public JSONObject getSavedCouple()
    {
        JSONObject jsonObject;

        try
        {
            jsonObject = getJSONObject(Keys.COUPLE.toString());
        }
        catch (Exception e)
        {
            Log.i(LOG_TAG, "Failed to get couple from prefs");
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Remove the saved couple
     */
    public void removeCouple()
    {
        remove(Keys.COUPLE.toString());
    }

    /**
     * Set the cloud to message registration id
     * @param id Cloud to message registration id
     */
    public void setCloudRegistrationId(String id)
    {
        Log.i(LOG_TAG, "saving cloud id");
        
        if (TextUtils.isEmpty(id))
        {
            Log.i(LOG_TAG, "Trying to set the cloud id to an empty string, no");
        }
        else
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(Keys.C2DM_REGISTRATION.toString(), id);
            editor.commit();
        }
    }

    /**
     * clear the registration id by storing an empty string
     */
    public void clearCloudRegistrationId()
    {
        Log.i(LOG_TAG, "Clearing cloud id");
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(Keys.C2DM_REGISTRATION.toString(), "");
        editor.commit();
    }

    /**
     * Get the registration id
     * @return Gcm registration id
     */
    public String getCloudRegistrationId()
    {
        String registrationId = null;

        try
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            registrationId = sharedPrefs.getString(Keys.C2DM_REGISTRATION.toString(), null);
        }
        catch (Exception e)
        {
            Log.i(LOG_TAG, "Failed to get cloud registration id from prefs");
        }

        return registrationId;
    }

    /**
     * Remove the cloud registration id
     */
    public void removeCloudRegistrationId()
    {
        remove(Keys.C2DM_REGISTRATION.toString());
    }

    /**
     * Set the login email
     * @param email Login email
     */
    public void setLoginEmail(String email)
    {
        setString(Keys.LOGIN_EMAIL.toString(), email);
    }

    /**
     * Get the login email
     * @return Login email
     */
    public String getLoginEmail()
    {
        return getString(Keys.LOGIN_EMAIL.toString());
    }

    /**
     * Remove the login email
     */
    public void removeLoginEmail()
    {
        remove(Keys.LOGIN_EMAIL.toString());
    }

    /**
     * Set the login password
     * @param password Login password
     */
    public void setLoginPassword(String password)
    {
        setString(Keys.LOGIN_PASSWORD.toString(), password);
    }

    /**
     * Get the login password
     * @return Login password
     */
    public String getLoginPassword()
    {
        return getString(Keys.LOGIN_PASSWORD.toString());
    }

    /**
     * Remove the login password
     */
    public void removeLoginPassword()
    {
        remove(Keys.LOGIN_PASSWORD.toString());
    }

    /**
     * Clears all app data (events, lists, and media)
     */
    public void clearAppData()
    {
        List<String> emptyList = new ArrayList<String>();
        setLists(emptyList);
        setEvents(emptyList);
        setMedia(emptyList);
    }

    /**
     * Create a list of AvocadoItems from a JSONArray of encoded strings
     * @param key Key to get an JSONArray of encoded AvocadoItems from
     * @return List of AvocadoItems
     */
    private List<AvocadoItem> getAvocadoItemsFromJSONArray(Keys key)
    {
        // Initialize a list of AvocadoItems
        List<AvocadoItem> items = new ArrayList<AvocadoItem>();

        try
        {
            // Read the JSONArray
            JSONArray arr = getJSONArray(key.toString());
            if (arr != null)
            {
                Log.i(LOG_TAG, "Found " + Integer.toString(arr.length()) + " " + key + " in prefs.");

                // Deserialize each encoded string into an item
                for (int i=0; i<arr.length(); i++)
                {
                    items.add(AvocadoItem.fromEncodedString(arr.getString(i)));
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Failed to convert " + key.toString() + ".", e);
        }

        return items;
    }

    public void setLists(List<String> encodedItems)
    {
        // Serialize the encoded strings into a JSONArray
        JSONArray items = new JSONArray(encodedItems);

        // Save the JSONArray into preferences
        putJSONArray(Keys.LISTS.toString(), items);
    }

    public List<AvocadoItem> getLists()
    {
        return getAvocadoItemsFromJSONArray(Keys.LISTS);
    }

    public void setMedia(List<String> encodedItems)
    {
        // Serialize the encoded strings into a JSONArray
        JSONArray items = new JSONArray(encodedItems);

        // Save the JSONArray into preferences
        putJSONArray(Keys.MEDIA.toString(), items);
    }

    public List<AvocadoItem> getMedia()
    {
        return getAvocadoItemsFromJSONArray(Keys.MEDIA);
    }

    public void setEvents(List<String> encodedItems)
    {
        // Serialize the encoded strings into a JSONArray
        JSONArray items = new JSONArray(encodedItems);

        // Save the JSONArray into preferences
        putJSONArray(Keys.EVENTS.toString(), items);
    }

    public List<AvocadoItem> getEvents()
    {
        return getAvocadoItemsFromJSONArray(Keys.EVENTS);
    }

    /**
     * Get the quick notes array
     * @return JSONArray of quick note objects
     */
    public JSONArray getQuickNotes()
    {
        JSONArray jsonArray;

        try
        {
            jsonArray = getJSONArray(Keys.QUICK_NOTES.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            jsonArray = null;
        }

        return jsonArray;
    }

    /**
     * Set the quick notes array
     * @param newNotes
     */
    public void setQuickNotes(JSONArray newNotes)
    {
        putJSONArray(Keys.QUICK_NOTES.toString(), newNotes);
    }

    /**
     * Determine if we should save camera photos
     * @param context context
     * @return true if we should save camera photos, false otherwise
     */
    public boolean getShouldSaveCameraPhotos(Context context)
    {
        return getBoolean(context.getString(R.string.pref_general_save_photos_key), false);
    }

    /**
     * Set whether or not this user should be shown while waiting
     * @param username Username of user to save preference for
     * @param show True if the user should be shown by default, false otherwise
     */
    public void setShowWhileWaiting(String username, boolean show)
    {
        setBoolean(String.format("%s_%s", username, Keys.SHOW_WHILE_WAITING.toString()), show);
    }

    /**
     * Get whether or not this user should be shown while waiting
     * @param context App context
     * @param key Username to determine preference for
     * @return True if the user should be shown by default, false otherwise
     */
    public boolean getShowWhileWaiting(Context context, String key)
    {
        boolean showWhileWaitingDefaultValue = context.getResources().getBoolean(R.bool.pref_show_while_waiting_default);
        return getBoolean(String.format("%s_%s", key, Keys.SHOW_WHILE_WAITING.toString()), showWhileWaitingDefaultValue);
    }

    /**
     * determine whether or not we should send a low battery notification
     * @param context Application context used to determine the string for the pref_general_battery_low_key
     * @return true if we should send a notification
     */
    public boolean getSendLowBatteryNotification(Context context)
    {
        return getBoolean(context.getString(R.string.pref_general_battery_low_key), true);
    }

    /**
     * set the order of the photocons (stored per email address of the current user)
     * @param photocons map of photocon keys to position
     */
    public void setPhotoconOrder(Map<String, Integer> photocons)
    {
        try
        {
            // Check that we aren't in a logged out state
            AvocadoCouple couple = AvocadoCouple.fromJSON(getSavedCouple());
            if (couple != null)
            {
                // Get the current user's email address
                String emailAddress = couple.getCurrentUser().getEmail();

                // get the photocon order for all users (keyed by email address)
                JSONObject userOrder = getJSONObject(Keys.PHOTOCON_ORDER.toString());

                if (userOrder == null)
                {
                    userOrder = new JSONObject();
                }

                // make the photocon json
                JSONObject jo = new JSONObject();
                if (photocons != null && photocons.size() > 0)
                {
                    for (String key : photocons.keySet())
                    {
                        int position = photocons.get(key);
                        jo.put(key, position);
                    }
                }

                // put the photocon json for the current user's email address
                userOrder.put(emailAddress, jo);

                // save the photocon order for the current user
                putJSONObject(Keys.PHOTOCON_ORDER.toString(), userOrder);
            }
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
    }

    /**
     * get the photocon order of the current user (stored per email address)
     * @return Map of photocon keys vs. index order information
     */
    public Map<String, Integer> getPhotoconOrder()
    {
        Map<String, Integer> photocons = new HashMap<String, Integer>();

        try
        {
            // Get the current user and make sure we are logged in
            AvocadoCouple couple = AvocadoCouple.fromJSON(getSavedCouple());
            if (couple != null)
            {
                String emailAddress = couple.getCurrentUser().getEmail();

                 JSONObject jo = getJSONObject(Keys.PHOTOCON_ORDER.toString());

                 if (jo != null)
                 {
                     JSONObject userOrder = jo.getJSONObject(emailAddress);
                     if (userOrder != null && userOrder.length() > 0)
                     {
                         Iterator<?> iter = userOrder.keys();
                         while(iter.hasNext())
                         {
                             String key = (String)iter.next();
                             photocons.put(key, userOrder.getInt(key));
                         }
                     }
                 }
            }
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }

        return photocons;
    }

    /**
     * Save the app's unlock pattern
     * @param pattern unlock pattern
     */
    public void setUnlockPattern(String pattern)
    {
        setString(Keys.UNLOCK_PATTERN.toString(), pattern);
    }

    /**
     * get the app's unlock pattern
     * @return unlock pattern
     */
    public String getUnlockPattern()
    {
        return getString(Keys.UNLOCK_PATTERN.toString());
    }

    /**
     * remove the app's unlock pattern
     */
    public void removeUnlockPattern()
    {
        remove(Keys.UNLOCK_PATTERN.toString());
    }

    /**
     * whether or not for new users we are in the flow of creating a couple
     * @param inFlow true if we are in the flow of creating a couple
     */
    public void setInNewUserFlow(boolean inFlow)
    {
        setBoolean(Keys.IN_NEWUSER_FLOW.toString(), inFlow);
    }

    /**
     * whether or not for new users we are in the flow of creating a couple
     * @return true if we are in the flow of creating a couple, else false
     */
    public boolean getInNewUserFlow()
    {
        return getBoolean(Keys.IN_NEWUSER_FLOW.toString(), false);
    }

    /**
     * set the last time we've notified the user about low battery
     * @param ms milliseconds since epoch
     */
    public void setLowBatteryTime(long ms)
    {
        setString(Keys.LAST_BATTERY_NOTIFICATION_TIME.toString(), String.valueOf(ms));
    }

    /**
     * get the last time we've notified the user about low battery
     * @return milliseconds since epoch
     */
    public long getLowBatteryTime()
    {
        String lastBatteryTime = getString(Keys.LAST_BATTERY_NOTIFICATION_TIME.toString());
        return TextUtils.isEmpty(lastBatteryTime) ? 0 : Long.valueOf(lastBatteryTime);
    }

    /**
     * set whether or not the user has gone through the pears share flow or not
     * @param hasProfile true if the user has a pears profile and has the app
     */
    public void setHasPearsProfile(boolean hasProfile)
    {
        JSONObject perAccountPrefs = getPerAccountPrefs();
        try
        {
            if (perAccountPrefs == null)
            {
                return;
            }
            perAccountPrefs.put(Keys.HAS_PEARS_PROFILE.toString(), hasProfile);
            setPerAccountPrefs(perAccountPrefs);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
    }

    /**
     * get whether or not the user has a pears profile, ever.
     * @return true if the user has gone through the get app flow
     */
    public boolean getHasPearsProfile()
    {
        JSONObject perAccountPrefs = getPerAccountPrefs();
        boolean hasProfile = perAccountPrefs != null && perAccountPrefs.optBoolean(Keys.HAS_PEARS_PROFILE.toString(), false);
        return hasProfile;
    }

    /**
     * set if the dialog to ask about sharing with pears should still be
     * shown or not
     * @param accepted true if we should not show the dialog
     */
    public void setPearsShareDialogAccepted(boolean accepted)
    {
        JSONObject perAccountPrefs = getPerAccountPrefs();
        try
        {
            perAccountPrefs.put(Keys.PEARS_INFORMATION_DIALOG_ACCEPTED.toString(), accepted);
            setPerAccountPrefs(perAccountPrefs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * set the last time we dismissed the nag dialog
     * @param ms milliseconds since epoch
     */
    public void setLastNagDismissTime(long ms)
    {
        setString(Keys.LAST_NAG_DISMISS_TIME.toString(), String.valueOf(ms));
    }

    /**
     * get the last time we dismissed the nag dialog
     * @return milliseconds since epoch
     */
    public long getLastNagDismissTime()
    {
        String lastNagDismissTime = getString(Keys.LAST_NAG_DISMISS_TIME.toString());
        return TextUtils.isEmpty(lastNagDismissTime) ? 0 : Long.valueOf(lastNagDismissTime);
    }

    /**
     * get if the dialog to ask about sharing with pears should still be
     * shown or not
     * @return true if we should not show the dialog
     */
    public boolean getPearsShareDialogAccepted()
    {
        JSONObject perAccountPrefs = getPerAccountPrefs();
        boolean accepted = perAccountPrefs != null && perAccountPrefs.optBoolean(Keys.PEARS_INFORMATION_DIALOG_ACCEPTED.toString(), false);

        return accepted;
    }

    /**
     * set the json object of the latest subscription information
     * @param object JSON object with the latest subscription data
     */
    public void setSavedLatestSubscription(JSONObject object)
    {
        putJSONObject(Keys.LATEST_SUBSCRIPTION.toString(), object);
    }

    /**
     * Get the JSON representation of the latest subscription
     * @return JSONObject representing the latest subscription or null
     */
    public JSONObject getSavedLatestSubscription()
    {
        JSONObject jsonObject;

        try
        {
            jsonObject = getJSONObject(Keys.LATEST_SUBSCRIPTION.toString());
        }
        catch (Exception e)
        {
            Log.i(LOG_TAG, "Failed to get latest subscription from prefs");
            jsonObject = null;
        }

        return jsonObject;
    }
    /**
     * save the last view that the user selected on the calendar
     * @param lastCalendarView
     */
    public void setSavedCalendarView(String lastCalendarView)
    {
    	setString(Keys.LAST_CALENDAR_VIEW.toString(), lastCalendarView);
    }
    
    /**
     * get the last view that the user was on for the calendar
     * @return the last calendar view or null
     */
    public String getSavedCalendarView()
    {
    	String string;
    	 try
    	 {
    		 string = getString(Keys.LAST_CALENDAR_VIEW.toString());
    	 }
    	 catch (Exception e)
    	 {
    		 Log.i(LOG_TAG, "Failed to get last calendar view from prefs");
    		 string = null;
    	 }
    	 return string;
    }
    
    public void setCalendarSyncNagDismissed()
    {
        setBoolean(Keys.CALENDAR_SYNC_NAG_DISMISSED.toString(), true);
    }
    
    public boolean hasCalendarSyncNagBeenDismissed()
    {
        boolean dismissed = false;
       	 try
    	 {
       		 dismissed = getBoolean(Keys.CALENDAR_SYNC_NAG_DISMISSED.toString(), false);
    	 }
    	 catch (Exception e)
    	 {
    		 Log.i(LOG_TAG, "Failed to get last calendar view from prefs");
    	 }
       	 return dismissed;
    }

    /**
     * Get the preferences stored for the current account
     * @return JSONObject of the account's preferences (empty if none are stored), or null if no couple is saved
     */
    private JSONObject getPerAccountPrefs()
    {
        try
        {
            AvocadoCouple couple = AvocadoCouple.fromJSON(getSavedCouple());
            if (couple != null)
            {
                String emailAddress = couple.getCurrentUser().getEmail();
                String key = createPerAccountKey(emailAddress);
                JSONObject jsonObject = getJSONObject(key);

                if (jsonObject == null)
                {
                    jsonObject = new JSONObject();
                }

                return jsonObject;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Save the preferences for the current account
     * @param prefs JSONObject of the account's preferences
     */
    private void setPerAccountPrefs(JSONObject prefs)
    {
        try
        {
            AvocadoCouple couple = AvocadoCouple.fromJSON(getSavedCouple());
            if (couple != null)
            {
                String emailAddress = couple.getCurrentUser().getEmail();
                String key = createPerAccountKey(emailAddress);
                putJSONObject(key, prefs);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Build the preference key for an account
     * @param email Email address of the account
     * @return per account key
     */
    private String createPerAccountKey(String email)
    {
        return new StringBuilder(Keys.PER_ACCOUNT_PREFIX.toString()).append("_").append(email).toString();
    }

    /**
     * the keys of the different preferences that we store
     */
    private enum Keys
    {
        API_DOMAIN, AUTH_COOKIES, C2DM_REGISTRATION, COUPLE, LOGIN_EMAIL, LOGIN_PASSWORD, QUICK_NOTES,
        SHOW_WHILE_WAITING, PHOTOCON_ORDER, SHOWN_VIP_THANKS, UNLOCK_PATTERN, IN_NEWUSER_FLOW,
        ACTIVITIES, LISTS, EVENTS, MEDIA, SUBSCRIPTIONS, APP_VERSION_CODE, SHOWN_NEW_NAV_TOOLTIP,
        LAST_BATTERY_NOTIFICATION_TIME, PER_ACCOUNT_PREFIX, HAS_PEARS_PROFILE,
        PEARS_INFORMATION_DIALOG_ACCEPTED, LAST_NAG_DISMISS_TIME, LATEST_SUBSCRIPTION, 
        LAST_CALENDAR_VIEW, CALENDAR_SYNC_NAG_DISMISSED
    }

	private static final String APP_PREFS = "io.avocado";

    /**
     * helper function for saving a JSON object to shared preferences
     * @param key JSON Object key
     * @param object JSON Object
     */
    private void putJSONObject(String key, JSONObject object)
    {
        // Save json string to shared prefs
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, object.toString());
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Helper method for getting a JSON object from shared preferences
     * @param key JSON Object key
     * @return JSONObject or null
     */
    private JSONObject getJSONObject(String key) throws JSONException
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strJSON = sharedPrefs.getString(key, EMPTY_JSON);
        return (EMPTY_JSON.equals(strJSON)) ? null : new JSONObject(strJSON);
    }

    /**
     * helper function for saving a JSON array to shared preferences
     * @param key JSON Array key
     * @param array JSON Array
     */
    private void putJSONArray(String key, JSONArray array)
    {
        // Save json string to shared prefs
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, array.toString());
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Helper method for getting a JSON array from shared preferences
     * @param key JSON Array key
     * @return JSONArray or null
     */
    private JSONArray getJSONArray(String key) throws JSONException
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strJSON = sharedPrefs.getString(key, EMPTY_JSON);
        return (EMPTY_JSON.equals(strJSON)) ? null : new JSONArray(strJSON);
    }

    /**
     * Save a string to default shared preferences
     * @param key Key
     * @param value Value
     */
    public void setString(String key, String value)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * helper function for getting a string
     * @param key Key
     * @return String or null
     */
    public String getString(String key)
    {
        String value = null;

        try
        {
            value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        }
        catch (Exception e)
        {
            Log.i(LOG_TAG, "Failed to get '" + key + "' from prefs");
        }

        return value;
    }
    
    public boolean getBoolean(String key, boolean defVal)
    {
    	boolean value;
    	try
    	{
    		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    		value = sharedPrefs.getBoolean(key, defVal);
    	}
    	catch (Exception e)
    	{
    		Log.i(LOG_TAG, "Failed to get '" + key + "' from prefs");
    		value = false;
    	}
    	
    	return value;
    }
    
    public void setBoolean(String key, boolean value)
    {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * helper function for removing a preference
     * @param key Key
     */
    public void remove(String key)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPrefs.contains(key))
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove(key);
            SharedPreferencesCompat.apply(editor);
        }
    }

    /**
     * Serialize an object into an encoded string
     * @param obj Object to serialize
     * @return base 64 encoded string representation of the object
     */
    public static String objectToEncodedString(Object obj)
    {
        // Serialize the object into a binary byte array
        String encodedString;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            new ObjectOutputStream(out).writeObject(obj);
            byte[] data = out.toByteArray();

            // Close output stream
            out.close();

            // Encode the serialized object into base64
            ByteArrayOutputStream encodedOut = new ByteArrayOutputStream();
            Base64OutputStream b64 = new Base64OutputStream(encodedOut, Base64.DEFAULT);
            b64.write(data);
            b64.close();

            // Clean up streams
            encodedOut.close();

            // Finally, get the encoded data as a string
            encodedString = new String(encodedOut.toByteArray());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            encodedString = null;
        }

        return encodedString;
    }

    /**
     * Deserialize an object from an encoded string
     * @param encodedString Encoded string
     * @return Object reference or null
     */
    public static Object encodedStringToObject(String encodedString)
    {
        // De-serialize the encoded string back into an object
        Object result;
        try
        {
            ObjectInputStream inputStream = new ObjectInputStream(
                    new Base64InputStream(new ByteArrayInputStream(encodedString.getBytes()), Base64.DEFAULT));
            Object obj = inputStream.readObject();
            result = obj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Serialize a bitmap into a base64 encoded string
     * @param bmp Bitmap
     * @return Base64 serialized bitmap data
     */
    public static String bitmapToEncodedString(Bitmap bmp)
    {
        // Serialize bitmap into a binary byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * De-serialize a base 64 encoded bitmap string
     * @param encodedString Base 64 encoded bitmap
     * @return Bitmap or null
     */
    public static Bitmap encodedStringToBitmap(String encodedString)
    {
        byte[] bytes = Base64.decode(encodedString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
