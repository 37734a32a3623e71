/*
 * Downloads a list of URLs one after another into the app's private files directory, naming each
 * file after the last path segment of its URL. Downloader is one shared instance whose Activity is
 * replaced on every getInstance call. download stores the listener and starts a DownloadTask,
 * which copies that listener when it is constructed. The task stops at the first file that fails
 * and reports only that file, while files already saved remain on disk. The listener hears of
 * success only when every file has been written.
 */
package com.fenvevio.contact.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader {

    private final static String TAG = "Downloader";

    public interface DownloadListener {
        public void onDownloadSuccess();
        public void onDownloadFail(String errorMessage);
    }

    private static final Downloader instance = new Downloader();

    private Activity context;
    private DownloadListener listener;

    private Downloader() {}

    /**
     * Replaces the Activity on the shared instance, so running tasks also use the newest caller's
     * Activity for file output and device facts from then on.
     */
    public static Downloader getInstance(Activity context) {
        instance.context = context;
        return instance;
    }

    /**
     * An empty array skips the loop, and onDownloadSuccess fires at once.
     */
    public void download(String[] files, DownloadListener listener) {
        this.listener = listener;
        new DownloadTask().execute(files);
    }

    private class DownloadTask extends AsyncTask<String, Void, DownloadError> {

        // Each task keeps the listener of its own download call.
        private final DownloadListener listener = Downloader.this.listener;

        @Override
        protected DownloadError doInBackground(String... files) {
            for (int i = 0; i < files.length; i++) {
                Log.d(TAG, "downloading " + files[i]);
                try {
                    URL url = new URL(files[i] + "?device_id=" + getDeviceId() + "&dpi=" + getDeviceDensity());

                    Log.d(TAG, "connecting...");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", getUserAgent());
                    FileOutputStream fos = null;
                    InputStream in = null;
                    try {
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode != 200) {
                            // Returning inside the inner try still runs the finally block, so the
                            // connection is closed, and the remaining files are not attempted.
                            return new DownloadError(files[i], urlConnection.getResponseMessage());
                        }
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        String filename = new File(files[i]).getName();
                        fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                        }
                    } finally {
                        // The output is closed before the input and the connection. An IOException
                        // from either close is reported as a failure of this file.
                        Log.d(TAG, "disconnecting...");
                        if (fos != null) {
                            fos.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        urlConnection.disconnect();
                    }
                } catch (MalformedURLException e) {
                    return new DownloadError(files[i], e.getMessage());
                } catch (IOException e) {
                    return new DownloadError(files[i], e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DownloadError result) {
            Log.d(TAG, "downloaded!");
            // A null listener lets the task finish without reporting anything.
            if (listener == null) {
                return;
            }
            if (result == null) {
                listener.onDownloadSuccess();
            } else {
                listener.onDownloadFail(result.errorMessage + ": " + result.fileName);
            }
        }
    }

    private class DownloadError {
        String errorMessage;
        String fileName;

        public DownloadError(String fileName, String errorMessage) {
            this.fileName = fileName;
            this.errorMessage = errorMessage;
        }
    }

    private String getDeviceId() {
        return RAD.getInstance(context).getDeviceId();
    }

    private String getDeviceDensity() {
        return RAD.getInstance(context).getDeviceDensity();
    }

    private String getUserAgent() {
        return RAD.getInstance(context).getUserAgent();
    }
}
