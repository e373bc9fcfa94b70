package com.valvolio.inappbuilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of a market: what was bought, by whom and for how long. Filled from the market's
 * answer (or, before a purchase starts, with the product, consume type and years the shop asked
 * for) and sent to the app's server by FeIAPUtil.purchaseByMarket. Times are in milliseconds,
 * 0 when unknown.
 */
public class FePruchaseData {

	private String orderId;
	private String productId;
	private int purchaseState;
	private String userId;
	private String itemType;
	private String purchaseToken;
	private String developerPayload;
	private String consumeType;
	private String years;
	private long purchaseStartTime;
	private long purchaseEndTime;

	public FePruchaseData() {
	}

	/**
	 * Reads the purchase JSON a market returns (orderId, productId, purchaseTime, purchaseState,
	 * developerPayload, purchaseToken); null gives an empty purchase.
	 */
	public FePruchaseData(String jsonPurchaseInfo) {
		if (jsonPurchaseInfo == null) {
			return;
		}
		try {
			JSONObject o = new JSONObject(jsonPurchaseInfo);
			orderId = o.optString("orderId", null);
			productId = o.optString("productId", null);
			purchaseStartTime = o.optLong("purchaseTime");
			purchaseState = o.optInt("purchaseState");
			developerPayload = o.optString("developerPayload", null);
			purchaseToken = o.optString("purchaseToken", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	public void setConsumeType(String consumeType) {
		this.consumeType = consumeType;
	}

	public String getYears() {
		return years;
	}

	public void setYears(String years) {
		this.years = years;
	}

	public long getPurchaseStartTime() {
		return purchaseStartTime;
	}

	public void setPurchaseStartTime(long purchaseStartTime) {
		this.purchaseStartTime = purchaseStartTime;
	}

	public long getPurchaseEndTime() {
		return purchaseEndTime;
	}

	public void setPurchaseEndTime(long purchaseEndTime) {
		this.purchaseEndTime = purchaseEndTime;
	}

	/**
	 * The purchase as JSON, sent to the server as ServerOther.
	 */
	@Override
	public String toString() {
		JSONObject o = new JSONObject();
		try {
			o.put("orderId", orderId);
			o.put("productId", productId);
			o.put("purchaseState", purchaseState);
			o.put("userId", userId);
			o.put("itemType", itemType);
			o.put("purchaseToken", purchaseToken);
			o.put("developerPayload", developerPayload);
			o.put("consumeType", consumeType);
			o.put("years", years);
			o.put("purchaseStartTime", purchaseStartTime);
			o.put("purchaseEndTime", purchaseEndTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}
}
