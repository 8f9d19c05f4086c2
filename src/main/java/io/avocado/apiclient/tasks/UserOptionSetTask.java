/*
 * Sets one boolean user option for the current user through the API client on a background thread,
 * then passes the updated user to the subclass's onPostExecute.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoUser;
import io.avocado.apiclient.AvocadoUserOption;

public abstract class UserOptionSetTask extends AsyncTask<Void, Void, AvocadoUser> {
    AvocadoUserOption option = null;
    boolean value = false;
    AvocadoAPIClient apiClient = null;

    public UserOptionSetTask(AvocadoUserOption option, boolean value, AvocadoAPIClient apiClient){
        this.option = option;
        this.value = value;
        this.apiClient = apiClient;
    }

    @Override
    protected AvocadoUser doInBackground(Void... onlyIfUpdating) {
        AvocadoUser response = null;
        try {
            // The option and value come unchanged from the constructor. An AvocadoAPIException is
            // swallowed without logging, which leaves the user null for onPostExecute.
            response = apiClient.setOptionForCurrentUser(option, value);
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(AvocadoUser user);
}
