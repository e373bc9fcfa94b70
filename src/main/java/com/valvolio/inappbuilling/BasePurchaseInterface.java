/*
 * Declares what a store billing handler offers: setup and teardown, support checks, user and item
 * queries, starting a purchase, and consuming one by its token.
 */
package com.valvolio.inappbuilling;

import java.util.List;

public interface BasePurchaseInterface {
    void startPreparations();
    void onDestroy();
    
    boolean isInappBillingSupport();
    boolean isSubscriptionsSupport();
    String queryUserId();
    List<String> queryAblePurchaseItems(List<String> mSkus);
    void requestPurchase(String sku, String purchaseType, String uuid, String consumeType);
    List<FePruchaseData> queryPurchasedItems(String purchaseType);
    
    boolean consumeSupport();
    boolean requestConsumePurchase(String token);
}
