package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.apiclient.AvocadoAPIRequest;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends {@link JSONHandler} to parse an object describing a {@link io.avocado.apiclient.AvocadoActivity}
 * from JSON representation to be inserted into the database. The resulting JSON object must be a single object rather 
 * than an array.
 */
public class MessageUploadingHandler extends JSONHandler {
	
	private String mUserId;
	
	/**
	 * Embodies a handler which can form and queue the appropriate database transactions for when a message is added on-device and has not been uploaded yet
	 * @param context Normally you should just pass a basic application context
	 * @throws InvalidObjectException If the {@link io.avocado.apiclient.AvocadoCouple} reference in the app is not instantiated
	 */
	public MessageUploadingHandler(Context context) throws InvalidObjectException {
		super(context);
		
		// The context is cast directly rather than through getApplicationContext, so it must
		// itself be the AvocadoApplication instance. couple.getCurrentUser() must return a user,
		// or the next line throws NullPointerException.
		AvocadoCouple couple = ((AvocadoApplication) context).getCouple();
		if (couple != null) {
			AvocadoUser currentUser = couple.getCurrentUser();
			mUserId = currentUser.getId();
		} else {
			throw new InvalidObjectException("Failed to add uploading message to database due to a null Couple in the application or context.");
		}
	}

	@Override
	public Serializable parse(String jsonData, ArrayList<ContentProviderOperation> batch) {
		try {
			final JSONObject jsonObject = new JSONObject(jsonData);
			
			// fields that are the same for all types
			final String tempSid = jsonObject.getString("id");
			final String type = jsonObject.getString("type");
			// local time corrected by the known drift from the server clock
			final long tempTimeCreated = System.currentTimeMillis() + AvocadoAPIRequest.getServerTimeDrift();
			final String isBookmarked = "false";
			final String tempText;
			if(jsonObject.has("text")){
				tempText = jsonObject.getString("text");
			} else {
				// A message without text is stored with "" rather than null.
				tempText = "";
			}
			String locationAddress = null;
			String locationName = null;
			double lat = 0.0;
			double lng = 0.0;
			if(jsonObject.has("locationAddress")){
				locationAddress = jsonObject.getString("locationAddress");
			}
			if(jsonObject.has("locationName")){
				locationName = jsonObject.getString("locationName");
			}
			if(jsonObject.has("lat")){
				lat = jsonObject.getDouble("lat");
			}
			if(jsonObject.has("long")){
				lng = jsonObject.getDouble("long");
			}
			// Every row inserted here starts as "uploading". The other handlers later move it to
			// "waiting" or another state.
			final String sendState = "uploading";
			// this is the only field that is on-device only. It is entered locally to show that there is a message whose content has not yet been uploaded to retrievable servers on the cloud.
			String mediaUri = null;
			if(jsonObject.has("mediaUri")){ 
				mediaUri = jsonObject.getString("mediaUri");
			}
			
			// columns that are not known yet for a message that is still being uploaded
			final String action = null;
			final String thumbnailUrl = null;
			final String activityId = null;
			final String activityName = null;
			final String imageUrlTiny = null;
			final String imageUrlSmall = null;
			final String imageUrlMedium = null;
			final String imageUrlLarge = null;
			// Image width and height are null here, whereas network notifications store 0 when the
			// size is unknown.
			final String imageWidth = null;
			final String imageHeight = null;
			final String kisses = null;
			final String videoUrl = null;
			final String addBehavior = null;
			final String statusType = null;
			
			final Uri uri = AvocadoContract.MessageItems.CONTENT_URI;
			ContentProviderOperation.Builder builder = 
					ContentProviderOperation.newInsert(uri)
					.withValue("sid", tempSid)
					.withValue("type", type)
					.withValue("action", action)
					.withValue("time_created", tempTimeCreated)
					.withValue("user_id", mUserId)
					.withValue("bookmarked", isBookmarked)
					.withValue("text_or_caption", tempText)
					.withValue("thumbnail_url", thumbnailUrl)
					.withValue("activity_id", activityId)
					.withValue("activity_name", activityName)
					.withValue("image_url_tiny", imageUrlTiny)
					.withValue("image_url_small", imageUrlSmall)
					.withValue("image_url_medium", imageUrlMedium)
					.withValue("image_url_large", imageUrlLarge)
					.withValue("image_width", imageWidth)
					.withValue("image_height", imageHeight)
					.withValue("kisses", kisses)
					.withValue("video_url", videoUrl)
					.withValue("add_behavior", addBehavior)
					.withValue("status_type", statusType)
					.withValue("location_address", locationAddress)
					.withValue("location_name", locationName)
					.withValue("location_lat", lat)
					.withValue("location_lng", lng)
					.withValue("send_state", sendState)
					.withValue("media_uri", mediaUri);

			batch.add( builder.build() );
			
		} catch (JSONException e) {
			// Malformed JSON only logs. The single insert is added last, so any earlier
			// JSONException leaves the batch unchanged.
			e.printStackTrace();
		}
		
		return null; // not set up to produce results, only run ops
	}
}
