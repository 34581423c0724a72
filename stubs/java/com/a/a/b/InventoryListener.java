/*
 * Stand-in listener of the billing helper. Part of the billing stand-in described in BillingHelper.
 */
package com.a.a.b;

public interface InventoryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
