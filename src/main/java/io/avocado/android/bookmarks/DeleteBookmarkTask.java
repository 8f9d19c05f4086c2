/*
 * Removes the bookmark for one activity id through the API client off the main thread; API errors
 * are printed and the task always yields null.
 */
package io.avocado.android.bookmarks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public class DeleteBookmarkTask extends AsyncTask<Void, Void, Void> {
  final private String activityId;
  final private AvocadoAPIClient apiClient;

  public DeleteBookmarkTask(String activityId, AvocadoAPIClient apiClient) {
    this.activityId = activityId;
    this.apiClient = apiClient;
  }
  
  @Override
  protected Void doInBackground(Void... params) {
    try {
      // Only AvocadoAPIException is caught here.
      apiClient.removeBookmark(activityId);
    }
    catch (AvocadoAPIException aae) {
      aae.printStackTrace();
    }
    return null;
  }

}
