/*
 * A static registry that builds the store billing handlers, picks one to use, and tears them down.
 * initPurchases must run before getPurchase, because getPurchase only chooses among handlers that
 * already exist. The choice is cached in currentPurchase until destoryPurchase clears it. Google
 * is tried first and Amazon only when Google is not usable. canUse decides from installed store
 * packages and static support flags set by the handlers, so a call made before those flags are set
 * returns null and leaves the cache empty for a later retry.
 */
package com.valvolio.inappbuilling;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.valvolio.inappbuilling.amazon.AmazonPurchaseHandle;
import com.valvolio.inappbuilling.google.GooglePurchaseHandle;

import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.util.FePackage;

public class PurchaseFactroy {

    /**
     * Gates every Google step; with it false, only the Amazon handler is built and chosen.
     */
    private static boolean needGoogle = true;

    private static GooglePurchaseHandle googlePurchase = null;
    private static AmazonPurchaseHandle amazonPurchase = null;

    private static BasePurchase currentPurchase = null;

    public static void initPurchases(Activity activity) {
        if(needGoogle && googlePurchase == null) {
            googlePurchase = new GooglePurchaseHandle(activity);
            googlePurchase.startPreparations();
        }
        // Unlike the Google handler, a new Amazon handler is made and prepared on every call,
        // replacing any earlier one.
        amazonPurchase = new AmazonPurchaseHandle(activity);
        amazonPurchase.startPreparations();
    }

    public static BasePurchase getPurchase(Activity activity) {
        // Only the first successful pick is kept; after that, later calls return it without
        // checking support again.
        if(currentPurchase == null) {
            if(needGoogle && googlePurchase != null && canUse("google", activity)) {
                currentPurchase = googlePurchase;
            }
            if(currentPurchase == null && amazonPurchase != null && canUse("amazon", activity)) {
                currentPurchase = amazonPurchase;
            }
        }
        return currentPurchase;
    }

    /**
     * For "google" the Play Store package must be installed and both Google static flags must be
     * true. For "amazon" FeUpdater.isDisChannelAmazon() must be true, one of two Amazon store
     * packages must be installed, and Amazon's billing flag must be set. Any other tag gives
     * false.
     */
    public static boolean canUse(String tag, Activity activity) {
        boolean out = false;
        PackageManager mgr = activity.getPackageManager();
        if("google".equals(tag)) {
            if(FePackage.isPackageInstalled("com.android.vending", mgr)) {
                if(GooglePurchaseHandle.mBillingSupported && GooglePurchaseHandle.mSubscriptionsSupport) {
                    out = true;
                }
            }
        } else if("amazon".equals(tag)) {
            boolean isDisAmazon = FeUpdater.isDisChannelAmazon();
            if(isDisAmazon && (FePackage.isPackageInstalled("com.amazon.venezia", mgr) || FePackage.isPackageInstalled("com.amazon.mas.test", mgr))) {
                if(AmazonPurchaseHandle.mBillingSupported) { //do not check mSubscriptionsSupport
                    out = true;
                }
            }
        }
        return out;
    }

    /**
     * The cached choice is cleared first so getPurchase cannot hand back a destroyed handler;
     * initPurchases must run again before the next getPurchase.
     */
    public static void destoryPurchase() {
        if(currentPurchase != null) {
            currentPurchase = null;
        }
        if(googlePurchase != null) {
            googlePurchase.onDestroy();
            googlePurchase = null;
        }
        if(amazonPurchase != null) {
            amazonPurchase.onDestroy();
            amazonPurchase = null;
        }
    }
}
