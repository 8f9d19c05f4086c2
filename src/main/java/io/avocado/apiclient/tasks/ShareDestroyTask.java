/*
 * Deletes the share whose id was given at construction, using the API client on a background
 * thread, then reports the outcome to the subclass's onPostExecute.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class ShareDestroyTask extends AsyncTask<Void, Void, Boolean> {
    AvocadoAPIClient apiClient = null;
    String shareId = null;

    public ShareDestroyTask(String shareId, AvocadoAPIClient apiClient){
        this.shareId = shareId;
        this.apiClient = apiClient;
    }

    @Override
    protected Boolean doInBackground(Void... none) {
        Boolean response = null;
        try {
            // A thrown AvocadoAPIException leaves the result null, so onPostExecute can see null
            // as well as true or false.
            response = apiClient.destroyShare(shareId);
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(Boolean wasDestroyed);
}
