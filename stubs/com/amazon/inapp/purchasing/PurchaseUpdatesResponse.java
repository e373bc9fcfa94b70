/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (v1, com.amazon.inapp.purchasing),
 * which talks to the Amazon Appstore app. See PurchasingManager for what the stand-in answers.
 */
package com.amazon.inapp.purchasing;

/** The answer to a request for the purchases made earlier; the stand-in sends none. */
public class PurchaseUpdatesResponse {

	PurchaseUpdatesResponse() {
	}
}
