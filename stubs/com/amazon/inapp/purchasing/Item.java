/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (v1, com.amazon.inapp.purchasing),
 * which talks to the Amazon Appstore app. See PurchasingManager for what the stand-in answers.
 */
package com.amazon.inapp.purchasing;

/** One item of the store's catalogue. */
public class Item {

	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String mSku;
	private final ItemType mItemType;

	Item(String sku, ItemType itemType) {
		mSku = sku;
		mItemType = itemType;
	}

	public String getSku() {
		return mSku;
	}

	public ItemType getItemType() {
		return mItemType;
	}
}
