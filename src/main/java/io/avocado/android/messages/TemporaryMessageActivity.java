/*
 * Holds a message that the user has written but that is not yet published, shaped as an
 * AvocadoActivity so it can be shown alongside received ones. fromUnpublishedData builds JSON like
 * an incoming activity, with type "temporary", action ADD and an id taken from the creation time,
 * then passes it through fromJSON. The object also carries error state and an optional
 * MediaUploader.
 */
package io.avocado.android.messages;

import io.avocado.android.media.MediaUploader;
import io.avocado.apiclient.AvocadoActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TemporaryMessageActivity extends AvocadoActivity {


	private static final long serialVersionUID = 1L;
	private String text;
	private String errorText;
	private boolean isError = false;
	private MediaUploader mediaUploader;

	public TemporaryMessageActivity() {
		super(null,null,null);
	}

	@Override
	protected void parseActivityData(JSONObject json) throws JSONException {
		// Ignores the activity's data object, so the text inside the JSON is never read;
		// fromUnpublishedData sets it afterwards.
		return;
	}

	
	@Override
	public String getDisplayText() {
		return getText();
	}

	public String getText() {
		return text;
	}
	public void setText(String t) {
		text = t;
	}

	public void setErrorText(String str) {
		errorText = str;
	}
	public String getErrorText() {
		return errorText;
	}
	public boolean isError() {
		return isError;
	}
	public void setIsError(boolean isErr) {
		isError = isErr;
	}

	public void setMediaUploader(MediaUploader uploader) {
		mediaUploader = uploader;
	}
	
	public MediaUploader getMediaUploader() {
		return mediaUploader;
	}
	
	public static AvocadoActivity fromJSON(JSONObject json) throws JSONException {
		TemporaryMessageActivity result = new TemporaryMessageActivity();
		result.initializeFromJSON(json);
		return result;
	}
	
	public static TemporaryMessageActivity fromUnpublishedData(String message, String userId) throws JSONException {
		long timeCreated = new Date().getTime();
		JSONObject fakeIncomingJSON = new JSONObject();
		// Example: for a creation time of 1000 ms the id is "TEMP_MESSAGE_AT_1000".
		fakeIncomingJSON.put("id", "TEMP_MESSAGE_AT_" + Long.toString(timeCreated));
		fakeIncomingJSON.put("type", "temporary");
		fakeIncomingJSON.put("userId",userId);
		fakeIncomingJSON.put("timeCreated",timeCreated);
		fakeIncomingJSON.put("action",AvocadoActivity.Actions.ADD.toString());
		JSONObject data = new JSONObject();
		data.put("text",message);
		fakeIncomingJSON.put("data", data);
		TemporaryMessageActivity tempMsg = (TemporaryMessageActivity)TemporaryMessageActivity.fromJSON(fakeIncomingJSON);
		// Needed because parseActivityData skips the data object, so the text would otherwise stay
		// null.
		tempMsg.setText(message);
		return tempMsg;
	}
}
