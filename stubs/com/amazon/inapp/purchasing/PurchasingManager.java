/*
 * Stand-in for the Amazon in-app purchasing SDK (v1, com.amazon.inapp.purchasing), which talks to
 * the Amazon Appstore app. No store is reached here, and nothing is bought: the SDK says it is
 * available (live, not the sandbox tester), a user-id request fails, an item-data request finds no
 * items, and every purchase request answers FAILED. As in the SDK, each answer reaches the
 * registered observer later, on the main thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Set;

public final class PurchasingManager {

	private static BasePurchasingObserver sObserver;
	private static int sNextRequest;

	private PurchasingManager() {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static synchronized String nextRequestId() {
		sNextRequest++;
		return "request-" + sNextRequest;
	}

	/** Registers the observer of all answers; it is told at once whether the SDK is available. */
	public static void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		post(new Runnable() {
			@Override
			public void run() {
				observer.onSdkAvailable(false);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			post(new Runnable() {
				@Override
				public void run() {
					observer.onGetUserIdResponse(new GetUserIdResponse(requestId));
				}
			});
		}
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			post(new Runnable() {
				@Override
				public void run() {
					observer.onItemDataResponse(new ItemDataResponse(requestId,
							ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL,
							new HashMap<String, Item>()));
				}
			});
		}
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseResponse(new PurchaseResponse(requestId, null,
							PurchaseResponse.PurchaseRequestStatus.FAILED, null));
				}
			});
		}
		return requestId;
	}
}
