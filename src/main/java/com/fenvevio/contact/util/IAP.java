/*
 * Wraps an IabHelper for in-app billing and reports every outcome to one WebViewActivity.
 * Construction starts the helper's setup, and on success immediately queries inventory, so the
 * activity receives onGotInventorySuccess or onError without asking. purchase, subscribe and
 * consume start asynchronous flows whose results return through three listener fields.
 * handleActivityResult forwards activity results to the helper. destroy disposes the helper and
 * clears the singleton. Every callback checks mHelper and returns silently once it is null.
 */
package com.fenvevio.contact.util;

import android.content.Intent;
import android.util.Log;

import com.fenvevio.contact.WebViewActivity;
import com.fenvevio.contact.billing.IabHelper;
import com.fenvevio.contact.billing.IabResult;
import com.fenvevio.contact.billing.Inventory;
import com.fenvevio.contact.billing.Purchase;

import java.util.List;

public class IAP {

    private static final String TAG = "IAP";
    private static final boolean DEBUG = true;
    /**
     * Request code given to both purchase flows, so the helper can match the returned activity
     * result.
     */
    private static final int RC_REQUEST = 12345;

    public static interface InAppPurchaseListener {
        public void onError(String message);
        public void onGotInventorySuccess(Inventory inventory);
        public void onSubscribeSuccess(Purchase subscription);
        public void onPurchaseSuccess(Purchase inventoryItem);
        public void onConsumeSuccess(Purchase inventoryItem);
    }

    private static IAP instance;

    private IabHelper mHelper;
    private WebViewActivity listener;

    /**
     * The three listener fields are initialized before this constructor body runs, so
     * mGotInventoryListener is already set when the setup callback uses it.
     */
    private IAP(final WebViewActivity listener, String key) {
        this.listener = listener;

        mHelper = new IabHelper(listener, key);
        mHelper.enableDebugLogging(DEBUG);

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    listener.onError("Problem setting up in-app billing: " + result.getMessage());
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Not synchronized. The activity and key are used only when the instance is first created;
     * later calls return the existing object unchanged until destroy clears it.
     */
    public static IAP getInstance(WebViewActivity listener, String key) {
        if (instance == null) {
            instance = new IAP(listener, key);
        }
        return instance;
    }

    /**
     * After this call the old object must not be used, because purchase, subscribe, consume and
     * handleActivityResult all dereference mHelper, which is now null. The next getInstance builds
     * a fresh IAP.
     */
    public void destroy() {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        if (instance != null) {
            instance = null;
        }
    }

    public void purchase(String skuInapp, String transactionToken) {
        // Unlike subscribe, this omits the item-type argument.
        mHelper.launchPurchaseFlow(listener, skuInapp, RC_REQUEST, mPurchaseFinishedListener, transactionToken);
    }

    public void subscribe(String skuSubs, String transactionToken) {
        mHelper.launchPurchaseFlow(listener, skuSubs, IabHelper.ITEM_TYPE_SUBS, RC_REQUEST, mPurchaseFinishedListener, transactionToken);
    }

    public void consume(Purchase itemInfo) {
        mHelper.consumeAsync(itemInfo, mConsumeFinishedListener);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                listener.onError("Failed to query inventory: " + result.getMessage());
                return;
            }

            // Any purchase that fails verifyDeveloperPayload is erased by SKU before the inventory
            // is delivered. Because that method returns true, nothing is erased.
            List<Purchase> purchases = inventory.getAllPurchases();

            for (Purchase purchase : purchases) {
                if (!verifyDeveloperPayload(purchase)) {
                    inventory.erasePurchase(purchase.getSku());
                }
            }

            Log.d(TAG, "Query inventory successful: " + inventory.toString());
            listener.onGotInventorySuccess(inventory);
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            // A cancellation by the user (IABHELPER_USER_CANCELLED) ends silently. Every other
            // failure goes to onError with the prefix "Error purchasing: ".
            if (result.isFailure()) {
                // User canceling purchase flow return nothing
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    return;
                } else {
                    listener.onError("Error purchasing: " + result.getMessage());
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                listener.onError("Error purchasing: Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful: " + purchase.toString());
            // The purchase's item type decides the callback: subscriptions go to
            // onSubscribeSuccess, and everything else goes to onPurchaseSuccess.
            if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
                listener.onSubscribeSuccess(purchase);
            } else {
                listener.onPurchaseSuccess(purchase);
            }
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            // Both outcomes reach the activity: success with the consumed purchase, and failure
            // through onError with a prefixed message.
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful: " + purchase.toString());
                listener.onConsumeSuccess(purchase);
            } else {
                listener.onError("Error while consuming: " + result.getMessage());
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Returns the helper's answer; callers use it to tell whether the result belonged to a billing
     * flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /** Payload verification is not performed; every purchase is accepted. */
    private boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
}
