/*
 * Implements BasePurchase for the Amazon store. startPreparations registers an AmazonObserver with
 * PurchasingManager, and that observer's SDK-available callback sets the static flags. Until those
 * flags are set, every request method returns early with null or does nothing. Requests are
 * asynchronous, and their results arrive through the observer's callbacks rather than through the
 * return values here.
 */
package com.valvolio.inappbuilling.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.valvolio.inappbuilling.BasePurchase;
import com.valvolio.inappbuilling.FePruchaseData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonPurchaseHandle extends BasePurchase {
    /**
     * The flags are shared by all instances; AmazonObserver.onSdkAvailable sets them and
     * PurchaseFactroy.canUse reads them.
     */
    public static boolean mBillingSupported = false;
    public static boolean mSubscriptionsSupport = false;

    private Activity mContext;

    public AmazonPurchaseHandle(Activity act) {
        mContext = act;
    }

    @Override
    public void startPreparations() {
        // Each call registers a fresh observer bound to this handle's activity.
        AmazonObserver mPurchasingObserver = new AmazonObserver(mContext);
        PurchasingManager.registerObserver(mPurchasingObserver);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean isInappBillingSupport() {
        return mBillingSupported;
    }
    
    @Override
    public boolean isSubscriptionsSupport() {
        return mSubscriptionsSupport;
    }

    @Override
    public String queryUserId() {
        if (!mBillingSupported) {
            return null;
        }
        // Returns whatever string the SDK's request call gives back; the user id response itself
        // goes to the observer.
        String tempStr = PurchasingManager.initiateGetUserIdRequest();
        return tempStr;
    }

    @Override
    public List<String> queryAblePurchaseItems(List<String> mSkus) {
        // A null or empty SKU list returns null without sending a request.
        if (!mBillingSupported || mSkus == null || mSkus.size() <= 0) {
            return null;
        }
        // Copying into a set drops duplicate SKUs; for example, [a, a, b] is sent as {a, b}.
        final Set<String> productSkus = new HashSet<String>();
        for (String sku : mSkus) {
            productSkus.add(sku);
        }
        PurchasingManager.initiateItemDataRequest(productSkus);
        return null;
    }

    @Override
    public void requestPurchase(String mSku, String itemType, String uuid, String consumeType) {
        if (!mBillingSupported) {
            return;
        }
        // Only the SKU is sent to Amazon; the item type, uuid and consume type are not passed on.
        PurchasingManager.initiatePurchaseRequest(mSku);
    }

    @Override
    public List<FePruchaseData> queryPurchasedItems(String itemType) {
        if (!mBillingSupported) {
            return null;
        }

        return null;
    }
}
