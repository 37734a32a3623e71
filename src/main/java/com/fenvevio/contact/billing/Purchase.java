/*
 * Holds one purchase as the billing service returns it: its raw JSON, its signature and its item
 * type, with the sku taken from productId and the token from purchaseToken when it is built. JSON
 * that is not an object, or that lacks either key, makes the constructor throw JSONException,
 * which IabHelper reports as a bad response.
 */
package com.fenvevio.contact.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service returns it: its JSON, its signature and its item type.
 */
public class Purchase {
	String mItemType;
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
