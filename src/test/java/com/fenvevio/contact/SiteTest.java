/*
 * Base class for the app tests. Before each test it copies the sample site from stubs/site into a
 * temporary folder and serves it on port 8765, the URL that startApp types into the URL screen.
 * After each test it closes the host's activities, lets pending work finish and stops the server.
 * Subclasses drive the app through host and inspect server.requests and site.
 */
package com.fenvevio.contact;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.fenvevio.contact.host.ApiServer;
import com.fenvevio.contact.host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Serves a copy of the sample site at the app's API URL, for the app started by the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Host host = new Host();
    protected File site;
    protected ApiServer server;

    @Before
    public void serve() throws IOException {
        site = folder.newFolder("site");
        Path sample = Paths.get("stubs/site");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk lists each folder before its contents, so every folder is created before
            // its files are copied. The root is skipped because site already exists.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(sample)) Files.copy(file, site.toPath().resolve(sample.relativize(file).toString()));
            }
        }
        server = new ApiServer(site.getPath(), 8765);
    }

    @After
    public void stop() {
        // Activities close first and pending work then settles, so nothing is still calling the
        // server when it stops.
        host.close();
        Host.settle();
        server.stop();
    }

    /** From the launcher: the URL typed, Start tapped, on through setup; returns the screen it ends on. */
    protected Activity startApp() {
        Activity screen = host.launch(null);
        ((EditText) screen.findViewById(R.id.api_url)).setText("http://localhost:8765/");
        tap(screen, "Start");
        return host.follow();
    }

    protected static void tap(Activity activity, String text) {
        // Finds the view showing the given text anywhere in the window, then taps it.
        Host.tap(activity, Host.find(activity.getWindow().getDecorView(), text));
    }
}
