/*
 * Logs in with an email and password in the background and hands the AvocadoAPIResponse to the
 * subclass. When login throws AvocadoAPIException, the response is null and the exception is saved
 * in the protected exception field. onPostExecute can check that field to tell a failed request
 * from a returned response.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoAPIResponse;

public abstract class LoginTask extends AsyncTask<Void, Void, AvocadoAPIResponse> {

    AvocadoAPIClient apiClient = null;
    protected AvocadoAPIException exception = null;
    private final String email;
    private final String password;

    public LoginTask(AvocadoAPIClient apiClient, String email, String password) {
        this.apiClient = apiClient;
        this.email = email;
        this.password = password;
    }

    @Override
    protected AvocadoAPIResponse doInBackground(Void... voids) {
        AvocadoAPIResponse responseObj = null;
        try {
            responseObj = apiClient.login(email, password);
        } catch(AvocadoAPIException e) {
            exception = e;
        }
        return responseObj;
    }

    @Override
    abstract protected void onPostExecute(AvocadoAPIResponse response);
    
}
