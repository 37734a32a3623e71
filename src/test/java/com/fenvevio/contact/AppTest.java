/*
 * Drives the app from end to end under Robolectric, against the local site that SiteTest serves.
 * It covers the API URL screen, first-run setup, a launch with stored setup, a content update, the
 * tab bar with a deep link, and the messages shown when setup fails. Each test checks the requests
 * the server received, the files in the app's files directory, the values RAD stores and the
 * latest toast.
 */
package com.fenvevio.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.fenvevio.contact.host.Host;
import com.fenvevio.contact.util.RAD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The URL screen, setup, the cached launch, the content update and the tabs. */
public class AppTest extends SiteTest {

    @Test
    public void urlScreenRejectsAnEmptyFieldStoresAPresetAndIsSkippedOnceStored() {
        // With no URL stored, launching shows the URL screen.
        Activity screen = host.launch(null);
        tap(screen, "Start");
        assertEquals("Enter API URL", ShadowToast.getTextOfLatestToast());
        // An empty field must not start any activity.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Tapping a preset stores its URL and moves on to RadActivity.
        tap(screen, "Comfi");
        assertEquals("http://www.alpha.example/api/rtr/", RAD.getInstance(screen).getApiUrl());
        assertEquals(RadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once a URL is stored, the launcher goes straight to the tabs.
        RAD.getInstance(screen).setApiUrl("http://localhost:8765/");
        assertTrue(host.launch(null) instanceof TabWidget);
    }

    @Test
    public void setupSendsTheDeviceParametersAndDownloadsEveryFile() {
        Activity tabs = startApp();
        assertTrue(tabs instanceof TabWidget);
        // The first request is the setup call, which carries the device parameters as query
        // fields.
        String setup = server.requests.get(0);
        assertTrue(setup, setup.startsWith("GET /setup?") && setup.contains("&dpi=mdpi&") && setup.contains("&reverse_phone=true"));
        // Every listed file must be downloaded flat into the files directory, whatever folder it
        // sits in on the site.
        for (String file : new String[] {"home.html", "home.png", "home_selected.png", "search.png", "search_selected.png", "logo.png", "style.css"}) {
            assertTrue(file, new File(tabs.getFilesDir(), file).isFile());
        }
        // Setup stores the version given by the sample site's config.
        assertEquals(33, RAD.getInstance(tabs).getLastSetupVersion());
    }

    @Test
    public void cachedLaunchOpensTheTabsWithoutSetup() {
        startApp();
        // Cleared so that only the second launch's requests are counted.
        server.requests.clear();
        assertTrue(host.launch(new Intent(app, RadActivity.class)) instanceof TabWidget);
        // With setup already stored, the launch makes only the update call and no setup call.
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("GET /update?"));
    }

    @Test
    public void updateDownloadsChangedFilesDeletesGoneOnesAndStoresItsTime() throws Exception {
        Activity tabs = startApp();
        // Read before the site changes, because the next update request must send it as its
        // timestamp.
        String lastUpdate = RAD.getInstance(tabs).getLastUpdate();
        File style = new File(site, "pages/style.css");
        Files.write(style.toPath(), "p {}".getBytes(StandardCharsets.UTF_8));
        // The modified time is set a minute ahead of now, so the file is newer than the stored
        // update time.
        Files.setLastModifiedTime(style.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60000));
        // A file removed from the site must also disappear from the device after the update.
        assertTrue(new File(site, "img/logo.png").delete());

        tabs = host.launch(new Intent(app, RadActivity.class));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /update?") && r.endsWith("&timestamp=" + lastUpdate)));
        assertEquals("p {}", new String(Files.readAllBytes(new File(tabs.getFilesDir(), "style.css").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(tabs.getFilesDir(), "logo.png").exists());
        // Compared as numbers, and the two may be equal.
        assertTrue(Long.parseLong(RAD.getInstance(tabs).getLastUpdate()) >= Long.parseLong(lastUpdate));
    }

    @Test
    public void tabsShowEachTabAndADeepLinkOpensItsTab() {
        startApp();
        TabWidget tabs = (TabWidget) host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("rad://search")));
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals("search", tabs.getTabHost().getCurrentTabTag());
        for (int i = 0; i < 2; i++) {
            // Each tab needs a gradient background and a state-list icon that switches its image
            // with the tab's state.
            assertTrue(tabs.getTabWidget().getChildTabViewAt(i).getBackground() instanceof GradientDrawable);
            ImageView icon = (ImageView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.icon);
            assertTrue(icon.getDrawable() instanceof StateListDrawable);
        }
        assertNotNull(Host.find(tabs.getTabWidget(), "Home"));
    }

    @Test
    public void setupErrorsShowTheirMessage() throws Exception {
        File setup = new File(site, "setup");
        String config = new String(Files.readAllBytes(setup.toPath()), StandardCharsets.UTF_8);

        // With the navbar key renamed, the config is unusable: a toast shows and no setup version
        // is stored.
        Files.write(setup.toPath(), config.replace("\"navbar\"", "\"nav\"").getBytes(StandardCharsets.UTF_8));
        Activity screen = host.launch(new Intent(app, RadActivity.class));
        assertEquals("Unable to initialize tabs", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RAD.getInstance(screen).getLastSetupVersion());

        // The logo now points at a file the site lacks. Because no setup was stored, setup is
        // requested again, and the failed download's message shows.
        Files.write(setup.toPath(), config.replace("img/logo.png", "img/none.png").getBytes(StandardCharsets.UTF_8));
        host.launch(new Intent(app, RadActivity.class));
        assertEquals(2, server.requests.stream().filter(r -> r.startsWith("GET /setup?")).count());
        assertEquals("Not Found: http://localhost:8765/img/none.png", ShadowToast.getTextOfLatestToast());

        // With no setup file at all, the general service message shows.
        assertTrue(setup.delete());
        host.launch(new Intent(app, RadActivity.class));
        assertEquals("Service unavailable", ShadowToast.getTextOfLatestToast());
    }
}
