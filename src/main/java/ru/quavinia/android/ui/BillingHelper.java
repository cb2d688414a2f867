/*
 * Wraps a BillingClient for AppWebActivity. It keeps the set of purchased product ids, records
 * each queried product's type in PayInfoController, and replies to the page through the activity's
 * stored inAppInitCallbackId, inAppBuyCallbackId and consumeCallbackId, so those must be set
 * before the matching call.
 */
package ru.quavinia.android.ui;

import static java.util.Collections.singletonMap;

import com.android.billingclient.api.BillingClient;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quavinia.android.repository.PayInfoController;

class BillingHelper {

    final BillingClient client = new BillingClient();

    private final AppWebActivity activity;
    /**
     * Replaced wholesale by each queryPurchases and shrunk by a successful consume;
     * getActiveSubscriptionCount reads it.
     */
    private Set<String> purchases = new HashSet<>();

    BillingHelper(AppWebActivity activity) {
        this.activity = activity;
    }

    boolean isConnected() {
        return client.isReady();
    }

    void connect() {
        // queryPurchases is given as the connection callback, so the purchase set is refreshed
        // once the client is connected.
        client.startConnection(this::queryPurchases);
    }

    void queryPurchases() {
        purchases = client.queryPurchases();
    }

    /**
     * Counts only purchases whose type an earlier queryProducts recorded as a subscription; e.g.
     * purchases {a, b} with only a recorded as SUBS gives 1.
     */
    int getActiveSubscriptionCount() {
        int count = 0;
        for (String productId : purchases) {
            if (PayInfoController.isSubscription(productId)) {
                count++;
            }
        }

        return count;
    }

    void queryProducts(List<String> productIds) {
        // Types are recorded before the reply, so by the time the page sees the products,
        // isSubscription already knows them.
        Map<String, String> products = client.queryProductDetails(productIds);
        for (Map.Entry<String, String> product : products.entrySet()) {
            PayInfoController.setProductType(product.getKey(), product.getValue());
        }

        activity.responseSuccess(activity.inAppInitCallbackId, singletonMap("products", products));
    }

    void launchSubscription(String productId, String json) {
        launchBillingFlow(productId);
    }

    void launchPurchase(String productId, String json) {
        launchBillingFlow(productId);
    }

    /**
     * On OK the purchase set is refreshed before replying, so a following subscription count sees
     * the new product. Any other code is sent back as an error.
     */
    private void launchBillingFlow(String productId) {
        int code = client.launchBillingFlow(productId);
        if (code == BillingClient.OK) {
            queryPurchases();
            activity.responseSuccess(activity.inAppBuyCallbackId, singletonMap("productId", productId));
        } else {
            activity.responseError(activity.inAppBuyCallbackId, singletonMap("code", code));
        }
    }

    void consume(String sku) {
        int code = client.consume(sku);
        if (code == BillingClient.OK) {
            // The consumed id is dropped locally so it no longer counts until the next query.
            purchases.remove(sku);
            activity.responseSuccess(activity.consumeCallbackId, singletonMap("productId", sku));
        } else {
            activity.responseError(activity.consumeCallbackId, singletonMap("code", code));
        }
    }
}
