package com.fenvevio.contact.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned, by sku.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<>();

	/** A copy, so that purchases can be erased while it is walked. */
	public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }
	public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
	public String toString() { return "Inventory" + mPurchaseMap.keySet(); }
}
