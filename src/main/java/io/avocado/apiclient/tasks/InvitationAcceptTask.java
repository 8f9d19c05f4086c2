/*
 * Accepts an invitation with the given email, password, first and last name on a background thread
 * and passes the AvocadoAPIResponse to the subclass to interpret. acceptInvitation is called
 * without a try block, so it declares no checked AvocadoAPIException, and the subclass receives
 * whatever response object it returns.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIResponse;

public abstract class InvitationAcceptTask extends AsyncTask<Void, Void, AvocadoAPIResponse> {

    private String email = null;
    private String password = null;
    private String firstName = null;
    private String lastName = null;
    private AvocadoAPIClient apiClient;

    public InvitationAcceptTask(String email, String password, String firstName, String lastName, AvocadoAPIClient apiClient) {
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.apiClient = apiClient;
    }

    @Override
    protected AvocadoAPIResponse doInBackground(Void... voids) {
        return apiClient.acceptInvitation(email, password, firstName, lastName);
    }

    @Override
    abstract protected void onPostExecute(AvocadoAPIResponse response);
    
}
