/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (v1, com.amazon.inapp.purchasing),
 * which talks to the Amazon Appstore app. See PurchasingManager for what the stand-in answers.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

/** The answer to an item-data request: the items found, by SKU. */
public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final ItemDataRequestStatus mStatus;
	private final Map<String, Item> mItemData;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData) {
		mRequestId = requestId;
		mStatus = status;
		mItemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return mStatus;
	}

	public Map<String, Item> getItemData() {
		return mItemData;
	}
}
