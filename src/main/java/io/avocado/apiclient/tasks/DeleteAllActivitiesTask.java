/*
 * Deletes all activities through the API on a background thread and passes the Boolean result to
 * the subclass; when deleteAllActivities throws, the trace is printed and false is delivered.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class DeleteAllActivitiesTask extends AsyncTask<Void, Void, Boolean> {

    AvocadoAPIClient apiClient;
    public DeleteAllActivitiesTask(AvocadoAPIClient apiClient) {
        super();
        this.apiClient = apiClient;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean result = false;
        try {
            result = apiClient.deleteAllActivities();
        } catch (AvocadoAPIException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected abstract void onPostExecute(Boolean result);
}
