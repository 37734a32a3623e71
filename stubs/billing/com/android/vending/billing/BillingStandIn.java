/*
 * Stand-in for Google Play's billing service, which isn't here. It answers unpaid: billing is
 * supported, nothing is owned, a buy intent is refused as cancelled by the user (nobody pays), and
 * consuming a token it doesn't hold answers item-not-owned. Only a test's own call to addOwned
 * gives it a purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final ArrayList<String[]> owned = new ArrayList<>();

    /** For tests only: the service now holds this purchase (item type, purchase JSON, signature). */
    public synchronized void addOwned(String type, String json, String signature) {
        owned.add(new String[] {type, json, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : owned) {
            try {
                if (purchase[0].equals("inapp") && new JSONObject(purchase[1]).getString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(purchase);
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                // not a purchase that this token names
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
