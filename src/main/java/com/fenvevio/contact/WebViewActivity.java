/*
 * Shows one tab's page in a WebView below a logo bar styled from the RAD navbar settings. When
 * in-app purchase is on, it also passes purchases between that page and the IAP helper. onCreate
 * turns the tab_page extra into a start URL, and a tab reselect reloads that URL. Page calls to
 * IAP.purchase or IAP.subscribe go to the IAP instance. Its callbacks consume bought items and
 * then report them to the page through onPurchase or onSubscribe with the purchase JSON, and
 * errors show as a long toast. onActivityResult must hand results to the IAP instance so that a
 * purchase flow can finish.
 */
package com.fenvevio.contact;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvevio.contact.billing.IabHelper;
import com.fenvevio.contact.billing.Inventory;
import com.fenvevio.contact.billing.Purchase;
import com.fenvevio.contact.util.IAP;
import com.fenvevio.contact.util.RAD;

/**
 * One tab's page under the navbar. A page containing "http" is remote; any other was downloaded
 * by RadActivity into the private files. When in-app purchase is enabled, the page buys through
 * the JavaScript interface "IAP" and hears back through onPurchase and onSubscribe.
 */
public class WebViewActivity extends BaseActivity implements TabWidget.OnTabReselectListener, IAP.InAppPurchaseListener {

    private WebView webView;
    /**
     * Kept so that onTabReselect can reload the tab's first page after the user has navigated
     * elsewhere.
     */
    private String startPage;
    /**
     * Null unless in-app purchase is enabled, which is why onActivityResult and onDestroy check it
     * before use.
     */
    private IAP iap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        RAD rad = RAD.getInstance(this);
        RAD.NavBar navBar = rad.getNavBar();
        ImageView logo = (ImageView) findViewById(R.id.logo);
        // The logo name is relative to the private files directory, where the navbar images are
        // stored.
        logo.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/" + navBar.logo));
        logo.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, navBar.backgroundGradient));

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // keep the page's links inside the tab
        webView.setWebViewClient(new WebViewClient());

        String page = getIntent().getStringExtra("tab_page");
        startPage = page.indexOf("http") == -1 ? "file://" + getFilesDir() + "/" + page : page;

        if (rad.isInAppPurchaseEnabled()) {
            iap = IAP.getInstance(this, getString(R.string.billing_key));
            // Registered before loadUrl, so the page's script can reach the IAP object from its
            // first load. Each method only forwards its sku and token to the IAP instance.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void purchase(String sku, String token) {
                    iap.purchase(sku, token);
                }

                @JavascriptInterface
                public void subscribe(String sku, String token) {
                    iap.subscribe(sku, token);
                }
            }, "IAP");
        }
        webView.loadUrl(startPage);
    }

    @Override
    public void onTabReselect() {
        webView.loadUrl(startPage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result the IAP instance does not claim goes to the default handling, and so does every
        // result when billing is off.
        if (iap == null || !iap.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (iap != null) {
            iap.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGotInventorySuccess(Inventory inventory) {
        // Owned subscriptions are reported to the page at once. Any other owned item is consumed
        // first, and the page hears of it only when onConsumeSuccess runs.
        for (Purchase purchase : inventory.getAllPurchases()) {
            if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
                onSubscribeSuccess(purchase);
            } else {
                iap.consume(purchase);
            }
        }
    }

    @Override
    public void onSubscribeSuccess(Purchase subscription) {
        webView.loadUrl("javascript:onSubscribe(" + subscription.getOriginalJson() + ")");
    }

    @Override
    public void onPurchaseSuccess(Purchase inventoryItem) {
        // The page is not told here; it learns of the purchase only after the consume succeeds,
        // through onConsumeSuccess.
        iap.consume(inventoryItem);
    }

    @Override
    public void onConsumeSuccess(Purchase inventoryItem) {
        // The purchase JSON is placed directly into the script call as the argument of the page's
        // onPurchase function.
        webView.loadUrl("javascript:onPurchase(" + inventoryItem.getOriginalJson() + ")");
    }
}
