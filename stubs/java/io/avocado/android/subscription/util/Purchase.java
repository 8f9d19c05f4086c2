/*
 * Stand-in for the Play in-app billing helper's Purchase (the billing sample code the app was
 * built against, not available from any package registry). One completed purchase of a product.
 */
package io.avocado.android.subscription.util;

public class Purchase {
    String mSku;
    String mOrderId;
    long mPurchaseTime;
    String mOriginalJson;

    public Purchase(String sku, String orderId, long purchaseTime, String originalJson) {
        mSku = sku;
        mOrderId = orderId;
        mPurchaseTime = purchaseTime;
        mOriginalJson = originalJson;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
