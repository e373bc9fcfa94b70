/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (v1, com.amazon.inapp.purchasing),
 * which talks to the Amazon Appstore app. See PurchasingManager for what the stand-in answers.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the SDK's answers; each method does nothing unless overridden. */
public abstract class BasePurchasingObserver {

	private final Context mContext;

	public BasePurchasingObserver(Context context) {
		mContext = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}
}
