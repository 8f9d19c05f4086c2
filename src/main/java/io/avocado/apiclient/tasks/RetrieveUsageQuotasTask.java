/*
 * Retrieves the subscription usage quotas from the API client on a background thread and delivers
 * them to the subclass's onPostExecute on the UI thread.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.models.SubscriptionUsageQuotas;

public abstract class RetrieveUsageQuotasTask extends AsyncTask<Void, Void, SubscriptionUsageQuotas> {
    AvocadoAPIClient apiClient = null;

    public RetrieveUsageQuotasTask(AvocadoAPIClient apiClient){
        this.apiClient = apiClient;
    }

    @Override
    protected SubscriptionUsageQuotas doInBackground(Void... onlyIfUpdating) {
        SubscriptionUsageQuotas response = null;
        try {
            // On AvocadoAPIException nothing is logged and the quotas stay null, so the subclass
            // must treat null as a failed fetch.
            response = apiClient.retrieveSubscriptionUsageQuotas();
        } catch (AvocadoAPIException e) {
        }
        return response;
    }

    @Override
    abstract protected void onPostExecute(SubscriptionUsageQuotas usageQuotas);
}
