/*
 * Bootstraps the tab configuration. At launch it either reuses the tabs RAD already holds when the
 * recorded setup version is 33, or calls the SETUP endpoint, gathers every file the response names
 * into one download, and waits for the Downloader callbacks. Control then passes to
 * startTabWidget, which fires an UPDATE request and opens TabWidget. The UPDATE response comes
 * back through the same onRequestSuccess, where it downloads changed files, deletes listed ones
 * and saves last_update. progressDialog is only created on the setup path, hence the null checks
 * before each dismiss.
 */
package com.fenvevio.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fenvevio.contact.util.API;
import com.fenvevio.contact.util.Downloader;
import com.fenvevio.contact.util.RAD;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadActivity extends BaseActivity implements API.APIListener, Downloader.DownloadListener {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RAD rad = RAD.getInstance(this);
        // The string resource is the API URL only when none is stored, as on a deep link launch
        // before the debug screen has stored one.
        if (rad.getApiUrl() == null)
            rad.setApiUrl(getString(R.string.api_url));

        // Setup is skipped only when tabs exist and the version that onDownloadSuccess records
        // equals 33. With tabs present but no finished download, for example, the SETUP request
        // runs again.
        if (rad.getTabs() != null && rad.getLastSetupVersion() == 33) {
            Log.d("RAD", "tabs already downloaded");
            startTabWidget();
        } else {
            Log.d("RAD", "intializing tabs");
            // The indeterminate dialog stays until a request or download callback dismisses it.
            progressDialog = ProgressDialog.show(this, "", "Initializing...", true);
            API.getInstance().setup(this);
        }

    }

    @Override
    public void onRequestSuccess(API.Endpoint ep, JSONObject response) {
        switch (ep) {
            case SETUP:
                Log.d("RAD", response.toString());
                RAD rad = RAD.getInstance(this);
                try {
                    // Each relative path is appended to this base by plain concatenation. A base
                    // ending in /app/ plus page home.html gives .../app/home.html, so the base
                    // needs its trailing slash.
                    String baseUrl = rad.getApiUrl();
                    ArrayList<String> urls = new ArrayList<>();

                    // get tabs
                    JSONObject tabConfig = response.getJSONObject("tabbar");
                    JSONArray tabs = tabConfig.getJSONArray("tabs");
                    rad.setTabs(tabs);
                    for (int i=0; i<tabs.length(); i++) {
                        JSONObject tab = tabs.getJSONObject(i);
                        String page = tab.getString("page");
                        // A page containing http anywhere counts as remote and is not downloaded.
                        // Both icons are always fetched relative to the base.
                        if (page.indexOf("http") == -1) {
                            //local page
                            urls.add(baseUrl + page);
                        }
                        urls.add(baseUrl + tab.getString("icon"));
                        urls.add(baseUrl + tab.getString("icon_selected"));
                    }
                    rad.setTabBackground(tabConfig.getJSONArray("background"));

                    // get navbar data
                    JSONObject navbar = response.getJSONObject("navbar");
                    rad.setNavBar(navbar);
                    urls.add(baseUrl + navbar.getString("logo"));

                    // download other files
                    JSONArray preloads = response.getJSONArray("preload");
                    for (int i=0; i<preloads.length(); i++) {
                        urls.add(baseUrl + preloads.getString(i));
                    }

                    String[] url = new String[urls.size()];
                    urls.toArray(url);

                    // The whole list goes to one download call with this activity as listener, so
                    // onDownloadSuccess or onDownloadFail decides what follows.
                    Downloader.getInstance(this).download(url, this);

                } catch (JSONException e) {
                    // Any missing key or wrong type ends here with code 0. onRequestFail dismisses
                    // the dialog and shows a toast, and the activity stays open with no retry.
                    onRequestFail(ep, 0, "Unable to initialize tabs");
                }
                break;
            case UPDATE:
                try {
                    String baseUrl = RAD.getInstance(this).getApiUrl();
                    JSONArray update = response.getJSONArray("update");
                    ArrayList<String> urls = new ArrayList<>();
                    for (int i=0; i<update.length(); i++) {
                        urls.add(baseUrl + update.getString(i));
                    }
                    // An empty update list skips the download, so this branch triggers no download
                    // callback.
                    if (!urls.isEmpty()) {
                        Log.d("RAD", "downloading updates");
                        String[] url = new String[urls.size()];
                        urls.toArray(url);
                        Downloader.getInstance(this).download(url, this);
                    }

                    JSONArray delete = response.getJSONArray("delete");
                    for (int i=0; i<delete.length(); i++) {
                        // Only the last path segment is kept, because deleteFile takes a bare name
                        // in the app's private files directory; a/b/c.png deletes c.png.
                        deleteFile(new File(delete.getString(i)).getName());
                    }
                    String last_update = response.getString("last_update");
                    RAD.getInstance(this).setLastUpdate(last_update);
                } catch (JSONException e) {
                    onRequestFail(ep, 0, "Unable to update cache");
                }
                break;
        }
    }

    @Override
    public void onRequestFail(API.Endpoint ep, int code, String errorMsg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Log.d("RAD", "failed request: " + code + errorMsg);
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadSuccess() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Log.d("RAD", "successfully downloaded everything...");
        // Set only once every file is downloaded, so a failed download redoes setup next launch.
        RAD.getInstance(this).setLastSetupVersion(33);
        // The UPDATE downloads also report here, after startTabWidget has already called finish().
        // This check keeps TabWidget from opening a second time.
        if (!isFinishing())
            startTabWidget();
    }

    @Override
    public void onDownloadFail(String errorMsg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Log.d("RAD", "error downloading tab config:" + errorMsg);
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }

    public void startTabWidget() {

        RAD rad = RAD.getInstance(this);
        API.getInstance().update(this, rad.getLastUpdate());
        Intent i = new Intent(this, TabWidget.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (getIntent().getData() != null) {
            String startTabId = getIntent().getData().getHost();
            i.putExtra(TabWidget.KEY_START_TAB, startTabId);
        }
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

}
