/*
 * Asks the API client to register a new share off the main thread and hands the created share to
 * the subclass's onPostExecute.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoShare;

public abstract class ShareRegisterTask extends AsyncTask<Void, Void, AvocadoShare> {
    AvocadoAPIClient apiClient = null;

    public ShareRegisterTask(AvocadoAPIClient apiClient){
        this.apiClient = apiClient;
    }

    @Override
    protected AvocadoShare doInBackground(Void... none) {
        AvocadoShare response = null;
        try {
            // The call takes no arguments. On AvocadoAPIException the error is dropped and the
            // subclass receives null.
            response = apiClient.registerNewShare();
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(AvocadoShare share);
}
