/*
 * Fetches the store subscription product ids from the API client on a background thread and
 * delivers the list to the subclass's onPostExecute.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

import java.util.List;

public abstract class RetrieveAvailableSubscriptionProductIdsTask extends AsyncTask<Void, Void, List<String>> {
    AvocadoAPIClient apiClient = null;

    public RetrieveAvailableSubscriptionProductIdsTask(AvocadoAPIClient apiClient){
        this.apiClient = apiClient;
    }

    @Override
    protected List<String> doInBackground(Void... onlyIfUpdating) {
        List<String> response = null;
        try {
            // Any AvocadoAPIException is swallowed without logging and response stays null, so on
            // failure onPostExecute gets null rather than an empty list.
            response = apiClient.retrieveAvailableStoreSubscriptionProductIds();
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(List<String> ids);
}
