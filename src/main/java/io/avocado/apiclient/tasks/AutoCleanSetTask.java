/*
 * Turns auto-clean on or off through the API off the UI thread, calling enableAutoClean or
 * disableAutoClean according to the flag given at construction, and passes the Boolean result to
 * the subclass. On an AvocadoAPIException the trace is printed and false is delivered.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class AutoCleanSetTask extends AsyncTask<Void, Void, Boolean> {

    AvocadoAPIClient apiClient;
    boolean enable;
    public AutoCleanSetTask(AvocadoAPIClient apiClient, boolean enable) {
        super();
        this.apiClient = apiClient;
        this.enable = enable;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean bool = false;
        try {
            if(enable) {
                bool = apiClient.enableAutoClean();
            }
            else {
                bool = apiClient.disableAutoClean();
            }
        }
        catch (AvocadoAPIException e) {
            e.printStackTrace();
        }
        return bool;
    }

    @Override
    protected abstract void onPostExecute(Boolean aBoolean);
}
