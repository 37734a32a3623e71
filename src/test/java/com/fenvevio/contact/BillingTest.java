/*
 * Checks buying from a tab page with BillingStandIn registered as the billing service, and the
 * toast shown when that service cannot be bound. An owned purchase whose signature cannot verify
 * must be left out of the startup inventory, so neither a toast nor a page call follows. A buy the
 * service refuses must come back as a toast. A purchase reported as successful must be consumed
 * and then passed to the page's onPurchase.
 */
package com.fenvevio.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.vending.billing.BillingStandIn;
import com.fenvevio.contact.billing.Purchase;
import com.fenvevio.contact.host.Host;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** In-app billing from the tab page, through the billing service's stand-in. */
public class BillingTest extends SiteTest {

    private static final String GOLD = "{\"productId\":\"gold\",\"purchaseToken\":\"token-1\"}";

    @Test
    public void thePageBuysUnpaidAndOnlyVerifiedPurchasesReachIt() throws Exception {
        BillingStandIn billing = new BillingStandIn();
        // This signature cannot verify, so the startup inventory must drop the purchase.
        billing.addOwned("inapp", GOLD, "unsigned");
        host.registerBilling(billing);
        TabWidget tabs = (TabWidget) startApp();
        WebViewActivity page = (WebViewActivity) tabs.getLocalActivityManager().getCurrentActivity();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        assertNull(ShadowToast.getLatestToast());
        // Still on the start page, so no onPurchase call was made for the dropped purchase.
        assertEquals("file://" + tabs.getFilesDir() + "/home.html", shadowOf(webView).getLastLoadedUrl());

        Object iap = shadowOf(webView).getJavascriptInterface("IAP");
        Method purchase = iap.getClass().getMethod("purchase", String.class, String.class);
        // The interface object is an anonymous class, so reflection needs setAccessible to invoke
        // its method.
        purchase.setAccessible(true);
        purchase.invoke(iap, "gold", "token-2");
        Host.settle();
        // BillingStandIn's getBuyIntent answers response 1, and the page reports it as this toast.
        assertEquals("Error purchasing: Unable to buy item (response: 1)", ShadowToast.getTextOfLatestToast());

        // Calling the callback directly skips the buy flow. The consume succeeds because the
        // service still holds the gold purchase with token-1.
        page.onPurchaseSuccess(new Purchase("inapp", GOLD, "unsigned"));
        Host.settle();
        assertEquals("javascript:onPurchase(" + GOLD + ")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aBillingServiceThatCannotBeBoundShowsTheProblem() {
        // The bind fails, so startSetup reports response 3 at once.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        startApp();
        assertEquals("Problem setting up in-app billing: Billing service unavailable on device. (response: 3)",
                ShadowToast.getTextOfLatestToast());
    }
}
