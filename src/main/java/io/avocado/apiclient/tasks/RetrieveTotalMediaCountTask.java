/*
 * Fetches the total media count from the API client off the main thread and passes it to the
 * subclass's onPostExecute as an Integer.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class RetrieveTotalMediaCountTask extends AsyncTask<Void, Void, Integer> {
    AvocadoAPIClient apiClient = null;

    public RetrieveTotalMediaCountTask(AvocadoAPIClient apiClient){
        this.apiClient = apiClient;
    }

    @Override
    protected Integer doInBackground(Void... onlyIfUpdating) {
        Integer response = null;
        try {
            // An AvocadoAPIException is discarded, so the count arrives as null rather than zero,
            // and unboxing it unchecked would throw NullPointerException.
            response = apiClient.retrieveTotalMediaCount();
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(Integer count);
}
