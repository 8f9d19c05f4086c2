/*
 * Reads the two usage limits for an unsubscribed account from the "unsubscribed" object of a JSON
 * response and exposes them through getters; the private setters are called only from the
 * constructor.
 */
package io.avocado.apiclient.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionUsageQuotas {
	private int listCreationLimit;
	private int visibleMediaLimit;
	
	/**
	 * A null obj leaves both limits at 0. A missing "unsubscribed" object or a non-integer limit
	 * also leaves the remaining limits at 0, and the JSONException is printed, not thrown.
	 */
	public SubscriptionUsageQuotas(JSONObject obj) {
    	if( obj != null ) {
    		try {
	    		JSONObject unsubscribed = obj.getJSONObject("unsubscribed");
	    		this.setListCreationLimit(unsubscribed.getInt("listCreationLimit"));
	    		this.setVisibleMediaLimit(unsubscribed.getInt("visibleMediaLimit"));
    		} catch(JSONException e) {
    			e.printStackTrace();
    		}
    	}
	}

	public int getListCreationLimit() {
		return listCreationLimit;
	}

	private void setListCreationLimit(int listCreationLimit) {
		this.listCreationLimit = listCreationLimit;
	}

	public int getVisibleMediaLimit() {
		return visibleMediaLimit;
	}

	private void setVisibleMediaLimit(int visibleMediaLimit) {
		this.visibleMediaLimit = visibleMediaLimit;
	}

	
	
}
