/*
 * Stand-in for the Play in-app billing helper's Inventory (the billing sample code the app was
 * built against, not available from any package registry). The product details a query
 * found; with no billing service here it is empty.
 */
package io.avocado.android.subscription.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    Inventory() {
    }

    /** Returns the details of the given product, or null if the query found none. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
