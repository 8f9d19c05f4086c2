package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

import java.util.Date;

/**
 * Sends the last-read time to the server. onPostExecute receives false if the call throws.
 */
public abstract class LastReadTimeSetTask extends AsyncTask<Void, Void, Boolean> {

    AvocadoAPIClient apiClient;
    Date lastReadTime;

    public LastReadTimeSetTask(AvocadoAPIClient apiClient, Date lastReadTime) {
        super();
        this.apiClient = apiClient;
        this.lastReadTime = lastReadTime;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean bool = false;
        try {
            bool = apiClient.setLastReadTime(lastReadTime);
        }
        catch (AvocadoAPIException e) {
            e.printStackTrace();
        }
        return bool;
    }

    @Override
    protected abstract void onPostExecute(Boolean aBoolean);
}
