/*
 * Sends a subscription purchase to the API on a background thread and hands the resulting
 * AvocadoSubscription to the subclass's onPostExecute on the UI thread. All inputs are fixed in
 * the constructor. An AvocadoAPIException is swallowed without logging, so the subclass receives
 * null on failure and gets no cause.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.models.AvocadoSubscription;

import java.util.Date;

public abstract class ApplySubscriptionTask extends AsyncTask<Void, Void, AvocadoSubscription> {

    AvocadoAPIClient apiClient = null;
    String appId = null;
    String productId = null;
    String purchaseDataJSONString = null;
    Date transactionDate = null;

    /**
     * The constructor takes productId before appId and the purchase JSON before the date, while
     * applySubscriptionPurchase is called with productId, appId, transactionDate and then the
     * purchase JSON.
     */
    public ApplySubscriptionTask(AvocadoAPIClient apiClient, String productId, String appId, String purchaseDataJSONString, Date transactionDate) {
        this.apiClient = apiClient;
        this.productId = productId;
        this.appId = appId;
        this.purchaseDataJSONString = purchaseDataJSONString;
        this.transactionDate = transactionDate;
    }

    @Override
    protected AvocadoSubscription doInBackground(Void... voids) {
        AvocadoSubscription subscription = null;
        try {
            subscription = apiClient.applySubscriptionPurchase(productId, appId, transactionDate, purchaseDataJSONString);
        } catch( AvocadoAPIException e ) {}
        return subscription;
    }

    @Override
    abstract protected void onPostExecute(AvocadoSubscription subscription);
    
}
