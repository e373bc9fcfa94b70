/*
 * Gives each method of BasePurchaseInterface a neutral default: lifecycle and purchase calls do
 * nothing, support checks answer false and queries answer null. A store handler subclass overrides
 * only what its store can do and inherits the rest.
 */
package com.valvolio.inappbuilling;

import java.util.List;

public class BasePurchase implements BasePurchaseInterface{
    @Override
    public void startPreparations() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean isInappBillingSupport() {
        return false;
    }
    @Override
    public boolean isSubscriptionsSupport() {
        return false;
    }
    @Override
    public String queryUserId() {
        return null;
    }
    @Override
    public List<String> queryAblePurchaseItems(List<String> mSkus) {
        return null;
    }

    @Override
    public void requestPurchase(String sku, String purchaseType, String uuid, String consumeType) {

    }
    @Override
    public List<FePruchaseData> queryPurchasedItems(String purchaseType) {
        return null;
    }
    
    @Override
    public boolean consumeSupport() {
        return false;
    }
    
    @Override
    public boolean requestConsumePurchase(String token) {
        return false;
    }
}
