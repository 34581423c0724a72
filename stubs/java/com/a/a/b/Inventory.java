/*
 * Stand-in for the billing helper's inventory: the products that the store lists and the
 * purchases that it holds, as of the query. Part of the billing stand-in described in
 * BillingHelper.
 */
package com.a.a.b;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final List<String> listed;
	private final Map<String, Purchase> purchases;

	Inventory(List<String> listed, Map<String, Purchase> owned) {
		this.listed = new ArrayList<String>(listed);
		this.purchases = new LinkedHashMap<String, Purchase>(owned);
	}

	public boolean hasDetails(String sku) {
		return listed.contains(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * Every purchase here is an in-app product.
	 */
	public List<String> getAllOwnedSkus(String itemType) {
		return new ArrayList<String>(purchases.keySet());
	}
}
