/*
 * Looks up an email address through the API client on a background thread and returns the result,
 * or null when the call throws. An AvocadoBadEmailException leaves apiError false, while any other
 * AvocadoAPIException sets it, so a caller's onPostExecute can tell a rejected address from a
 * failed request.
 */
package io.avocado.android.intro;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoBadEmailException;
import io.avocado.apiclient.AvocadoEmailLookupResult;

public class EmailLookupTask extends AsyncTask<Void, Void, AvocadoEmailLookupResult> {
    String email = null;
    AvocadoAPIClient apiClient = null;
    boolean apiError = false;

    public EmailLookupTask(String email, AvocadoAPIClient apiClient) {
        this.email = email;
        this.apiClient = apiClient;
    }

    @Override
    protected AvocadoEmailLookupResult doInBackground(Void... voids) {
        AvocadoEmailLookupResult result = null;
        try {
            result = this.apiClient.checkUserEmail(email);
        } catch (AvocadoAPIException e) {
            if (!(e instanceof AvocadoBadEmailException)) {
                apiError = true;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(AvocadoEmailLookupResult avocadoEmailLookupResult) {

    }
}
