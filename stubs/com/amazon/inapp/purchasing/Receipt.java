/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (v1, com.amazon.inapp.purchasing),
 * which talks to the Amazon Appstore app. See PurchasingManager for what the stand-in answers.
 */
package com.amazon.inapp.purchasing;

/** The receipt of a purchase; the stand-in issues none. */
public class Receipt {

	private final String mSku;
	private final Item.ItemType mItemType;
	private final String mPurchaseToken;
	private final SubscriptionPeriod mSubscriptionPeriod;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken,
			SubscriptionPeriod subscriptionPeriod) {
		mSku = sku;
		mItemType = itemType;
		mPurchaseToken = purchaseToken;
		mSubscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() {
		return mSku;
	}

	public Item.ItemType getItemType() {
		return mItemType;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	/** The period of a subscription; null for other items. */
	public SubscriptionPeriod getSubscriptionPeriod() {
		return mSubscriptionPeriod;
	}
}
