/*
 * Stand-in for Google Play services' location API (play-services-location): its served client talks
 * to the Google Play services app, which the host here lacks, so it never connects. This one hands
 * on to Android's own LocationManager. Only the members that TabWidget calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private LocationManager locationManager;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** Connected while it holds the device's LocationManager. */
    public LocationManager getLocationManager() {
        return locationManager;
    }

    public void connect() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        } else {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        locationManager = null;
    }

    public boolean isConnected() {
        return locationManager != null;
    }
}
