/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (v1, com.amazon.inapp.purchasing),
 * which talks to the Amazon Appstore app. See PurchasingManager for what the stand-in answers.
 */
package com.amazon.inapp.purchasing;

/** The answer to a user-id request. */
public class GetUserIdResponse {

	private final String mRequestId;

	GetUserIdResponse(String requestId) {
		mRequestId = requestId;
	}
}
