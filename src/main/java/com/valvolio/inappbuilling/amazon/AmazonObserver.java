/*
 * Receives the Amazon purchasing SDK's callbacks and turns them into app actions. When the SDK
 * reports it is available, it sets the static flags on AmazonPurchaseHandle that
 * PurchaseFactroy.canUse reads. A successful purchase response is copied into a FePruchaseData and
 * passed to FeIAPUtil.purchaseByMarket with the "amazon" tag. Other purchase outcomes show a tip
 * dialog. The payload given to setPayloadStr is static and links the response to an entry in
 * FeIAPUtil.pruchaseCacheMap, so it has to be set before the purchase response arrives.
 */
package com.valvolio.inappbuilling.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.valvolio.inappbuilling.FeIAPUtil;
import com.valvolio.inappbuilling.FeItemData;
import com.valvolio.inappbuilling.FePruchaseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;

public class AmazonObserver extends BasePurchasingObserver {
    
    
    private Activity mContext;
    /**
     * Static, so a payload set before a purchase is seen by whichever observer instance gets the
     * response; it stays until the next setPayloadStr call.
     */
    private static String playloadStr;
    public AmazonObserver (Activity act) {
        super(act);
        mContext = act;
    }

    
    public Context getContextAct() {
        // Falls back to FileLister.getInstance() when the activity is null or finishing, so
        // dialogs and the purchase handoff are not tied to a dying activity.
        return mContext != null && !mContext.isFinishing() ? mContext : FileLister.getInstance();
    }

    public static void  setPayloadStr(String payload) {
        playloadStr = payload;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        //mBillingSupported and mSubscriptionsSupport are always set together; the SDK is available in sandbox and live mode
        AmazonPurchaseHandle.mBillingSupported = true;
        AmazonPurchaseHandle.mSubscriptionsSupport = true;
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        final ItemDataRequestStatus status = itemDataResponse.getItemDataRequestStatus();
        switch (status) {
        case SUCCESSFUL:
            // Get item data from response
            Map<String, Item> itemData = itemDataResponse.getItemData();
            Collection<Item> itemValues = itemData.values();
            // A null or empty value collection skips the conversion entirely.
            if (itemValues != null && itemValues.size() > 0) {
                List<FeItemData> list_amazonPurchase = new ArrayList<FeItemData>();
                for (Item itemObj : itemValues) {
                    FeItemData fItemData = new FeItemData(itemObj);
                    list_amazonPurchase.add(fItemData);
                }
            }

            break;
        // FAILED and any status not listed fall through to the same no-op.
        case FAILED:
        default:
            break;
        }

    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        // A null response is dropped, so no dialog appears and no purchase record is made.
        if(null == purchaseResponse) {
            return;
        }
        final PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
        switch (status) {
        case SUCCESSFUL:
            Receipt pu_receipt = purchaseResponse.getReceipt();
            // The record is created even when the receipt is null; in that case it is passed on
            // with none of the fields below set.
            FePruchaseData pruchaseData = new FePruchaseData();
            if(pu_receipt != null) {
                pruchaseData.setOrderId(purchaseResponse.getRequestId());//orderId
                pruchaseData.setPurchaseState(0);
                pruchaseData.setUserId(purchaseResponse.getUserId());
                pruchaseData.setProductId(pu_receipt.getSku());
                pruchaseData.setItemType(pu_receipt.getItemType().name());
                pruchaseData.setPurchaseToken(pu_receipt.getPurchaseToken());
                if(pu_receipt.getSubscriptionPeriod() != null) { //may be null
                    // Start and end dates are copied as epoch milliseconds, each only when it is
                    // present.
                    java.util.Date _startDate = pu_receipt.getSubscriptionPeriod().getStartDate();
                    java.util.Date _endDate = pu_receipt.getSubscriptionPeriod().getEndDate();
                    if(_startDate != null) {
                        pruchaseData.setPurchaseStartTime(_startDate.getTime());
                    }
                    if(_endDate != null) {
                        pruchaseData.setPurchaseEndTime(_endDate.getTime());
                    }
                }
                // The payload attaches only when it matches a cached entry. Example: with payload
                // "p1" and a cache entry under "p1", the entry's years and "p1" are copied; with
                // no entry, neither field is set.
                if(playloadStr != null) {
                    FePruchaseData tempPruch = FeIAPUtil.pruchaseCacheMap.get(playloadStr);
                    if(tempPruch != null) {
                        pruchaseData.setYears(tempPruch.getYears());
                        pruchaseData.setDeveloperPayload(playloadStr);
                    }
                }
            }
            // Reached for every SUCCESSFUL status, including the null-receipt case.
            FeIAPUtil.purchaseByMarket(getContextAct(), pruchaseData, "amazon");
            break;

        case INVALID_SKU://not found in amazon
            FeDialog.showTipDialog(getContextAct(), R.string.tip, R.string.fe_purchase_not_exist);
            break;

        case ALREADY_ENTITLED://user has bought it
            FeDialog.showTipDialog(getContextAct(), R.string.tip, R.string.fe_purchase_item_owned);
            break;
            
        // FAILED and any other status are treated as failure, which shows both a toast and a
        // dialog.
        case FAILED:
        default:
            FeUtil.showToastSafeWay(R.string.fe_purchase_failed);
            FeDialog.showTipDialog(getContextAct(), R.string.tip, R.string.fe_purchase_failed);
            break;

        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        // Defers to the SDK base class only; the user id is not stored by this observer.
        super.onGetUserIdResponse(getUserIdResponse);
    }

}
