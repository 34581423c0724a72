/*
 * Stand-in for the store's in-app billing helper. The store's billing service is not part of this
 * project; this one answers unpaid: setup succeeds, an inventory lists every requested product as
 * on sale and nothing as owned, a purchase flow ends as cancelled by the user and a consume
 * succeeds. Only a test's own call (holdOwnedPurchase, completeNextPurchase) changes that. It holds
 * no key and signs nothing. Results arrive on the main thread, as the real helper's do.
 */
package com.a.a.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

	// The store's side, shared by every helper: the owned purchases by product id.
	static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	static boolean completeNext = false;
	static String completePayload = null;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public BillingHelper(Context context, String base64PublicKey) {
	}

	public void setDebugLogging(boolean enable) {
	}

	public void startSetup(final SetupListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
		final Inventory inventory = new Inventory(skus, owned);
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
		owned.remove(purchase.getSku());
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new BillingResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener, String payload) {
		final BillingResult result;
		Purchase purchase = null;
		if (owned.containsKey(sku)) {
			result = new BillingResult(RESPONSE_ITEM_ALREADY_OWNED, "Item already owned");
		} else if (completeNext) {
			purchase = new Purchase(sku, completePayload != null ? completePayload : payload);
			owned.put(sku, purchase);
			result = new BillingResult(RESPONSE_OK, "Success");
		} else {
			result = new BillingResult(RESPONSE_USER_CANCELED, "User canceled");
		}
		completeNext = false;
		completePayload = null;
		final Purchase finished = purchase;
		handler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, finished);
			}
		});
	}

	/**
	 * No purchase flow here goes through an activity, so no activity result is the helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * For tests: the store holds an unconsumed purchase of this product.
	 */
	public static void holdOwnedPurchase(String sku, String payload) {
		owned.put(sku, new Purchase(sku, payload));
	}

	/**
	 * For tests: the next purchase flow completes. Its purchase carries the given payload, or the
	 * one that the app passed when payload is null.
	 */
	public static void completeNextPurchase(String payload) {
		completeNext = true;
		completePayload = payload;
	}

	/**
	 * For tests: back to the unpaid store with nothing owned.
	 */
	public static void reset() {
		owned.clear();
		completeNext = false;
		completePayload = null;
	}
}
