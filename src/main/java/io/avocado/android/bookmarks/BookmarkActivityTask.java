/*
 * Sends a bookmark request for one activity through the API client off the main thread; API errors
 * are printed and the task always yields null.
 */
package io.avocado.android.bookmarks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoActivity;

public class BookmarkActivityTask extends AsyncTask<Void, Void, Void> {
  final private AvocadoActivity activity;
  final private AvocadoAPIClient apiClient;
  
  public BookmarkActivityTask(AvocadoActivity activity, AvocadoAPIClient apiClient) {
    this.activity = activity;
    this.apiClient = apiClient;
  }
  
  @Override
  protected Void doInBackground(Void... params) {
    try {
      // Only AvocadoAPIException is caught, and the call's outcome is not reported back.
      apiClient.bookmarkActivity(activity);
    }
    catch (AvocadoAPIException aae) {
      aae.printStackTrace();
    }
    return null;
  }

}
