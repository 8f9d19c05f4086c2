/*
 * Fetches the latest subscription in the background and reports it to a listener on the UI thread,
 * so callers supply a callback instead of subclassing. A failed request prints its trace, and the
 * listener then gets null.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.models.AvocadoSubscription;

public class AvocadoRetrieveLatestSubscriptionTask extends AsyncTask<Void, Void, AvocadoSubscription> {

    private AvocadoAPIClient mApiClient;
    private OnLatestSubscriptionReceivedListener mListener;

    public AvocadoRetrieveLatestSubscriptionTask(AvocadoAPIClient apiClient, OnLatestSubscriptionReceivedListener listener) {
        mApiClient = apiClient;
        mListener = listener;
    }

    @Override
    protected AvocadoSubscription doInBackground(Void... voids) {
        AvocadoSubscription subscription = null;
        try {
            subscription = mApiClient.retrieveLatestSubscription();
        } catch (AvocadoAPIException e) {
            e.printStackTrace();
        }
        return subscription;
    }

    @Override
    protected void onPostExecute(AvocadoSubscription subscription) {
        // The listener is dereferenced without a check, so it must be non-null; it is called on
        // failure too, with null.
        mListener.onLatestSubscriptionReceived(subscription);
    }

    /**
     * Callback that receives the fetched subscription, or null when the request threw.
     */
    public interface OnLatestSubscriptionReceivedListener {
        void onLatestSubscriptionReceived(AvocadoSubscription subscription);
    }

}
