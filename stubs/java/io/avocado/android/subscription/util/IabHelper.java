/*
 * Stand-in for the Play in-app billing helper IabHelper (the billing sample code the app was built
 * against, not available from any package registry). There is no billing service here, so it
 * answers as for an unpaid user: setup succeeds, an inventory query finds no products and no
 * purchases, and a purchase flow fails as cancelled. Only a test may make the next purchase of a
 * product succeed, by calling setTestPurchase first.
 */
package io.avocado.android.subscription.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** A purchase a test has arranged; taken by the next purchase flow for its product. */
    private static Purchase sTestPurchase = null;

    boolean mSetupDone = false;
    boolean mDisposed = false;
    Context mContext;

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * For tests only: the next purchase flow for purchase.getSku() completes with this purchase.
     * Pass null to clear it.
     */
    public static void setTestPurchase(Purchase purchase) {
        sTestPurchase = purchase;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mSetupDone = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    /** Answers on the caller's thread, later, as the real helper does from its worker thread. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory();
        new Handler().post(new Runnable() {
            public void run() {
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        Purchase purchase = sTestPurchase;
        IabResult result;
        if (purchase != null && purchase.getSku().equals(sku)) {
            sTestPurchase = null;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else {
            purchase = null;
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
}
