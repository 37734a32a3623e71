/*
 * Checks the tab pages. The first tab loads its downloaded page from the files directory, below a
 * logo with a gradient background. The search tab loads its remote page. Tapping a selected tab
 * again after navigating elsewhere returns it to its start page.
 */
package com.fenvevio.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;

/** Each tab's page under the navbar, and a reselect that brings it back to its start. */
public class TabPageTest extends SiteTest {

    @Test
    public void tabPagesLoadTheirPageUnderTheNavbarAndAReselectGoesBackToTheStartPage() {
        TabWidget tabs = (TabWidget) startApp();
        WebViewActivity home = (WebViewActivity) tabs.getLocalActivityManager().getCurrentActivity();
        // home.html contains no "http", so it is loaded from the files directory.
        assertEquals("file://" + tabs.getFilesDir() + "/home.html", shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
        ImageView logo = (ImageView) home.findViewById(R.id.logo);
        assertEquals(160, logo.getDrawable().getIntrinsicWidth());
        assertTrue(logo.getBackground() instanceof android.graphics.drawable.GradientDrawable);

        tap(tabs, "Search");
        WebView search = (WebView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.webview);
        assertEquals("http://localhost:8765/pages/search.html", shadowOf(search).getLastLoadedUrl());
        // Navigates away first, so the reselect below has something to undo.
        search.loadUrl("http://localhost:8765/pages/home.html");
        // Tapping the already selected tab reselects it, which reloads its start page.
        tap(tabs, "Search");
        assertEquals("http://localhost:8765/pages/search.html", shadowOf(search).getLastLoadedUrl());
    }
}
