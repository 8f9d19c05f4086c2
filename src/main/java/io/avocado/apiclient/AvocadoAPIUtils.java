/*
 * Static helpers that turn maps into URL-encoded query or cookie strings, split Set-Cookie values
 * into name and value, and test JSON keys for a real value. mapAsQueryString and mapAsCookieString
 * both go through the three-argument mapAsEncodedString and differ only in the delimiter and in
 * which keys skip value encoding.
 */
package io.avocado.apiclient;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AvocadoAPIUtils {

    public static String mapAsQueryString(Map<String, Object> map) {
        return mapAsEncodedString(map, "&");
    }

    public static String mapAsCookieString(Map<String, String> map, Set<String> rawKeys) {
        if (map == null || map.isEmpty()) {
            return "";
        }
        // Copied into a Map<String,Object> because a Map<String,String> cannot be passed where the
        // shared encoder expects Map<String,Object>.
        Map<String, Object> tmpMap = new HashMap<String, Object>();
        for (String key : map.keySet()) {
            tmpMap.put(key, map.get(key));
        }
        return mapAsEncodedString(tmpMap, "; ", rawKeys);
    }

    public static String mapAsEncodedString(Map<String, Object> map, String delimiter) {
        return mapAsEncodedString(map, delimiter, null);
    }

    public static String mapAsEncodedString(Map<String, Object> map, String delimiter, Set<String> rawKeys) {
        if (map == null || map.isEmpty()) {
            return "";
        }
        try {
            StringBuffer buffer = new StringBuffer();
            for (String key : map.keySet()) {
                // A value that is neither String nor String[] leaves vals empty, so that key is
                // left out of the output.
                String[] vals = new String[0];
                Object object = map.get(key);
                if (object instanceof String) {
                    vals = new String[] { (String) object };
                } else if (object instanceof String[]) {
                    vals = (String[]) object;
                }

                for (String value : vals) {
                    buffer.append(URLEncoder.encode(key, "UTF-8"));
                    buffer.append("=");
                    if (rawKeys != null && rawKeys.contains(key)) {
                        buffer.append(value);
                    } else {
                        buffer.append(URLEncoder.encode(value, "UTF-8"));
                    }
                    buffer.append(delimiter);
                }
            }
            // Removes the final delimiter left after the last pair, e.g. "a=1&b=2&" becomes
            // "a=1&b=2".
            buffer.setLength(Math.max(0, buffer.length() - delimiter.length()));
            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            Log.e("AvocadoAPIUtils", "Caught Exception: " + e);
            return "";
        }
    }

    public static Map<String, String> parseCookiesFromList(List<String> cookieList) {
        HashMap<String, String> cookieMap = new HashMap<String, String>();
        if (cookieList != null) {
            for (String cookieStr : cookieList) {
                // Only the text before the first semicolon is kept, e.g. "sid=ab=c; Path=/" gives
                // sid mapped to "ab=c", because the split limit of 2 keeps later '=' signs in the
                // value.
                String[] nameAndAttributes = cookieStr.split(";[ ]*");
                String[] pair = nameAndAttributes[0].split("=", 2);
                cookieMap.put(pair[0], pair[1]);
            }
        }
        return cookieMap;
    }

    public static boolean hasNonNullValue(JSONObject json, String key) {
        if (!json.has(key)) {
            return false;
        }
        Object object = null;
        try {
            object = json.get(key);
        } catch (JSONException e) {
            // Will default to null
        }
        // A key mapped to JSON null counts as having no value, e.g. {"a":null} gives false for
        // "a".
        return object != JSONObject.NULL;
    }
}
