package io.avocado.apiclient;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a video within an activity.
 */
public class AvocadoVideoActivity extends AvocadoActivity {	
	private static final long serialVersionUID = 4220691825442416775L;
	
	private URL url;
	private URL thumbnailUrl;
	private AvocadoMedia media;
	private String mediaId;
	private String caption;
	private int width;
	private int height;
    private int rotate;
    private float aspectRatio;
	
	public AvocadoVideoActivity()
	{
		super(null, null, null);
	}
	
	public AvocadoVideoActivity(final String id)
	{
		super(id, null, null);
	}
	
	/**
	 * The video-specific parsing for the activity data.
	 */
	@Override
	protected void parseActivityData(final JSONObject activityDataJson) throws JSONException
	{
		// caption and id are required; a missing one throws JSONException before any other field
		// is set.
		caption = activityDataJson.getString("caption");
		
		mediaId = activityDataJson.getString("id");
		
		try {
			// A malformed url gives null, but a missing url throws out of the method.
			url = new URL(activityDataJson.getString("url"));
		} catch (MalformedURLException e) {
			url = null;
		}
		
		try {
            // Video info is optional. rotate keeps any value read before a failure, while width,
            // height and aspectRatio reset to 0.
            JSONObject vidInfo = activityDataJson.getJSONObject("info");
            if(vidInfo != null) {
                JSONObject vidData = vidInfo.getJSONObject("video");

                if(vidData != null){
                    // Any missing video field resets the dimensions below.
                    rotate = vidData.getInt("rotate");
                    JSONObject resolution;
                    if((resolution = vidData.getJSONObject("resolution")) != null){
                        width = resolution.getInt("w");
                        height = resolution.getInt("h");
                        // aspect is read from the video object, not from resolution.
                        aspectRatio = (float)vidData.getDouble("aspect");
                    }
                }
            }
        }
        catch(JSONException e){
            width = 0;
            height = 0;
            aspectRatio = 0;
        }

		try {
			// A missing thumbnailUrl throws out of the method; a malformed one gives null.
			thumbnailUrl = new URL(activityDataJson.getString("thumbnailUrl"));
		} catch (MalformedURLException e) {
			thumbnailUrl = null;
		}
		
		// Add the activity's own fields to the activityDataJson object.
		try {
			// A null timeCreated throws here; the catch only logs, and media stays unset.
			activityDataJson.put("userId", userId);
			activityDataJson.put("timeCreated", timeCreated.getTime());
			activityDataJson.put("timeUpdated", timeCreated.getTime());

            // Set the media dimensions for the video by hand.
            JSONObject videoInfo = new JSONObject();
            videoInfo.put("width", width);
            videoInfo.put("height", height);

            activityDataJson.put("info", videoInfo);

            media = AvocadoMedia.fromJSON(activityDataJson);
	    } catch (Exception e) {
            e.printStackTrace();
            Log.e("AvocadoAPI", "WARNING: Could not create the media object from the JSON in a VideoPlaybackActivity.");
        }
	}
	
	@Override
	public String getDisplayText() {
		return this.getCaption();
	}

	/**
	 * Returns the caption for the video.
	 */
	public String getCaption() {
		return caption;
	}
	
	/**
	 * Returns the media id for this video.
	 * 
	 * @return The ID, or null if no media id is present.
	 */
	public String getMediaId() {
		return mediaId;
	}
	
	/**
	 * Returns the URL for the video, or null if it is not valid.
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Returns the width of the video.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Returns the height of the video.
	 */
	public int getHeight() {
		return height;
	}

    /**
     * Returns the rotation for the video.
     */
    public int getRotate() {
        return rotate;
    }

    /**
     * Returns the aspect ratio of the video
     */
    public float getAspectRatio()
    {
        return aspectRatio;
    }

	/**
	 * Returns the thumbnail URL for the video, or null if it is not valid.
	 */

	public URL getThumbnailUrl() {
		return thumbnailUrl;
	}

	/**
	 * Returns the media associated with the activity.
	 */
	public AvocadoMedia getMedia() {
		return media;
	}
	
	/**
	 * Sets the media object for this activity.
	 */
	public void setMedia(AvocadoMedia media)
	{
		this.media = media;
	}
	

	/**
	 * Creates a video activity based on the media object.
	 * 
	 * @param media the media to be used for the activity to initialize and set up the parameters
	 * @param id The id of the activity
	 * @return The activity, or null if it could not be built.
	 */
	public static AvocadoVideoActivity fromMedia(AvocadoMedia media, String id)
	{
		// media and its create time must be non-null; a null throws before the try and is not
		// caught.
		long creationTime = media.getTimeCreated().getTime();
		AvocadoVideoActivity activityToReturn = null;
		try {
			
			// Generate the activity first
			JSONObject activityJson = new JSONObject();
			activityJson.put("id", id);
			activityJson.put("userId", media.getUserId());
			activityJson.put("timeCreated", creationTime);
			activityJson.put("type", "video");
			activityJson.put("action", AvocadoActivity.Actions.ADD.toString());
			
			// Now add in the media-specific information
			JSONObject photoActivityDataJson = new JSONObject();
			photoActivityDataJson.put("caption", media.getCaption());
			photoActivityDataJson.put("url", media.getMediumUrl());
			photoActivityDataJson.put("thumbnailUrl", media.getMediumUrl());
			activityJson.put("data", photoActivityDataJson);
						
			// Use the generic routine to complete the parsing.
			activityToReturn = new AvocadoVideoActivity(id);
			activityToReturn.initializeFromJSON(activityJson);
			// Any media set while initializing is replaced by the given one.
			activityToReturn.setMedia(media);
		} catch (JSONException e) {
			// Any JSONException from building or initializing gives null.
			activityToReturn = null;
		}
				
		return activityToReturn;
	}
}
