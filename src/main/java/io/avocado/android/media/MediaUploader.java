/*
 * Uploads one photo or video from a Uri in the background and keeps a local placeholder message,
 * identified by tempId, in step with it. upload() counts the upload and runs UploadMediaTask. Its
 * onPreExecute creates or reuses the placeholder, tells the listener and starts UploadService.
 * doInBackground turns the Uri into a local file and publishes it through the API client, whose
 * progress callbacks feed onMediaUploadProgress. onPostExecute hands the result to
 * onMediaUploadComplete. Static counters, shared by all instances and guarded by the class lock,
 * drive the multi-upload title and the finished notification.
 */
package io.avocado.android.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.io.MessageStateUpdateHandler;
import io.avocado.android.io.MessageUploadWaitingHandler;
import io.avocado.android.io.MessageUploadingHandler;
import io.avocado.android.service.UploadService;
import io.avocado.android.util.FileUtils;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoAPIRequest;
import io.avocado.apiclient.AvocadoMedia;
import io.avocado.apiclient.models.AvocadoVenueLocation;

import java.io.File;
import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload the image via upload()
 *
 */

public class MediaUploader implements Serializable {

    // Log tag for this class
    protected final String LOG_TAG = "AvocadoApp";
    private AvocadoApplication app;
    /**
     * Starts at -1 so the first positive progress value always differs and is reported; afterwards
     * it holds the last value posted.
     */
    private int currentProgressPercent = -1;

    // counts
    private static int uploadsStarted = 0;
    /**
     * Shared by every instance and touched only under the MediaUploader.class lock; both counters
     * return to zero once every started upload has completed.
     */
    private static int uploadsCompleted = 0;

    private Uri imageUri;
    private String caption;
    private boolean deleteWhenDone;
    private boolean isPhoto;
    /**
     * Id of the placeholder message. When it is null at construction, onMediaUploadStarted creates
     * a random id and a new placeholder; when it is not null, the existing placeholder is reused.
     */
    private String tempId;

    public MediaUploader(final AvocadoApplication app, final Uri imageUri, String caption, boolean deleteWhenDone,
                         ImagePicker.MEDIA type, Listener listener, String previousTempId) {
        mediaListener = listener;
        this.imageUri = imageUri;
        this.caption = caption;
        this.app = app;
        this.deleteWhenDone = deleteWhenDone;
        // Only PICTURE counts as a photo; every other media type takes the video path.
        this.isPhoto = type == ImagePicker.MEDIA.PICTURE;
        currentProgressPercent = -1;
        tempId = previousTempId;
    }

    private Listener mediaListener;

    public interface Listener {
        void onMediaUploaded(AvocadoMedia newImage, Uri imageUri, MediaUploader mediaUploader, String previousTempId);
        void onMediaUploadStarted(Uri imageUri, boolean isPhoto, String messageContent, String tempId);
        void onMediaUploadProgress(Integer progress, boolean isPhoto, String tempId);
    }

    /**
     * The started count is raised before the task runs, so progress notifications for this upload
     * already include it in the total.
     */
    public void upload() {
        synchronized (MediaUploader.class) {
            uploadsStarted += 1;
        }
        new UploadMediaTask().execute();
    }

    /**
     * Runs from onPreExecute, before doInBackground, so tempId is set before any progress or
     * completion code reads it.
     */
    protected void onMediaUploadStarted(final Uri imgUri){
        Log.i(LOG_TAG, "media upload started.");
        //Refresh message list adapters so image appears with a spinner.
        if (tempId != null) {
            updateMessageState("uploading");
        } else {
            tempId = String.valueOf((new Random()).nextLong());
            addUploadingMessage();
        }
        //tell listeners if needed
        if (mediaListener != null) {
            mediaListener.onMediaUploadStarted(imgUri, isPhoto, caption, tempId);
        }
        startBackgroundUploadService();
    }

    private void startBackgroundUploadService() {

        Intent notifyIntent = new Intent(app, UploadService.class);
        notifyIntent.putExtra(
                UploadService.UPLOAD_MEDIA_TITLE_ID,
                isPhoto
                        ? app.getString(R.string.service_photo_upload)
                        : app.getString(R.string.service_video_upload));
        notifyIntent.putExtra(
                UploadService.UPLOAD_MEDIA_CONTENT_ID,
                isPhoto
                        ? app.getString(R.string.message_photo_upload_preparing)
                        : app.getString(R.string.message_video_upload_preparing));

        app.startService(notifyIntent);
    }

    /**
     * Ignores zero or negative values and repeats of the last value. The title names the media
     * type when only one upload is counted; otherwise it is formatted from completed + 1 and
     * started, so 3 started and 1 completed gives 2 and 3. At 100 or more, the content shows the
     * generating message instead of a percentage.
     */
    public void onMediaUploadProgress(final Integer progress) {
        if ((progress > 0) && (progress != currentProgressPercent)) {
            if (mediaListener != null) {
                mediaListener.onMediaUploadProgress(progress, isPhoto, tempId);
            }

            String notificationTitle;
            int started;
            int completed;
            synchronized (MediaUploader.class) {
                started = uploadsStarted;
                completed = uploadsCompleted;
            }
            if (started == 1) {
                notificationTitle = isPhoto ? app.getString(R.string.service_photo_upload) : app.getString(R.string.service_video_upload);
            } else {
                notificationTitle = String.format(app.getString(R.string.service_multi_media_upload), completed + 1, started);
            }

            Intent notifyIntent = new Intent("io.avocado.uploaded.progress");
            notifyIntent.putExtra(UploadService.UPLOAD_MEDIA_TITLE_ID, notificationTitle);
            notifyIntent.putExtra(
                    UploadService.UPLOAD_MEDIA_CONTENT_ID,
                    (progress >= 100) ? app.getString(R.string.message_photo_upload_generating) : String.format("%s %d%%", app.getString(R.string.service_media_upload_progress), progress));
            notifyIntent.putExtra(UploadService.UPLOAD_PROGRESS_PERCENT, progress);
            app.postNotification(notifyIntent);

            currentProgressPercent = progress;
        }
    }

    /**
     * Also serves as the API client's upload listener, which relays progress into
     * onMediaUploadProgress.
     */
    protected class UploadMediaTask extends AsyncTask<Void, Integer, AvocadoMedia> implements AvocadoAPIRequest.UploadListener{

        /**
         * Set only when the copy to external storage succeeded; it gates the media scan of
         * savedFilePath in onPostExecute.
         */
        private boolean broadcastMediaUpdated = false;
        private String savedFilePath = null;

        public UploadMediaTask() {}

        @Override
        protected void onPreExecute() {
            Log.i(LOG_TAG, "MediaUploader onPreExecute");
            onMediaUploadStarted(imageUri);
        }

        @Override
        protected AvocadoMedia doInBackground(Void... params) {
            AvocadoMedia media = null;
            try {
                Log.i(LOG_TAG, "Uploading file from:"+imageUri.toString());

                File imageFile = null;
                String saveFileExt = null;
                // saveFileExt also names the extension of the external copy below: mp4 for videos
                // and jpg for photos.
                if (!isPhoto) {
                    saveFileExt = "mp4";
                    imageFile = FileUtils.newExternalCachedFileFromFile(imageUri, "uploading_video", saveFileExt, app.getApplicationContext());
                } else {
                    saveFileExt = "jpg";
                    // An http or https URI is downloaded as a bitmap. A failed
                    // download leaves imageFile null.
                    if("http".equalsIgnoreCase(imageUri.getScheme()) || "https".equalsIgnoreCase(imageUri.getScheme())){
                        Bitmap bmp = BitmapUtils.getBitmapFromUrl(imageUri.toString());
                        if (bmp != null) {
                            imageFile = BitmapUtils.getNewCacheFileFromBitmap(bmp, "uploading_photo", app);
                        }

                    }else{
                        imageFile = app.getNewFileFromUri(imageUri, "uploading_photo");
                    }

                }

                // Without a file the API is never called and media stays null, which onPostExecute
                // treats as a failure.
                if (imageFile != null) {
                    if (app.getPrefs().getShouldSaveCameraPhotos(app.getApplicationContext())) {
                        Log.i(LOG_TAG, "Prefs says to copy file to external storage");
                        savedFilePath = BitmapUtils.copyFileToDirectory(imageFile, Environment.getExternalStorageDirectory(), saveFileExt);
                        // A failed copy only skips the media scan; the upload still goes ahead.
                        Boolean didCopy = (savedFilePath != null);

                        if (didCopy) {
                            Log.i(LOG_TAG, "copied");
                            broadcastMediaUpdated = true;

                        }
                    }

                    media = isPhoto
                            ? app.getApiClient().publishImage(imageFile, caption, this)
                            : app.getApiClient().publishVideo(imageFile, caption, this);
                }
            } catch (AvocadoAPIException e) {
                // Only AvocadoAPIException is caught here; it is logged and null becomes the
                // task's result.
                Log.e(LOG_TAG, "Could not publish selected media", e);
            }
            return media;
        }

        @Override
        public void onUploadProgress(Integer integer) {
            onMediaUploadProgress(integer);
        }

        @Override
        protected void onPostExecute(final AvocadoMedia media) {
            Log.i(LOG_TAG, "MediaUploader onPostExecute");
            if(media != null){
                if (broadcastMediaUpdated) {
                    Log.i(LOG_TAG,  "Scanning file: "+savedFilePath);
                    // Runs only when the upload returned media and the copy succeeded, so the copy
                    // shows up in the device media store.
                    MediaScannerConnection.scanFile(app.getApplicationContext(), new String [] {savedFilePath}, null, null);
                }
            } else {
                Log.i(LOG_TAG, "MediaUploader onPostExecute media is null");
            }
            // Called on success and on failure alike, so the placeholder state and the shared
            // counters are always updated.
            onMediaUploadComplete(media, imageUri);
            // The source file is deleted only when the upload succeeded.
            if (deleteWhenDone && imageUri != null && media != null && media.getIsValid()) {
                File leftoverFile = new File(imageUri.getPath());
                leftoverFile.delete();
            }
        }
    }

    /**
     * The listener is told first, even when the result is null. A null argument, a missing app or
     * invalid media marks the placeholder as error; otherwise the placeholder is linked to the new
     * media id. With 3 uploads started, the second completion leaves 1 remaining and posts
     * nothing. The third leaves 0, resets both counters and posts the finished notification.
     */
    protected void onMediaUploadComplete(final AvocadoMedia newImage, final Uri imageUri){
        //tell listeners if needed
        if (mediaListener != null) {
            mediaListener.onMediaUploaded(newImage, imageUri, this, tempId);
        }

        if (newImage == null || imageUri == null || app == null || !newImage.getIsValid()) {
            updateMessageState("error");
        } else {
            updateMediaId(newImage.getId());
        }

        int remainingUploads;
        synchronized (MediaUploader.class) {
            uploadsCompleted += 1;
            remainingUploads = uploadsStarted - uploadsCompleted;
            if (remainingUploads == 0) {
                uploadsStarted = 0;
                uploadsCompleted = 0;
            }
        }

        if (remainingUploads == 0) {
            Intent notifyIntent = new Intent("io.avocado.uploaded.finished");

            notifyIntent.putExtra(UploadService.UPLOAD_MEDIA_TITLE_ID, app.getString(R.string.service_media_complete_title));
            app.postNotification(notifyIntent);
        }
    }

    /**
     * Links the placeholder found by tempId to the server's media id; does nothing without an app.
     */
    private void updateMediaId(String mediaId) {
        if (app != null) {
            MessageUploadWaitingHandler handler = new MessageUploadWaitingHandler(app, tempId);
            handler.parseAndApply(mediaId, app.getContentResolver());
        }
    }

    private void updateMessageState(String sendState) {
        if (app != null) {
            MessageStateUpdateHandler handler = new MessageStateUpdateHandler(app, tempId);
            handler.parseAndApply(sendState, app.getContentResolver());
        }
    }

    /**
     * Inserts a photo or video placeholder that carries tempId, the caption and the source Uri as
     * a string. An InvalidObjectException is only logged.
     */
    private void addUploadingMessage() {
        if (app != null) {
            String type = (isPhoto ? "photo" : "video");
            String messageJson = null;

            String mediaUri = (imageUri != null ? imageUri.toString() : null);

            try {
                MessageUploadingHandler handler = new MessageUploadingHandler(app);
                messageJson = getUploadingMessageJsonString(tempId, type, caption, null, mediaUri);
                handler.parseAndApply(messageJson, app.getContentResolver());
            }
            catch (InvalidObjectException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds the JSON for an add action. Android's JSONObject drops a key whose value is null, so
     * location names and mediaUri are left out when absent. lat and long are always present and
     * are 0.0 without a location. A null text becomes an empty string.
     */
    private String getUploadingMessageJsonString(
            String tempSid,
            String type,
            String text,
            AvocadoVenueLocation location,
            String mediaUri) {

        JSONObject message = new JSONObject();
        text = (text != null ? text : "");
        String action = "add";
        String locationAddress = null;
        String locationName = null;
        double latitude = 0.0;
        double longitude = 0.0;

        if (location != null) {
            locationAddress = location.vicinity;
            locationName = location.name;
            latitude = location.geometry.lat;
            longitude = location.geometry.lon;
       }

        try {
            message.put("id", tempSid)
                    .put("type", type)
                    .put("action", action)
                    .put("text", text)
                    .put("locationAddress", locationAddress)
                    .put("locationName", locationName)
                    .put("lat", latitude)
                    .put("long", longitude)
                    .put("mediaUri", mediaUri);
        } catch (JSONException e) {
            // After a JSONException, the pairs put before the failure are still returned.
            e.printStackTrace();
        }

        return message.toString();
    }
}
