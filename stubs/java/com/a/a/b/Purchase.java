/*
 * Stand-in for a store purchase. Its receipt json is built from its own fields and it carries an
 * empty signature: the stand-in signs nothing. Part of the billing stand-in described in
 * BillingHelper.
 */
package com.a.a.b;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Purchase {
	private final String orderId = UUID.randomUUID().toString();
	private final String sku;
	private final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		try {
			return new JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseState", 0)
					.put("developerPayload", developerPayload).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSignature() {
		return "";
	}

	public String toString() {
		return "Purchase:" + getOriginalJson();
	}
}
