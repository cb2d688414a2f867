/*
 * Static registry from product id to billing type: BillingHelper.queryProducts fills it and
 * isSubscription reads it, so a product never queried counts as a non-subscription.
 */
package ru.quavinia.android.repository;

import com.android.billingclient.api.BillingClient;

import java.util.HashMap;
import java.util.Map;

public class PayInfoController {

    private static final Map<String, String> productTypes = new HashMap<>();

    public static void setProductType(String productId, String type) {
        productTypes.put(productId, type);
    }

    public static boolean isSubscription(String productId) {
        // get returns null for an unrecorded id, and SUBS.equals(null) is false.
        return BillingClient.SUBS.equals(productTypes.get(productId));
    }
}
