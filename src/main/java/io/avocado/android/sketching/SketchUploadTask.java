/*
 * Uploads an avatar off the UI thread. A progress dialog is shown first; then the uri's content is
 * copied to a file through the application, decoded into a bitmap and sent with setAvatar. Finally
 * the dialog is dismissed and the bitmap is handed to the SketchAvatarUploaded listener, with null
 * when no file could be made or the upload threw.
 */
package io.avocado.android.sketching;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.AvocadoApplication;
import io.avocado.apiclient.AvocadoAPIRequest;

import java.io.File;

public class SketchUploadTask
    extends AsyncTask<Void, Void, Bitmap> implements AvocadoAPIRequest.UploadListener {

  private Uri uri;
  private SketchAvatarUploaded uploadListener;
  private AvocadoApplication app;
  private SherlockFragmentActivity activity;
  private ProgressDialog progressDialog;
  private String LOG_TAG = "AvocadoApp";

  public SketchUploadTask(Uri uri,
                          SketchAvatarUploaded uploadListener,
                          AvocadoApplication app,
                          SherlockFragmentActivity activity) {
    this.uri = uri;
    this.uploadListener = uploadListener;
    this.app = app;
    this.activity = activity;
  }

  @Override
  protected void onPreExecute() {
    progressDialog = app.startProgressDialog(activity);
  }

  @Override
  protected Bitmap doInBackground(Void... voids) {
    File uploadFile =  app.getNewFileFromUri(uri, "uploading");
    Bitmap bmp = uploadFile == null ? null : BitmapFactory.decodeFile(uploadFile.getAbsolutePath());
    if (uploadFile == null) {
      bmp = null;
    } else {
      try {
        app.getApiClient().setAvatar(uploadFile, this);
      } catch (Exception e) {
        e.printStackTrace();
        bmp = null;
      }
    }
    return bmp;
  }

  @Override
  protected void onPostExecute(Bitmap bmp) {
    progressDialog.dismiss();
    uploadListener.onSketchAvatarUploaded(bmp);
  }

  /**
   * Progress reports are ignored, so the dialog shows no percentage.
   */
  @Override
  public void onUploadProgress(Integer progress) {
  }

  public interface SketchAvatarUploaded {
    public void onSketchAvatarUploaded(Bitmap newBitmap);
  }

}
