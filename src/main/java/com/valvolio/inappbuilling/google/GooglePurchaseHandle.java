/*
 * Wraps Google Play billing for the shop. startPreparations binds the service and sets two static
 * support flags, so every instance sees the results of the latest preparation. requestPurchase and
 * queryPurchasedItems return early until a bind has reported in-app support. A successful buy
 * becomes an FePruchaseData, which takes the years cached under the purchase uuid and is confirmed
 * through FeIAPUtil.purchaseByMarket. Any other answer shows a tip dialog. After onDestroy drops
 * the service, the calls return early, null or false.
 */
package com.valvolio.inappbuilling.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.valvolio.inappbuilling.BasePurchase;
import com.valvolio.inappbuilling.FeIAPUtil;
import com.valvolio.inappbuilling.FePruchaseData;

import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.FeDialog;

/**
 * Market handle of Google Play in-app billing (API version 3). A paid purchase is confirmed with
 * the app's server through FeIAPUtil.purchaseByMarket(..., "google").
 */
public class GooglePurchaseHandle extends BasePurchase {
    /**
     * These are static, so the last startPreparations of any instance decides them for all. Both
     * stay false until one runs.
     */
    public static boolean mBillingSupported = false;
    public static boolean mSubscriptionsSupport = false;

    private static final int API_VERSION = 3;

    private Activity mContext;
    private InAppBillingService mService;

    public GooglePurchaseHandle(Activity act) {
        mContext = act;
    }

    /**
     * The activity if it is alive, else the list activity.
     */
    private Context getContextAct() {
        // Dialogs and the server call need a window that is still alive, so a finishing activity
        // falls back to the lister instance.
        return mContext != null && !mContext.isFinishing() ? mContext : FileLister.getInstance();
    }

    @Override
    public void startPreparations() {
        mService = InAppBillingService.bind(mContext);
        String pkg = mContext.getPackageName();
        // A failed bind leaves both flags false, so later calls stop at their guards instead of
        // using a null service.
        mBillingSupported = mService != null && mService.isBillingSupported(API_VERSION, pkg,
                FeIAPUtil.TYPE_INAPP) == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
        mSubscriptionsSupport = mService != null && mService.isBillingSupported(API_VERSION, pkg,
                FeIAPUtil.TYPE_SUBS) == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public void onDestroy() {
        mService = null;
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
    public void requestPurchase(String sku, String purchaseType, String uuid, String consumeType) {
        if (mService == null || !mBillingSupported) {
            return;
        }
        Bundle result = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                purchaseType, uuid);
        int code = result.getInt(InAppBillingService.RESPONSE_CODE);
        if (code == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            // The market's answer gives the order, product, token and purchase time; the item and
            // consume types are not in it and are set from the arguments.
            FePruchaseData pruchaseData = new FePruchaseData(
                    result.getString(InAppBillingService.INAPP_PURCHASE_DATA));
            pruchaseData.setItemType(purchaseType);
            pruchaseData.setConsumeType(consumeType);
            // The cache entry under uuid holds what the shop asked for before the purchase. Only
            // when it exists are its years copied and the uuid stored as the payload, replacing
            // the payload read from the market.
            FePruchaseData tempPruch = FeIAPUtil.pruchaseCacheMap.get(uuid);
            if (tempPruch != null) {
                pruchaseData.setYears(tempPruch.getYears());
                pruchaseData.setDeveloperPayload(uuid);
            }
            FeIAPUtil.purchaseByMarket(getContextAct(), pruchaseData, FeIAPUtil.MARKET_TYPE_GOOGLE);
        } else if (code == InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            // An already-owned item gets its own tip. Any other code gets the generic failure tip.
            FeDialog.showTipDialog(getContextAct(), R.string.tip, R.string.fe_purchase_item_owned);
        } else {
            FeDialog.showTipDialog(getContextAct(), R.string.tip, R.string.fe_purchase_failed);
        }
    }

    /**
     * The owned purchases of this type, or null when the market could not be asked.
     */
    @Override
    public List<FePruchaseData> queryPurchasedItems(String purchaseType) {
        if (mService == null || !mBillingSupported) {
            return null;
        }
        Bundle result = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                purchaseType, null);
        if (result.getInt(InAppBillingService.RESPONSE_CODE)
                != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            // Returning null rather than an empty list tells the caller the market could not be
            // asked. An empty list means nothing of this type is owned.
            return null;
        }
        List<FePruchaseData> out = new ArrayList<FePruchaseData>();
        ArrayList<String> dataList = result
                .getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
        if (dataList != null) {
            for (String data : dataList) {
                FePruchaseData pruchaseData = new FePruchaseData(data);
                // The market's JSON carries no item type, so the requested type is stamped on each
                // purchase.
                pruchaseData.setItemType(purchaseType);
                out.add(pruchaseData);
            }
        }
        return out;
    }

    @Override
    public boolean requestConsumePurchase(String token) {
        if (mService == null) {
            return false;
        }
        // Only an OK response counts as consumed. The support flag is not checked here, only the
        // bound service.
        return mService.consumePurchase(API_VERSION, mContext.getPackageName(), token)
                == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    }
}
