/*
 * Asks the API client, on a background thread, whether the nag bar should be shown, and reports
 * the answer to the subclass's onPostExecute.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class RetrieveShouldShowNagBarTask extends AsyncTask<Void, Void, Boolean> {
    AvocadoAPIClient apiClient = null;

    public RetrieveShouldShowNagBarTask(AvocadoAPIClient apiClient){
        this.apiClient = apiClient;
    }

    @Override
    protected Boolean doInBackground(Void... onlyIfUpdating) {
        // Both the try path and the catch path assign response, so it needs no initial value. On
        // failure it becomes false, not null.
        Boolean response;

        try {
            response = apiClient.getShouldShowNagBar();
        } catch (AvocadoAPIException e) {
            //don't show the nag bar if, for some reason, something failed internally
            response = false;
        }

        return response;
    }

    @Override
    abstract protected void onPostExecute(Boolean shouldShow);
}
