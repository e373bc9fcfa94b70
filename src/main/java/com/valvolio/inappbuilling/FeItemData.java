package com.valvolio.inappbuilling;

import com.amazon.inapp.purchasing.Item;

/**
 * One item of a market's catalogue: its product id and its type.
 */
public class FeItemData {

	private final String productId;
	private final String itemType;

	public FeItemData(Item item) {
		productId = item.getSku();
		itemType = item.getItemType() == null ? null : item.getItemType().name();
	}
}
