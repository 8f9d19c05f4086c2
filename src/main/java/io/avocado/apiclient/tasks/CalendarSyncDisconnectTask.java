/*
 * Disconnects calendar sync through the API in the background, then starts updateCoupleAsync on
 * the UI thread so couple data is refreshed afterwards.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public class CalendarSyncDisconnectTask extends AsyncTask<Void, Void, Boolean> {

    private AvocadoAPIClient apiClient;

    public CalendarSyncDisconnectTask(AvocadoAPIClient apiClient) {
        super();
        this.apiClient = apiClient;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean bool = false;
        try {
            bool = apiClient.disconnectCalendarSync();
        }
        catch(AvocadoAPIException e) {
            e.printStackTrace();
        }
        return bool;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        apiClient.updateCoupleAsync();
    }
}
