package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.apiclient.AvocadoCouple;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends {@link JSONHandler} to allow apply a message notifications to the
 * database.
 */
public class MessageNotificationsHandler extends JSONHandler {

	private AvocadoCouple couple;

	/**
	 * Instantiates a new handler to take notifications JSON from the network and convert them into messages in the
 * activity log.
	 */
	public MessageNotificationsHandler(Context context) {
		super(context);
		// The application context must be an AvocadoApplication, or this cast throws
		// ClassCastException.
		couple = ((AvocadoApplication)context.getApplicationContext()).getCouple();
	}

	@Override
	public Serializable parse(String jsonData, ArrayList<ContentProviderOperation> batch) {
		
		try {
			// Dispatch is on the first character only, so an array yields one operation set per
			// element and an object yields one. Any other first character, including leading
			// whitespace, adds nothing. An empty string throws StringIndexOutOfBoundsException,
			// which the JSONException catch below does not cover.
			if (jsonData.charAt(0) == '[') {
				final JSONArray activitiesJson = new JSONArray(jsonData);
				for (int i = 0; i < activitiesJson.length(); i++) {
					// A JSONException in one element skips only that element; the remaining
					// elements are still parsed.
					try {
						parseActivityJson(activitiesJson.getJSONObject(i), batch);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			} else if (jsonData.charAt(0) == '{') {
				parseActivityJson(new JSONObject(jsonData), batch);
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Results go only into the batch; this always returns null.
		return null;
	}

	private void parseActivityJson( JSONObject jsonData, ArrayList<ContentProviderOperation> batch ) 
			throws JSONException{

		final String sid;
		final String type;
		final String action;
		String timeCreated;
		final String userId;
		final String bookmarked;
		String textOrCaption;
		String thumbnailUrl;
		String activityId;
		String activityName;
		String imageUrlTiny;
		String imageUrlSmall;
		String imageUrlMedium;
		String imageUrlLarge;
		int imageWidth;
		int imageHeight;
		String kisses;
		String videoUrl;
		String addBehavior;
		String statusType;
		String locationAddress;
		String locationName;
		double lat;
		double lng;
		final String sendState;
		final String mediaUri;
		
		// fields that are the same for all types
		sid = jsonData.getString("id");
		type = jsonData.getString("type");
		action = jsonData.getString("action");
		// A timeCreated that is not numeric throws here and the whole notification is skipped.
		timeCreated = String.valueOf(jsonData.getLong("timeCreated"));
		userId = jsonData.getString("userId");
		bookmarked = jsonData.getString("bookmarked");
		sendState = "success"; // since these are coming down from network, they must have been successful. 
		
		// variables which are type-dependent and may not be initialized in this handler otherwise
		textOrCaption = null;
		thumbnailUrl = null;
		activityId = null;
		activityName = null;
		imageUrlTiny = null;
		imageUrlSmall = null;
		imageUrlMedium = null;
		imageUrlLarge = null;
		kisses = null;
		videoUrl = null;
		addBehavior = null;
		statusType = null;
		locationAddress = null;
		locationName = null;
		mediaUri = null; // notifications from the network never pertain to currently uploading messages
		imageWidth = 0;
		imageHeight = 0;
		lat = 0.0;
		lng = 0.0;
		
		// the payload, which differs between notifications of different types.
		final JSONObject data = jsonData.getJSONObject("data");
		
		// The row removed is the one whose sid equals the payload's id, not the notification's own
		// id.
		if(type.equals("activity") && action.equals("delete")) {
			// if the notification indicated that an ACTIVITY was deleted,
			// then we should just delete it from the database,
			// rather than adding it as a new row.
			
			final String activitySid = data.getString("id");

			final Uri uri = AvocadoContract.MessageItems.CONTENT_URI;
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri)
					.withSelection("sid=?", new String[]{ activitySid });
			batch.add( builder.build() );
			
		} else { // most cases insert the notification into the database
		
			if (type.equals("message")) {
				textOrCaption = data.getString("text");
				if (data.has("emoticons")) {
					final JSONArray urls = data.getJSONArray("emoticons");
					// Only the first emoticon's small URL is kept; an empty array throws
					// JSONException and the notification is dropped.
					thumbnailUrl = urls.getJSONObject(0).getJSONObject("imageUrls").getString("small");
				}
				
			} else if (type.equals("list")) {
				activityId = data.getString("id");
				activityName = data.getString("name");
				
			} else if (type.equals("photo")) {
				textOrCaption = data.getString("caption");
				activityId = data.getString("id");
				thumbnailUrl = data.getString("thumbnailUrl");
				// The "imageUrls" object is required, but optString gives "" for a missing size,
				// so absent sizes are stored as empty strings rather than null.
				imageUrlTiny = data.getJSONObject("imageUrls").optString("tiny");
				imageUrlSmall = data.getJSONObject("imageUrls").optString("small");
				imageUrlMedium = data.getJSONObject("imageUrls").optString("medium");
				imageUrlLarge = data.getJSONObject("imageUrls").optString("large");
				imageWidth = data.getJSONObject("info").getInt("width");
				imageHeight = data.getJSONObject("info").getInt("height");
				
			} else if (type.equals("hug")) {
				// nothing extra needed
				
			} else if (type.equals("kiss")) {
				// The kisses array is stored as its JSON text.
				kisses = data.getJSONArray("kisses").toString();
				imageUrlMedium = data.getJSONObject("imageUrls").getString("medium");
				
			} else if (type.equals("event")) {
				activityId = data.getString("id");
				activityName = data.getString("name");
				
			} else if (type.equals("subscription")) {
				addBehavior = data.getString("addBehavior");
				
			} else if (type.equals("video")) {
				activityId = data.getString("id");
				textOrCaption = data.getString("caption");
				thumbnailUrl = data.getString("thumbnailUrl");
				videoUrl = data.getString("url");
				final JSONObject resolution = data.getJSONObject("info").getJSONObject("video").getJSONObject("resolution");
				imageWidth = resolution.getInt("w");
				imageHeight = resolution.getInt("h");
				
			} else if (type.equals("status")) {
				textOrCaption = data.getString("message");
				statusType = data.getString("statusType");
				if (statusType.equals("joined")){
					// A "joined" status is stored 50 ms after its reported time, e.g.
					// 1700000000000 becomes "1700000000050"; the other allowed status types keep
					// the reported time.
					timeCreated = String.valueOf(jsonData.getLong("timeCreated") + 50L);
				} else if (statusType.equals("cleaning-on") ||
						statusType.equals("cleaning-off") ||
						statusType.equals("cleaning-now") ||
						statusType.equals("battery") ||
						statusType.equals("birthday") ||
						statusType.equals("anniversary") ||
						statusType.equals("user-deleted")){
					// if it's one of the above allowed status types, then let's not jack with the timeCreated
				} else {
					// Status types outside the list above produce no operation at all.
					return; // if it's anything else, don't add it to the database. Just skip it.
				}
				
			} else if (type.equals("user") && action.equals("add")) {
				// nothing extra needed
				
			} else if (type.equals("couple") && action.equals("add")) {
				// nothing extra needed
				
			} else if (type.equals("bookmark")) {
				String destId = data.getString("destId");
				String bookmarkValue = "false";
				if(action.equals("add")){
					bookmarkValue = "true";
				}
				
				final Uri bookmarkUri = AvocadoContract.MessageItems.CONTENT_URI;
				ContentProviderOperation.Builder builder = 
						ContentProviderOperation.newUpdate(bookmarkUri)
						.withValue("bookmarked", bookmarkValue)
						.withSelection("sid=?", new String[]{ destId });
				batch.add( builder.build() );
				
				// A bookmark only updates the existing row whose sid is destId; no message row is
				// inserted. Any action other than "add" writes "false".
				return; // we don't wanna add the bookmark notifications into the list of messages
				
			} else {
				// Unknown types produce nothing. So do "user" and "couple" with any action other
				// than "add", since they fall through to here.
				return; // we don't wanna continue on in this handler unless it is a type of notification we want to handle
			}
			
			/**
			 * some of the messages received from the network have location information. if the current message being handled does,
			 * let's go ahead and add that information to fill out the variables we already set to null above.
			 */
			if(data.has("location")){
				JSONObject message = data.getJSONObject("location");
				if(message.has("address")){
					locationAddress = message.getString("address");
				}
				if(message.has("name")){
					locationName = message.getString("name");
				}
				if(message.has("lat")){
					lat = message.getDouble("lat");
				}
				if(message.has("long")){
					lng = message.getDouble("long");
				}
			}

			final Uri messagesUri = AvocadoContract.MessageItems.CONTENT_URI;
			ContentProviderOperation.Builder builder = 
					ContentProviderOperation.newInsert(messagesUri)
					.withValue("sid", sid)
					.withValue("type", type)
					.withValue("action", action)
					.withValue("time_created", timeCreated)
					.withValue("user_id", userId)
					.withValue("bookmarked", bookmarked)
					.withValue("text_or_caption", textOrCaption)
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
		}
	}
}
