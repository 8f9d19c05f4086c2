/*
 * Updates an existing share's activity ids and caption through the API client on a background
 * thread, then passes the updated share to the subclass's onPostExecute.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoShare;

import java.util.List;

public abstract class ShareUpdateTask extends AsyncTask<Void, Void, AvocadoShare> {
    AvocadoAPIClient apiClient = null;
    String shareId = null;
    /**
     * The caller's list reference is stored as given, so changes the caller makes to it before
     * doInBackground runs are included in the request.
     */
    List<String> activityIds;
    String caption = null;

    public ShareUpdateTask(String shareId, List<String> activityIds, String caption, AvocadoAPIClient apiClient){
        this.shareId = shareId;
        this.activityIds = activityIds;
        this.caption = caption;
        this.apiClient = apiClient;
    }

    @Override
    protected AvocadoShare doInBackground(Void... none) {
        AvocadoShare response = null;
        try {
            // All three constructor values go into the one call. A failure is swallowed and null
            // is returned to onPostExecute.
            response = apiClient.updateShare(shareId, activityIds, caption);
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(AvocadoShare share);
}
