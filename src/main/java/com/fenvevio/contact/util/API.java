/*
 * Sends GET requests to a remote service's "setup" and "update" endpoints and hands the parsed
 * JSON to a caller-supplied listener. Device facts and the base URL come from the RAD instance
 * captured when initialize first runs, and getInstance throws until initialize has been called.
 * Each request runs in its own AsyncTask: doInBackground builds the query string, performs the
 * HTTP call and wraps the outcome in an APIResponse, then onPostExecute passes it to the listener
 * as success or failure. Every failure built in doInBackground carries code 400 with a short
 * message that names the kind of failure.
 */
package com.fenvevio.contact.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class API {

    /**
     * Each constant is a path segment appended directly after the configured API URL, and toString
     * returns that segment, so SETUP gives "setup".
     */
    public enum Endpoint {
        SETUP("setup"),
        UPDATE("update");

        private String endpoint;

        Endpoint(String endpoint) {
            this.endpoint = endpoint;
        }
        public String toString() {
            return endpoint;
        }
    }

    /**
     * Both callbacks are invoked from onPostExecute, so they run on the UI thread, and exactly one
     * of them fires per request.
     */
    public interface APIListener {
        public void onRequestSuccess(API.Endpoint endpoint, JSONObject result);
        public void onRequestFail(API.Endpoint endpoint, int code, String errorMessage);
    }

    /**
     * Query-parameter names the server receives; their values come from RAD, from
     * android.os.Build, or are fixed strings.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DENSITY = "dpi";
    private static final String KEY_LOCATION = "lat_long";
    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_OS = "os";
    private static final String KEY_OS_VERSION = "os_version";
    private static final String KEY_DEVICE_MODEL = "device";
    private static final String KEY_VERSION = "version";

    private static final String KEY_REVERSE_PHONE = "reverse_phone";
    private static final String KEY_BACKGROUND_CHECK = "backgrond_check";

    /**
     * Created lazily by initialize; after that, any further initialize call does nothing, even if
     * it is given a different Activity.
     */
    private static API instance;

    private RAD rad;


    private API() {}

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two racing threads from each constructing one.
     */
    public static void initialize(Activity context) {
        if (instance == null) {
            synchronized (API.class) {
                if (instance == null) {
                    instance = new API();
                    instance.rad = RAD.getInstance(context);
                }
            }
        }
    }

    /**
     * Throws instead of returning null, so a missing initialize call fails at the first use.
     */
    public static API getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must call 'initialize' method first.");
        }
        return instance;
    }

    public void setup(APIListener listener) {
        new APIAsyncTask(Endpoint.SETUP, null, listener).execute();
    }

    /**
     * lastUpdate is sent as the "timestamp" parameter, placed after the common device parameters.
     */
    public void update(APIListener listener, String lastUpdate) {
        List<NameValuePair> parameters = new LinkedList<NameValuePair>();
        parameters.add(new BasicNameValuePair("timestamp", lastUpdate));
        new APIAsyncTask(Endpoint.UPDATE, parameters, listener).execute();
    }

    private class APIAsyncTask extends AsyncTask<Void, Void, APIResponse> {
        private APIListener listener;
        private Endpoint endpoint;
        private List<NameValuePair> parameters;

        private APIAsyncTask(Endpoint endpoint, List<NameValuePair> parameters, APIListener listener) {
            this.listener = listener;
            this.endpoint = endpoint;
            this.parameters = parameters;
        }

        @Override
        protected APIResponse doInBackground(Void... voids) {
            // The query is built in a fixed order: the device parameters, then at most one
            // service-type flag, then the caller's extra parameters.
            List<NameValuePair> apiParameters = new LinkedList<NameValuePair>();

            // add API params
            apiParameters.add(new BasicNameValuePair(KEY_DEVICE_ID, rad.getDeviceId()));
            apiParameters.add(new BasicNameValuePair(KEY_DENSITY, rad.getDeviceDensity()));
            apiParameters.add(new BasicNameValuePair(KEY_LOCATION, rad.getLocationLatLong()));
            apiParameters.add(new BasicNameValuePair(KEY_RESOLUTION, rad.getDeviceResolution()));
            apiParameters.add(new BasicNameValuePair(KEY_OS, "Android"));
            apiParameters.add(new BasicNameValuePair(KEY_OS_VERSION, Build.VERSION.RELEASE));
            apiParameters.add(new BasicNameValuePair(KEY_DEVICE_MODEL, Build.MODEL));
            apiParameters.add(new BasicNameValuePair(KEY_VERSION, rad.getAppVersion()));

            // add service type params
            if (rad.isReversePhone()) {
                // Reverse-phone is checked first, so when both resource flags are true only
                // reverse_phone is sent.
                apiParameters.add(new BasicNameValuePair(KEY_REVERSE_PHONE, "true"));
            } else if (rad.isBackgroundCheck()) {
                apiParameters.add(new BasicNameValuePair(KEY_BACKGROUND_CHECK, "true"));
            }

            // add additional params
            if (parameters != null) {
                apiParameters.addAll(parameters);
            }

            // call API
            String urlString = rad.getApiUrl() + endpoint.toString() + "?" + URLEncodedUtils.format(apiParameters, "utf-8");
            URL url;
            try {
                url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", rad.getUserAgent());
                urlConnection.connect();

                // check response
                int responseCode = urlConnection.getResponseCode();
                // Any status other than 200 is reported as "Service unavailable" and the body is
                // not read.
                if (responseCode != 200) {
                    urlConnection.disconnect();
                    return new APIResponse(400, "Service unavailable");
                }

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder totalResponse = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Lines are joined with no separator, which leaves a JSON body equivalent because
                // its line breaks are only whitespace.
                while ((line = r.readLine()) != null) {
                    totalResponse.append(line);
                }
                r.close();
                urlConnection.disconnect();

                // The body must be a JSON object; an array or plain text raises JSONException and
                // is reported as "Invalid JSON response".
                JSONObject response = new JSONObject(totalResponse.toString());
                return new APIResponse(response);
            } catch (MalformedURLException e) {
                return new APIResponse(400, "Bad request");
            } catch (IOException e) {
                return new APIResponse(400, "Internal server error");
            } catch (JSONException e) {
                return new APIResponse(400, "Invalid JSON response");
            }
        }

        @Override
        protected void onPostExecute(APIResponse response) {
            // response is never null here, because every path through doInBackground returns an
            // APIResponse.
            if (response.isSuccess) {
                listener.onRequestSuccess(endpoint, response.result);
            } else {
                listener.onRequestFail(endpoint, response.errorCode, response.errorMessage);
            }
        }
    }

    /**
     * isSuccess tells the two constructors apart: the error form leaves result null, and the
     * success form leaves errorCode at 0 and errorMessage null.
     */
    private static class APIResponse {
        private int errorCode;
        private String errorMessage;
        private JSONObject result;
        private boolean isSuccess = false;

        private APIResponse(int code, String message) {
            this.errorCode = code;
            this.errorMessage = message;
        }

        private APIResponse(JSONObject response) {
            isSuccess = true;
            this.result = response;
        }
    }
}
