package io.avocado.android.messages;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.BaseActivity;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoAPIRequest;
import io.avocado.apiclient.AvocadoEmoticon;
import io.avocado.apiclient.AvocadoNotLoggedInException;

import java.io.File;

/**
 * Uploads a bitmap as an emoticon behind a modal progress dialog, then notifies the listener and
 * refetches emoticons.
 */
public class EmoticonUploader {

    /**
     * Interface to implement by listeners to the uploader.
     */
    public interface Listener {
        /**
         * Fires once emoticons have been successfully refreshed
         */
        void onPhotoconsFetched();
        /**
         * Fires once the new emoticon has been uploaded to Avocado servers
         */
        void onPhotoconUploaded(AvocadoEmoticon newEmoticon);

        /**
         * Fires once the new emoticon upload has started
         */
        void onPhotoconUploadStarted(final Uri imgUri);

        /**
         * Fires once the upload progress changes
         */
        void onPhotoconUploadProgress(Integer progress);
    }

    /** dimensions for the final cropped photocon */
    public static final int CROP_SIZE = 255;

    /** The callback interface that emoticons uploading progress and completion will be fed into */
    private EmoticonUploader.Listener uploadListener;

    /** The text that will be set with a new emoticon */
    private String newEmoticonText;

    /** Progress Dialog to show (modal) for uploading situations */
    private ProgressDialog progressDialog;

    /** TabActivity */
    private final BaseActivity tabActivity;

    /** The currently active emoticon in need of replacement (or nothing if we are adding a new one) */
    private AvocadoEmoticon priorEmoticon;

    /** Log tag for this class */
    protected final String LOG_TAG = "AvocadoApp";


    /**
     * A null priorEmoticon adds a new emoticon instead of replacing one. uploadListener is called
     * without null checks, so it must be non-null.
     */
    public EmoticonUploader (BaseActivity tabActivity,
                             AvocadoEmoticon priorEmoticon,
                             EmoticonUploader.Listener uploadListener) {
        this.tabActivity = tabActivity;
        this.uploadListener = uploadListener;
        this.priorEmoticon = priorEmoticon;
    }

    /**
     * @param text the text to apply the new emoticon with
     */
    public void setEmoticonText (String text) {
        this.newEmoticonText = text;
    }

    /**
     * To be called before potentially lengthy tasks
     */
    private void startProgressDialog () {
        progressDialog = getAvocadoApp().startProgressDialog(tabActivity);
    }

    /**
     * Each call starts its own task. The emoticon text must be set beforehand, since the
     * background step reads it.
     */
    public void uploadImage(Bitmap bmp) {
        new UploadFromBitmapTask(bmp).execute();
    }

    /**
     * After the upload has been started, the corresponding 'Listener' interface method will be
     * fired with this method
     */
    protected void onImageUploadStarted (final Uri imgUri) {
        Log.i(LOG_TAG, "Photocon upload started.");
        //tell listeners if needed
        uploadListener.onPhotoconUploadStarted(imgUri);
    }

    /**
     * Passes the progress of the upload to the <code>Listener</code> instance that was specified
     * on the constructor
     */
    public void onImageUploadProgress (Integer progress) {
        uploadListener.onPhotoconUploadProgress(progress);
    }

    /**
     * After the upload has completed, the corresponding 'Listener' interface method will be fired
     * with this method
     */
    protected void onImageUploadComplete (final AvocadoEmoticon newEmoticon){
        Log.i(LOG_TAG, "Photocon upload completed.");
        // The listener hears about the upload before the refetch starts. Not-logged-in and API
        // errors from the refetch are swallowed.
        try {
            uploadListener.onPhotoconUploaded(newEmoticon);
            getAvocadoApp().fetchEmoticons(uploadListener);
        } catch (AvocadoNotLoggedInException ignored) {
        } catch (AvocadoAPIException ignored) {}
    }

    /**
     * @return the <code>AvocadoApplication</code> object associated with this controller
     */
    public AvocadoApplication getAvocadoApp () {
        // Requires the activity's application context to be an AvocadoApplication; otherwise the
        // cast fails.
        return (AvocadoApplication) tabActivity.getApplicationContext();
    }

    /**
     * To dismiss potentially currently visible progress dialogs
     */
    private void dismissProgressDialog () {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * This task uploads the bitmap as an emoticon and dismisses the associated
     * <code>ProgressDialog</code>
     */
    private class UploadFromBitmapTask extends AsyncTask<Void, Void, AvocadoEmoticon> implements AvocadoAPIRequest.UploadListener {

        private Bitmap bmp;

        public UploadFromBitmapTask(Bitmap bmp) {
            this.bmp = bmp;
        }

        @Override
        protected void onPreExecute() {
            startProgressDialog();
        }

        @Override
        protected AvocadoEmoticon doInBackground(Void... params) {

            File photo;
            AvocadoEmoticon newEmoticon = null;

            try {
                // The bitmap is written to a cache file first; if that fails, the result is null.
                photo = BitmapUtils.getNewCacheFileFromBitmap(bmp, "new_photocon", tabActivity);
                if (photo == null) {
                    Log.e(LOG_TAG, "We couldn't find the image file of the emoticon that got picked.");
                } else {
                    AvocadoApplication app = getAvocadoApp();
                    if (app != null) {
                        newEmoticon = app
                                .getApiClient().setEmoticon(photo, newEmoticonText, priorEmoticon, this);
                    }
                }
            } catch (AvocadoNotLoggedInException e) {
                Log.e(LOG_TAG, "Emoticon can't be uploaded. We're not logged in..", e);
            } catch (AvocadoAPIException e) {
                Log.e(LOG_TAG, "An unknown API error happened while uploading an emoticon.", e);
            }
            return newEmoticon;
        }

        /**
         * This method will be fired by the uploader with the upload progress; it is ignored here
         * @param percent the percentage in number form
         */
        @Override
        public void onUploadProgress(Integer percent) {

        }

        @Override
        protected void onPostExecute(final AvocadoEmoticon newEmoticon) {
            // The progress dialog is dismissed on both success and failure.
            dismissProgressDialog();
            if (newEmoticon == null) {
                Log.i(LOG_TAG, "Emoticon upload failed.");
            } else {
                Log.i(LOG_TAG, "Emoticon successfully set.");

                // On failure only a log line is written, and the listener is not told.
                onImageUploadComplete(newEmoticon);
            }
        }
    }
}
