/*
 * Checks that a location fix received while the tabs screen is open is stored and sent as the
 * lat_long field of the next API call. It also checks that a fix arriving after the screen is
 * closed leaves the stored value alone. Under the German locale, the coordinates must still use a
 * decimal point.
 */
package com.fenvevio.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.fenvevio.contact.host.Host;
import com.fenvevio.contact.util.RAD;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/** The tabs screen keeps the location current, and API calls send it. */
public class LocationTest extends SiteTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void aFixReachesTheNextApiCallAndNoneIsTakenAfterPause() {
        startApp();
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.simulateLocation(fix(48.8584, 2.2945));
        // Lets the posted location update run before the relaunch.
        Host.settle();

        TabWidget tabs = (TabWidget) host.launch(new Intent(app, RadActivity.class));
        String update = server.requests.get(server.requests.size() - 1);
        // The comma between latitude and longitude is URL-encoded as %2C, and each value has eight
        // decimals.
        assertTrue(update, update.startsWith("GET /update?") && update.contains("&lat_long=48.85840000%2C2.29450000&"));

        // After the screen closes, a new fix must leave the stored value unchanged.
        host.close();
        locationManager.simulateLocation(fix(1, 2));
        Host.settle();
        assertEquals("48.85840000,2.29450000", RAD.getInstance(tabs).getLocationLatLong());
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
