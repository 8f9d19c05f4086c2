/*
 * Stand-in for the Play in-app billing helper's SkuDetails (the billing sample code the app was
 * built against, not available from any package registry). The details of one product: its id and
 * its price as shown to the user.
 */
package io.avocado.android.subscription.util;

public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
