/*
 * Loads the existing subscriptions through the API client on a background thread and passes the
 * list to the subclass's onPostExecute on the UI thread.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.models.AvocadoSubscription;

import java.util.List;

public abstract class RetrieveExistingSubcriptionsTask extends AsyncTask<Void, Void, List<AvocadoSubscription>> {
    AvocadoAPIClient apiClient = null;

    public RetrieveExistingSubcriptionsTask(AvocadoAPIClient apiClient){
        this.apiClient = apiClient;
    }

    @Override
    protected List<AvocadoSubscription> doInBackground(Void... onlyIfUpdating) {
        List<AvocadoSubscription> response = null;
        try {
            // Calls retrieveSubscriptions with false. An AvocadoAPIException is swallowed, and
            // onPostExecute then receives null instead of a list.
            response = apiClient.retrieveSubscriptions(false);
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(List<AvocadoSubscription> doesHavePearsAccount);
}
