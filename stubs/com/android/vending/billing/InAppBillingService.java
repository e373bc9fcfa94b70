/*
 * Stand-in for Google Play's in-app billing service (version 3 of its API), which the Play Store
 * app (com.android.vending) serves to the apps that bind to it. It answers in process, as the
 * service answers: billing (in-app and subscriptions) is supported, and a purchase is not paid -
 * the buy request comes back as cancelled by the user and nothing becomes owned. Only a test may
 * set sPaid; then a purchase is paid at once (there is no Play purchase screen here), is owned
 * until consumed, and is listed by getPurchases. Purchase data carries no signature: Play's
 * signing key is not here.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/** The package of the Play Store app, which serves billing. */
	public static final String PLAY_STORE_PACKAGE = "com.android.vending";

	/** Set by tests only: true makes purchases paid. Default false: nothing is paid. */
	public static boolean sPaid = false;

	/** Owned purchases by token: package, type and the purchase JSON. */
	private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();

	/**
	 * Binds to the service; null when the Play Store app is not installed, as binding then fails.
	 */
	public static InAppBillingService bind(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
			return new InAppBillingService();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static boolean isTypeKnown(String type) {
		return "inapp".equals(type) || "subs".equals(type);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		if (apiVersion < 3 || !isTypeKnown(type)) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * The buy request of sku. Play would show its purchase screen and give the result later; the
	 * result is given at once here: cancelled (not paid), or with sPaid the purchase data.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle out = new Bundle();
		if (apiVersion < 3 || !isTypeKnown(type) || sku == null) {
			out.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
			return out;
		}
		if (!sPaid) {
			out.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			return out;
		}
		synchronized (sOwned) {
			for (String[] owned : sOwned.values()) {
				if (owned[0].equals(packageName) && sku.equals(owned[3])) {
					out.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
					return out;
				}
			}
			String token = UUID.randomUUID().toString();
			JSONObject purchase = new JSONObject();
			try {
				purchase.put("orderId", "GPA." + UUID.randomUUID().toString());
				purchase.put("packageName", packageName);
				purchase.put("productId", sku);
				purchase.put("purchaseTime", System.currentTimeMillis());
				purchase.put("purchaseState", 0);
				purchase.put("developerPayload", developerPayload);
				purchase.put("purchaseToken", token);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			sOwned.put(token, new String[] { packageName, type, purchase.toString(), sku });
			out.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			out.putString(INAPP_PURCHASE_DATA, purchase.toString());
			out.putString(INAPP_DATA_SIGNATURE, "");
		}
		return out;
	}

	/** The purchases of packageName of this type that are owned. */
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle out = new Bundle();
		if (apiVersion < 3 || !isTypeKnown(type)) {
			out.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
			return out;
		}
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (sOwned) {
			for (String[] owned : sOwned.values()) {
				if (owned[0].equals(packageName) && owned[1].equals(type)) {
					skus.add(owned[3]);
					data.add(owned[2]);
					signatures.add("");
				}
			}
		}
		out.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		out.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
		out.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
		out.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
		return out;
	}

	/** Consumes an owned purchase, so that it can be bought again. */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (sOwned) {
			String[] owned = sOwned.get(purchaseToken);
			if (owned == null || !owned[0].equals(packageName)) {
				return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
			}
			sOwned.remove(purchaseToken);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}
}
