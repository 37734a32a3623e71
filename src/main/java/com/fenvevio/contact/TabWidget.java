/*
 * Builds the main tab screen from the tab list RAD holds. Each tab gets a WebViewActivity for its
 * page and a selected or normal icon decoded from files under getFilesDir(). KEY_START_TAB can
 * choose the opening tab. Every tab view shares one gradient background and a touch listener that
 * tells the current child activity when its tab is tapped again. When RAD reports location
 * enabled, a Play services client is built in onCreate, connected in onResume and disconnected in
 * onPause; while it is connected, the last known and the updated locations go to RAD.setLocation.
 */
package com.fenvevio.contact;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.fenvevio.contact.util.RAD;

public class TabWidget extends TabActivity
        implements TabHost.OnTabChangeListener, View.OnTouchListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "RAD";

    /*
    This key is used when starting activity
    use it IF you want to specify which tab to load first. Otherwise, default would select the first tab.
    EX:
        Intent i = new Intent(this, TabWidget.class);
        i.putExtra(TabWidget.KEY_START_TAB, "[tab id]");
        startActivity(i);
     */
    public static final String KEY_START_TAB = "start_tab";

    /**
     * Stays null when location is disabled; onResume and onPause test it to decide whether to
     * connect.
     */
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab);

        if (RAD.getInstance(this).isLocationEnabled()) {

            Log.d(TAG, "init google play services");
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // Built only together with the client, because onConnected passes it to
            // requestLocationUpdates.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(10*1000); // normal update every 10s
            mLocationRequest.setFastestInterval(1*1000); // most frequent update every 1s
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        }


        final TabHost tabHost = getTabHost();

        // RadActivity opens this screen only after setTabs has run, on either of its launch paths.
        RAD.Tab[] tabs = RAD.getInstance(this).getTabs();
        for (int i=0; i<tabs.length; i++) {
            Log.d(TAG, "initializing tab: " + tabs[i].id);

            // set content
            Intent content = new Intent().setClass(this, WebViewActivity.class);
            content.putExtra("tab_page", tabs[i].page);
            content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear tab history on reselection
            Log.d(TAG, tabs[i].page);

            // set indicator
            String iconUrl = getFilesDir() + "/" + tabs[i].icon;
            String selectedIconUrl = getFilesDir() + "/" + tabs[i].iconSelected;

            StateListDrawable stateListDrawable = new StateListDrawable();
            Bitmap selectedIcon = BitmapFactory.decodeFile(selectedIconUrl);
            BitmapDrawable selectedDrawable = new BitmapDrawable(getResources(), selectedIcon);
            // The selected state must be added first, because a StateListDrawable picks the first
            // matching entry and the empty state set matches everything. In the reverse order the
            // selected icon would never show.
            stateListDrawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);

            Bitmap normalIcon = BitmapFactory.decodeFile(iconUrl);
            BitmapDrawable normalDrawable = new BitmapDrawable(getResources(), normalIcon);
            stateListDrawable.addState(new int[] { }, normalDrawable);

            String tabId = tabs[i].id;
            String tabName = tabs[i].name;

            tabHost.addTab(tabHost.newTabSpec(tabId).setIndicator(tabName, stateListDrawable).setContent(content));
        }

        // goto the start tab id if exists
        String startTabId = getIntent().getStringExtra(KEY_START_TAB);
        // setCurrentTabByTag matches the tag given to newTabSpec, which is the tab id.
        if (startTabId != null)
            tabHost.setCurrentTabByTag(startTabId);
        else
            tabHost.setCurrentTab(0); // first tab

        // set background
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, RAD.getInstance(this).getTabBackground());
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {

            tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(gd);
            // A touch listener on each indicator is needed to detect taps on the tab that is
            // already current, since onTabChanged does not fire when the same tab is selected
            // again.
            tabHost.getTabWidget().getChildAt(i).setOnTouchListener(this);
        }
        tabHost.setOnTabChangedListener(this);


    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // start location updates
        if (mGoogleApiClient != null) {
            Log.d(TAG, "connecting google api");
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        // stop location updates
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Log.d(TAG, "remove location update");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            Log.d(TAG, "disconnecting google api");
            mGoogleApiClient.disconnect();
        } else if (mGoogleApiClient != null) {
            // still connecting: cancel, so no updates are requested while paused
            mGoogleApiClient.disconnect();
        }

        super.onPause();
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.d(TAG, "tab changed: " + tabId);
    }

    /**
     * Tab content activities implement this to be told when their already-selected tab is tapped
     * again; onTouch delivers the call.
     */
    public static interface OnTabReselectListener {
        public void onTabReselect();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP on the view that is already current counts. On a tap that switches tabs,
        // the new tab is not current yet at ACTION_UP, so nothing fires.
        if (event.getAction() == MotionEvent.ACTION_UP && v.equals(getTabHost().getCurrentTabView())) {

            // tab reselected
            Context context = getLocalActivityManager().getCurrentActivity();
            if (context instanceof OnTabReselectListener) {
                ((OnTabReselectListener) context).onTabReselect();
            }
        }
        // Returning false leaves the event to the tab view, so normal tab selection keeps working.
        return false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "google api connection success");
        // cache last known location
        Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        RAD.getInstance(this).setLocation(l);

        // request new location update
        Log.d(TAG, "request location update");
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "google api connection failed: " + result.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "location changed");
        // Each update replaces the location RAD holds, keeping the latest fix while this screen is
        // resumed.
        RAD.getInstance(this).setLocation(location);
    }

    public void onProviderDisabled(String provider) {}
    public void onProviderEnabled(String provider) {}
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
