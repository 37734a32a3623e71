/*
 * Holds device facts, build-time feature flags and server-delivered configuration in one shared
 * place. RAD is created eagerly, and each getInstance call replaces its Activity and reopens the
 * "RAD" SharedPreferences file, so every later call reads through the most recent Activity. Device
 * getters query the platform on each call. Configuration setters store JSON text or plain values
 * and commit them. The matching getters parse the stored data back into Tab, NavBar or color
 * arrays, and return null when nothing is stored or the top-level JSON cannot be parsed. The
 * location is kept only in memory.
 */
package com.fenvevio.contact.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.fenvevio.contact.R;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RAD {

    /**
     * One tab parsed from a JSON object. Fields after the first missing key stay null.
     */
    public static class Tab {
        public static final String KEY_TAB_ID = "id";
        public static final String KEY_TAB_PAGE = "page";
        public static final String KEY_TAB_NAME = "name";
        public static final String KEY_TAB_ICON = "icon";
        public static final String KEY_TAB_ICON_SELECTED = "icon_selected";

        public String id;
        public String name;
        public String page;
        public String icon;
        public String iconSelected;

        public Tab(JSONObject json) {
            try {
                this.id = json.getString(KEY_TAB_ID);
                this.name = json.getString(KEY_TAB_NAME);
                this.page = json.getString(KEY_TAB_PAGE);
                if (this.page.indexOf("http") == -1) {
                    this.page = new File(json.getString(KEY_TAB_PAGE)).getName();
                }
                this.icon = new File(json.getString(KEY_TAB_ICON)).getName();
                this.iconSelected = new File(json.getString(KEY_TAB_ICON_SELECTED)).getName();
            } catch (JSONException e) {
                // fields read before the error are kept
            }
        }
    }

    public static class NavBar {
        public String logo;
        public int[] backgroundGradient;

        /**
         * The background must have at least two entries, and any extra entries are ignored. An
         * unknown color string makes Color.parseColor throw IllegalArgumentException, which leaves
         * backgroundGradient null.
         */
        public NavBar(JSONObject json) {
            try {
                this.logo = new File(json.getString("logo")).getName();
                JSONArray gradient = json.getJSONArray("background");
                this.backgroundGradient = new int[]{Color.parseColor(gradient.getString(0)),
                        Color.parseColor(gradient.getString(1))};
            } catch (JSONException | IllegalArgumentException e) {
                // fields read before the error are kept
            }
        }
    }

    private final static String TAG = "RAD";

    /**
     * Created when the class loads, so context and prefs stay null until getInstance is first
     * called with an Activity.
     */
    private static final RAD instance = new RAD();

    private Activity context;
    private SharedPreferences prefs;
    private Location location;

    private static final String KEY_API_URL = "api_url";
    private static final String KEY_NAVIGATION_BAR = "nav_bar";
    private static final String KEY_TABS = "tabs";
    private static final String KEY_TAB_BACKGROUND = "tab_background";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_LAST_SETUP_VERSION = "last_setup_version";

    private RAD() {}

    /**
     * Must be called before any other method, because every getter uses context or prefs.
     */
    public static RAD getInstance(Activity context) {
        instance.context = context;
        instance.prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return instance;
    }

    /**
     * Falls back to "0.0" when the package cannot be found.
     */
    public String getAppVersion() {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0";
        }
    }

    /**
     * A user_agent resource of "App" with versionName "1.2" gives "App/1.2".
     */
    public String getUserAgent() {
        return context.getString(R.string.user_agent) + "/" + getAppVersion();
    }

    /**
     * Falls back to ANDROID_ID when the telephony service reports no device id.
     */
    public String getDeviceId() {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();

        if (deviceId == null) {
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(TAG, "trying ANDROID_ID: " + deviceId);
        }

        return deviceId;
    }

    /**
     * Width and height in pixels of the default display, for example "1080x1920".
     */
    public String getDeviceResolution() {
        Display display = context.getWindowManager().getDefaultDisplay();
        return String.format(Locale.getDefault(), "%dx%d", display.getWidth(), display.getHeight());
    }

    /**
     * Only the six standard buckets are matched exactly. Any other value, such as 420 or 560,
     * falls back to "xhdpi".
     */
    public String getDeviceDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            default:
                return "xhdpi";
        }
    }

    public void setLocation(Location location) {
        Log.d(TAG, "setting location");
        this.location = location;
    }

    /**
     * Returns an empty string until setLocation has stored a location.
     */
    public String getLocationLatLong() {
        Log.d(TAG, "getting location");
        if (location == null) {
            return "";
        }
        Log.d(TAG, "location: " + this.location.toString());
        // Locale.US keeps "." as the decimal mark, so latitude 40.7128 and longitude -74.006 give
        // "40.71280000,-74.00600000".
        return String.format(Locale.US, "%.8f,%.8f", location.getLatitude(), location.getLongitude());
    }

    public void setApiUrl(String apiUrl) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_API_URL, apiUrl);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    public String getApiUrl() {
        // Returns null if setApiUrl has never been called.
        return prefs.getString(KEY_API_URL, null);
    }

    public void setNavBar(JSONObject json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NAVIGATION_BAR, json.toString());
        editor.commit();
    }

    public NavBar getNavBar() {
        // Null means nothing is stored or the text is not a JSON object. A returned NavBar can
        // still have null fields if its content was incomplete.
        String jsonString = prefs.getString(KEY_NAVIGATION_BAR, null);
        if (jsonString == null) {
            return null;
        }
        try {
            return new NavBar(new JSONObject(jsonString));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setLastUpdate(String lastUpdate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LAST_UPDATE, lastUpdate);
        editor.commit();
    }

    public String getLastUpdate() {
        // Defaults to "0" when no update has been recorded.
        return prefs.getString(KEY_LAST_UPDATE, "0");
    }

    public void setLastSetupVersion(int version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LAST_SETUP_VERSION, version);
        editor.commit();
    }

    public int getLastSetupVersion() {
        // Defaults to 0 when no setup version has been recorded.
        return prefs.getInt(KEY_LAST_SETUP_VERSION, 0);
    }

    public void setTabBackground(JSONArray background) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TAB_BACKGROUND, background.toString());
        editor.commit();
    }

    /**
     * Only the first two colors are read. A short array or an unparsable color makes the method
     * return null.
     */
    public int[] getTabBackground() {
        String jsonString = prefs.getString(KEY_TAB_BACKGROUND, null);
        if (jsonString == null) {
            return null;
        }
        try {
            JSONArray gradient = new JSONArray(jsonString);
            int[] bg = new int[2];
            bg[0] = Color.parseColor(gradient.getString(0));
            bg[1] = Color.parseColor(gradient.getString(1));
            return bg;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    public void setTabs(JSONArray tabs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TABS, tabs.toString());
        editor.commit();
    }

    /**
     * Builds one Tab per array element. An element that is not an object makes the whole result
     * null, but a Tab with missing keys is still included, with null fields.
     */
    public Tab[] getTabs() {
        String jsonString = prefs.getString(KEY_TABS, null);
        if (jsonString == null) {
            return null;
        }
        try {
            JSONArray tabsJson = new JSONArray(jsonString);
            Tab[] tabs = new Tab[tabsJson.length()];
            for (int i = 0; i < tabsJson.length(); i++) {
                tabs[i] = new Tab(tabsJson.getJSONObject(i));
            }
            return tabs;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * These flags come from boolean resources, so they are fixed for a given build and do not
     * depend on stored configuration.
     */
    public boolean isReversePhone() {
        return context.getResources().getBoolean(R.bool.reverse_phone);
    }

    public boolean isBackgroundCheck() {
        return context.getResources().getBoolean(R.bool.background_check);
    }

    public boolean isInAppPurchaseEnabled() {
        return context.getResources().getBoolean(R.bool.inapp_purchase);
    }

    public boolean isLocationEnabled() {
        return context.getResources().getBoolean(R.bool.gps_location);
    }
}
