/*
 * The start: runs the app under Robolectric, its host here, from the manifest's LAUNCHER activity,
 * with the billing stand-in as the device's billing service. stubs/run hands it the user's actions,
 * one a line, in the system property "actions":
 *   <view id>=<text>           types into that view
 *   <text>                     taps the view that shows that text
 *   geo <lat>,<long>           a location fix from the device
 *   launch, rad://...          starts the app again, as the home screen or a link would
 *   <interface>.<method> args  calls the current tab page's JavaScript interface, as its script would
 * After each action it prints the screen; at the end it writes it to the PNG file in "screen".
 */
package com.fenvevio.contact.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingStandIn;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Host host = new Host();
    private Toast shownToast;

    @Test
    public void run() throws Exception {
        host.registerBilling(new BillingStandIn());
        host.launch(null);
        print("start");
        for (String action : System.getProperty("actions", "").split("\n")) {
            if (!action.isEmpty()) {
                perform(action.trim());
                print(action);
            }
        }
        View screen = host.current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void perform(String action) throws Exception {
        Activity activity = host.current();
        if (action.equals("launch")) {
            host.launch(null);
        } else if (action.startsWith("rad://")) {
            host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
        } else if (action.startsWith("geo ")) {
            String[] latLong = action.substring(4).split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(latLong[0]));
            location.setLongitude(Double.parseDouble(latLong[1]));
            location.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        } else if (action.matches("\\w+=.*")) {
            int id = activity.getResources().getIdentifier(action.substring(0, action.indexOf('=')), "id", activity.getPackageName());
            ((TextView) activity.findViewById(id)).setText(action.substring(action.indexOf('=') + 1));
        } else if (action.matches("\\w+\\.\\w+( .*)?")) {
            List<String> words = new ArrayList<>(Arrays.asList(action.split(" +")));
            String[] call = words.remove(0).split("\\.");
            Object target = shadowOf(webView()).getJavascriptInterface(call[0]);
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(call[1]) && method.getParameterCount() == words.size()) {
                    method.setAccessible(true);
                    method.invoke(target, words.toArray());
                }
            }
        } else {
            View view = Host.find(activity.getWindow().getDecorView(), action);
            if (view == null) throw new IllegalArgumentException("nothing on the screen shows " + action);
            Host.tap(activity, view);
        }
        host.follow();
    }

    /** The current tab page's WebView, or null. */
    private WebView webView() {
        Activity activity = host.current();
        if (!(activity instanceof TabActivity)) return null;
        Activity page = ((TabActivity) activity).getLocalActivityManager().getCurrentActivity();
        return page == null ? null : (WebView) page.findViewById(com.fenvevio.contact.R.id.webview);
    }

    private void print(String action) {
        Activity activity = host.current();
        System.out.println("== " + action);
        System.out.println("activity: " + (activity == null ? "none" : activity.getClass().getSimpleName()));
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity != null) {
            List<String> texts = new ArrayList<>();
            for (TextView shown : Host.shownTexts(activity.getWindow().getDecorView(), new ArrayList<TextView>())) {
                if (shown.getText().length() > 0) texts.add(shown.getText().toString());
            }
            System.out.println("texts: " + texts);
        }
        if (webView() != null) {
            System.out.println("page: " + shadowOf(webView()).getLastLoadedUrl());
        }
    }
}
