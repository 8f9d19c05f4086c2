/*
 * Publishes a text message, with an optional venue, through the API client in an AsyncTask, and
 * keeps a local copy of the message matched to its send state. Before the request, it inserts a
 * local "uploading" message under a new random temp id, or marks the existing row as uploading if
 * a temp id was given. After the request, a success removes the temp row and applies the server's
 * response. A failure or API exception marks the temp row "error". The listener is told at the
 * start and at the end on the main thread.
 */
package io.avocado.android.messages;

import android.os.AsyncTask;
import android.util.Log;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.io.MessageLocalDeleteHandler;
import io.avocado.android.io.MessageNotificationsHandler;
import io.avocado.android.io.MessageStateUpdateHandler;
import io.avocado.android.io.MessageUploadingHandler;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoAPIResponse;
import io.avocado.apiclient.models.AvocadoVenueLocation;

import java.io.InvalidObjectException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSender {

	protected final String LOG_TAG = "AvocadoApp";

	private AvocadoApplication mAvocadoApp;
	private String mText;
	private AvocadoVenueLocation mLocation;

	/**
	 * Null means no local row exists yet; once onSendStarted generates an id, it is kept, so a
	 * later send() on this instance updates that row instead of adding another.
	 */
	private String mTempId;

	/**
	 * Called without a null check, so a listener is required.
	 */
	private Listener mMessageSendListener;

	/**
	 * Both callbacks run on the main thread from the task's pre- and post-execute steps, with the
	 * original text and location.
	 */
	public interface Listener {
		public void onSendStarted(String messageText,
				AvocadoVenueLocation location);

		public void onSendFinished(String messageText,
				AvocadoVenueLocation location);
	}

	public MessageSender(AvocadoApplication avocadoApp, String text,
			AvocadoVenueLocation location, String tempId,
			Listener messageSendListener) {
		super();
		this.mAvocadoApp = avocadoApp;
		this.mText = text;
		this.mLocation = location;
		this.mTempId = tempId;
		this.mMessageSendListener = messageSendListener;
	}

	public void send() {
		new PublishMessageTask().execute();
	}

	private class PublishMessageTask extends
			AsyncTask<Void, Integer, AvocadoAPIResponse> {

		public PublishMessageTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			MessageSender.this.onSendStarted();
		}

		@Override
		protected AvocadoAPIResponse doInBackground(Void... params) {
			String locationName = null;
			String locationStreet = null;
			// -200 is outside any valid latitude or longitude, and it is sent when there is no
			// location or no geometry.
			double locationLat = -200;
			double locationLong = -200;

			AvocadoAPIResponse response = null;
			try {
				if (mLocation != null) {
					locationName = mLocation.name;
					locationStreet = mLocation.vicinity;
					if (mLocation.geometry != null) {
						locationLat = mLocation.geometry.lat;
						locationLong = mLocation.geometry.lon;
					}
				}
				// An AvocadoAPIException leaves response null, which onSendFinished treats as a
				// failure; other exceptions are not caught here.
				response = mAvocadoApp.getApiClient().publishMessage(mText,
						locationName, locationStreet, locationLat,
						locationLong);
			} catch (AvocadoAPIException e) {
				Log.e(LOG_TAG, "Could not publish a message", e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(AvocadoAPIResponse response) {
			MessageSender.this.onSendFinished(response);
		}
	}

	private void onSendStarted() {
		mMessageSendListener.onSendStarted(mText, mLocation);
		// Update the message state locally to 'uploading'
		if (mTempId != null) {
			updateMessageState("uploading");
		} else {
			// Generate a 'temp' messageSid
			mTempId = String.valueOf(new Random().nextLong());
			addUploadingMessage();
		}
	}

	private void onSendFinished(AvocadoAPIResponse response) {
		mMessageSendListener.onSendFinished(mText, mLocation);
		// Needs both a response and a success flag; a null response comes from a caught API
		// exception.
		if (response != null && response.wasSuccess()) {
			updateMessageWithSuccessState(response.getResponse());
		} else {
			Log.i(LOG_TAG, "Publish failed.");
			// Update message as state == error
			updateMessageState("error");
		}
	}

	/**
	 * Update a message with status of 'uploading' with the real message data
	 * after it has been sent to the server successfully.
	 */
	private void updateMessageWithSuccessState(String response) {
		if (mAvocadoApp != null) {
			// The local placeholder is removed by its temp id before the server's copy of the
			// message is applied from the response.
			new MessageLocalDeleteHandler(mAvocadoApp, mTempId).parseAndApply(
					null, mAvocadoApp.getContentResolver());

			new MessageNotificationsHandler(mAvocadoApp).parseAndApply(
					response, mAvocadoApp.getContentResolver());
		}
	}

	/**
	 * Set the send state of a locally added message
	 */
	private void updateMessageState(String state) {
		if (mAvocadoApp != null) {
			new MessageStateUpdateHandler(mAvocadoApp, mTempId).parseAndApply(
					state, mAvocadoApp.getContentResolver());
		}
	}

	/**
	 * Add a local message which is awaiting result from the server. Status is
	 * set to uploading
	 */
	private void addUploadingMessage() {
		if (mAvocadoApp != null) {
			// Only plain messages are built here, so mediaUri is passed as null.
			String type = "message";
			String json = getUploadingMessageJsonString(mTempId, type, mText,
					mLocation, null);
			try {
				MessageUploadingHandler uploadingHandler = new MessageUploadingHandler(
						mAvocadoApp);
				uploadingHandler
						.parseAndApply(json, mAvocadoApp.getContentResolver());
			} catch (InvalidObjectException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
	}

	/**
	 * Creates a response from the uploading message so it can be processed
	 */
	private String getUploadingMessageJsonString(String tempSid, String type,
			String text, AvocadoVenueLocation location, String mediaUri) {
		JSONObject messageJson = new JSONObject();

		// Missing text becomes "" so the JSON always has a text value. With org.json, putting a
		// null value removes the key, so locationAddress, locationName and mediaUri are left out
		// when they are null.
		if (text == null) {
			text = "";
		}
		String action = "add";
		String locationAddress = null;
		String locationName = null;
		// Missing coordinates are 0 here, unlike the -200 sent to the API.
		double lat = 0;
		double lon = 0;
		if (location != null) {
			locationAddress = location.vicinity;
			locationName = location.name;
			if (location.geometry != null) {
				lat = location.geometry.lat;
				lon = location.geometry.lon;
			}
		}
		try {
			messageJson.put("id", tempSid).put("type", type)
					.put("action", action).put("text", text)
					.put("locationAddress", locationAddress)
					.put("locationName", locationName).put("lat", lat)
					.put("long", lon).put("mediaUri", mediaUri);

		} catch (JSONException e) {
			// If a put throws, the fields already added are still returned as JSON.
			e.printStackTrace();
		}
		return messageJson.toString();
	}

}
