package io.avocado.apiclient;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable; serialVersionUID must stay fixed so stored or passed instances still read back.
 */
public class AvocadoShare  implements Serializable {

	protected final static String LOG_TAG = "AvocadoAPI";

	private static final long serialVersionUID = 4022084638808102369L;

	public String shareId;
	public URL publicUrl;
	public String caption;
	public String coupleName;

	// Not filled in when parsed from JSON.
	public List<AvocadoActivity> activities;

	public String coupleId;
	public String userId;

	public String userName;

	/**
	 * Constructor. A caption of "null" is stored as null.
	 */
	public AvocadoShare(String shareId, URL publicUrl, String caption, String coupleName, List<AvocadoActivity> activities, 
			String coupleId, String userId, String userName )
	{
		this.shareId = shareId;	
		this.publicUrl = publicUrl;
		// The text comparison ignores case, so "NULL" or "Null" also become null. It maps a
		// caption that arrives as the text "null" back to a real null.
		this.caption = caption == null || caption.equalsIgnoreCase("null") ? null : caption;
		this.coupleName = coupleName;
		this.activities = activities;
		this.coupleId = coupleId;
		this.userId = userId;
		this.userName = userName;
	}

	/**
	 * Creates a share from its JSON representation.
	 * 
	 * @return The share, or null if a required field is missing.
	 */
	public static AvocadoShare fromJSON(JSONObject share)
	{		
		// A missing or malformed publicUrl only prints the trace; the share is still built with a
		// null URL.
		URL persistentUrl = null;
		try {
			persistentUrl = new URL(share.getString("publicUrl"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		List<AvocadoActivity> avocadoActivities = null;

		AvocadoShare avocadoShareToReturn = null;

		try {
			// If any of id, caption, coupleName, coupleId, userId or userName is missing, the
			// method returns null.
			avocadoShareToReturn = new AvocadoShare(share.getString("id"), persistentUrl, share.getString("caption"),
					share.getString("coupleName"), avocadoActivities, 
					share.getString("coupleId"), share.getString("userId"), share.getString("userName"));
		} catch (JSONException e) {
			// A missing field leaves the share null.
		}

		return avocadoShareToReturn;

	}

}
