// Stand-in for Google Play Billing (not served here): a store that sells nothing; only a test adds products or purchases.
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public static final String SUBS = "subs";

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_NOT_OWNED = 8;

    private final Map<String, String> products = new LinkedHashMap<>();
    private final Set<String> purchases = new LinkedHashSet<>();
    private boolean ready;

    public void addProduct(String productId, String type) {
        products.put(productId, type);
    }

    public void addPurchase(String productId) {
        purchases.add(productId);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(Runnable onReady) {
        // Connects synchronously and runs the callback at once, unlike Play Billing, which
        // connects asynchronously.
        ready = true;
        onReady.run();
    }

    public Map<String, String> queryProductDetails(List<String> productIds) {
        Map<String, String> found = new LinkedHashMap<>(products);
        found.keySet().retainAll(productIds);
        return found;
    }

    public Set<String> queryPurchases() {
        return new LinkedHashSet<>(purchases);
    }

    public int launchBillingFlow(String productId) {
        // Never sells: a listed product gives USER_CANCELED, where Play Billing would show its
        // purchase screen.
        return products.containsKey(productId) ? USER_CANCELED : ITEM_UNAVAILABLE;
    }

    public int consume(String productId) {
        return purchases.remove(productId) ? OK : ITEM_NOT_OWNED;
    }
}
