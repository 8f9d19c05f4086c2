/*
 * Changes a user's first and last name through the API client on a background thread, then passes
 * the updated user to the subclass's onPostExecute on the UI thread.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoUser;

public abstract class NameSetTask extends AsyncTask<Void, Void, AvocadoUser> {
    AvocadoAPIClient apiClient = null;
    AvocadoUser user;
    String newFirstName, newLastName;

    public NameSetTask(AvocadoAPIClient apiClient, AvocadoUser user, String newFirstName, String newLastName){
        this.apiClient = apiClient;
        this.user = user;
        this.newFirstName = newFirstName;
        this.newLastName = newLastName;
    }

    @Override
    protected AvocadoUser doInBackground(Void... params) {
        AvocadoUser response = null;
        try {
            // If the client throws AvocadoAPIException, the stack trace is printed and null is
            // returned, so onPostExecute must handle a null user.
            response = apiClient.setNameForUser(this.user, this.newFirstName, this.newLastName);
        } catch (AvocadoAPIException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(AvocadoUser user);
}
