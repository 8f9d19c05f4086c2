/*
 * Holds an API reply's status code, body text and cookies, and parses the body as JSON on request.
 * Cookies are parsed once at construction by AvocadoAPIUtils.parseCookiesFromList. The JSON
 * getters reparse the body on every call and return null instead of throwing when it does not
 * parse.
 */
package io.avocado.apiclient;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoAPIResponse {
	private int responseCode;
	private String responseString;
	private Map<String,String> cookieMap;
	
	public AvocadoAPIResponse(int responseCode, String responseString, List<String> cookies) {
		this.responseCode = responseCode;
    	this.responseString = responseString;
    	cookieMap = AvocadoAPIUtils.parseCookiesFromList(cookies);
    }
    
    @Override
    public String toString() {
    	return String.format("<AvocadoAPIResponse - %1$d - %2$s>", responseCode, responseString);
    }
    
    public int getResponseCode() {
    	return responseCode;
    }
    
    public boolean wasSuccess() {
    	// Only exactly 200 counts as success; 201 or 204 do not.
    	return this.responseCode == 200;
    }

	public String getCookie(String key) {
    	return cookieMap.get(key);
    }
	
	public Map<String,String> getCookieMap() {
    	return cookieMap;
    }

	public String getResponse() {
		return responseString;
	}
	
	public JSONObject getJSONObject() {
		JSONObject json = null;
		try {
			json = new JSONObject(responseString);
		} catch (JSONException e) {
			// If unable to parse, will default to null
		}
		return json;
	}
	
	public JSONArray getJSONArray() {
		JSONArray json = null;
		try {
			json = new JSONArray(responseString);
		} catch (JSONException e) {
			// If unable to parse, will default to null
		}
		return json;
	}
	
	/**
	 * Returns null if the body is not an array or any element is not an object, never a partly
	 * filled array.
	 */
	public JSONObject[] getJSONObjectArray() {
		JSONArray jsonArray = this.getJSONArray();
		if (jsonArray == null) {
			return null;
		} else {
			JSONObject[] objects = null;
			try {
				objects = new JSONObject[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					objects[i] = jsonArray.getJSONObject(i);
				}			
			} catch (JSONException e) {
				objects = null;
			}
			return objects;
		}
	}

}
