/*
 * Retrieves the current couple from the API client off the main thread and hands it to the
 * subclass's onPostExecute.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoCouple;

public abstract class RetrieveCoupleTask extends AsyncTask<Void, Void, AvocadoCouple> {
    AvocadoAPIClient apiClient = null;

    public RetrieveCoupleTask(AvocadoAPIClient apiClient){
        this.apiClient = apiClient;
    }

    @Override
    protected AvocadoCouple doInBackground(Void... onlyIfUpdating) {
        AvocadoCouple response = null;
        try {
            // A failed call is swallowed silently. The result stays null, and that null is what
            // onPostExecute receives.
            response = apiClient.retrieveCouple();
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(AvocadoCouple couple);
}
